/*
 * Provides one shared entry point for power-device operations. Each public instance method,
 * directly or through another, gets a fresh session from createIpduSession, hands it to a new
 * CycladesIpduOperationDAO, and then either sends one fixed command word or reads data back.
 * Methods that return IpduTO return the very object they were given, after its lists have been set
 * here or by the DAO. Map-based reads go through setupCascadeOutletLists, which also tags each
 * outlet with the number of the cascaded unit it belongs to. No per-call state is kept on the
 * instance, so calls need no particular order.
 */
package com.valtarex.alterpath.nmm.pm.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.pm.resource.CycladesIpduOperationDAO;
import com.valtarex.alterpath.nmm.pm.resource.IpduSession;
import com.valtarex.alterpath.nmm.pm.resource.IpduSessionFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CycladesIpduOperationBO {
    private static Logger logger = LoggerUtil.getLogger();
    private static CycladesIpduOperationBO singleton = null;

    private String daotype = "Cyclades";

    /**
     * Creates the instance on the first call and returns that same one afterwards; the private
     * constructor leaves this as the only way to obtain one.
     */
    public static CycladesIpduOperationBO getInstance() {
		if (singleton == null)
			singleton = new CycladesIpduOperationBO();

		return singleton;
    }

    private CycladesIpduOperationBO() {
	}

	/**
	 * Reads full information through the DAO and stores the returned map's lists on ipdu. An
	 * ApplicationException passes through unchanged, while any other exception is wrapped in a
	 * BusinessException.
	 */
	public IpduTO getIpduInformation(IpduTO ipdu) throws ApplicationException {
	    try {
	        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
	        dao.setSession(createIpduSession());
			Map map = dao.retrieveIpduInformation(ipdu);
			setupCascadeOutletLists(ipdu, map);

			return ipdu;
	    } catch (ApplicationException e) {
	        throw e;
	    } catch (Exception e) {
	        throw new BusinessException(e);
	    }
	}

	/**
	 * Works like the one-argument form, but also forwards the outlets collection to the DAO
	 * unchanged; it is not checked here.
	 */
	public IpduTO getIpduInformation(IpduTO ipdu, Collection outlets) throws ApplicationException {
	    try {
	        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
	        dao.setSession(createIpduSession());
			Map map = dao.retrieveIpduInformation(ipdu, outlets);
			setupCascadeOutletLists(ipdu, map);

			return ipdu;
	    } catch (ApplicationException e) {
	        throw e;
	    } catch (Exception e) {
	        throw new BusinessException(e);
	    }
	}

	/**
	 * Sends the word "on" for the whole collection in a single DAO call. Unlike the information
	 * reads, failures here are not wrapped and propagate as thrown.
	 */
	public void turnOnOutlet(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeOutletCommand(ipduCollection, "on");
	}

	public void turnOffOutlet(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeOutletCommand(ipduCollection, "off");
	}

	/**
	 * The outlet commands differ only in the word passed to executeOutletCommand, so a new outlet
	 * command follows this same shape with its own word.
	 */
	public void cycleOutlet(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeOutletCommand(ipduCollection, "cycle");
	}

	public void lockOutlet(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeOutletCommand(ipduCollection, "lock");
	}

	public void unlockOutlet(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeOutletCommand(ipduCollection, "unlock");
	}

	/**
	 * Unit-level words such as this one go to executeIpduCommand instead of executeOutletCommand;
	 * apart from that, these methods have the same shape as the outlet commands.
	 */
	public void turnOnBuzzer(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "buzzer on");
	}

    public void turnOffBuzzer(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "buzzer off");
	}

	public void turnOnSyslog(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "syslog on");
	}

    public void turnOffSyslog(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "syslog off");
	}

	public void turnOnCurrentProtection(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "currentprotection on");
	}

    public void turnOffCurrentProtection(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "currentprotection off");
	}

	public void resetCurrent(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "current reset");
	}

	public void resetTemperature(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "temperature reset");
	}

	public void saveToFlash(Collection ipduCollection) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipduCollection, "save");
	}

    /**
     * Passes the current value, ipduID and phase straight to the DAO, with no range or null check
     * here.
     */
    public void setAlarm(IpduTO ipdu, int ipduID, double current, String phase) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.setAlarm(ipdu, ipduID, current, phase);
    }

    public void setOutletInterval(IpduTO ipdu, double value) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.setOutletInterval(ipdu, value);
    }

    /**
     * An ApplicationException raised inside the try is logged at FINEST and reported as false, so
     * false means either that the device is offline or that the check itself failed.
     */
    public boolean isPMOnline(IpduTO ipduTO) {
    	try {
    		CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    		dao.setSession(createIpduSession());
    		return dao.isPMOnline(ipduTO);
    	} catch (ApplicationException exp) {
    		logger.log(Level.FINEST,"isPMOnline failed. return false", exp);
    		return false;
		}
    }

    /**
     * The caller's sshSession goes to the DAO alongside the DAO's own new session; this method
     * neither opens nor closes it.
     */
    public List listIpdus(IpduTO ipdu, SSHSession sshSession) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
    	List listIpdus = dao.executeListIpdus(ipdu, sshSession);
    	return listIpdus;
    }

	/**
	 * Replaces the ipdu's cascade list with whatever the DAO returns, so any list set earlier is
	 * discarded.
	 */
	public IpduTO getIpduSettings(IpduTO ipdu) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	List cascadedList = dao.getIpduSettings(ipdu);
    	ipdu.setIpduCascadeList(cascadedList);
    	return ipdu;
    }
	public IpduTO getIpduInformationForExtendedData(IpduTO ipdu) throws ApplicationException {
		CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
		dao.setSession(createIpduSession());
		List cascadedList = dao.getIpduInformationForExtendedData(ipdu);
		ipdu.setIpduCascadeList(cascadedList);
		return ipdu;
	}

	/**
	 * Replaces the outlet list. Unlike the map-based reads, it does not assign ipdu numbers to the
	 * outlets.
	 */
	public IpduTO getOutletsInfomation(IpduTO ipdu) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	List outlets  = dao.getOutletInformation(ipdu);
    	ipdu.setOutletList(outlets);
    	return ipdu;
    }

	/**
	 * Requires ipdu to already hold a non-empty cascade list of type ArrayList. Only the first
	 * entry's type decides which extra reads run, and this match is case-sensitive, unlike the one
	 * in saveSocketSettings.
	 */
	public IpduTO getOutletInformation(IpduTO ipdu, OutletTO outlet) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	List outlets = dao.getOutletInformation(ipdu, outlet);
		List ipdus = (ArrayList) ipdu.getIpduCascadeList();
		IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipdus.get(0);
		// Each extra read receives the list returned by the step before it and returns the list
		// used next, so each step builds on the previous result. A type that matches neither
		// string leaves the basic outlet list as it is.
		if ("SPC".equals(ipduCascadeTO.getIpduType())) {
			outlets = dao.getCurrentInformation(ipdu, outlet, outlets);
			outlets = dao.getWakeInformation(ipdu, outlet, outlets);
		} else if ("ServerTech".equals(ipduCascadeTO.getIpduType())) {
			outlets = dao.getWakeInformation(ipdu, outlet, outlets);
			outlets = dao.getPostOnDelayInformation(ipdu, outlet, outlets);
		}

		ipdu.setOutletList(outlets);

    	return ipdu;
    }

	/**
	 * Failures from the DAO are not wrapped here; only errors inside setupCascadeOutletLists
	 * become a BusinessException.
	 */
	public IpduTO getBasicIpduInformation(IpduTO ipdu) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		Map map = dao.retrieveBasicIpduInformation(ipdu);
		setupCascadeOutletLists(ipdu, map);
		return ipdu;
	}

	public IpduTO getBasicIpduInformation(IpduTO ipdu, boolean getOutletStatus) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		Map map = dao.retrieveBasicIpduInformation(ipdu, getOutletStatus);
		setupCascadeOutletLists(ipdu, map);
		return ipdu;
	}

	/**
	 * Returns the DAO's map as it is and leaves ipdu's lists untouched.
	 */
	public Map getInputFeedInformation(IpduTO ipdu, int ipduNumber) throws ApplicationException {
	    CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		Map map = dao.retrieveInputFeedInformation(ipdu, ipduNumber);

		return map;
	}

	/**
	 * Nothing is assigned to ipdu in this method; any interval that is read is left by the DAO on
	 * the objects passed to it.
	 */
	public IpduTO getCycleInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	dao.retrieveCycleInterval(ipdu, ipduCascadeTO);
    	return ipdu;
    }

	public IpduTO getSequenceInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	dao.retrieveSequenceInterval(ipdu, ipduCascadeTO);
    	return ipdu;
    }

	/**
	 * The branch is chosen by ipduCascadeTO's type, ignoring case, and a type matching none of the
	 * three strings writes nothing. In every branch the outlet name is written first, so a failure
	 * there stops the remaining writes.
	 */
	public void saveSocketSettings(IpduTO ipdu, IpduCascadeTO ipduCascadeTO, OutletTO outletTO) throws ApplicationException {
		CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
		dao.setSession(createIpduSession());

		if ("Cyclades".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
			// If setOutletName fails, setOutletInterval is skipped. Only a message containing
			// "outlet locked" past its first character gets the locked-interval error key; every
			// error is rethrown.
			try {
				dao.setOutletName(ipdu, ipduCascadeTO, outletTO);
				dao.setOutletInterval(ipdu, outletTO.getInterval());
			} catch (ApplicationException e) {
				// Example: for the message "Error: outlet locked", indexOf returns 7, so the key
				// is replaced; a message that starts with the phrase gives 0 and keeps its
				// original key.
				if (e.getMessage() != null && e.getMessage().indexOf("outlet locked") > 0) {
					e.setErrorKey("box.error.ipdu.outlet.locked.interval");
				}
				throw e;
			}
		} else if ("SPC".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
			// The writes run one after another with no rollback, so if a later write fails, the
			// earlier ones have already been sent.
			dao.setOutletName(ipdu, ipduCascadeTO, outletTO);
			dao.setMinimumOnTime(ipdu, ipduCascadeTO, outletTO);
			dao.setMinimumOffTime(ipdu, ipduCascadeTO, outletTO);
			dao.setWakeUpState(ipdu, ipduCascadeTO, outletTO);
		} else if ("ServerTech".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
			dao.setOutletName(ipdu, ipduCascadeTO, outletTO);
			dao.setWakeUpState(ipdu, ipduCascadeTO, outletTO);
			dao.setPostPowerOnDelay(ipdu, ipduCascadeTO, outletTO);
		}
	}

	public void setSequenceInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	dao.setSeqInterval(ipdu, ipduCascadeTO);
    }

	public void setCycleInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	dao.setCycleInterval(ipdu, ipduCascadeTO);
    }

	/**
	 * Has no write of its own and issues exactly the DAO call of setCycleInterval, so a change to
	 * either one changes both.
	 */
	public void setRebootDelay(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException {
    	setCycleInterval(ipdu, ipduCascadeTO);
    }

	/**
	 * Always sets the cascade list, to null when the map has no "cascade" key. The outlet list and
	 * its ipdu numbers are set only when the "outlet" key exists, so a map without it keeps any
	 * outlet list already on ipdu. Any exception, such as a ClassCastException from a value of the
	 * wrong type, becomes a BusinessException.
	 */
	private IpduTO setupCascadeOutletLists(IpduTO ipdu, Map map) throws ApplicationException {
		try {
			ipdu.setIpduCascadeList((List)map.get("cascade"));
			if (map.containsKey("outlet")) {
				ipdu.setOutletList((List)map.get("outlet"));
				// Must come after both setters, because it reads the two lists just stored.
				populateIpduNumberOutlets(ipdu);
			}

			return ipdu;
	    } catch (Exception e) {
	        throw new BusinessException(e);
	    }
	}

	// Assigns each outlet to the cascaded IPDU whose cumulative outlet range contains its number
	private void populateIpduNumberOutlets(IpduTO ipdu) throws ApplicationException {
		try {
			List ipduCascadeList = ipdu.getIpduCascadeList();
			List ipduOutletsList = ipdu.getOutletList();

			// Example: cascade entries with 8, 8 and 16 outlets and numbers 1, 2, 3 give running
			// totals of 8, 16 and 32, so outlet 10 passes 8, stops at 16 and gets number 2. Outlet
			// 33 exceeds every total and keeps whatever ipdu number it had; the same happens to
			// every outlet when the cascade list is empty.
			for (int i=0; i<ipduOutletsList.size(); i++) {
				// The running total restarts for each outlet, so the outlets may be listed in any
				// order.
				int outlets = 0;
				int outlet = ((OutletTO)ipduOutletsList.get(i)).getOutletNumber();
				for (int j=0; j<ipduCascadeList.size(); j++) {
					outlets = outlets + ((IpduCascadeTO) ipduCascadeList.get(j)).getOutlets();
					int ipduNumber = ((IpduCascadeTO) ipduCascadeList.get(j)).getIpduNumber();
					if (outlet <= outlets) {
						((OutletTO)ipduOutletsList.get(i)).setIpduNumber(ipduNumber);
						break;
					}
				}
			}
	    } catch (Exception e) {
	        throw new BusinessException(e);
	    }
	}

    /**
     * Each operation calls this for a new session instead of keeping one on the singleton. Because
     * it is protected, a subclass can override it to supply a different session.
     */
    protected IpduSession createIpduSession() throws ResourceException {
        return IpduSessionFactory.createIpduSession(0);
    }

    public void getIpduVersionAndCurrentLoadInformation(IpduTO ipdu) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	dao.retriveIpdUVersionAndTotalLoad(ipdu);
    }

    public Map waitDetection(IpduTO ipdu, int timeout) throws ApplicationException {
    	CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
    	dao.setSession(createIpduSession());
    	Map ipdusMap = dao.waitDetection(ipdu, timeout);
		return ipdusMap;
    }

	/**
	 * Whole-unit commands take a single IpduTO rather than a collection. They use the IpduTO
	 * overload of executeIpduCommand with the same words the outlet commands use: "on", "off",
	 * "cycle", "lock" and "unlock".
	 */
	public void turnOnIPDU(IpduTO ipdu) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
        dao.executeIpduCommand(ipdu, "on");
	}

	public void turnOffIPDU(IpduTO ipdu) throws ApplicationException {
	    CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
	    dao.setSession(createIpduSession());
	    dao.executeIpduCommand(ipdu, "off");
	}

	public void cycleIPDU(IpduTO ipdu) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipdu, "cycle");
	}

	public void lockIPDU(IpduTO ipdu) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipdu, "lock");
	}

	public void unlockIPDU(IpduTO ipdu) throws ApplicationException {
        CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();
        dao.setSession(createIpduSession());
		dao.executeIpduCommand(ipdu, "unlock");
	}
}
