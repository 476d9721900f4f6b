package com.valtarex.alterpath.nmm.ts.business;

import com.valtarex.alterpath.common.business.ConnectionBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.dls.DlsTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.ts.configfile.TsPslaveConfigParser;
import com.valtarex.alterpath.nmm.ts.to.TsConnectionUCTO;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains business logic operations specifically associated with a
 * Ts Connection object.
 */
public class TsConnectionBO extends ConnectionBO {

    private static TsConnectionBO singleton = null;
    
    private static Logger logger = Logger.getLogger(Utils.getClassName());
    
    public static TsConnectionBO getInstance() throws ApplicationException {
        if (singleton == null) {
            singleton = new TsConnectionBO();
        }
        return singleton;
    }

    /**
     * Get alerts for the given connection
     * 
     * @param conn
     * @return the connection's alerts
     */
    public AlertTO getAlerts(TsConnectionUCTO conn) {
        // Returns the alert object held by the connection itself; nothing is read from the
        // appliance.
        return conn.getAlertTo();
    }

    /**
     * Replace the connection with the same port on the unit by the given
     * connection and save the unit information.
     * 
     * @param tsUnit
     * @param conn
     * @return the last connection of the unit that was examined
     * @throws ApplicationException
     */
    public TsConnectionUCTO saveConnection(TsUnitUCTO tsUnit,
            TsConnectionUCTO conn) throws ApplicationException {

        TsBO tsBo = TsBO.getInstance();
        // Ports information is loaded first, so the list searched below holds the appliance's
        // ports.
        tsBo.getPortsInformation(tsUnit);

        // find connection on tsUnit and copy over it
        List connList = tsUnit.getConnectionList();
        TsConnectionUCTO connl = null;
        // The list is matched by port number and only the first match is replaced. With no match
        // the list is saved unchanged. connl ends as the connection that was replaced. When none
        // matched, it is the last connection in the list, or null for an empty list.
        for (int i = 0; i < connList.size(); i++) {
            connl = (TsConnectionUCTO) connList.get(i);
            if (connl.getAEndPort() == conn.getAEndPort()) {
                connList.set(i, conn);
                break;
            }
        }

        tsBo.saveUnitInformation(tsUnit);

        return connl;
    }

    /**
     * Get a DlsTO for DSView from a TS UnitTO in NMM
     * @param tsUnit
     * @return
     */
    public DlsTO getTsDlsConnection(TsUnitUCTO tsUnit) throws ApplicationException {

        TsBO tsBo = TsBO.getInstance();
        // Ports information is loaded into tsUnit before the DLS flag is read.
        tsBo.getPortsInformation(tsUnit);
        
        DlsTO dlsTo = new DlsTO();
        dlsTo.setConnection(tsUnit.getName());
        // The status is always the exact string "Enabled" or "Disabled", the same strings
        // setTsDlsConnection checks for.
        if(tsUnit.getIsDlaEnabled()) {
            dlsTo.setStatus("Enabled");
        } else {
            dlsTo.setStatus("Disabled");
        }
        dlsTo.setType("Appliance");
        return dlsTo;
    }

    /**
     * Get the DLS status of the Connection (Enable/Disable)
     * @param conn
     * @return
     * @throws ApplicationException
     */
    public String getDlsStatus(TsConnectionUCTO conn) throws ApplicationException {

        // "Unknown" is returned only when conn is null. A non-null conn must carry a profile.
        String status = "Unknown";

        if(conn != null) {
            ProfileUCTO profile = conn.getProfile();
            boolean dlsEnabled = profile.getDls();
            status = (dlsEnabled) ? "Enabled" : "Disabled"; 
        }
        return status;
    }

    /**
     * Set the TS Unit's DLS status. The TS unit is not saved to the
     * appliance, so the caller must save it after this method is called.
     * @param tsUnit
     * @param dlsTo
     * @return
     */
    public TsUnitUCTO setTsDlsConnection(TsUnitUCTO tsUnit, DlsTO dlsTo) {

        // This is a case-sensitive exact match; any other status, null included, disables DLS.
        if("Enabled".equals(dlsTo.getStatus())) {
            tsUnit.setIsDlaEnabled(true);
        } else {
            tsUnit.setIsDlaEnabled(false);
        }
        return tsUnit;
    }
    
    /**
     * Set the TS Unit's DLS connection status and save it to the
     * appliance.
     * @param tsUnit
     * @param dlsTo
     * @return
     */
    public TsUnitUCTO saveTsDlsConnection(TsUnitUCTO tsUnit, DlsTO dlsTo) throws ApplicationException {

        // The TS Unit must first get all connections (ports) information
        TsBO tsBo = TsBO.getInstance();
        tsBo.getPortsInformation(tsUnit);
        
        // Now set the DLS status on the TS Unit
        setTsDlsConnection(tsUnit, dlsTo);
        
        // Finally save it to the appliance
        tsBo.saveUnitInformation(tsUnit);
        
        return tsUnit;
    }
    
