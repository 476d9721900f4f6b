package com.valtarex.alterpath.nmm.pm.resource;

import com.valtarex.alterpath.common.business.UnitBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.firmware.FirmwareManager;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * Discovers IPDUs from the device's pslave settings and uploads IPDU firmware over SSH.
 */
public class CycladesIpduUtilsDAO extends UnitBO {

   /**
	 * This method discovers the number of IPDUs available on the specified DserialUnit
	 * and the name assigned to each IPDU.
	 *
	 * @param deviceComm
	 * @return <code>Collecion</Code> of IPDUs
	 * @throws ApplicationException
	 */
	public Collection autoDiscoverIPDUs(DeviceComm deviceComm) throws ApplicationException {

		//download pslave file from the device
		deviceComm.downloadPSlave(60000L);

	    // Ports are numbered from 1. Each one is kept only if its protocol is "ipdu" or "pm_ng",
	    // compared case-insensitively.
	    Collection ipduCollection = new ArrayList();
	    MessageFormat searchformater = new MessageFormat("{0}.protocol");
	    String searchKey = null;
	    String protocol = null;
		String deviceType = deviceComm.getType();
		int auxPossibleIpduPorts = 0;
		int serialPossibleIpduPorts = 0;
		Map portsDCD = null;
		Properties pslaveFile = deviceComm.getDeviceProps();

		// based on device type define the possible ipdu ports
		if( "ACS".equals(deviceType) || "ACS5000".equals(deviceType) || "TS".equals(deviceType) ) {
			// ACS, ACS5000 and TS scan serial ports only. Device types not listed scan no ports
			// and return an empty collection.
			serialPossibleIpduPorts = deviceComm.getDeviceMaxPort();
			// we need to check the real status of the DCD signal, not the pslave definition!
			portsDCD = portsDCDsignal( deviceComm.getCsIp() );
		} else if( "KVMnet".equals(deviceType) ) {
			auxPossibleIpduPorts = 1;

			//KVMnet is other extreme case
			//for some reason, console:aux:alias property doesn't exit.
			//Pslave file only defines the following when you make a change
			//in alias:  console:aux1:alias = "AUX 1"
			//Big decision every changes name need to create an entry.
			if( pslaveFile.getProperty("a1.alias") == null )
				pslaveFile.put("a1.alias", "AUX 1");

		} else if( "OnSite".equals(deviceType) ) {
			// OnSite scans two AUX ports as well as all serial ports.
			auxPossibleIpduPorts = 2;
			serialPossibleIpduPorts = deviceComm.getDeviceMaxPort();
		}

		//Auxiliary and serial Ipdu auto discovery process
		String allProtocol = pslaveFile.getProperty("all.protocol","unknown");

		// for AUX Ipdu discovery process
		int i = 1;
		int j = 1;
		if( pslaveFile != null ) {
			for( ; i <=(auxPossibleIpduPorts); i++ ) {
				// Keys are "a1.protocol", "a2.protocol" and so on for AUX ports, and "s1.protocol"
				// and so on for serial ports.
				searchKey = searchformater.format( new Object[] {  "a"+i } );
				// get protocol definition for the port, if not defined use
				// all default
				protocol = (String)pslaveFile.get(searchKey);
				if (protocol == null) {
					protocol = allProtocol;
				}
				if ("ipdu".equalsIgnoreCase(protocol) || "pm_ng".equalsIgnoreCase(protocol)) {

					String portName = pslaveFile.getProperty("a"+i+".alias");

					// AUX port i is stored as port -i, e.g. AUX 2 becomes -2, so it cannot clash
					// with serial port numbers.
					IpduTO ipduTO = new IpduTO();
					ipduTO.setName( portName );
					ipduTO.setIp( deviceComm.getCsIp() );
					// negative port number indicates that this is a AUX Ipdu
					ipduTO.setPort( (i*(-1)) );
					// indicates if this port is connected to a monitor
					// that means "if console/base/tty is setted"
					ipduTO.setIsBasePortEnable( pslaveFile.containsKey("a"+i+".tty")  );

					ipduCollection.add( ipduTO );
				}
			}

			// for serial Ipdu discovery process
			for( ; j <=(serialPossibleIpduPorts); j++ ) {
				searchKey = searchformater.format( new Object[] {  "s"+j } );
				// get protocol definition for the port, if not defined use
				// all default
				protocol = (String)pslaveFile.get( searchKey );
				if( protocol == null ) {
					protocol = allProtocol;
				}
				if ("ipdu".equalsIgnoreCase(protocol) || "pm_ng".equalsIgnoreCase(protocol)) {

					String portName = pslaveFile.getProperty("s"+j+".alias");
					// alias is not required on pslave specifications
					// use serverfarm to fill the gap
					if( portName == null ) {
						// If neither alias nor serverfarm is set, the name stays null.
						portName = pslaveFile.getProperty("s"+j+".serverfarm");
					}

					IpduTO ipduTO = new IpduTO();
					ipduTO.setName(portName);
					ipduTO.setIp( deviceComm.getCsIp() );
					ipduTO.setPort( j );
					ipduTO.setIsBasePortEnable( pslaveFile.containsKey("s"+j+".tty")  );

					// we need to check the real status of the DCD signal, not the pslave definition!
					// A base port cannot be enable in portsDCD does not have the info about port
					if( portsDCD != null && ipduTO.isBasePortEnable()
							&& !portsDCD.containsKey( Integer.toString( j ) ) ) {
						ipduTO.setIsBasePortEnable( false );
					}

					ipduCollection.add( ipduTO );
				}
			}
		}

		return ipduCollection;
	}

   /**
	 * Upgrade the ipdu firmware to a specified version
	 *
	 * @param ipdu
	 * @throws ApplicationException
	 */
	public void firmwareUpgrade(IpduTO ipdu, int timeout) throws ApplicationException {
		SSHSession session = null;

		try {
		    // gets a ssh session with device
		    session = SSHSessionFactory.getInstance().createSessionWithMap(ipdu.getIp(), ipdu.getControllerMap());

		    // DSView plugin version is being used as an ipdu firmware upgrade timestamp
		    String dsPluginVersion = DSViewHelperFactory.getInstance().getDSPluginVersion();

		    FirmwareManager fwMgr = FirmwareManager.getNewInstance();
		    fwMgr.ipduFirmwareUpload(session, ipdu.getFwFile(), dsPluginVersion, ipdu.getPort(), timeout);

		} catch(ApplicationException e) {
			// ApplicationException passes through unchanged. Other failures are wrapped in
			// ResourceException.
			throw e;
		}
		catch(Exception e) {
			throw new ResourceException(e);
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
	}

	/**
 	 * Get the map of the device's ports with the DCD signal on.
 	 * @param ip
 	 * @return portsIpdu
     * @throws ApplicationException
 	 */
	private Map portsDCDsignal(String ip) throws ApplicationException {
		UnitUCTO unit = new UnitUCTO();
		unit.setAddress( ip );

		// Keys are port numbers as decimal strings, matching the lookup Integer.toString(j) during
		// serial discovery.
		return new BaseDAO().getDCDOnPortMap( unit );
	}
}
