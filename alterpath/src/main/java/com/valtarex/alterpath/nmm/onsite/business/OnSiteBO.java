/*
 * Business layer for OnSite appliances: a lazily created singleton that forwards most requests to
 * a single OnSiteUnitDAO and turns DAO failures into BusinessException. The DAO is kept in a
 * static field set by the private constructor, so getInstance must run before any method that uses
 * it. The larger methods copy port names between the appliance and DSView. A push edits connection
 * aliases and then writes the appliance's serial config or kvm connections back. A pull renames
 * DSView targets one at a time through the repository service.
 */
package com.valtarex.alterpath.nmm.onsite.business;

import com.valtarex.alterpath.common.business.UnitBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.resource.UnitDAOFactory;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.onsite.configfile.OnSitePslaveConfigParser;
import com.valtarex.alterpath.nmm.onsite.resource.OnSiteUnitDAO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.to.SensorsTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnSiteBO extends UnitBO {
    private final static Logger logger = LoggerUtil.getLogger();
    /**
     * Created on the first getInstance call and reused afterwards; synchronized creation means
     * only one instance, and so only one DAO, is ever built.
     */
    private static OnSiteBO singleton = null;

    /**
     * Static, yet assigned inside the instance constructor; with the singleton that assignment
     * happens once.
     */
    private static OnSiteUnitDAO dao = null;

    public static synchronized OnSiteBO getInstance()  throws ApplicationException {
        if (singleton == null) {
            singleton = new OnSiteBO();
        }
        return singleton;
    }
    /**
     * The DAO is built by class name through the factory, so a factory failure surfaces here as
     * ApplicationException from getInstance.
     */
    private OnSiteBO() throws ApplicationException  {
       dao = (OnSiteUnitDAO) UnitDAOFactory.createDAO("com.valtarex.alterpath.nmm.onsite.resource.OnSiteUnitDAO");
    }

    public OnSiteUnitUCTO getUnitInformation(OnSiteUnitUCTO unit) throws ApplicationException {
        OnSiteUnitUCTO runit = null;
        try {
           runit  = dao.getUnitInformation(unit);
        } catch (Exception e) {
            throw new BusinessException(e);
        }
        return runit;
    }

    public OnSiteUnitUCTO getStatus(OnSiteUnitUCTO unit) throws ApplicationException {
        OnSiteUnitUCTO runit = null;
        try {
           runit  = dao.getStatus(unit);
        } catch (Exception e) {
            throw new BusinessException(e);
        }
        return runit;
    }

    /**
     * Unlike getUnitInformation, the wrapper carries the cause's message as well as the cause.
     */
    public String getPortConfigFileMd5(OnSiteUnitUCTO unit) throws ApplicationException {
        String md5 = null;
        try {
            md5 = dao.getPortConfigFileMd5(unit);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        return md5;
    }

    /**
     * Accepts a plain UnitUCTO rather than an OnSiteUnitUCTO and returns nothing, so callers learn
     * of failure only through the exception.
     */
    public void firmwareUpgrade(UnitUCTO unit) throws ApplicationException {
        logger.log(Level.INFO, "firmwareUpgrade called");
        try {
            dao.onSiteFwUpgrade(unit);
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }

    public OnSiteUnitUCTO reboot(OnSiteUnitUCTO unit) throws ApplicationException {
        OnSiteUnitUCTO nunit = null;
        try {
            nunit = dao.reboot(unit);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        return nunit;
    }

    /**
     * Logs the failure at SEVERE before rethrowing, so the error is recorded even if the caller
     * swallows it.
     */
    public void saveSerialInformation(OnSiteUnitUCTO unit) throws ApplicationException {
        try {
            dao.saveUnitInformation(unit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "failed to save ports information", e);
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Pushes names to the appliance's serial port configuration, or pulls
     * the appliance names into the DSView targets.
     */
    public OnSiteUnitUCTO pushPullSerialPortNames(UnitUCTO dsviewUnit, UnitUCTO unitUCTO, Map nameList, boolean push) throws ApplicationException {
    	// the unitUCTO will be used to copy a new UnitUCTO object.
    	OnSiteUnitUCTO unit = new OnSiteUnitUCTO(unitUCTO);
        // Each entry maps a port key to a row; the key format decides how the lookup maps below
        // are keyed.
        Set entries = nameList.entrySet();
        
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();
        // Reads the appliance's current configuration before any alias is changed, so the upload
        // at the end can merge against the unedited data.
        InputStream originalUnitData = parser.getObjectForMergeAndFileContent(unit);
        
        // Two maps keyed the same way: one over the copied appliance unit for pushes, one over the
        // DSView unit for pulls. Each nameList key is expected to have a matching connection in
        // the map used.
        Map map = getPortToConnectionMap(unit.getConnectionList(), nameList);
        Map dsmap = getPortToConnectionMap(dsviewUnit.getConnectionList(), nameList);
        List row; 
        String port = null;
        String nameInAppliance, nameInDSView;
        for (Iterator i = entries.iterator(); i.hasNext();) {
        	Map.Entry entry = (Map.Entry)i.next();
            row = (List)entry.getValue();
            port = (String)entry.getKey();
        	nameInAppliance = getNamesToPushPull("nameInAppliance", row, unitUCTO);
        	nameInDSView = getNamesToPushPull("nameInDSView", row, unitUCTO);
        	
        	// A push only edits aliases in memory; nothing reaches the appliance until the single
        	// upload after the loop.
        	if (push) {
        		ConnectionUCTO conn = (ConnectionUCTO)map.get(port);
        		conn.setAlias(nameInDSView);
        	} else {
        		ConnectionUCTO dsconn = (ConnectionUCTO)dsmap.get(port);
        		TargetUCTO targ = dsconn.getTarget();
        		targ.setName(nameInAppliance);
        		// A pull writes each renamed target to DSView inside the loop. If a later update
        		// fails, targets updated earlier stay renamed.
        		Map updatedTargetMap = NmmHelper.getTargetMapForUpdate(dsconn);
    			try {
    				DSViewHelperFactory.getInstance().getDSViewInterface().getRepositoryService().updateElement(updatedTargetMap);
    			} catch (DSViewException d) {
    				// The DSViewException is wrapped with a message key, presumably for the user
    				// interface, and it ends the loop at that entry.
    				throw new ApplicationException("Error saving configuration to flash", d,  "general.savefail.errorMessage");
    			}
        	}
        }
        // Runs only after every alias is set, so one upload carries all pushed names together with
        // the original data read above.
        if (push) {
        	parser.uploadConfiguration(originalUnitData, unit);
        }
    	
    	return unit;
    }

    /**
     * Follows the same flow as pushPullSerialPortNames, except that the original data comes from
     * the kvm connections facade and pushes are saved through it.
     */
    public OnSiteUnitUCTO pushPullKvmPortNames(UnitUCTO dsviewUnit, UnitUCTO unitUCTO, Map nameList, boolean push) throws ApplicationException {
    	// the unitUCTO will be used to copy a new UnitUCTO object.
    	OnSiteUnitUCTO unit = new OnSiteUnitUCTO(unitUCTO);
        Set entries = nameList.entrySet();
        
        OnSiteConnectionFacade onSiteConnectionFacade = OnSiteConnectionFacade.getInstanceOnSite();
        // Fetched before the loop and handed back unchanged to saveKvmConnections, which pairs it
        // with the edited unit.
        Map fileContents = onSiteConnectionFacade.getKvmConnections(unit);
        
        Map map = getPortToConnectionMap(unit.getConnectionList(), nameList);
        Map dsmap = getPortToConnectionMap(dsviewUnit.getConnectionList(), nameList);
        List row; 
        String port = null;
        String nameInAppliance, nameInDSView;
        for (Iterator i = entries.iterator(); i.hasNext();) {
        	Map.Entry entry = (Map.Entry)i.next();
            row = (List)entry.getValue();
            port = (String)entry.getKey();
        	nameInAppliance = getNamesToPushPull("nameInAppliance", row, unitUCTO);
        	nameInDSView = getNamesToPushPull("nameInDSView", row, unitUCTO);
        	
        	if (push) {
        		ConnectionUCTO conn = (ConnectionUCTO)map.get(port);
        		conn.setAlias(nameInDSView);
        	} else {
        		ConnectionUCTO dsconn = (ConnectionUCTO)dsmap.get(port);
        		TargetUCTO targ = dsconn.getTarget();
        		targ.setName(nameInAppliance);
        		Map updatedTargetMap = NmmHelper.getTargetMapForUpdate(dsconn);
    			try {
    				DSViewHelperFactory.getInstance().getDSViewInterface().getRepositoryService().updateElement(updatedTargetMap);
    			} catch (DSViewException d) {
    				throw new ApplicationException("Error saving configuration to flash", d,  "general.savefail.errorMessage");
    			}
        	}
        }
        if (push) {
        	// Unlike the serial version, the save goes through the connection facade rather than
        	// the config parser.
        	onSiteConnectionFacade.saveKvmConnections(unit, fileContents);
        }
    	
    	return unit;
    }

    /**
     * Builds a lookup from port key to ConnectionUCTO. Later entries with the same key overwrite
     * earlier ones.
     */
    private Map getPortToConnectionMap(List connList, Map nameList) {
    	// keys are either the plain port number or avctRoot|port,type,id,
    	// depending on the format of the keys in nameList
    	String key;
    	boolean simpleList = false;
    	// Only the first key returned by the key set is examined, so all keys in nameList must
    	// share one format. An empty nameList leaves simpleList false, which is harmless because
    	// no lookups follow.
    	if (nameList.size() > 0) {
    		key = (String)nameList.keySet().iterator().next();
    		simpleList = !key.startsWith("avctRoot");
    	}
    	Map portToConnMap = new HashMap();
    	for (Iterator i = connList.iterator(); i.hasNext();) {
    		ConnectionUCTO conn = (ConnectionUCTO)i.next();
    		if (simpleList) {
    			// Simple form: a connection whose A-end port is 5 gets the key "5".
    			portToConnMap.put(conn.getAEndPort()+"", conn);
    		} else {
    			// Long form: port 5, connection type T and id 12 give "avctRoot|5,T,12", which
    			// must match the nameList key exactly.
    			portToConnMap.put("avctRoot|" + conn.getAEndPort() + "," + conn.getConnType() + "," + conn.getId(), conn);
    		}
    	}
    	return portToConnMap;
    }
    
    public VersionInfoUCTO getVersionInfo(OnSiteUnitUCTO unit) throws ApplicationException {
        VersionInfoUCTO vinfo = null;
        try {
            vinfo = dao.getVersionInfo(unit);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        return vinfo;
    }

    public OnSiteUnitUCTO mergeAlerts(OnSiteUnitUCTO newUnit, AlertTO alerts) throws ApplicationException {
    	// Loads the unit's current port data first, so the save below writes back full information
    	// and not just the alert fields.
    	dao.getPortsInformation(newUnit);
        if (alerts.getAlertList().size() == 0) {    
        	// no alerts given, so only the alarm enable field is updated
        	newUnit.getApplianceAlertList().setDsviewAlarmEnable(alerts.isDsviewAlarmEnable());
        } else {
        	// A non-empty list replaces the appliance alerts as a whole, enable flag included.
        	newUnit.setApplianceAlertList(alerts);
        }
		// Not wrapped in try/catch, so DAO ApplicationExceptions reach the caller as thrown.
		dao.savePortsInformation(newUnit);
    	return newUnit;
    }

    public BaseDAO getBaseDAO() {
        return dao;
    }
    
    public void getPortsInformation(OnSiteUnitUCTO unit) throws ApplicationException {
    	dao.getPortsInformation(unit);
    }
    
    /**
     * Loads every port and then keeps only the connections that OnSiteConnectionBO classifies as
     * serial, replacing the unit's list in place.
     */
    public void getSerialPortsInformation(OnSiteUnitUCTO unit) throws ApplicationException {
    	dao.getPortsInformation(unit);

    	List conns = unit.getConnectionList();
    	OnSiteConnectionBO connectionBo = OnSiteConnectionBO.getInstance();
    	List serialConns = connectionBo.getSerialConnections(conns);
    	unit.setConnectionList(serialConns);
    }
    
    public void savePortsInformation(OnSiteUnitUCTO unit) throws ApplicationException {
    	dao.savePortsInformation(unit);
    }
    
    public void flashUpdate(UnitUCTO unit) throws ApplicationException {
    	dao.flashUpdate(unit);
    }
    
    /**
     * Package-private pass-through to the DAO, with no wrapping or logging.
     */
    File loadConfigurationFile(String ipAddress, boolean userOnly) throws ApplicationException {
    	return dao.loadConfigurationFile(ipAddress, userOnly);
    }
    
    
    void storeConfigurationFile(String ipAddress, InputStream is, boolean userOnly) throws ApplicationException {
    	dao.storeConfigurationFile(ipAddress, is, userOnly);
    }

	public AuthenticationTypeTO getAuthenticationType(OnSiteUnitUCTO unit) throws ApplicationException {
        AuthenticationTypeTO authinfo = null;
        try {
            authinfo = dao.getAuthenticationType(unit);
        } catch (Exception e) {
            throw new BusinessException(e);
        }
        return authinfo;
	}

    public void saveAuthenticationType(OnSiteUnitUCTO unit) throws ApplicationException {
        try {
           dao.saveAuthenticationType(unit);
        } catch (Exception  e) {
            throw new BusinessException(e);
        }
    }

    /**
     * Passes the DAO's answer and its exceptions straight through.
     */
    public boolean isPortValid(OnSiteUnitUCTO unit, int port) throws ApplicationException {
        return dao.isPortValid(unit, port);
    }

    public DiscoveryInfoTO getDiscoveryinfo(OnSiteUnitUCTO unit) throws ApplicationException {
        return dao.getInitialDiscoveryinfo(unit);
    }
    
    /**
     * An ApplicationException is logged and rethrown unchanged, keeping its type. Any other
     * exception is logged the same way and then wrapped in BusinessException.
     */
    public String getSystemFPGA_Version(OnSiteUnitUCTO unit) throws ApplicationException {
    	try {
    		return dao.getSystemFPGA_Version(unit);
    	} catch (ApplicationException e) {
    		logger.log(Level.SEVERE, "unable to get unit's getSystemFPGA_Version ip=" + unit.getAddress(), e);
    		throw e;
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "unable to get unit's getSystemFPGA_Version ip=" + unit.getAddress(), e);
    		throw new BusinessException(e);
    	}
    }
    
    public String getMuxFPGA_Version(OnSiteUnitUCTO unit) throws ApplicationException {
    	try {
    		return dao.getMuxFPGA_Version(unit);
    	} catch (ApplicationException e) {
    		logger.log(Level.SEVERE, "unable to get unit's MuxFPGA_Version ip=" + unit.getAddress(), e);
    		throw e;
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "unable to get unit's MuxFPGA_Version ip=" + unit.getAddress(), e);
    		throw new BusinessException(e);
    	}
    }

    /**
     * Saving the general section requires a kvmd restart. If the update throws, the restart is
     * skipped and the failure is logged and wrapped.
     */
    public void saveGeneralInformation(OnSiteUnitUCTO unit) throws ApplicationException {
		try {
			dao.updateUnitInformation(unit, "GENERAL");
			dao.restartKVMD(unit); // restart kvmd
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to save kvm unit information", e);
			throw new BusinessException(e.getMessage(), e);
		}
    }

    /**
     * Same sequence as saveGeneralInformation, but it updates the station section.
     */
    public void saveStationInformation(OnSiteUnitUCTO unit) throws ApplicationException {
		try {
			dao.updateUnitInformation(unit, "STATION");
			dao.restartKVMD(unit); // restart kvmd
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to save kvm unit information", e);
			throw new BusinessException(e.getMessage(), e);
		}
    }
    
    /**
     * Unlike the general and station saves, a port update does not restart kvmd.
     */
    public void savePortInformation(OnSiteUnitUCTO unit) throws ApplicationException {
		try {
			dao.updateUnitInformation(unit, "PORT");
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to save kvm unit information", e);
			throw new BusinessException(e.getMessage(), e);
		}
    }

    /**
     * Follows the FPGA version getters: ApplicationException is logged and rethrown as is, and
     * anything else is logged and wrapped.
     */
    public SensorsTO readSensors(OnSiteUnitUCTO unit) throws ApplicationException {
           
        try {
            return dao.readSensors(unit);
        } catch (ApplicationException e) {
            logger.log(Level.SEVERE, "Unable to read temperature sensors from ip=" + unit.getAddress(), e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read temperature sensors from ip=" + unit.getAddress(), e);
            throw new BusinessException(e);
        }
    }
}