    /**
     * Queries the appliance for information on all the ports on the appliance
     * and returns the connection matching the given one.
     * 
     * @param ucto
     *            Passed in with the information to find the specific connection
     * @param unit
     *            The unit to query for all the port's information.
     * @return the matching connection, or ucto if none matches
     * @throws ApplicationException
     */
    public TsConnectionUCTO getConnection(TsConnectionUCTO ucto, TsUnitUCTO unit) throws ApplicationException {
        // The facade fills a copy, so the caller's unit is not changed by the lookup.
        TsUnitUCTO tempUnit = new TsUnitUCTO(unit);
        TsFacade tsFacade = TsFacade.getInstanceTs();

        try {
            tsFacade.getPortsInformation(tempUnit);
            
            List allConnection = tempUnit.getConnectionList();
            ListIterator iter = allConnection.listIterator();

            while (iter.hasNext()) {
                TsConnectionUCTO conn = (TsConnectionUCTO) iter.next();
                // The match is decided by TsConnectionUCTO.equals. With no match, the passed-in
                // ucto is returned rather than null.
                if (ucto.equals(conn)) {
                    return conn;
                } else {
                    continue;
                }
            }
        } catch (ApplicationException exp) {
            // An ApplicationException is rethrown as is, and anything else is wrapped below; both
            // are logged first.
            logger.log(Level.SEVERE,"unexpected exception occured while getting port information", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"unexpected exception occured while getting port information", exp);
            throw new ApplicationException(exp);
        }

        return ucto;
    }

    /**
     * Save DataBufferingMode infomation to the appliance,
     * 
     * @param ucto
     *            Contains the Data Buffering Mode information for the given port
     * @param unit
     *            The appliance the port configuration changes are to be changed.
     * @throws ApplicationException
     */ 
    public void saveDataBufferingModeInformation(TsConnectionUCTO ucto, TsUnitUCTO unit) 
                        throws ApplicationException {
        
        TsConnectionUCTO temp = new TsConnectionUCTO();
        TsUnitUCTO tempUnit = new TsUnitUCTO(unit);
        TsFacade.getInstanceTs();
        TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();

        temp.setAEndPort(ucto.getAEndPort());

        try {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);

            List allConnection = tempUnit.getConnectionList();
            ListIterator iter = allConnection.listIterator();

            while (iter.hasNext()) {
                TsConnectionUCTO conn = (TsConnectionUCTO) iter.next();

                // Only the first matching connection takes the DLS flag, local buffer mode, buffer
                // mode and file size from the form; the rest of its profile is kept. With no
                // match, the file is uploaded unchanged.
                if (ucto.equals(conn)) {
                    ProfileUCTO profileFromfile = conn.getProfile();
                    ProfileUCTO dbModeFromForm = ucto.getProfile();
                    profileFromfile.setDls(dbModeFromForm.getDls());
                    profileFromfile.setLocalBufferModeEnable(dbModeFromForm.
                            getLocalBufferModeEnable());
                    profileFromfile.setDataBufferMode(dbModeFromForm.
                            getDataBufferMode());
                    profileFromfile.setFileSize(dbModeFromForm.getFileSize());
                    break;
                } else {
                    continue;
                }
            }
            parser.uploadConfiguration(stream, tempUnit);
        } catch (ApplicationException exp) {
            // This replaces any error key already set on the exception, so callers always see the
            // data-buffering save-failure key.
            exp.setErrorKey("form.port.historyFile.DB.mode.error.unable.to.save");
            logger.log(Level.SEVERE,"unexpected exception occured while saving Data Buffering Mode", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log( Level.SEVERE,"unexpected exception occured while Data Buffering Mode", exp);
            throw new ApplicationException(
                "An unexpected exception occured", exp, "general.unexpectedGeneral.errorMessage");
        }
    }
    
    /**
     * @param conections
     *            Ports to be enabled/Disabled.
     * @param unit
     *            The appliance the port configuration changes are to be changed.
     * @return map connection id->protocol of the enabled ports
     * @throws ApplicationException
     */
    public Map savePortsStatus(List conections, TsUnitUCTO unit) throws ApplicationException {
        // A copy is parsed and uploaded, so the caller's unit does not receive the new port
        // states.
        TsUnitUCTO tempUnit = new TsUnitUCTO(unit);
        TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();

        try {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            List allConnections = tempUnit.getConnectionList();
            // Matching uses equals through indexOf. Only the enabled flag is copied, and given
            // connections with no match in the file are ignored.
            ListIterator iter = conections.listIterator();
            while (iter.hasNext()) {
                TsConnectionUCTO conn = (TsConnectionUCTO) iter.next();
                int index = allConnections.indexOf(conn);
                if (index >= 0) {
                    ((TsConnectionUCTO) allConnections.get(index)).setPortEnabled(conn.getPortEnabled());
                }
            }
            parser.uploadConfiguration(stream, tempUnit);
            // The map is built after the upload from every enabled port in the file, not only the
            // ports changed here. If two connections share an id, the last protocol seen wins.
            Iterator i = allConnections.iterator();
            Map ports = new HashMap();
            while (i.hasNext()) {
                TsConnectionUCTO conn = (TsConnectionUCTO) i.next();
                if (conn.getPortEnabled()) {
                    ProfileUCTO tsProfileUCTO = conn.getProfile();
                    ports.put(conn.getId(), tsProfileUCTO.getProtocol());
                }
            }
            return ports;
        } catch (ApplicationException exp) {
            logger.log(Level.SEVERE,"unexpected exception occured while saving port status", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"unexpected exception occured while saving port status", exp);
            throw new ApplicationException(exp);
        }
    }

