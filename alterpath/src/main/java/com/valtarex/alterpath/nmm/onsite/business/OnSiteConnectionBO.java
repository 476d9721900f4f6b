/*
 * Reads and saves the port connections of an on-site unit: serial and general port settings, the
 * DLS flag, data buffering modes, port enable states, protocols, session settings and KVM
 * connections. Most save methods copy the unit into a temporary unit and have
 * OnSitePslaveConfigParser load the current configuration into it. They then edit that unit's
 * connection list and pass the same stream and unit back to uploadConfiguration. The other save
 * methods refresh ports through OnSiteBO.getPortsInformation and persist with
 * saveSerialInformation. A port counts as serial when its A-end label starts with "S".
 */
package com.valtarex.alterpath.nmm.onsite.business;

import com.valtarex.alterpath.common.business.ConnectionBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.dls.DlsTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.onsite.configfile.OnSitePslaveConfigParser;
import com.valtarex.alterpath.nmm.onsite.resource.OnSiteUnitDAO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteConnectionUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnSiteConnectionBO extends ConnectionBO {

    /**
     * Shared instance, created on the first getInstance call and returned by every later call.
     */
    private static OnSiteConnectionBO singleton = null;

    private static Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * Singleton pattern
     * @return the shared instance
     */
    public static OnSiteConnectionBO getInstance() throws ApplicationException {
        if (singleton == null)
            singleton = new OnSiteConnectionBO();
        return singleton;
    }

    /**
     * Returns the alert object the connection already carries, with no lookup; a null conn throws
     * NullPointerException.
     */
    public AlertTO getAlerts(OnSiteConnectionUCTO conn) {

        return conn.getAlertTo();

    }

    public OnSiteConnectionUCTO saveSerialConnection(OnSiteUnitUCTO onSiteUnit,OnSiteConnectionUCTO conn) throws ApplicationException {

        OnSiteBO onSiteBo = OnSiteBO.getInstance();

        // The list is cleared so that the list read below is the one getPortsInformation supplies,
        // not whatever the caller's unit held.
        onSiteUnit.setConnectionList(null);
        onSiteBo.getPortsInformation(onSiteUnit);

        List connList = onSiteUnit.getConnectionList();
        OnSiteConnectionUCTO connl = null;

        for (int i=0; i < connList.size(); i++){
            connl = (OnSiteConnectionUCTO)connList.get(i);
            // Both the port number and the serial label must match. For example, with entries on
            // ports 1, 2 and 3 labelled "S1", "S2" and "S3" and conn on port 3, index 2 is
            // replaced and the loop stops.
            if ((connl.getAEndPort() == conn.getAEndPort())&&(connl.getAEndLabel().startsWith("S")))
            {
                // Replaced in place, so the unit passed to saveSerialInformation already holds the
                // new connection.
                connList.set(i, conn);
                break;
            }

        }
        onSiteBo.saveSerialInformation(onSiteUnit);
        // After a match this is the entry that was replaced, with its old settings. With no match
        // it is the last entry examined, or null for an empty list; the unit is saved in every
        // case.
        return connl;
    }

    public OnSiteConnectionUCTO saveConnection(OnSiteUnitUCTO onSiteUnit,OnSiteConnectionUCTO conn) throws ApplicationException {

        OnSiteBO onSiteBo = OnSiteBO.getInstance();


        int externalModemPort=onSiteUnit.getExternalModemPort();

        // The port used by the external modem gets an extra check before its settings can be
        // replaced.
        if( externalModemPort == conn.getAEndPort())
        {
            DialUpManager dial = DialUpManager.getInstance();
            if(dial.isUsingDialUp(onSiteUnit.getOid()))
                // the modem port cannot be reconfigured while a dial-up session uses it
                throw new ApplicationException("can not change modem configuration while using it","form.port.general.port.error.unable.to.saveInUse");
        }

        // Unlike saveSerialConnection, ports are not reloaded first, so the caller's unit must
        // already hold its connection list. The match here is on port number only, whatever the
        // label.
        List connList = onSiteUnit.getConnectionList();
        OnSiteConnectionUCTO connl = null;

        for (int i=0; i < connList.size(); i++){
            connl = (OnSiteConnectionUCTO)connList.get(i);
            if (connl.getAEndPort() == conn.getAEndPort())
            {
                connList.set(i, conn);
                break;
            }

        }
        onSiteBo.saveSerialInformation(onSiteUnit);
        // Same return rule as saveSerialConnection: the replaced entry, else the last one
        // examined, else null.
        return connl;
    }

    public DlsTO getDlsConnection(OnSiteUnitUCTO onSiteUnit) throws ApplicationException {

        OnSiteBO onSiteBo = OnSiteBO.getInstance();
        // Ports are refreshed before the unit's DLS flag is read below.
        onSiteBo.getPortsInformation(onSiteUnit);

         DlsTO dlsTo = new DlsTO();
         dlsTo.setConnection(onSiteUnit.getName());

        // The status is built from the unit-level flag, not from any single connection's profile.
        if(onSiteUnit.getIsDlaEnabled())
            dlsTo.setStatus("Enabled");
        else
            dlsTo.setStatus("Disabled");

        dlsTo.setType("Appliance");
        return dlsTo;
    }

    public String getDlsStatus(OnSiteConnectionUCTO conn)
        throws ApplicationException
    {

        // Kept when conn is null; otherwise it becomes "Enabled" or "Disabled".
        String status = "Unknown";

        if (conn != null)
        {
            ProfileUCTO profile = conn.getProfile();

            // The profile and its DLS value must both be non-null, because the value is cast to
            // Boolean and unboxed.
            boolean dlsEnabled = ((Boolean)profile.getDls()).booleanValue();

            status = dlsEnabled ? "Enabled" : "Disabled";
        }

        return status;
    }

    public OnSiteUnitUCTO setDlsConnection(OnSiteUnitUCTO onSiteUnit, DlsTO dlsTo) {

        // Only the exact, case-sensitive string "Enabled" turns the flag on; any other status,
        // including null, turns it off. The same unit object is changed and returned.
        if ( "Enabled".equals(dlsTo.getStatus()))
        {
            onSiteUnit.setIsDlaEnabled(true);
        }
        else
        {
            onSiteUnit.setIsDlaEnabled(false);
        }

        return onSiteUnit;
    }


    public OnSiteUnitUCTO saveDlsConnection(OnSiteUnitUCTO onSiteUnit, DlsTO dlsTo) throws ApplicationException {

        OnSiteBO onSiteBo = OnSiteBO.getInstance();
        // The flag is set after this refresh, so the value saved is the one taken from dlsTo.
        onSiteBo.getPortsInformation(onSiteUnit);

         setDlsConnection(onSiteUnit,dlsTo);

         onSiteBo.saveSerialInformation(onSiteUnit);

        return onSiteUnit;
    }


    /**
     * Obtain the unit's port that equals the given connection
     *
     * @param ucto
     * @param unitUCTO
     * @return the matching port, or ucto if none matches
     * @throws ApplicationException
     */
    public OnSiteConnectionUCTO getConnection(OnSiteConnectionUCTO ucto, UnitUCTO unitUCTO)
            throws ApplicationException
    {
        // The unit is copied twice so that loading ports fills tempUnit's list and leaves the
        // caller's unitUCTO unchanged.
        OnSiteUnitUCTO unit = new  OnSiteUnitUCTO(unitUCTO);
        OnSiteUnitUCTO tempUnit =new  OnSiteUnitUCTO(unit);
        OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();

        try {

            onSiteFacade.getPortsInformation(tempUnit);
            List allConnection = tempUnit.getConnectionList();

            ListIterator iter = allConnection.listIterator();

            OnSiteConnectionUCTO conn;

            while(iter.hasNext()) {

                conn = (OnSiteConnectionUCTO)iter.next();

                // Matching relies on OnSiteConnectionUCTO.equals, and the first loaded entry that
                // matches is returned. When none matches, the caller's ucto comes back as given.
                if (ucto.equals(conn)) {
                    return conn;
                }

            }

        } catch (ApplicationException exp) {
            // ApplicationException is logged and rethrown unchanged; any other exception is
            // wrapped in one below.
            logger.log(Level.SEVERE,
                       "unexpected exception occured while getting port information",
                       exp);
            throw exp;

        } catch (Exception exp) {
            logger.log(Level.SEVERE,
                       "unexpected exception occured while getting port information",
                       exp);
            throw new ApplicationException(exp);
        }

        return ucto;
    }


    /**
     * Obtain the unit's serial port that equals the given connection
     *
     * @param ucto
     * @param unitUCTO
     * @return the matching serial port, or ucto if none matches
     * @throws ApplicationException
     */
    public OnSiteConnectionUCTO getSerialConnection(OnSiteConnectionUCTO ucto, UnitUCTO unitUCTO)
            throws ApplicationException
    {
        OnSiteUnitUCTO unit = new OnSiteUnitUCTO(unitUCTO);
        OnSiteUnitUCTO tempUnit = new OnSiteUnitUCTO(unit);
        OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();

        try {

            // Same as getConnection, except that only serial port information is loaded before
            // matching.
            onSiteFacade.getSerialPortsInformation(tempUnit);
            List allConnection = tempUnit.getConnectionList();

            ListIterator iter = allConnection.listIterator();

            OnSiteConnectionUCTO conn;

            while(iter.hasNext()) {

                conn = (OnSiteConnectionUCTO)iter.next();

                if (ucto.equals(conn)) {
                    return conn;
                }

            }

        } catch (ApplicationException exp) {
            logger.log(Level.SEVERE,
                       "unexpected exception occured while getting port information",
                       exp);
            throw exp;

        } catch (Exception exp) {
            logger.log(Level.SEVERE,
                       "unexpected exception occured while getting port information",
                       exp);
            throw new ApplicationException(exp);
        }

        return ucto;
    }

    /** Save the Data Buffering Mode Information
     *
     * @param ucto
     * @param unit
     */
    public void saveDataBufferingModeInformation(OnSiteConnectionUCTO ucto, OnSiteUnitUCTO unit)
    throws ApplicationException {

        OnSiteConnectionUCTO temp = new OnSiteConnectionUCTO();
        OnSiteUnitUCTO tempUnit = new OnSiteUnitUCTO(unit);
        OnSiteFacade.getInstanceOnSite();
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();

        temp.setAEndPort(ucto.getAEndPort());

        try
        {
            // The returned stream is kept for the upload at the end, and tempUnit's connection
            // list is read after this call to find the port to edit.
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);

            List allConnection = tempUnit.getConnectionList();
            ListIterator iter = allConnection.listIterator();

            while(iter.hasNext()) {
                OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO)iter.next();

                // Only the first equal connection is changed. Its DLS, local buffer enable, buffer
                // mode and file size come from the form, and every other profile field keeps the
                // value loaded from the file.
                if (ucto.equals(conn)) {

                    ProfileUCTO profileFromfile = conn.getProfile();
                    ProfileUCTO dbModeFromForm = ucto.getProfile();

                    profileFromfile.setDls(dbModeFromForm.getDls());
                    profileFromfile.setLocalBufferModeEnable(dbModeFromForm.getLocalBufferModeEnable());
                    profileFromfile.setDataBufferMode(dbModeFromForm.getDataBufferMode());
                    profileFromfile.setFileSize(dbModeFromForm.getFileSize());
                    break;
                }

            }

            // This runs even when no connection matched, in which case the loaded configuration is
            // uploaded unchanged.
            parser.uploadConfiguration(stream, tempUnit);

        } catch (ApplicationException exp) {
            // The error key is replaced so that any ApplicationException during the save reports
            // this save-specific message.
            exp.setErrorKey("form.port.historyFile.DB.mode.error.unable.to.save");
            logger.log(Level.SEVERE, "unexpected exception occured while saving Data Buffering Mode", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "unexpected exception occured while Data Buffering Mode",
                    exp);
            throw new ApplicationException("An unexpected exception occured",
                    exp,"general.unexpectedGeneral.errorMessage");
        }
    }

    public void saveDataBufferingModeInformationForSerialPort(OnSiteConnectionUCTO ucto, OnSiteUnitUCTO unit)
        throws ApplicationException {

        OnSiteConnectionUCTO temp = new OnSiteConnectionUCTO();
        OnSiteUnitUCTO tempUnit = new OnSiteUnitUCTO(unit);
        OnSiteFacade.getInstanceOnSite();
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();

        temp.setAEndPort(ucto.getAEndPort());

        try
        {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);

            List allConnection = tempUnit.getConnectionList();
            ListIterator iter = allConnection.listIterator();

            while(iter.hasNext()) {
                OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO)iter.next();

                // Same as saveDataBufferingModeInformation, except that a matching connection must
                // also carry a serial label.
                if ((ucto.equals(conn))&&(conn.getAEndLabel().startsWith("S"))) {

                    ProfileUCTO profileFromfile = conn.getProfile();
                    ProfileUCTO dbModeFromForm = ucto.getProfile();

                    profileFromfile.setDls(dbModeFromForm.getDls());
                    profileFromfile.setLocalBufferModeEnable(dbModeFromForm.getLocalBufferModeEnable());
                    profileFromfile.setDataBufferMode(dbModeFromForm.getDataBufferMode());
                    profileFromfile.setFileSize(dbModeFromForm.getFileSize());
                    break;
                }

            }

            // Uploads the loaded configuration even when no serial connection matched.
            parser.uploadConfiguration(stream, tempUnit);

        } catch (ApplicationException exp) {
            exp.setErrorKey("form.port.historyFile.DB.mode.error.unable.to.save");
            logger.log(Level.SEVERE, "unexpected exception occured while saving Data Buffering Mode", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "unexpected exception occured while Data Buffering Mode",
                    exp);
            throw new ApplicationException("An unexpected exception occured",
                    exp,"general.unexpectedGeneral.errorMessage");
        }
    }

    public Map savePortsStatus(List conections,OnSiteUnitUCTO unit) throws ApplicationException{
        OnSiteUnitUCTO tempUnit = new OnSiteUnitUCTO(unit);
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();

        try 
        {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            List allConnections = tempUnit.getConnectionList();
            
            ListIterator iter = conections.listIterator();

            while (iter.hasNext()) {
            	OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) iter.next();
            	
                // indexOf finds the first entry equal to conn by equals; given connections with no
                // equal entry in the file are skipped.
                int index = allConnections.indexOf(conn);
                
                // Only the enabled state is copied from the caller's connection; the rest of the
                // file entry is kept.
                if (index >= 0) {
                    ((OnSiteConnectionUCTO)allConnections.get(index)).setPortEnabled(conn.getPortEnabled());
                }
            }

            parser.uploadConfiguration(stream, tempUnit);
            // The map is built from every loaded connection, not just those passed in. For
            // example, if the file has ports A (enabled, ssh) and B (disabled) and the input
            // enables only B, the map gets entries for both A and B, each id mapped to its
            // protocol.
            Iterator i = allConnections.iterator();
            Map ports = new HashMap();
            while(i.hasNext()){
            	OnSiteConnectionUCTO conn = ((OnSiteConnectionUCTO)i.next());
            	ProfileUCTO onSiteProfileUCTO = (conn.getProfile());
            	if(conn.getPortEnabled()){
            		ports.put(conn.getId(), onSiteProfileUCTO.getProtocol());
            	}
            }
            return ports;
        } catch(ApplicationException exp)    {
            logger.log(Level.SEVERE,
                    "unexpected exception occured while saving port status",
                    exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE,
                    "unexpected exception occured while saving port status",
                    exp);
            throw new ApplicationException(exp);
        }        
    }
    
    public OnSiteUnitUCTO pushEnrollmentConfiguration(OnSiteUnitUCTO unit) throws ApplicationException{
    	OnSiteUnitUCTO tempUnit = new OnSiteUnitUCTO(unit);
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();

        try 
        {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            List allConnections = tempUnit.getConnectionList();
            // Every connection in the loaded configuration is adjusted, not only those the caller
            // holds.
            Iterator iter = allConnections.iterator();
            while(iter.hasNext()){
            	OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) iter.next();
            	// Ports are only switched on here; with enable-all off, each port keeps its loaded
            	// state.
            	if(unit.getEnableAllPorts()){
            		conn.setPortEnabled(true);	
            	}
            	ProfileUCTO profile = conn.getProfile();                	
                
                // The "socket_server" protocol is replaced by "socket_ssh", and any other protocol
                // is left as loaded.
                if("socket_server".equals(profile.getProtocol())){
                	profile.setProtocol("socket_ssh");
                }
                // A null authentication setting leaves each port's loaded auth type in place.
                if(unit.getPortsAuthentication() != null){
                	profile.setAuthType(unit.getPortsAuthentication());
                }
            }

            parser.uploadConfiguration(stream, tempUnit);
        } catch(ApplicationException exp)    {
            logger.log(Level.SEVERE,
                    "unexpected exception occured while saving port protocol",
                    exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE,
                    "unexpected exception occured while saving port protocol",
                    exp);
            throw new ApplicationException(exp);
        }
        
        // Returns the edited copy that was uploaded, not the unit passed in.
        return tempUnit;
    }

    public Map saveConnectionsProtocolAndPortStatus(List listOfOnSiteconnection, UnitUCTO unit) throws ApplicationException {

        OnSiteUnitUCTO tempUnit = new OnSiteUnitUCTO(unit);
        // The first element alone decides whether anything is saved, so the list must hold at
        // least one entry. This read sits outside the try, so its exceptions are not logged or
        // wrapped.
        OnSiteConnectionUCTO onSiteConnectionUCTO = (OnSiteConnectionUCTO)listOfOnSiteconnection.get(0);
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();

        try
        {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            // When the first connection reports a detected IPDU, no configuration is edited or
            // uploaded, and only the discovery map is returned.
            if(!onSiteConnectionUCTO.isIpduDetected()){
	            List allConnections = tempUnit.getConnectionList();
	            ListIterator iter = listOfOnSiteconnection.listIterator();
	
	            while (iter.hasNext()) {
	                OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) iter.next();
	                int index = allConnections.indexOf(conn);
	                
	                if (index >= 0) {
	                    OnSiteConnectionUCTO fileConn = (OnSiteConnectionUCTO)allConnections.get(index);
	                    
	                    ProfileUCTO profile = conn.getProfile();
	                    // A connection without a profile or protocol aborts the whole save before
	                    // the upload. The IllegalArgumentException is caught below and wrapped in
	                    // an ApplicationException, so earlier edits in this loop are never
	                    // written.
	                    if (profile == null || profile.getProtocol()==null || profile.getProtocol().length() == 0)
	                    	throw new IllegalArgumentException("Profile Object or protocol is not set.");
	                    
	                    ProfileUCTO onSiteProfileUCTO = fileConn.getProfile();
	                    // Only the protocol and the enabled state come from the caller; the rest
	                    // of the file entry is kept.
	                    onSiteProfileUCTO.setProtocol(profile.getProtocol());
	                    fileConn.setPortEnabled(conn.getPortEnabled());
	                    allConnections.set(index, fileConn);
	                }
	            }
	
	            tempUnit.setConnectionList(allConnections);
	            parser.uploadConfiguration(stream, tempUnit);
            }
            // Returned in both branches, whether or not the configuration was uploaded.
            return tempUnit.getDiscoveryInfoMap();
        	
        } catch(ApplicationException exp)    {
            logger.log(Level.SEVERE,
                    "unexpected exception occured while saving port protocol",
                    exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE,
                    "unexpected exception occured while saving port protocol",
                    exp);
            throw new ApplicationException(exp);
        }        
    }

    public OnSiteUnitUCTO saveSessionSettings(String sessionTimeOut, String linefeedOption, OnSiteUnitUCTO onSiteUnitUCTO) throws ApplicationException {
        OnSiteUnitUCTO tempUnit = new OnSiteUnitUCTO(onSiteUnitUCTO);
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();

        try
        {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            // The raw string is stored before it is parsed. A non-numeric value such as "abc"
            // throws NumberFormatException, which is wrapped below, and nothing is uploaded; "30"
            // becomes 30.
            tempUnit.setIdleTimeout(sessionTimeOut);
            long timeout = Long.parseLong(sessionTimeOut);
            // The main profile, when present, and each connection profile get the same linefeed
            // option and timeout; null profiles or a null list are skipped.
            if(tempUnit.getOnSiteMainProfile() != null){
	            tempUnit.getOnSiteMainProfile().setLinefeedOption(linefeedOption);
	            tempUnit.getOnSiteMainProfile().setSessionTimeout(timeout);
            }
            List connectionList = tempUnit.getConnectionList();
            if(connectionList != null){
	            for(Iterator iter = connectionList.iterator(); iter.hasNext();){
	                OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO)iter.next();
	                ProfileUCTO profile = conn.getProfile();
	                if(profile != null){
	                	profile.setLinefeedOption(linefeedOption);	
	                	profile.setSessionTimeout(timeout);
	                }
	            }
            }
            parser.uploadConfiguration(stream, tempUnit);

        }catch(ApplicationException exp){
            logger.log(Level.SEVERE,"unexpected exception occured while saving OnSite Unit Session settings",exp);
            throw exp;
        }catch(Exception exp){
            logger.log(Level.SEVERE,"unexpected exception occured while saving OnSite Unit Session settings",exp);
            throw new ApplicationException(exp);
        }

        // Returns the edited copy, not the unit passed in.
        return tempUnit;
    }

    public UnitUCTO getTopologyFromDiscoveryMap(Map discoverymap, UnitUCTO unit) throws ApplicationException {
        // A null map returns null without calling the parser.
        if(discoverymap!=null){
            return  OnSitePslaveConfigParser.getInstance().discoverPMsFromDiscoveryMap(discoverymap);
        }
        return null;
    }
    
    public Map getKvmConnections(OnSiteUnitUCTO unit) throws ApplicationException {
        OnSiteUnitDAO onSiteUnitDAO = OnSiteUnitDAO.getInstance();

        // Reads KVM connections straight from the DAO, without the load and upload cycle used for
        // port settings.
        return onSiteUnitDAO.getKvmConnections(unit);
    }

    public void saveKvmConnections(OnSiteUnitUCTO unit, Map filecontent) throws ApplicationException {
    	try{
	        OnSiteUnitDAO onSiteUnitDAO = OnSiteUnitDAO.getInstance();
	
	        // Any ApplicationException from the DAO is logged and rethrown unchanged.
	        onSiteUnitDAO.saveKvmConnections(unit,filecontent);
    	}catch(ApplicationException ex){
    		logger.log(Level.SEVERE,"unexpected exception occured while saving KVM connections",ex);
    		throw ex;
    		
    	}

    }
    
    /**
     * Obtain the serial ports among the given connections
     *
     * @param allConnections
     * @return
     * @throws ApplicationException
     */
    public List getSerialConnections(List<OnSiteConnectionUCTO> allConnections)
            throws ApplicationException
    {
        OnSiteConnectionUCTO connection;
        List<OnSiteConnectionUCTO> serialConnections = new ArrayList<OnSiteConnectionUCTO>();
            
        // searching only the serial ports
        for (Iterator iter = allConnections.iterator(); iter.hasNext();) {
        	connection = (OnSiteConnectionUCTO) iter.next();
            
        	// The label test is case-sensitive, and every label must be non-null. Input order is
        	// kept, and an empty input gives an empty list.
        	if (connection.getAEndLabel().startsWith("S"))
        		serialConnections.add(connection);
        }
        
        return serialConnections;
    }
}
