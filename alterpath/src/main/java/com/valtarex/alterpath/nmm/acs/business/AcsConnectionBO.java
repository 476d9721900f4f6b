/*
 * Business logic for the serial-port connections of a console server unit: each method reads the
 * unit's current port configuration, changes selected fields and writes the result back. There are
 * two write paths. In the first, AcsBO.getPortsInformation loads the unit and
 * AcsBO.saveUnitInformation persists it, and the caller's unit object is edited directly. In the
 * second, AcsPslaveConfigParser.getObjectForMergeAndFileContent fills a copy of the unit and
 * returns a stream, the copy is edited, and the same stream goes back with it to
 * uploadConfiguration. Connections are matched through AcsConnectionUCTO.equals, or indexOf, which
 * relies on it. Failures are logged and surface as ApplicationException.
 */
package com.valtarex.alterpath.nmm.acs.business;

import com.valtarex.alterpath.common.business.ConnectionBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.dls.DlsTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.configfile.AcsPslaveConfigParser;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsConnectionBO extends ConnectionBO
{
    /**
     * Created lazily by getInstance and held in a static field, so every caller shares the same
     * instance.
     */
    private static AcsConnectionBO singleton = null;
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    /***************************************************************************
     * Gets the singleton object of AcsConnectionBO (this class)
     * 
     * @return bean Returns the singleton object of this class
     * @exception ApplicationException
     *                If can not create the singleton object
     */

    public static AcsConnectionBO getInstance() throws ApplicationException
    {
        // Only the first call constructs the object; later calls return the stored one.
        if (singleton == null)
        {
            singleton = new AcsConnectionBO();
        }

        return singleton;
    }
    
    /***************************************************************************
     * Gets the alert information
     * @param conn
     * @return alertTO
     */
    public AlertTO getAlerts(AcsConnectionUCTO conn)
    {
        return conn.getAlertTo();
    }
    
    /***************************************************************************
     * Saves the information of the connection passed as parameter
     * @param acsUnit 
     * @param conn
     * @return conn
     * @throws ApplicationException
     */

    public AcsConnectionUCTO saveConnection(AcsUnitUCTO acsUnit, AcsConnectionUCTO conn) throws ApplicationException
    {
        AcsConnectionUCTO connl = null;
        AcsBO acsBo = AcsBO.getInstance();
        // Loads the unit's current ports first, so the external modem port and the connection list
        // reflect the live configuration before anything is compared or replaced.
        acsBo.getPortsInformation(acsUnit);
        int externalModemPort = acsUnit.getExternalModemPort();
        // If the connection is the external modem port and it is being used
        // then it cannot be changed
        if (externalModemPort == conn.getAEndPort() && DialUpManager.getInstance().isUsingDialUp(acsUnit.getOid()))
        {
            // Refuses any change to the external modem port while that unit is in a dial-up
            // session, before the list is touched or anything is saved.
            throw new ApplicationException("can not change modem configuration while using it",
                    "form.port.general.port.error.unable.to.saveInUse");
        }
        // Connections are matched by A-end port number, not by equals, and only the first match is
        // replaced.
        List connList = acsUnit.getConnectionList();
        for (int i = 0; i < connList.size(); i++)
        {
            connl = (AcsConnectionUCTO) connList.get(i);
            if (connl.getAEndPort() == conn.getAEndPort())
            {
                // The incoming connection takes the slot of the old one in the list returned by
                // getConnectionList; the unit is saved afterwards whether or not a match was
                // found.
                connList.set(i, conn);
                break;
            }
        }
        acsBo.saveUnitInformation(acsUnit);
        // connl holds the last entry examined. On a match it is the connection that was replaced.
        // With no match it is the last connection in the list, and with an empty list it is null.
        return connl;
    }
    
    /**
     * Builds a DLS summary for the whole unit rather than for one port, after refreshing the unit
     * from the device so the DLA flag is current.
     */
    public DlsTO getAcsDlsConnection(AcsUnitUCTO acsUnit) throws ApplicationException
    {
        AcsBO acsBo = AcsBO.getInstance();
        acsBo.getPortsInformation(acsUnit);
        DlsTO dlsTo = new DlsTO();
        dlsTo.setConnection(acsUnit.getName());
        if (acsUnit.getIsDlaEnabled())
        {
            dlsTo.setStatus("Enabled");
        }
        else
        {
            dlsTo.setStatus("Disabled");
        }
        dlsTo.setType("Appliance");
        return dlsTo;
    }
    
    public String getDlsStatus(AcsConnectionUCTO conn) throws ApplicationException
    {
        // A null connection yields "Unknown"; otherwise the profile's DLS flag gives "Enabled" or
        // "Disabled".
        String status = "Unknown";
        if (conn != null)
        {
            ProfileUCTO profile = conn.getProfile();
            boolean dlsEnabled = profile.getDls();
            status = dlsEnabled ? "Enabled" : "Disabled";
        }
        return status;
    }
    
    public AcsUnitUCTO setAcsDlsConnection(AcsUnitUCTO acsUnit, DlsTO dlsTo)
    {
        // Only the exact string "Enabled" turns the flag on. Any other status, including
        // "enabled", "Unknown" or null, turns it off, because equals is called on the literal.
        if ("Enabled".equals(dlsTo.getStatus()))
        {
            acsUnit.setIsDlaEnabled(true);
        }
        else
        {
            acsUnit.setIsDlaEnabled(false);
        }
        return acsUnit;
    }
    
    public AcsUnitUCTO saveAcsDlsConnection(AcsUnitUCTO acsUnit, DlsTO dlsTo) throws ApplicationException
    {
        AcsBO acsBo = AcsBO.getInstance();
        // The unit is loaded before the flag is set. The save then writes the full current
        // configuration with only the DLA flag changed.
        acsBo.getPortsInformation(acsUnit);
        setAcsDlsConnection(acsUnit, dlsTo);
        acsBo.saveUnitInformation(acsUnit);
        return acsUnit;
    }
    
    public AcsConnectionUCTO getConnection(AcsConnectionUCTO ucto, UnitUCTO unitUCTO) throws ApplicationException
    {
        // Two copies are made, so the port loading fills tempUnit and leaves the caller's unitUCTO
        // untouched apart from the database facility copied back below.
        AcsUnitUCTO unit = new AcsUnitUCTO(unitUCTO);
        AcsUnitUCTO tempUnit = new AcsUnitUCTO(unit);
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        try {
            acsFacade.getPortsInformation(tempUnit);
            // This is the one side effect on the caller's object: its database facility is taken
            // from the freshly loaded configuration.
            unitUCTO.setDbFacility(tempUnit.getDbFacility());
            List allConnection = tempUnit.getConnectionList();
            AcsConnectionUCTO conn;
            ListIterator iter = allConnection.listIterator();
            while (iter.hasNext())
            {   conn = (AcsConnectionUCTO) iter.next();
                if (ucto.equals(conn))
                {
                    return conn;
                }
            }
            // If no loaded connection equals the request, the request object itself is returned
            // unchanged.
            return ucto;
        } catch (ApplicationException exp){
            logger.log(Level.SEVERE, "unexpected exception occured while getting port information", exp);
            throw exp;
        }catch (Exception exp){
            logger.log(Level.SEVERE, "unexpected exception occured while getting port information", exp);
            throw new ApplicationException(exp);
        }
    }
    
    public void saveDataBufferingModeInformation(AcsConnectionUCTO ucto, AcsUnitUCTO unit) throws ApplicationException
    {
        AcsConnectionUCTO temp = new AcsConnectionUCTO();
        AcsUnitUCTO tempUnit = new AcsUnitUCTO(unit);
        AcsFacade.getInstanceAcs();
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        temp.setAEndPort(ucto.getAEndPort());
        try {
            // The stream holds the current file content and is passed back to uploadConfiguration.
            // It must be obtained before tempUnit is edited, because this call is what fills
            // tempUnit from the file.
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            // The database facility comes from the caller's unit, not from the file, so the upload
            // uses the caller's value.
            tempUnit.setDbFacility(unit.getDbFacility());
            List allConnection = tempUnit.getConnectionList();
            AcsConnectionUCTO conn;
            ListIterator iter = allConnection.listIterator();
            while (iter.hasNext())
            {   conn = (AcsConnectionUCTO) iter.next();
                if (ucto.equals(conn))
                {
                    // Only these eight buffering and discovery fields are copied from the form
                    // onto the file's profile; every other profile field keeps the value read from
                    // the file.
                    ProfileUCTO profileFromfile = conn.getProfile();
                    ProfileUCTO dbModeFromForm = ucto.getProfile();
                    profileFromfile.setDls(dbModeFromForm.getDls());
                    profileFromfile.setLocalBufferModeEnable(dbModeFromForm.getLocalBufferModeEnable());
                    profileFromfile.setDataBufferMode(dbModeFromForm.getDataBufferMode());
                    profileFromfile.setFileSize(dbModeFromForm.getFileSize());
                    profileFromfile.setHostDiscovery(dbModeFromForm.getHostDiscovery());
                    profileFromfile.setHostDiscoveryTimeout(dbModeFromForm.getHostDiscoveryTimeout());
                    profileFromfile.setSyslogBuffering(dbModeFromForm.getSyslogBuffering());
                    profileFromfile.setSyslogSession(dbModeFromForm.getSyslogSession());
                    break;
                }
            }
            // Runs even when no connection matched. In that case the file's configuration is
            // written back unchanged.
            parser.uploadConfiguration(stream, tempUnit);
        } catch (ApplicationException exp){
            // The error key is replaced so the caller reports a save failure for data buffering,
            // whatever the parser's original key was.
            exp.setErrorKey("form.port.historyFile.DB.mode.error.unable.to.save");
            logger.log(Level.SEVERE, "unexpected exception occured while saving Data Buffering Mode", exp);
            throw exp;
        }catch (Exception exp){
            logger.log(Level.SEVERE, "unexpected exception occured while Data Buffering Mode", exp);
            throw new ApplicationException("An unexpected exception occured" ,exp,"general.unexpectedGeneral.errorMessage");
        }        
    }    

    public Map savePortsStatus(List conections, AcsUnitUCTO unit) throws ApplicationException
    {
        AcsUnitUCTO tempUnit = new AcsUnitUCTO(unit);
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        try {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            List allConnections = tempUnit.getConnectionList();
            AcsConnectionUCTO conn;
            int index;
            ListIterator iter = conections.listIterator();

            while (iter.hasNext())
            {   conn = (AcsConnectionUCTO) iter.next();
                // Requested connections missing from the file's list get index -1 and are skipped,
                // and only the enabled flag is copied from a match.
                index = allConnections.indexOf(conn);
                if (index >= 0)
                {
                    ((AcsConnectionUCTO) allConnections.get(index)).setPortEnabled(conn.getPortEnabled());
                }
            }
            parser.uploadConfiguration(stream, tempUnit);
            // The map is built after the upload, from the full connection list. For example, with
            // ports 1 to 3 where ports 1 and 3 end up enabled, it holds two entries mapping each
            // connection id to its profile protocol.
            Iterator i = allConnections.iterator();
            Map ports = new HashMap();
            while (i.hasNext())
            {   
                conn = (AcsConnectionUCTO) i.next();
                ProfileUCTO acsProfileUCTO = conn.getProfile();
                if(conn.getPortEnabled())
                    ports.put(conn.getId(), acsProfileUCTO.getProtocol());
            }
            return ports;
        } catch (ApplicationException exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving port status", exp);
            throw exp;
        }catch (Exception exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving port status", exp);
            throw new ApplicationException(exp);
        }
    }
    
    public AcsUnitUCTO pushEnrollmentConfiguration(AcsUnitUCTO unit) throws ApplicationException
    {
        AcsUnitUCTO tempUnit = new AcsUnitUCTO(unit);
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        try {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            List allConnections = tempUnit.getConnectionList();
            AcsConnectionUCTO conn;
            Iterator iter = allConnections.iterator();
            while (iter.hasNext())
            {   
                // Each connection in the file is changed in place on the copy. Ports are enabled
                // when the unit asks for all ports, but a port is never disabled here.
                conn = (AcsConnectionUCTO) iter.next();
                if(unit.getEnableAllPorts()) {   
                	conn.setPortEnabled(true);
                }
                ProfileUCTO profile = conn.getProfile();
                // Only ports whose protocol is currently "socket_server" take the unit's ports
                // protocol; ports set to any other protocol keep it.
                if ("socket_server".equals(profile.getProtocol())) {
                	profile.setProtocol(unit.getPortsProtocol());
                }
                // A null authentication setting on the unit leaves each port's auth type as read
                // from the file.
                if(unit.getPortsAuthentication() != null) {
                	profile.setAuthType(unit.getPortsAuthentication());
                }
            }
            parser.uploadConfiguration(stream, tempUnit);
            // The edited copy is returned, not the unit passed in, so callers must use the return
            // value to see the new settings.
            return tempUnit;
        } catch (ApplicationException exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving port protocol", exp);
            throw exp;
        }catch (Exception exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving port protocol", exp);
            throw new ApplicationException(exp);
        }
    }
    
    // push the configuration from discovered PMS to the parent ACS
    public Map saveConnectionsProtocolAndPortStatus(List listOfAcsconnection, UnitUCTO unit) throws ApplicationException
    {
        AcsUnitUCTO tempUnit = new AcsUnitUCTO(unit);
        // Reading the first element sits outside the try, so an empty list throws
        // IndexOutOfBoundsException directly instead of an ApplicationException.
        AcsConnectionUCTO acsConnectionUCTO = (AcsConnectionUCTO)listOfAcsconnection.get(0); 
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        try {
        	InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
        	// If an IPDU is detected on the first connection, the config on the parent ACS is not overwritten
        	if (!acsConnectionUCTO.isIpduDetected()) 
        	{
        		List allConnections = tempUnit.getConnectionList();
        		AcsConnectionUCTO conn;
        		int index;
        		ListIterator iter = listOfAcsconnection.listIterator();
        		while (iter.hasNext())
        		{   
        			conn = (AcsConnectionUCTO) iter.next();
        			index = allConnections.indexOf(conn);
        			if (index >= 0)
        			{
        				AcsConnectionUCTO fileConn = (AcsConnectionUCTO) allConnections.get(index);
        				ProfileUCTO profile = conn.getProfile();
        				// A matched connection must carry a non-empty protocol; only then are its
        				// protocol and enabled flag copied onto the file's connection.
        				if(profile != null && profile.getProtocol() != null && profile.getProtocol().length() != 0)
        				{

        					ProfileUCTO acsProfileUCTO = fileConn.getProfile();
        					acsProfileUCTO.setProtocol(profile.getProtocol());
        					fileConn.setPortEnabled(conn.getPortEnabled());
        					allConnections.set(index, fileConn);
        				} else {
        					// This is caught by the generic handler below and rethrown as
        					// ApplicationException. Because it is raised before the upload, no
        					// connection in the request is written to the device.
        					throw new IllegalArgumentException("Profile Object or protocol is not set.");
        				}
        			}
        		}
        		tempUnit.setConnectionList(allConnections);
        		parser.uploadConfiguration(stream, tempUnit);
        	}
        	// The discovery map comes from the copy filled by the parser, whether or not an upload
        	// happened.
        	return tempUnit.getDiscoveryInfoMap();
        } catch (ApplicationException exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving port protocol", exp);
            throw exp;
        }catch (Exception exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving port protocol", exp);
            throw new ApplicationException(exp);
        }        
    }
    
    public AcsUnitUCTO saveSessionSettings(String sessionTimeOut, String linefeedOption, AcsUnitUCTO acsUnitUCTO) throws ApplicationException
    {
        AcsUnitUCTO tempUnit = new AcsUnitUCTO(acsUnitUCTO);
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        try {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            // changing the idle timeout
            tempUnit.setIdleTimeout(sessionTimeOut);
            // A non-numeric value such as "abc" throws NumberFormatException here. It is wrapped
            // as ApplicationException, and nothing is uploaded. For "30", the main profile and
            // every connection profile receive 30L.
            long timeout = Long.parseLong(sessionTimeOut);
            if (tempUnit.getAcsMainProfile() != null)
            {
            	// changing the linefeed option and session timeout
            	tempUnit.getAcsMainProfile().setLinefeedOption(linefeedOption);
            	tempUnit.getAcsMainProfile().setSessionTimeout(timeout);
            }
            List connectionList = tempUnit.getConnectionList(); 
            if (connectionList != null) 
            {
            	AcsConnectionUCTO conn;
            	Iterator iter = connectionList.iterator();
            	while (iter.hasNext())
            	{   
            		conn = (AcsConnectionUCTO) iter.next();
            		ProfileUCTO profile = conn.getProfile();
            		// Connections without a profile are skipped rather than failing the whole
            		// save.
            		if (profile != null) 
            		{
	            		profile.setLinefeedOption(linefeedOption);
	            		profile.setSessionTimeout(timeout);
            		}
            	}
            }
            parser.uploadConfiguration(stream, tempUnit);
            return tempUnit;
        } catch (ApplicationException exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving Acs Unit Session settings", exp);
            throw exp;
        }catch (Exception exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving Acs Unit Session settings", exp);
            throw new ApplicationException(exp);
        }        
    }
    
    public AcsUnitUCTO saveSessionMultiUserSettings(ProfileUCTO mainProfile, AcsUnitUCTO acsUnitUCTO) throws ApplicationException
    {
        AcsUnitUCTO tempUnit = new AcsUnitUCTO(acsUnitUCTO);
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        try {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            if (tempUnit.getAcsMainProfile() != null)
            {
            	// changing the multiple sessions, admin users, escape char, multi user notif and sniff mode
            	tempUnit.getAcsMainProfile().setMultipleSessions(mainProfile.getMultipleSessions());
            	tempUnit.getAcsMainProfile().setAdminUsers(mainProfile.getAdminUser());
            	tempUnit.getAcsMainProfile().setEscapeChar(mainProfile.getEscapeChar());
            	tempUnit.getAcsMainProfile().setMultiuserNotif(mainProfile.getMultiuserNotif());
            	tempUnit.getAcsMainProfile().setSniffMode(mainProfile.getSniffMode());
            }
            List connectionList = tempUnit.getConnectionList(); 
            if (connectionList != null) 
            {
            	AcsConnectionUCTO conn;
            	Iterator iter = connectionList.iterator();
            	while (iter.hasNext())
            	{   
            		conn = (AcsConnectionUCTO) iter.next();
            		ProfileUCTO profile = conn.getProfile();
            		if (profile != null) 
            		{	profile.setMultipleSessions(mainProfile.getMultipleSessions());
	            		// The admin users value is read with getAdminUser and written with
	            		// setAdminUsers.
	            		profile.setAdminUsers(mainProfile.getAdminUser());
	            		profile.setEscapeChar(mainProfile.getEscapeChar());
	            		profile.setMultiuserNotif(mainProfile.getMultiuserNotif());
	            		profile.setSniffMode(mainProfile.getSniffMode());
            		}
            	}
            }
            parser.uploadConfiguration(stream, tempUnit);
            return tempUnit;
        } catch (ApplicationException exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving Acs Unit Session settings", exp);
            throw exp;
        }catch (Exception exp){
            logger.log(Level.SEVERE, "unexpected exception occured while saving Acs Unit Session settings", exp);
            throw new ApplicationException(exp);
        }        
    }
    
    /**
     * Generates the topology based on the given discovery map.
     *  
     * @param discoverymap
     * @return the discovered topology, or null if the map is null
     * @throws ApplicationException
     */
    
    public UnitUCTO getTopologyFromDiscoveryMap(Map discoverymap, UnitUCTO unit) throws ApplicationException
    {	
    	// A null map gives null without calling the parser; otherwise the parser builds the
    	// topology from the map alone.
    	if (discoverymap != null) {
    		return AcsPslaveConfigParser.getInstance().discoverPMsFromDiscoveryMap(discoverymap);
    	} else {
    		return null;
    	}
    }
}