    /**
     * Prepares the ports of the appliance for an enrollment: enables all ports
     * if requested, switches socket_server ports to socket_ssh and applies the
     * unit's ports authentication type, then uploads the configuration.
     * @param unit
     * @return the updated unit
     * @throws ApplicationException
     */
    public TsUnitUCTO pushEnrollmentConfiguration(TsUnitUCTO unit) 
    							throws ApplicationException {
    							
        // Edits go to a copy, and that copy is returned; the caller's unit keeps its old
        // connections.
        TsUnitUCTO tempUnit = new TsUnitUCTO(unit);
        TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();

        try {
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            List allConnections = tempUnit.getConnectionList();
            Iterator iter = allConnections.iterator();
            while (iter.hasNext()) {     
                TsConnectionUCTO conn = (TsConnectionUCTO) iter.next();
                // The flags are read from the caller's unit, not from the parsed copy.
                if(unit.getEnableAllPorts()){				
                    conn.setPortEnabled(true);
                }
                ProfileUCTO profile = conn.getProfile();                
                // Only socket_server is switched to socket_ssh; every other protocol stays as it
                // is.
                if("socket_server".equals(profile.getProtocol())){
                    profile.setProtocol("socket_ssh");
                }
                // A null authentication type leaves each port's current type untouched.
                if(unit.getPortsAuthentication() != null) {
                    profile.setAuthType(unit.getPortsAuthentication());
                }
            }
            parser.uploadConfiguration(stream, tempUnit);          
            return tempUnit;
        } catch (ApplicationException exp) {        	
            logger.log(Level.SEVERE,"unexpected exception occured while saving port protocol", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"unexpected exception occured while saving port protocol", exp);
            throw new ApplicationException(exp);
        }
    }
    
    /**
     * Copies protocol and port status of the given connections onto the
     * appliance's configuration and uploads it.
     * @param listOfTsconnection
     * @param unit
     * @throws ApplicationException
     */
    
    public void saveConnectionsProtocolAndPortStatus(List listOfTsconnection, UnitUCTO unit) throws ApplicationException {
        TsUnitUCTO tempUnit = new TsUnitUCTO(unit);            
        TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();
        try {
            // Parsing fills tempUnit's connection list from the appliance's configuration and
            // returns the content the upload merges into. All edits go to the copy, so the
            // caller's unit is left unchanged.
            InputStream stream = parser.getObjectForMergeAndFileContent(tempUnit);
            List allConnections = tempUnit.getConnectionList();
            
            // Each given connection is matched to the parsed list by equals, first match only, and
            // connections with no match are skipped. Only the protocol and the enabled flag are
            // copied; the rest of the file's profile is kept.
            ListIterator iter = listOfTsconnection.listIterator();
            
            while (iter.hasNext()) {
                TsConnectionUCTO conn = (TsConnectionUCTO) iter.next();
                int index = allConnections.indexOf(conn);               
                if (index >= 0) {
                    TsConnectionUCTO fileConn = (TsConnectionUCTO) allConnections.get(index);
                    
                    //use profile on conn from iter then change profile of fileConn
                    ProfileUCTO profile = conn.getProfile();
                    if ( profile != null
                            && profile.getProtocol() != null
                            && profile.getProtocol().length() != 0) {
                        ProfileUCTO fileProfile = fileConn.getProfile();
                        fileProfile.setProtocol(profile.getProtocol());
                        
                        fileConn.setPortEnabled(conn.getPortEnabled());
                        allConnections.set(index, fileConn);         
                        
                    } else {
                        // This is thrown inside the try, so it reaches the caller wrapped in an
                        // ApplicationException. Connections changed earlier in the loop are never
                        // written, because the upload below is skipped.
                        throw new IllegalArgumentException("Profile Object or protocol is not set.");
                    }
                }
            }           
    
            tempUnit.setConnectionList(allConnections);
    
            parser.uploadConfiguration(stream, tempUnit);
        } catch (ApplicationException exp) {
            logger.log(Level.SEVERE,"unexpected exception occured while saving port protocol", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"unexpected exception occured while saving port protocol", exp);
            throw new ApplicationException(exp);
        }
    }
    /**
     * Delegates to TsBO, which reads the port mode through the DAO.
     */
    public String getPortMode(TsUnitUCTO unit)
    		throws ApplicationException {
    	TsBO tsBo = TsBO.getInstance();
        return tsBo.getPortMode(unit);
    }
    
}
