/*
 * Turns a port of a console unit into an IPDU port, or back again. It builds one connection object
 * for the unit's family and hands it to that family's connection facade, which saves the protocol
 * and port status. Adding first polls the IPDU facade to learn whether a power unit answers on the
 * port, and that flag goes into the ACS and OnSite connections. The family is chosen by
 * case-insensitive substring tests on the unit type. The port string is parsed as an int, and a
 * negative number selects the ttyA entries in detection results.
 */
package com.valtarex.alterpath.nmm.pm.business;

import com.valtarex.alterpath.common.business.AbstractConnectionFacade;
import com.valtarex.alterpath.common.business.ConnectionFacadeFactory;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmConnectionUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteConnectionUCTO;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.ts.to.TsConnectionUCTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PowerWizardBO {
	private static PowerWizardBO singleton=null;

	/**
	 * Creates the single instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static PowerWizardBO getInstance() {
		if (singleton == null) {
			singleton = new PowerWizardBO();
		}
		return singleton;
	}

	private PowerWizardBO() {
	}

	/**
	 * Returns the error map produced by the facade's save. Detection runs before the connection is
	 * built, so when nothing answers, an add waits through the whole polling loop of
	 * isIpduDetected before it saves.
	 */
	public Map addIpdu(String port, UnitUCTO unit) throws ApplicationException {

		AbstractConnectionFacade connFacade = ConnectionFacadeFactory.getInstanceConnection(unit.getType());

		boolean ipduDetected = isIpduDetected(port, unit);

		String portProtocol = setupPortProtocol("add");

		// 1 create connections
		List connectionList = new ArrayList();
		// The order of tests matters: a type containing "acs5" also contains "acs", and both
		// branches build the same ACS connection. A type matching none of the five leaves the list
		// empty, and the empty list is still passed to the save.
		if(unit.getType().toLowerCase().indexOf("ts") >= 0){
			connectionList.add(createTsConnection(true, portProtocol, port));
		}else if (unit.getType().toLowerCase().indexOf("acs5") >= 0){
			connectionList.add(createAcsConnection(true, portProtocol, port, ipduDetected));
		}else if (unit.getType().toLowerCase().indexOf("acs") >= 0){
			connectionList.add(createAcsConnection(true, portProtocol, port, ipduDetected));
		}else if (unit.getType().toLowerCase().indexOf("kvmnet") >= 0){
			connectionList.add(createKvmConnection(true, portProtocol, port));
		}else if (unit.getType().toLowerCase().indexOf("onsite") >= 0){
			connectionList.add(createOnsiteConnection(true, portProtocol, port, ipduDetected));
		}

		// 2 save connections
		Map error = connFacade.saveConnectionsProtocolAndPortStatus(connectionList, unit);

		return error;
	}

	/**
	 * Restores the port to socket_ssh and enables it, except where a branch below keeps the ipdu
	 * protocol and disables the port instead; the ipduDetected flag passed here is always false.
	 */
	public Map removeIpdu(String port, UnitUCTO unit) throws ApplicationException {

		AbstractConnectionFacade connFacade = ConnectionFacadeFactory.getInstanceConnection(unit.getType());

		String portProtocol = setupPortProtocol("remove");
		boolean enabledPort = true;

		// 1 create connections
		List connectionList = new ArrayList();
		if (unit.getType().toLowerCase().indexOf("ts") >= 0) {
			connectionList.add(createTsConnection(enabledPort, portProtocol, port));
		} else if (unit.getType().toLowerCase().indexOf("acs5") >= 0) {
			connectionList.add(createAcsConnection(enabledPort, portProtocol, port, false));
		} else if (unit.getType().toLowerCase().indexOf("acs") >= 0) {
			// This literal true equals enabledPort, which is still true in this branch.
			connectionList.add(createAcsConnection(true, portProtocol, port, false));
		} else if (unit.getType().toLowerCase().indexOf("kvmnet") >= 0) {
			// KVMnet keeps the IPDU protocol and disables the port
			portProtocol = "ipdu";
			enabledPort = false;
			connectionList.add(createKvmConnection(enabledPort, portProtocol, port));
		} else if (unit.getType().toLowerCase().indexOf("onsite") >= 0) {
			// A negative port number keeps the IPDU protocol and disables the port
			if (Integer.parseInt(port) < 0) {
				portProtocol = "ipdu";
				enabledPort = false;
			}
			connectionList.add(createOnsiteConnection(enabledPort, portProtocol, port, false));
		}

		// 2 save connections
		Map error = connFacade.saveConnectionsProtocolAndPortStatus(connectionList, unit);

		return error;
	}

	/**
	 * Builds a TS connection carrying only the trimmed port number, the enabled flag and a profile
	 * holding the protocol; a non-numeric port throws NumberFormatException.
	 */
	private TsConnectionUCTO createTsConnection(boolean portStatus, String portProtocol, String port){
		TsConnectionUCTO conn = new TsConnectionUCTO();

		conn.setAEndPort(Integer.parseInt(port.trim()));

		ProfileUCTO profile = new ProfileUCTO();
		profile.setProtocol(portProtocol);
		conn.setPortEnabled(portStatus);
		conn.setProfile(profile);

		return conn;
	}

	/**
	 * Same as the TS builder plus the detection flag; both the acs5 and the acs branches use it.
	 */
	private AcsConnectionUCTO createAcsConnection(boolean portStatus, String portProtocol, String port, boolean ipduDetected){
		AcsConnectionUCTO conn = new AcsConnectionUCTO();

		conn.setAEndPort(Integer.parseInt(port.trim()));

		ProfileUCTO profile = new ProfileUCTO();
		profile.setProtocol(portProtocol);
		conn.setPortEnabled(portStatus);
		conn.setProfile(profile);
		conn.setIpduDetected(ipduDetected);

		return conn;
	}

	private KvmConnectionUCTO createKvmConnection(boolean portEnable, String portProtocol, String port){
		KvmConnectionUCTO conn = new KvmConnectionUCTO();

		conn.setPortEnabled(portEnable);
		// The absolute value is stored, so port "-3" becomes 3 and the id below becomes "ttyS3";
		// the connection type is fixed to avctSpc.
		conn.setAEndPort(Math.abs(Integer.parseInt(port.trim())));
		conn.setId("ttyS" + conn.getAEndPort());
		conn.setConnectionType("avctSpc");

		ProfileUCTO profile = new ProfileUCTO();
		conn.setProfile(profile);

		profile.setProtocol(portProtocol);
		return conn;
	}

	private OnSiteConnectionUCTO createOnsiteConnection(boolean portEnable, String portProtocol, String port, boolean ipduDetected){
		OnSiteConnectionUCTO conn = new OnSiteConnectionUCTO();

		conn.setPortEnabled(portEnable);
		conn.setAEndPort(Integer.parseInt(port.trim()));

		ProfileUCTO profile = new ProfileUCTO();
		conn.setProfile(profile);
		profile.setProtocol(portProtocol);

		conn.setIpduDetected(ipduDetected);
		return conn;
	}

	/**
	 * Picks the row for the port from the detection map: port -2 looks up "ttyA2" and port 5 looks
	 * up "ttyS5". The port counts as detected only when the row's second column equals "detected",
	 * ignoring case. A missing key or a short row throws, and isIpduDetected catches that as not
	 * detected.
	 */
	private boolean parseWaitDetection(IpduTO ipduTO, Map ipdusMap){
		String[] col;
		if(ipduTO.getPort() < 0){
			col = (String[]) ipdusMap.get("ttyA" + Math.abs(ipduTO.getPort()));
		}else{
			col = (String[]) ipdusMap.get("ttyS" + ipduTO.getPort());
		}
		boolean status = col[1].equalsIgnoreCase("detected");
		return status;
	}

	/**
	 * Polls the IPDU facade up to 20 times and returns true as soon as one reply reports the port
	 * detected. The first poll uses timeout 0 and each later one timeout 5, so a port that never
	 * shows up costs 1 call at 0 plus 19 at 5. An exception inside the loop ends polling and
	 * yields false, but a non-numeric port is parsed before the try and throws instead.
	 */
	public boolean isIpduDetected(String port, UnitUCTO unit) {
		IpduTO ipduTO = new IpduTO();
		ipduTO.setIp(unit.getAddress());
		ipduTO.setControllerMap(unit.getControllerMap());
        ipduTO.setPort(Integer.parseInt(port));

		IpduFacade ipduFacade = null;
		boolean status = false;
		try {
			ipduFacade = IpduFactory.createIpdu();

			int timeout = 0;
			for(int i =0; i < 20; i++){
				Map ipdusMap = ipduFacade.waitDetection(ipduTO, timeout);

				status = parseWaitDetection(ipduTO, ipdusMap);
				if(status){
					return status;
				}else{
					timeout = 5;
				}
			}
		} catch (Exception e) {
			status = false;
		}

		return status;
	}

	/**
	 * "add", in any case, yields PMConstants.IPDU_PROTOCOL; any other value, null included, yields
	 * socket_ssh.
	 */
	private String setupPortProtocol(String addremoveRadio){
		String protocol = "socket_ssh";
		if("add".equalsIgnoreCase(addremoveRadio))
			protocol = PMConstants.IPDU_PROTOCOL;

		return protocol;
	}
}
