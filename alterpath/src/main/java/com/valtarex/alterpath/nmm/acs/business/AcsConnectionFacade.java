/*
 * Manages the port connections of ACS units, together with their DSView data logging licenses and
 * data buffering (DLS) settings. Most methods first call AcsFacade.getPortsInformation to load the
 * unit's current port list into an AcsUnitUCTO. They then change that object in memory and write
 * it back in a single savePortsInformation or saveUnitInformation call; the remaining methods hand
 * their work straight to AcsConnectionBO. Appliance ports and DSView connection maps are matched
 * by the port number as a string. Licenses go through LicenseFacade with the data logging license
 * type, where reserve(..., true) claims one and reserve(..., false) releases it.
 */
package com.valtarex.alterpath.nmm.acs.business;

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
import com.valtarex.alterpath.nmm.acs.resource.AcsConstants;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsConnectionFacade extends AbstractConnectionFacade {
    private static Logger logger = Logger.getLogger(
            Utils.getClassName());

    /**
     * Lazily created shared instance; the class has no instance fields, so every caller can share
     * this one object.
     */
    private static AcsConnectionFacade singleton = null; 
    
    /**
     * Access method for the Singleton
     */
    public static AcsConnectionFacade getInstanceAcs() {
        if (singleton == null) {
            singleton = 
                new AcsConnectionFacade();
        }
        return singleton;
    }


    /**
     * getPortsInformation fills the given acsUnit's connection list from the appliance, so the
     * caller's object is changed and the returned list is that freshly loaded list.
     */
    public List getConnections(AcsUnitUCTO acsUnit) throws ApplicationException {
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        acsFacade.getPortsInformation(acsUnit);          
        
        return acsUnit.getConnectionList();
    }
    
    /**
     * The map comes from the inherited getPortToConnectionMap; getDlsConnections looks entries up
     * with keys like "5" built from getAEndPort() + "".
     */
    public Map getConnectionsMap(AcsUnitUCTO acsUnit) throws ApplicationException {
        List actualCons = getConnections(acsUnit);
        return getPortToConnectionMap(actualCons);
    }

    /**
     * Builds one DlsTO row per DSView connection of the unit, with a status that combines the
     * appliance's data buffering state and the DSView license. Rows whose port protocol cannot
     * buffer data are dropped, and their license is released. An "Appliance" row for the unit
     * itself is appended only when the call is not made for a target.
     */
    public List getDlsConnections(Map entityMap, Map targetMap, AcsUnitUCTO acsUnit)
            throws ApplicationException {

        // Declared outside the loop, so when getDlsStatus returns neither Enabled nor Disabled, a
        // row keeps the status of the previous row, or "Unknown" for the first row.
        String portstatus = "Unknown";
        UnitUCTO unit =
            NmmHelper.convertUnitEntityMapShallow(entityMap);
        
        List conns = null;
        try {
            // Called for a target: only connection maps whose AvctType is avctSerial are kept. The
            // ListIterator's own remove is used so the list can shrink while it is being walked,
            // and null entries stay in the list.
            if (NmmHelper.isCalledAsTarget(entityMap, targetMap)) {
                conns = getTargetConnections(targetMap);
                if(conns!=null && conns.size()>0) {
                    ListIterator iter = conns.listIterator();
                    while(iter.hasNext()) {
                        Map connectionMap = (Map) iter.next();
                        if (connectionMap != null && !"avctSerial".equals(connectionMap.get("AvctType"))) {
                            iter.remove();
                        }
                    }
                }
            } else {
                conns = getConnections(entityMap);
            }
        } catch (DSViewException e) {
            // The message key lets the form show a localized error in place of the DSView failure.
            throw new ApplicationException(
                    "unable to get connections for unit ",
                    e, "form.portsLoggingConfigure.error.unable.to.populate");
        }

        AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();        
        // getConnectionsMap loads the ports of acsUnit from the appliance again, giving the
        // appliance-side profile for each port.
        Map pToConn = connFacade.getConnectionsMap(acsUnit);
        
        List dlss = new ArrayList();
        String unitName = unit.getName();
        DlsTO dlsTo = null;
                
        LicenseFacade licFacade = LicenseFacade.getInstance();
        
        Iterator i = conns.iterator();
        while (i.hasNext()) {
            dlsTo = new DlsTO();
            Map conMap = (Map) i.next();
            ConnectionUCTO conn = NmmHelper.convertConnectionMap(conMap);
        	
            TargetUCTO targ = conn.getTarget();
            // A missing target leaves an empty name, so getConnectionStr omits the arrow part of
            // the label.
            String targetName = targ == null ? "" : targ.getName();
        	
            // Port 5 becomes "5"; that string is both the key into pToConn and the number shown in
            // the label.
            String port = conn.getAEndPort() + "";
            // For unit "acs1", target "srv" and port "5", this yields "acs1(5)→srv".
            String connection = getConnectionStr(unitName, targetName, port);
        	
            String type = conn.getConnType();
            
            dlsTo.setConnection(connection);
            dlsTo.setType(type);

            boolean isLicensed = false;
            try {
                // A license lookup failure aborts the whole list rather than skipping the row.
                isLicensed = licFacade.isLicensed(conMap,"avctLicenseTypeDataLogging");
            } catch (DSViewException e) {
                throw new ApplicationException("Unable to license connection = " + connection, e);
            }

            // Links the DSView connection to the appliance port with the same number; its profile
            // supplies both the DLS status and the protocol.
            AcsConnectionUCTO acsConn = (AcsConnectionUCTO) pToConn.get(port);
            
            String dlsStatus = getDlsStatus(acsConn);
            
            // Enabled and licensed gives Enabled; Disabled gives Disabled whatever the license;
            // Enabled but unlicensed gives Unlicensed.
            if (dlsStatus.equalsIgnoreCase("Enabled") && isLicensed) {
                portstatus = "Enabled";
            } else if (dlsStatus.equalsIgnoreCase("Disabled")) {
                portstatus = "Disabled";
            } else if (dlsStatus.equalsIgnoreCase("Enabled") && !isLicensed) {
                portstatus = "Unlicensed";
            }

            // ports with protocols that don't support data buffering are skipped and their license released
            ProfileUCTO acsProfileUCTO = acsConn.getProfile();
            // A protocol absent from the supported-protocols map counts as unable to buffer data.
            boolean notSupportedProtocol = AcsConstants.DATA_BUFFERING_SUPPORTED_PROTOCOLS.get(acsProfileUCTO.getProtocol()) == null;
            if(notSupportedProtocol){
                try{
                    if(isLicensed){
                        // Passing false releases the license. A failure here is only logged, so
                        // the listing continues.
                        licFacade.reserve(conMap, "avctLicenseTypeDataLogging", false);   
                    }
                }catch (Exception e) {
                    logger.log(Level.SEVERE,"unable to release licence for unsupported protocol", e);
                }
                // The row is dropped before its status is set, so unsupported ports never appear
                // in the result.
                continue;
            }
            
            dlsTo.setStatus(portstatus);
            dlss.add(dlsTo);
        }

        // the appliance entry is only added when not called for a target
        if (!NmmHelper.isCalledAsTarget(entityMap, targetMap)) {
            // add the unit's own entry at the end of the list
            
            DlsTO appliance = new DlsTO();
            // The appliance row uses the unit name as its label and the DLA flag as its status;
            // enableDlsConnections recognises it by the "Appliance" type.
            appliance.setConnection(acsUnit.getName());
            if (acsUnit.getIsDlaEnabled()) {
                appliance.setStatus("Enabled");
            } else {
                appliance.setStatus("Disabled");
            }
            appliance.setType("Appliance");
            dlss.add(appliance);
        }
        
        return dlss;
    }

    public DlsTO getAcsDlsConnection(AcsUnitUCTO acsUnit)
            throws ApplicationException {         
        AcsConnectionBO bo = AcsConnectionBO.getInstance();        
        return bo.getAcsDlsConnection(acsUnit);
    }
    
    public AcsUnitUCTO saveAcsDlsConnection(AcsUnitUCTO acsUnit, 
            DlsTO dlsTo) throws ApplicationException {
                    
        AcsConnectionBO bo = AcsConnectionBO.getInstance();        
        return bo.saveAcsDlsConnection(acsUnit, dlsTo);
    }

    /**
     * Builds the connection name from unit name, port and target name
     */
    private String getConnectionStr(String unitName, String connectionName, String port) {
        // With no target, unit "acs1" and port "5" give "acs1(5)"; otherwise the unit, port and
        // target are joined with a right arrow.
        if ((connectionName == null) || (connectionName.length() == 0)) {
            return unitName + "(" + port + ")";
        } else {
            return unitName  + "("+port + ")"+ "\u2192" + connectionName;
        }
    }
    
    /**
     * getDlsConnections compares the returned string to Enabled and Disabled without regard to
     * case.
     */
    public String getDlsStatus(AcsConnectionUCTO conn) throws ApplicationException{
        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        return bo.getDlsStatus(conn);
    }

    /**
     * Disables the unit's DLA, data buffering on all ports and DSView
     * authentication.
     *
     * @param entityMap
     * @param type
     * @throws DSViewException
     */
    public void disableDlaDlsAndDsviewAuth(Map entityMap, String type) throws DSViewException {
        // If loading the ports fails, nothing is changed. Every change, DLA off, buffering reset
        // on each port that had DLS and the switch to local authentication, is written in one
        // savePortsInformation call. Licenses are not touched here.
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();

        AcsUnitUCTO acsUnit;
        try {
            acsUnit = new AcsUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap));
            acsFacade.getPortsInformation(acsUnit);
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "error in disableDlaDlsAndDsviewAuth", ex);
            // ApplicationException is rewrapped because this method declares only DSViewException
            // to its callers.
            throw new DSViewException("error in disableDlaDlsAndDsviewAuth", ex);
        }   
        
        Iterator i = acsUnit.getConnectionList().iterator();
        
        acsUnit.setIsDlaEnabled(false);
        
        while (i.hasNext()){
            AcsConnectionUCTO conn = (AcsConnectionUCTO) i.next();
            ProfileUCTO profile = conn.getProfile();
            // Only ports whose DLS flag is on are reset to the default buffering configuration;
            // the rest keep their settings.
            if(profile.getDls()){
                disableDSViewDataBuffering(profile);
            }
        }
        
        // Any authentication type that contains "dsview" in any letter case is replaced by
        // "local"; other types are kept.
        if(acsUnit.getAuthenticationType().getAuthenticationType().toLowerCase().contains("dsview")){
            AuthenticationTypeTO authType = new AuthenticationTypeTO();
            authType.setAuthenticationType("local");
            acsUnit.setAuthenticationType(authType);     
        }
        
        try {
            acsFacade.savePortsInformation(acsUnit);
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "error in disableAllDlsConnections", ex);
            throw new DSViewException("error in disableAllDlsConnections", ex);
        }           
    }
    
    /**
     * Does the same authentication switch as disableDlaDlsAndDsviewAuth without touching ports or
     * DLA. The save runs even when the type did not contain "dsview".
     */
    public void disableDSViewAuthenticationType(Map entityMap) throws DSViewException {
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        
        AcsUnitUCTO acsUnit;
        try {
            acsUnit = new AcsUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap));
            acsFacade.getPortsInformation(acsUnit);
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "error in disableDSViewAuthentication()", ex);
            throw new DSViewException("error in disableDSViewAuthentication", ex);
        }   
        
        if (acsUnit.getAuthenticationType().getAuthenticationType().toLowerCase().contains("dsview")) {
            AuthenticationTypeTO authType = new AuthenticationTypeTO();
            authType.setAuthenticationType("local");
            acsUnit.setAuthenticationType(authType);
        }

        try {
            acsFacade.savePortsInformation(acsUnit);
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "error in disableDSViewAuthentication()", ex);
            throw new DSViewException("error in disableDSViewAuthentication()", ex);
        }
    }

    /**
     * Enable the DLS connection in this list
     * @param conns
     * @param entityMap
     * @param enable -  enable/disable data logging
     * @throws ApplicationException
     */
    public void enableDlsConnections(List conns, Map entityMap, boolean enable) throws ApplicationException {
        // Works in two passes over a freshly loaded port list. The first pass clears out ports
        // whose protocol cannot buffer data; the second applies the requested enable or disable to
        // each DlsTO row. Everything is saved to the appliance once at the end. An exception in
        // the second loop skips that save, while license changes already made through
        // LicenseFacade are not reversed here.
        AcsUnitUCTO acsUnit = new AcsUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap));
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        acsFacade.getPortsInformation(acsUnit);
        List connList = acsUnit.getConnectionList();        
        Map pToConn = getPortToConnectionMap(connList);
        // Port-keyed DSView connection maps, used for all license calls; pToConn holds the
        // appliance-side profiles.
        Map dsviewpToConn = getPortToDSViewConnectionMap(entityMap);
        LicenseFacade licFacade = LicenseFacade.getInstance();
        
        // Port strings that the second loop must skip.
        Set unSupportedDLports = new HashSet();
        ListIterator acsConnectionIter = connList.listIterator();
        while(acsConnectionIter.hasNext()){
            AcsConnectionUCTO acsConn = (AcsConnectionUCTO) acsConnectionIter.next();
            // clean-up for unsupported DL protocols, exclude them from selection
            // delete licenses if any for it
            ProfileUCTO acsProfileUCTO = acsConn.getProfile();            
            boolean notSupportedProtocol = AcsConstants.DATA_BUFFERING_SUPPORTED_PROTOCOLS.get(acsProfileUCTO.getProtocol()) == null;
            if(notSupportedProtocol){
                try{
                    // A port is added to the excluded set only when DSView knows a connection for
                    // it. If a license call throws, the exception is logged and the port may stay
                    // out of the set.
                    Map connMap = (Map) dsviewpToConn.get(String.valueOf(acsConn.getAEndPort()));
                    if(connMap != null){
                        if(licFacade.isLicensed(connMap, "avctLicenseTypeDataLogging")){
                            licFacade.reserve(connMap, "avctLicenseTypeDataLogging", false);
                            // The reset changes the profile inside acsUnit's list, so it is
                            // persisted by the final savePortsInformation.
                            disableDSViewDataBuffering(acsProfileUCTO);
                        }
                        unSupportedDLports.add(acsConn.getAEndPort()+"");      
                    }                       
                }catch (Exception e) {
                    logger.log(Level.SEVERE, "Unable to remove licence for port that protocol is " + acsProfileUCTO, e);
                }
            }
        }              
        
        Iterator conni = conns.iterator();
        while (conni.hasNext()) {
            DlsTO dlsTo = (DlsTO) conni.next();
            // in case of appliance
            if("Appliance".equals(dlsTo.getType())){
                AcsConnectionBO bo = AcsConnectionBO.getInstance();
                if(enable){
                    dlsTo.setStatus("Enabled");
                }else{
                    dlsTo.setStatus("Disabled");
                }
                bo.setAcsDlsConnection(acsUnit, dlsTo);
            }else{
                String connection = dlsTo.getConnection();
                // getPort recovers the port from a label of the form built by getConnectionStr;
                // the result is the key into both port maps.
                String port = getPort(connection);
                Map conMap = (Map) dsviewpToConn.get(port);
                
                // exclude the ports of unsupported DL protocols
                if(unSupportedDLports.contains(port)){
                    continue;
                }

                AcsConnectionUCTO conn = (AcsConnectionUCTO) pToConn.get(port);            
                // A DSView row with no matching appliance port stops the whole update before
                // anything is saved.
                if (conn == null) {
                    throw new ApplicationException("Unable to set port for connection = " + connection);
                }
                ProfileUCTO profile = conn.getProfile();
                // Turning DLS off on a port that had it also restores the default buffer settings.
                // Enabling keeps the port's existing buffer mode.
                if (!enable && profile.getDls()) {
                    disableDSViewDataBuffering(profile);
                }
                profile.setDls(enable);
                try {
                    boolean isPortLicensed = licFacade.isLicensed(conMap, "avctLicenseTypeDataLogging");
                    if (enable && !isPortLicensed) {
                        // A false result from the claim is treated as running out of licenses, and
                        // the user sees the limit message.
                        if (!licFacade.reserve(conMap,"avctLicenseTypeDataLogging", true)) {
                            throw new ApplicationException("Unable to license connection. Possible limit of licenses exceeded" + connection,
                                    "form.portsLoggingConfigure.error.unable.to.license.limit");
                        }
                    } else if (!enable && isPortLicensed) {
                            licFacade.reserve(conMap, "avctLicenseTypeDataLogging", false);
                    }                    
                } catch (DSViewException e) {
                    throw new ApplicationException("Unable to license connection = " + connection, e ,
                            "form.portsLoggingConfigure.error.unable.to.license");
                }             
            }
        }
        // saving info about all ports into acs
        acsFacade.savePortsInformation(acsUnit);
    }
    
    /**
     * Changes only the in-memory profile: DLS off, file buffer mode, local buffering on and file
     * size 0. Callers must save the unit for this to reach the appliance.
     */
    private void disableDSViewDataBuffering(ProfileUCTO profile){
        profile.setDls(false);
        // go back to default configuration
        profile.setDataBufferMode("File");
        profile.setLocalBufferModeEnable(true);
        profile.setFileSize(0L);
    }
    
    /**
     * Releases the data logging license of the connection when the status is disabled
     * @param entityMap
     * @param connection
     * @param status
     * @throws ApplicationException
     */
    public void purgeConnectionLicense(Map entityMap,
                                       String connection, 
                                       String status)
    throws ApplicationException {
        try {            
            // Only a "Disabled" status, in any letter case, releases a license; any other status
            // does nothing. Any exception raised inside is wrapped in ApplicationException.
            if(status.equalsIgnoreCase("Disabled"))  {
                Map dsviewpToConn = getPortToDSViewConnectionMap(entityMap);
                LicenseFacade licFacade = LicenseFacade.getInstance();                
                Map conMap = (Map) dsviewpToConn.get(getPort(connection));
                if (licFacade.isLicensed(conMap, "avctLicenseTypeDataLogging")) { 
                    licFacade.reserve(conMap, "avctLicenseTypeDataLogging", false);
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Unable to purge license for  " + connection, ex);
        }
    }
    
    /** 
     * Enable or disable the dls licence for a connection.
     * @param conns
     * @param entityMap
     * @param enable
     * @throws ApplicationException
     */    
    public void setDlsConnectionLicence(AcsConnectionUCTO conns, Map entityMap,boolean enable)
    throws ApplicationException {
        
        LicenseFacade licFacade = LicenseFacade.getInstance();
        try {
            // The inherited getConnection(int, Map) returns the DSView connection map for that
            // port number.
            Map connMap= getConnection( conns.getAEndPort(),entityMap);
            boolean isPortLicensed = licFacade.isLicensed(connMap, "avctLicenseTypeDataLogging");
            // Claims only when enabling an unlicensed port and releases only when disabling a
            // licensed one, so repeated calls with the same flag change nothing.
            if (enable && !isPortLicensed) {
                if (!licFacade.reserve(connMap, "avctLicenseTypeDataLogging", true)) {
                    throw new ApplicationException("Unable to license connection. Possible limit of licenses exceeded");
                }            
            }else if (!enable && isPortLicensed) {                
                    licFacade.reserve(connMap, "avctLicenseTypeDataLogging", false); 
            }
        } catch (DSViewException e) {
            throw new ApplicationException("Unable to license connection ", e);
        }
    }
    
    public boolean isAcsConnectionLicensed(AcsConnectionUCTO conns, Map entityMap) 
        throws ApplicationException {
        
        try {
            Map connMap= getConnection( conns.getAEndPort(),entityMap);
            boolean isPortLicensed = LicenseFacade.getInstance().isLicensed(connMap, "avctLicenseTypeDataLogging");
            return isPortLicensed;
        } catch (DSViewException e) {
            throw new ApplicationException("Unable to check the license", e);
        }    
    }    

    public void updateAlerts(AcsUnitUCTO acsUnit, int port, 
            AlertTO alerts) throws ApplicationException {

        // Looks the port up in a list freshly loaded from the appliance, so the alert change is
        // applied to current port settings.
        AcsConnectionUCTO conn =(AcsConnectionUCTO) getConnection(port, acsUnit);

        // An empty alert list means that only the DSView alarm flag is copied onto the port's
        // existing alerts; a non-empty one replaces the alerts whole.
        if (alerts.getAlertList().size() == 0) {
            conn.getAlertTo().setDsviewAlarmEnable(
                    alerts.isDsviewAlarmEnable());
        } else {
            conn.setAlertTo(alerts);
        }
        saveConnection(acsUnit, conn);
    }

    /**
     * Ports are reloaded before the base port is set, so the unit save sends the appliance's
     * current values along with the new port.
     */
    public void updateBasePort(AcsUnitUCTO acsUnit, int port)
            throws ApplicationException {
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        acsFacade.getPortsInformation(acsUnit);

        acsUnit.setBasePort(port);

        acsFacade.saveUnitInformation(acsUnit);
    }

    /**
     * Same reload-then-save order as updateBasePort, so only the idle timeout differs from the
     * appliance's current values.
     */
    public void setTimeOut(AcsUnitUCTO acsUnit, String timeOut)
            throws ApplicationException {
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        acsFacade.getPortsInformation(acsUnit);

        acsUnit.setIdleTimeout(timeOut);
        acsFacade.saveUnitInformation(acsUnit);
    }

    @Override
    public AbstractConnectionUCTO getConnection(int port, UnitUCTO unitUCTO) throws ApplicationException {
        // Ports are loaded into an AcsUnitUCTO built from unitUCTO, then searched by port number.
        AcsUnitUCTO acsUnit = new AcsUnitUCTO(unitUCTO);
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        acsFacade.getPortsInformation(acsUnit); 
          
        List ports =  acsUnit.getConnectionList();
        return getConnection(port, ports);
    }

    public AcsConnectionUCTO saveConnection(AcsUnitUCTO acsUnit,
            AcsConnectionUCTO conn) throws ApplicationException {

        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        bo.saveConnection(acsUnit, conn);
        return conn;
    }

    public AlertTO getAlertTO(int port, AcsUnitUCTO acsUnit)
            throws ApplicationException {

        AcsConnectionUCTO conn =(AcsConnectionUCTO) getConnection(port, acsUnit);
        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        return bo.getAlerts(conn);
    }

    /**
     * A linear search that returns the first connection whose A-end port equals port. An empty
     * list, or no match, throws ApplicationException.
     */
    public AcsConnectionUCTO getConnection(int port, List ports)
            throws ApplicationException {
        Iterator i = ports.iterator();

        while (i.hasNext()) {
            AcsConnectionUCTO conn = (AcsConnectionUCTO) i.next();
            if (conn.getAEndPort() == port) {
                return conn;
            }
        }
        throw new ApplicationException("unable to find port = " + port
                + " in list of connections for unit");
    }

    public AcsConnectionUCTO getConnection(AcsConnectionUCTO ucto, AcsUnitUCTO unit) throws ApplicationException{
        
        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        return bo.getConnection(ucto, unit);
    }
    
    public void saveDataBufferingInfomation(AcsConnectionUCTO ucto,AcsUnitUCTO unit)throws ApplicationException{
        
        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        bo.saveDataBufferingModeInformation(ucto,unit);   
    }
    
    public Map savePortsStatus(List connections,AcsUnitUCTO unit) throws ApplicationException {
        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        return bo.savePortsStatus(connections, unit); 
    }

    @Override
    public Map saveConnectionsProtocolAndPortStatus(List listOfAcsconnection, UnitUCTO unit) throws ApplicationException {
        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        return bo.saveConnectionsProtocolAndPortStatus(listOfAcsconnection, unit);
    }
    
    public AcsUnitUCTO pushEnrollmentConfiguration(AcsUnitUCTO unit) throws ApplicationException{
        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        return bo.pushEnrollmentConfiguration(unit);       
        
    }

    public AcsUnitUCTO saveSessionSettings(String sessionTimeOut,
            String linefeedOption, UnitUCTO unit) 
    throws ApplicationException{
        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        // A plain UnitUCTO is wrapped as an AcsUnitUCTO because the BO works on ACS units.
        return bo.saveSessionSettings(sessionTimeOut, linefeedOption, new AcsUnitUCTO(unit));        
    }

    public AcsUnitUCTO saveSessionMultiUserSettings(ProfileUCTO mainProfile,
            UnitUCTO unit) throws ApplicationException{

        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        return bo.saveSessionMultiUserSettings(mainProfile,
                new AcsUnitUCTO(unit));         
    }
    
    @Override
    public UnitUCTO getTopologyFromDiscoveryMap(Map discoverymap,UnitUCTO unit) throws ApplicationException{

        AcsConnectionBO bo = AcsConnectionBO.getInstance();
        return bo.getTopologyFromDiscoveryMap(discoverymap, unit);
    }

    public void saveHostnameInformation(AcsUnitUCTO acsUnit) throws ApplicationException {

        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        // Host probe and answer are read before the reload, because getPortsInformation replaces
        // the main profile with the appliance's values.
        String hostProbe = acsUnit.getAcsMainProfile().getHostProbe();
        String hostAnswer = acsUnit.getAcsMainProfile().getHostAnswer();
        
        acsFacade.getPortsInformation(acsUnit);
        // Puts the caller's values back on the reloaded profile so the save writes them along with
        // the rest of the current unit settings.
        acsUnit.getAcsMainProfile().setHostAnswer(hostAnswer);
        acsUnit.getAcsMainProfile().setHostProbe(hostProbe);
        acsFacade.saveUnitInformation(acsUnit);
    }
}
