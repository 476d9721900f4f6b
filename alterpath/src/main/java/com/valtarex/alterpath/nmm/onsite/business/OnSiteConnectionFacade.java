/*
 * Manages the connections of an on-site unit by loading its port data through OnSiteFacade into an
 * OnSiteUnitUCTO, changing the loaded objects, and writing them back with a save call; most other
 * work is handed to OnSiteConnectionBO. The data-logging (DLS) methods also keep LicenseFacade
 * reservations for the "avctLicenseTypeDataLogging" licence in step with each port's profile,
 * looking ports up in maps keyed by port number. Methods that change ports follow one order: load
 * the port information, change profiles or unit fields, then call savePortsInformation or
 * saveUnitInformation once. The class declares no mutable state apart from the lazily created
 * singleton.
 */
package com.valtarex.alterpath.nmm.onsite.business;

import com.valtarex.alterpath.common.business.AbstractConnectionFacade;
import com.valtarex.alterpath.common.business.LicenseFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.dls.DlsTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.onsite.resource.OnSiteConstants;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteConnectionUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnSiteConnectionFacade extends AbstractConnectionFacade {
	private static Logger logger = Logger.getLogger(Utils.getClassName());
		
	/**
	 * Created on the first getInstanceOnSite call and returned on every later call.
	 */
	private static OnSiteConnectionFacade singleton = null;

	public static OnSiteConnectionFacade getInstanceOnSite() {
		if (singleton == null) {
			singleton = new OnSiteConnectionFacade();
		}

		return singleton;
	}
	
	/**
	 * Fills the caller's unit with its port data and returns that unit's own connection list, so
	 * changing the returned list changes the unit.
	 */
	public List getConnections(OnSiteUnitUCTO onSiteUnit) throws ApplicationException {		
		OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();
		onSiteFacade.getPortsInformation(onSiteUnit);
				
		return onSiteUnit.getConnectionList();
	}
	
	/**
	 * Loads all connections first, then lets the BO pick the serial ones out of that list.
	 */
	public List getSerialConnections(OnSiteUnitUCTO onSiteUnit) throws ApplicationException {
		List allConnections = getConnections(onSiteUnit);
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();
		return bo.getSerialConnections(allConnections);
	}
	
	/**
	 * Unlike the serial getters, port information is not loaded here first; the BO gets the unit
	 * as passed.
	 */
	public Map getKvmConnections(OnSiteUnitUCTO onSiteUnit) throws ApplicationException {
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();
		return bo.getKvmConnections(onSiteUnit);
	}
	
	/**
	 * A failed save is passed on to the caller as an ApplicationException.
	 */
	public void saveKvmConnections(OnSiteUnitUCTO unit, Map filecontent) throws ApplicationException 
	{
		try
		{
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();
		bo.saveKvmConnections(unit, filecontent);
		}
		catch(ApplicationException ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Serial connections keyed through the inherited getPortToConnectionMap; getDlsConnections
	 * looks entries up with the port number turned into a string.
	 */
	public Map getConnectionsMap(OnSiteUnitUCTO onSiteUnit) throws ApplicationException {
		List actualCons = getSerialConnections(onSiteUnit);						
		return getPortToConnectionMap(actualCons);
	}	
		
	/**
	 * Builds one DlsTO row per serial connection of the unit or target, with text such as
	 * "unitA(3)→srv1", the connection type and a status. For a unit (not a target) it appends one
	 * "Appliance" row carrying the unit's DLA flag. Rows for ports whose protocol does not support
	 * data buffering are dropped, and any data-logging licence they hold is released.
	 */
	public List getDlsConnections(Map entityMap, Map targetMap, OnSiteUnitUCTO onSiteUnit) throws ApplicationException {
		// Declared outside the row loop: a row whose DLS status matches none of the three cases
		// below keeps the previous row's status, or "Unknown" for the first row.
		String portstatus = "Unknown";
		UnitUCTO unit = NmmHelper.convertUnitEntityMapShallow(entityMap);
		List conns = null;
		
		try 
		{			
			 // The DSView lookup differs depending on whether the call is made for a target or for
			 // the unit itself.
			 if (NmmHelper.isCalledAsTarget(entityMap, targetMap)) 			
			 {				 				 
				conns = getTargetConnections(targetMap);				
			 }
			 else
			 {
				conns = getConnections(entityMap);								
			 }
			 
			if(conns != null && conns.size()>0)
			{
				for (ListIterator iter = conns.listIterator();iter.hasNext();)
				{			
					Map connectionMap = (Map)iter.next();				
					// An entry is removed unless it is of type "avctSerial" and its A-end label
					// starts with "S"; a serial entry labelled "A1" is removed, and null entries
					// stay.
					if((connectionMap != null && (!"avctSerial".equals(connectionMap.get("AvctType")))) ||
						(connectionMap != null && (!((String)connectionMap.get("AvctAEndLabel")).startsWith("S"))))
						iter.remove();
				}
			}				
		}
		catch (DSViewException e) 
		{			
			throw new ApplicationException(
					"unable to get connections for unit ", e,
					"form.portsLoggingConfigure.error.unable.to.populate");
		}
									
		// This is the same singleton as this object; getConnectionsMap loads the unit's port
		// information again and keys its serial connections by port.
		OnSiteConnectionFacade connFacade = OnSiteConnectionFacade.getInstanceOnSite();
		
		Map pToConn = connFacade.getConnectionsMap(onSiteUnit);
		
		List dlss = new ArrayList();
		String unitName = unit.getName();
		
		DlsTO dlsTo = null;
		
		LicenseFacade licFacade = LicenseFacade.getInstance();
		
		Iterator i = conns.iterator();
		
		while (i.hasNext()) 
		{			
			dlsTo = new DlsTO();								
			Map conMap = (Map) i.next();
			ConnectionUCTO conn = NmmHelper.convertConnectionMap(conMap);			
									
			TargetUCTO targ = conn.getTarget();			
			
			// An empty target name makes getConnectionStr leave out the arrow and target part.
			String targetName = targ==null?"":targ.getName();
			
			String port = conn.getAEndPort()+"";

			// Example: unit "unitA", port 3, no target gives "unitA(3)"; with target "srv1" it
			// gives "unitA(3)→srv1".
			String connection = getConnectionStr(unitName, targetName, port);
			
			String type = conn.getConnType();
						
			dlsTo.setConnection(connection);
			dlsTo.setType(type);
			boolean isLicensed = false;
			try {
				isLicensed = licFacade.isLicensed(conMap,
						"avctLicenseTypeDataLogging");
			} catch (DSViewException e) {
				throw new ApplicationException("Unable to license connection = "
						+ connection, e);
			}			

			// The port key is the string form of the A-end port, matching the keys of pToConn.
			OnSiteConnectionUCTO onSiteConn = (OnSiteConnectionUCTO)pToConn.get(port);
	
			String dlsStatus = getDlsStatus(onSiteConn);
			
		    // Enabled and licensed gives "Enabled"; "Disabled" gives "Disabled" whatever the
		    // licence; enabled but unlicensed gives "Unlicensed".
		    if(dlsStatus.equalsIgnoreCase("Enabled") &&isLicensed)	    
		   	{
		    		portstatus = "Enabled";
			}	
		    else if(dlsStatus.equalsIgnoreCase("Disabled"))
			{
		    		portstatus = "Disabled";
			}	
		     else if (dlsStatus.equalsIgnoreCase("Enabled") && !isLicensed)
		    {
		    		portstatus = "Unlicensed";
		    }	       
			
		    ProfileUCTO onSiteProfileUCTO = onSiteConn.getProfile();
		    // A protocol counts as unsupported when it has no entry in
		    // DATA_BUFFERING_SUPPORTED_PROTOCOLS.
		    boolean notSupportedProtocol =  OnSiteConstants.DATA_BUFFERING_SUPPORTED_PROTOCOLS.get(onSiteProfileUCTO.getProtocol()) == null;

		    // Unsupported ports get no row; a held licence is released first, and a failed release
		    // is only logged before moving on.
		    if (notSupportedProtocol)
		    {
		    	try
		    	{
		    		if(isLicensed)
		    		{
		    			licFacade.reserve(conMap, "avctLicenseTypeDataLogging", false);
		    		}
		    		continue;
		    	}
		    	catch ( Exception e )
		    	{
		    		logger.log(Level.SEVERE, "unable to release licence for unsupported protocol", e);
		    		continue;
		    	}
		    }
		    dlsTo.setStatus(portstatus);
		    dlss.add(dlsTo);		
		}			
		
		// Same check as above, so the Appliance row is added only for the unit path.
		if (!NmmHelper.isCalledAsTarget(entityMap, targetMap)) 
		{
			DlsTO appliance = new DlsTO();
			appliance.setConnection(onSiteUnit.getName());

			if(onSiteUnit.getIsDlaEnabled())
			{
					appliance.setStatus("Enabled");
			}
			else 
			{
					appliance.setStatus("Disabled");
			}											
			appliance.setType("Appliance");			
			dlss.add(appliance);			
		}

		return dlss;		
	}
	
	public DlsTO getDlsConnection(OnSiteUnitUCTO onSiteUnit) throws ApplicationException {
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();
		return bo.getDlsConnection(onSiteUnit);
	}
	
	public OnSiteUnitUCTO saveDlsConnection(OnSiteUnitUCTO onSiteUnit, DlsTO dlsTo) throws ApplicationException {
        OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();
        return bo.saveDlsConnection(onSiteUnit, dlsTo);
    }
	
	// Builds "unit(port)" or "unit(port)\u2192target" when a target name is present
	private String getConnectionStr(String unitName, String connectionName, String port) {
		if (connectionName != null && connectionName.length() != 0) {
			return new StringBuilder().append(unitName).append("(").append(port).append(")").append("\u2192")
					.append(connectionName).toString();
		}
		return unitName + "(" + port + ")";
	}
				
	/**
	 * The BO's status string is compared case-insensitively with "Enabled" and "Disabled" by the
	 * callers in this class.
	 */
	public String getDlsStatus(OnSiteConnectionUCTO conn) throws ApplicationException  {
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();
		return bo.getDlsStatus(conn);
	}
	
	/**
	 * Turns off DLS for the whole unit: loads its ports, clears the unit's DLA flag, resets data
	 * buffering on each port whose profile has DLS on, and saves everything with one
	 * savePortsInformation call. Load and save failures are logged and rethrown as
	 * DSViewException.
	 */
	public void disableAllDlsConnections(Map entityMap, String type)  throws DSViewException {
		
		OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite(); 
		OnSiteUnitUCTO onSiteUnit;
		try {			
			onSiteUnit =  new OnSiteUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap));		
			onSiteFacade.getPortsInformation(onSiteUnit);		
		} catch (ApplicationException ex)  {
			logger.log(Level.SEVERE, "error in disableAllDlsConnections", ex);
			throw new DSViewException("error in disableAllDlsConnections", ex);
		}

		Iterator i = onSiteUnit.getConnectionList().iterator();
		
		onSiteUnit.setIsDlaEnabled(false);
		
		while (i.hasNext())
		{			
			OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) i.next();	
			ProfileUCTO profile = conn.getProfile();
			// Profiles with DLS already off are saved unchanged.
			if(profile.getDls())
			{
				disableDSViewDataBuffering(profile);
			}			
		}

		try {
			onSiteFacade.savePortsInformation(onSiteUnit);
		} catch (ApplicationException ex) {			
			logger.log(Level.SEVERE, "error in disableAllDlsConnections", ex);
			throw new DSViewException("error in disableAllDlsConnections", ex);
		}	
	}
		
	/**
	 * Applies the enable or disable request in conns to the unit and keeps licences in step. First
	 * pass: for ports whose protocol does not support buffering and that have a DSView connection,
	 * a held licence is released, buffering is reset and the port is marked to be skipped. Second
	 * pass: the Appliance row sets the unit's DLA flag, while each port row switches its profile's
	 * DLS flag and reserves or releases that port's licence. All changes are saved by one call at
	 * the end.
	 */
	public void enableDlsConnections(List conns, Map entityMap, boolean enable) throws ApplicationException {				
		OnSiteUnitUCTO onSiteUnit = new OnSiteUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap));
		OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();
		// Only serial port information is loaded, so pToConn holds the connections found this way.
		onSiteFacade.getSerialPortsInformation(onSiteUnit);		
		
		List connList = onSiteUnit.getConnectionList();
		Map pToConn = getPortToConnectionMap(connList);
		Map dsviewpToConn = getPortToDSViewConnectionMap(entityMap);
		LicenseFacade licFacade = LicenseFacade.getInstance();			
		Set unSupportedDLports = new HashSet();
		
		for (ListIterator onSiteConnectionIter = connList.listIterator(); onSiteConnectionIter.hasNext(); )
		{
			OnSiteConnectionUCTO onSiteConn = (OnSiteConnectionUCTO) onSiteConnectionIter.next();
			ProfileUCTO onSiteProfileUCTO = onSiteConn.getProfile();
			boolean notSupportedProtocol =  OnSiteConstants.DATA_BUFFERING_SUPPORTED_PROTOCOLS.get(onSiteProfileUCTO.getProtocol()) == null;
			if (notSupportedProtocol)
			{
				try
				{
					// dsviewpToConn is keyed by the port number as a string; a port with no DSView
					// connection is not added to the skip set.
					Map connMap = (Map)dsviewpToConn.get(""+onSiteConn.getAEndPort());
					if(connMap != null)
					{
						if(licFacade.isLicensed(connMap, "avctLicenseTypeDataLogging"))
						{
							licFacade.reserve(connMap, "avctLicenseTypeDataLogging", false);						
							disableDSViewDataBuffering(onSiteProfileUCTO);
						}					
						// Added whether or not a licence was held, so the second pass skips this
						// port.
						unSupportedDLports.add(""+onSiteConn.getAEndPort());
					}
				}
				catch ( Exception e )
				{
					// This shouldn't stop the rest of the process.
					logger.log(Level.SEVERE, "Unable to remove licence for port that protocol is " + onSiteProfileUCTO, e);
				}
									
			}
		}
				
		for (Iterator conni = conns.iterator(); conni.hasNext();) 
		{
			DlsTO dlsTo = (DlsTO) conni.next();	
			
			// The Appliance row controls the unit-wide DLA flag; its status is overwritten from
			// enable, not taken from the row.
			if("Appliance".equals(dlsTo.getType()))
			{				
				OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();				
				if(enable)
				{
					dlsTo.setStatus("Enabled");				
				}
				else
				{
					dlsTo.setStatus("Disabled");
				}
				// Changes only the in-memory unit; it is written by the savePortsInformation call
				// at the end.
				bo.setDlsConnection(onSiteUnit, dlsTo);	
			}			
			else
			{
				String connection = dlsTo.getConnection();
				// getPort turns the row's connection text into the port key shared by both port
				// maps.
				String port = getPort(connection);
				Map conMap = (Map)dsviewpToConn.get(port);
				if(unSupportedDLports.contains(port)) {
					continue;
				}
				
				OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) pToConn
						.get(port);
				
				// Throwing here skips the final save, so profile changes are lost, while licence
				// reservations already made for earlier rows stay in place.
				if (conn == null) 
				{
					throw new ApplicationException(
							"Unable to set port for connection = " + connection);
				}
				
				ProfileUCTO profile = conn.getProfile();
				// Buffering settings are reset only when DLS was on; the DLS flag is then set to
				// the request either way.
				if(!enable && profile.getDls())
				{
					disableDSViewDataBuffering(profile);
				}
				profile.setDls(enable);								
			
				try 
				{
					boolean isPortLicensed = licFacade.isLicensed(conMap,
							"avctLicenseTypeDataLogging");
					
					// reserve with true returns false when no licence could be taken, which is
					// reported with the licence-limit message key.
					if(enable && !isPortLicensed)
					{
						if ( !licFacade.reserve(conMap,
								"avctLicenseTypeDataLogging", true) ){
							throw new ApplicationException(
									"Unable to license connection. Possible limit of licenses exceeded"
											+ connection,
									"form.portsLoggingConfigure.error.unable.to.license.limit");
						}						
					}
					else if (!enable && isPortLicensed)
					{
						licFacade.reserve(conMap, "avctLicenseTypeDataLogging", false);
					}									
				} 
				catch (DSViewException e)
				{
					throw new ApplicationException(
							"Unable to license connection = " + connection, e,
							"form.portsLoggingConfigure.error.unable.to.license");
				}
			}									
		}	
		
		// The one save for both passes; any exception above prevents it.
		onSiteFacade.savePortsInformation(onSiteUnit);
	}
	
	/**
	 * Turns DLS off and puts the profile back on local file buffering with a file size of 0.
	 */
	private void disableDSViewDataBuffering(ProfileUCTO profile)
	{
		profile.setDls(false);
		profile.setDataBufferMode("File");
		profile.setLocalBufferModeEnable(true);
		profile.setFileSize(0L);
	}
		
	/**
	 * Releases a port's data-logging licence only when status is "Disabled" in any case; any other
	 * status does nothing. Every failure, including a null status, is rethrown as
	 * ApplicationException.
	 */
	public void purgeConnectionLicense(Map entityMap, String connection, String status)	throws ApplicationException 
	{
		try 
		{
			if (status.equalsIgnoreCase("Disabled")) 
			{
				Map dsviewpToConn = getPortToDSViewConnectionMap(entityMap);			
				LicenseFacade licFacade = LicenseFacade.getInstance();
				
				Map conMap = (Map)dsviewpToConn.get(getPort(connection));

				if (licFacade.isLicensed(conMap, "avctLicenseTypeDataLogging"))
				{
					licFacade.reserve(conMap, "avctLicenseTypeDataLogging", false);
				}				
			}			
		}
		catch (Exception ex) 
		{
			throw new ApplicationException("Unable to purge license for  "
					+ connection, ex);
		}	
	}
	
	/**
	 * Reserves the licence when enable is true and the port is unlicensed, releases it when enable
	 * is false and it is licensed; otherwise nothing changes. A failed reservation throws.
	 */
	public void setDlsConnectionLicence(OnSiteConnectionUCTO conns,	Map entityMap, boolean enable) throws ApplicationException
	{
		LicenseFacade licFacade = LicenseFacade.getInstance();

		try {
			Map connMap = getSerialConnection(conns.getAEndPort(), entityMap);

			boolean isPortLicensed = licFacade.isLicensed(connMap,
					"avctLicenseTypeDataLogging");

			if (enable && !isPortLicensed) 
			{
				if ( !licFacade.reserve(connMap, "avctLicenseTypeDataLogging", true) ){
					throw new ApplicationException("Unable to license connection. Possible limit of licenses exceeded");
				}				
			} 
			else if (!enable && isPortLicensed)
			{
				licFacade.reserve(connMap, "avctLicenseTypeDataLogging", false);
			}

		} 
		catch (DSViewException e) 
		{
			throw new ApplicationException("Unable to license connection ", e);
		}
	}
	
	/**
	 * Looks up the serial DSView connection map for the port and asks LicenseFacade whether it
	 * holds the data-logging licence.
	 */
	public boolean isConnectionLicensed(OnSiteConnectionUCTO conns,	Map entityMap) throws ApplicationException {
		
		boolean isPortLicensed;
		
		try 
		{
			Map connMap = getSerialConnection(conns.getAEndPort(), entityMap);
			
			isPortLicensed = LicenseFacade.getInstance().isLicensed(connMap, "avctLicenseTypeDataLogging");
					
		} 
		catch (DSViewException e)
		{
			throw new ApplicationException("Unable to check the license", e);
		}
		
		return isPortLicensed;
	}		
	
	/**
	 * An empty alert list updates only the DSView alarm flag and keeps the port's existing alerts;
	 * otherwise the whole AlertTO is replaced. The serial port must exist, or getSerialConnection
	 * throws before anything is saved.
	 */
	public void updateAlerts(OnSiteUnitUCTO onSiteUnit, int port, AlertTO alerts) throws ApplicationException 
	{
		OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) getSerialConnection(port, onSiteUnit);
		if (alerts.getAlertList().size() == 0) 
		{
			conn.getAlertTo().setDsviewAlarmEnable(alerts.isDsviewAlarmEnable());
		}
		else
		{
			conn.setAlertTo(alerts);
		}
		saveSerialConnection(onSiteUnit, conn);
	}
	
	/**
	 * Ports are loaded into the unit before the base port is set and the unit saved.
	 */
	public void updateBasePort(OnSiteUnitUCTO onSiteUnit, int port) throws ApplicationException 
	{
		OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();
		onSiteFacade.getPortsInformation(onSiteUnit);		
		onSiteUnit.setBasePort(port);
		onSiteFacade.saveUnitInformation(onSiteUnit);
	}
	
	
	/**
	 * Same load, set, save order as updateBasePort, for the idle timeout.
	 */
	public void setTimeOut(OnSiteUnitUCTO onSiteUnit, String timeOut) throws ApplicationException 
	{
		OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();
		onSiteFacade.getPortsInformation(onSiteUnit);		
		onSiteUnit.setIdleTimeout(timeOut);
		onSiteFacade.saveUnitInformation(onSiteUnit);
	}
	
	
	/**
	 * The unit must be an OnSiteUnitUCTO; the cast fails otherwise. Any label matches, unlike
	 * getSerialConnection.
	 */
	@Override
	public AbstractConnectionUCTO getConnection(int port, UnitUCTO unitUCTO)
			throws ApplicationException {
		
		OnSiteUnitUCTO onSiteUnit = (OnSiteUnitUCTO) unitUCTO;	
		
		OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();
		onSiteFacade.getPortsInformation(onSiteUnit);				
		
		List ports = onSiteUnit.getConnectionList();

		return getConnection(port, ports);
	}	
	
	/**
	 * Loads ports into a new OnSiteUnitUCTO built from unitUCTO and matches only connections whose
	 * A-end label starts with "S".
	 */
	public AbstractConnectionUCTO getSerialConnection(int port, UnitUCTO unitUCTO)
	throws ApplicationException {
	
		OnSiteUnitUCTO onSiteUnit = new OnSiteUnitUCTO(unitUCTO);
	
		OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();
		onSiteFacade.getPortsInformation(onSiteUnit);				
	
		List ports = onSiteUnit.getConnectionList();
	
		return getSerialConnection(port, ports);
	}		
	
	/**
	 * Returns the first "avctSerial" entry on the given port, or null when there is none, rather
	 * than throwing.
	 */
	public Map getSerialConnection(int port, Map entityMap)
		throws DSViewException {	
		
		
		List conns = getConnectionImpl(entityMap, port);
		
		Iterator i = conns.iterator();
		Map connMap = null;
		while(i.hasNext())		{
		    //The lookup returns all (target and port) connections for the A end unit,
		    //but here, we only want the serial port connection
			connMap = (Map)i.next();
			Integer portFound = (Integer)connMap.get("AvctAEndPort");
			String type = (String)connMap.get("AvctType");
			if(port==portFound.intValue()
			  && "avctSerial".equals(type)){
				return connMap;
	        }
		}
		return null;
		
	}
	
	/**
	 * Returns the same object it was given, after the BO has saved it.
	 */
	public OnSiteConnectionUCTO saveConnection(OnSiteUnitUCTO onSiteUnit, OnSiteConnectionUCTO conn) throws ApplicationException 
	{
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();		
		bo.saveConnection(onSiteUnit, conn);
				
		return conn;
	}
	
	public OnSiteConnectionUCTO saveSerialConnection(OnSiteUnitUCTO onSiteUnit, OnSiteConnectionUCTO conn) throws ApplicationException 
	{
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();		
		bo.saveSerialConnection(onSiteUnit, conn);
				
		return conn;
	}
	
	/**
	 * Uses getConnection, so a port with any label matches.
	 */
	public AlertTO getAlertTO(int port, OnSiteUnitUCTO onSiteUnit)  throws ApplicationException 
	{
		OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO)getConnection(port, onSiteUnit);		

		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		return bo.getAlerts(conn);
	}
		
	/**
	 * Returns the first match; no match throws rather than returning null.
	 */
	public OnSiteConnectionUCTO getSerialConnection(int port, List ports)	throws ApplicationException {

		for (Iterator i = ports.iterator(); i.hasNext();)
		{
			OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) i.next();

			if (conn.getAEndPort() == port && conn.getAEndLabel().startsWith("S") ) 
			{
				return conn;
			}
		}

		throw new ApplicationException("unable to find port = " + port
				+ " in list of connections for unit");
	}
	
	/**
	 * Returns the first connection on the port whatever its label; no match throws.
	 */
	public OnSiteConnectionUCTO getConnection(int port, List ports)
			throws ApplicationException {

		for (Iterator i = ports.iterator(); i.hasNext();) {

			OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) i.next();

			if (conn.getAEndPort() == port) {
				return conn;
			}
		}

		throw new ApplicationException("unable to find port = " + port
				+ " in list of connections for unit");
	}

	public OnSiteConnectionUCTO getConnection(OnSiteConnectionUCTO ucto,
			OnSiteUnitUCTO unit) throws ApplicationException {

		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		return bo.getConnection(ucto, unit);
	}

	public OnSiteConnectionUCTO getSerialConnection(OnSiteConnectionUCTO ucto,
			OnSiteUnitUCTO unit) throws ApplicationException {

		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		return bo.getSerialConnection(ucto, unit);
	}

	public void saveDataBufferingInfomation(OnSiteConnectionUCTO ucto,
			OnSiteUnitUCTO unit) throws ApplicationException {

		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		bo.saveDataBufferingModeInformationForSerialPort(ucto, unit);
	}
	
	public Map savePortsStatus(List connections, OnSiteUnitUCTO unit) throws ApplicationException 
	{
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		return bo.savePortsStatus(connections, unit);
	}

	@Override
	public Map saveConnectionsProtocolAndPortStatus(List listOfconnection, UnitUCTO unit) throws ApplicationException {
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		return bo.saveConnectionsProtocolAndPortStatus(listOfconnection,unit);
	}

	public OnSiteUnitUCTO pushEnrollmentConfiguration(OnSiteUnitUCTO unit)
			throws ApplicationException {
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		return bo.pushEnrollmentConfiguration(unit);
	}

	public OnSiteUnitUCTO saveSessionSettings(String sessionTimeOut,
			String linefeedOption, UnitUCTO unit) throws ApplicationException {
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		return bo.saveSessionSettings(sessionTimeOut, linefeedOption,
				new OnSiteUnitUCTO(unit));
	}

	@Override
	public UnitUCTO getTopologyFromDiscoveryMap(Map discoverymap, UnitUCTO unit)
			throws ApplicationException {
		OnSiteConnectionBO bo = OnSiteConnectionBO.getInstance();

		return bo.getTopologyFromDiscoveryMap(discoverymap, unit);
	}
	
	/**
	 * Values are whole target maps; getKvmConnectionIdToDsviewNameMap builds the same keys with
	 * target names as values.
	 */
	public Map getKvmConnectoinIdToDsViewTargetMap(Map entityMap)  
		throws ApplicationException
	{
		return getConnIdToDSViewNameMapImpl(entityMap, null, false );
	}
	
	/**
	 * Maps connection identifiers to their targets, going down into cascaded devices. Connections
	 * without a target are left out. When a target's type is in KVM_SUPPORTED_CASCADE_TYPE, the
	 * method calls itself on that target with the current id as prefix, so parent id "12" and
	 * child id "3" give key "12.3". A duplicate key from a sub-level overwrites the earlier value
	 * through putAll.
	 */
	private Map getConnIdToDSViewNameMapImpl(Map entityMap, String parentPortConnectionID, 
			boolean targetnameOnly) throws ApplicationException 
	{						
		Map connIdToDSNameMap = new HashMap();
		
		List connList = null;
		try 
		{
			connList = getConnections(entityMap);
		}
		catch (DSViewException d)
		{
			throw new ApplicationException(d);
		}
		
		Iterator i = connList.iterator();
		while (i.hasNext())
		{			
			Map connMap = (Map) i.next();						
			String id = (String)connMap.get("AvctIdentifier");
			Map target = null;
			
			try 
			{
				target = getTarget(connMap);
			}
			catch (DSViewException e)
			{
				throw new ApplicationException(e);
			}			
			
			if(target != null)
			{
				//ids of cascaded ports are prefixed with the parent port connection id
				id = (parentPortConnectionID == null)? id : parentPortConnectionID+"."+id;
				
				if(targetnameOnly)
				{
					connIdToDSNameMap.put(id, (String)target.get("AvctName"));
				}
				else
				{
					connIdToDSNameMap.put(id, target);
				}
			
				// The recursion goes one level deeper for each cascaded device and stops at
				// targets of other types.
				if(NmmConstants.KVM_SUPPORTED_CASCADE_TYPE.containsKey(target.get("AvctType")))	
				{					
					Map subPorts = getConnIdToDSViewNameMapImpl(target, id, targetnameOnly);
					connIdToDSNameMap.putAll(subPorts);
				}
			}
		}		

		return connIdToDSNameMap;
	}
	
	public Map getKvmConnectionIdToDsviewNameMap(Map entityMap) throws ApplicationException
	{
		return getConnIdToDSViewNameMapImpl(entityMap, null, true );
	}
	
	/**
	 * Keys are port numbers as strings; only connections with a target and an A-end label starting
	 * with "S" are included.
	 */
	public Map getSerialPortsToDSViewNameMap(Map entityMap) throws ApplicationException 
	{
			
		Map portToNameMap = new HashMap();
		List connList = null;
		try 
		{
			connList = getConnections(entityMap);
		}
		catch (DSViewException d)
		{
			throw new ApplicationException(d);
		}
		
		Iterator i = connList.iterator();
		while (i.hasNext())
		{			
			Map connMap = (Map) i.next();						
			Integer port = (Integer)connMap.get("AvctAEndPort");
			String aEndLabel = (String)connMap.get("AvctAEndLabel");
			Map target = null;
			
			try 
			{
				target = getTarget(connMap);
			}
			catch (DSViewException e)
			{
				throw new ApplicationException(e);
			}			
			
			if(target != null && aEndLabel.startsWith("S"))
			{
				portToNameMap.put(port.toString(), (String)target.get("AvctName"));
			}
		}		

		return portToNameMap;
	}
	
	/**
	 *  Follows the chain of ports, separated by "_", starting at the given unit
	 *  and returns the name of the unit reached (an empty string if it has none).
	 *  Returns null if one of the ports has no connection.
	 */

	public String findDSViewNameByAuxOrSerialPort(String port, Map entityMap) 
			throws ApplicationException 
	{

		// Example "2_5": the connections on port 2 of the unit are read, the first non-"avctKvm"
		// one moves the lookup to its Z-end unit, and port 5 is then read there. If every
		// connection on a port is KVM, the lookup stays on the same unit for the next port.
		Map map = entityMap;
		String [] ports = port.split("_");

		for ( int i = 0; i < ports.length; i++ ){
			// A part that is not a number throws NumberFormatException, which is not caught here.
			int portNumber = Integer.parseInt(ports[i]);

			List list;
			try
			{
				list = getConnectionImpl(map, portNumber);
			}
			catch (DSViewException ex)
			{
				String msg = "error reading connection information";
				logger.log(Level.SEVERE, msg, ex);
				throw new ApplicationException(msg,ex);
			}

			if(list.size()==0){
				//no connection on this port
				return null;
			}
			Iterator iter = list.iterator();

			while(iter.hasNext())
			{
				Map connMap = (Map)iter.next();
				String type = (String)connMap.get("AvctType");

				if(!"avctKvm".equals(type)){
					//continue from the unit at the Z end
					map =  (Map) connMap.get("AvctZEnd");
					if (map == null) {
						return null;
					}
					break;
				}
			}
		}
		
		String unitName = null;
		
		// A failure reading the name is only logged, and "" is returned, not null.
		try
		{
		 unitName =(String)map.get("AvctName");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"error getting unit name",e);
		}
		if( unitName == null )
			unitName ="";
		return unitName;
	}	
	
	/**
	 * Loads the unit's ports and, if its authentication type contains "dsview" in any case,
	 * switches it to "local". The unit is saved whether or not anything changed, and failures are
	 * logged and rethrown as DSViewException.
	 */
	public void disableDSViewAuthenticationType(Map entityMap)  throws DSViewException {
	
		OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite(); 
		OnSiteUnitUCTO onSiteUnit;
		try {			
			onSiteUnit =  new OnSiteUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap));		
			onSiteFacade.getPortsInformation(onSiteUnit);		
		} catch (ApplicationException ex)  {
			logger.log(Level.SEVERE, "error in disableDSViewAuthentication()", ex);
			throw new DSViewException("error in disableDSViewAuthentication", ex);
		}
		
		if(onSiteUnit.getAuthenticationType().getAuthenticationType().toLowerCase().contains("dsview"))
		{
			AuthenticationTypeTO authType = new AuthenticationTypeTO();
			authType.setAuthenticationType("local");
			onSiteUnit.setAuthenticationType(authType);
		}
		
		 			
		try {
			onSiteFacade.savePortsInformation(onSiteUnit);
		} catch (ApplicationException ex) {			
			logger.log(Level.SEVERE, "error in disableDSViewAuthentication()", ex);
			throw new DSViewException("error in disableDSViewAuthentication()", ex);
		}						
	}
	
}
