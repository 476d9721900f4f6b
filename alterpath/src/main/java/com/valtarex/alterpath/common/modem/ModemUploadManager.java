/*
 * Pushes modem and dial-up settings to an appliance over SSH, reads back and saves the external
 * modem port settings in its portslave configuration, changes dial-back numbers, and removes an
 * existing dial-up setup. Each public method opens its own session through SSHSessionFactory,
 * builds a ModemConfiguration, and gets a ModemUpload for the unit type from ModemUploadFactory,
 * passing it that session and the "sudo " string. It then runs the upload steps in a fixed order
 * and disconnects in a finally block. New values come from the map being pushed and old values
 * from the stored DSView map, with coded values translated through the ModemConstants tables. The
 * only shared state is the eagerly created singleton and its logger, so calls do not depend on
 * each other.
 */
package com.valtarex.alterpath.common.modem;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModemUploadManager implements DSViewConstantsInterface {
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static ModemUploadManager manager = new ModemUploadManager();
    private static final Logger  logger        = LoggerUtil.getLogger();
    
    private ModemUploadManager() {
        
    }
        
    public static ModemUploadManager getInstance(){
        return manager;
    }
    
    public void uploadModemConfiguration(Map configurationToPush, Map dsViewDBConfiguration,
                                         UnitUCTO unit, int modemSerialPort, 
                                         String pamAuth,String isdnSecureDialIn, String isdnSecureNumbers ) 
                                         throws ApplicationException {
        // The configuration is built before the try block, so an exception raised while building
        // it, such as a failed String cast in getStringMapping, reaches the caller without the
        // ApplicationException wrapping below.
        ModemConfiguration configuration = createModemConfiguration(configurationToPush,dsViewDBConfiguration, 
                                                                    unit, isdnSecureDialIn, isdnSecureNumbers);
        configuration.setExternalModemPort(modemSerialPort);
        SSHSession sshToAppliance = null;
        boolean closeAllConnection = false;
        ModemUpload modemUpload = null;
        try {
            sshToAppliance = SSHSessionFactory.getInstance()
                                              .createSessionWithMap(unit.getAddress(),unit.getControllerMap());
            modemUpload = ModemUploadFactory.createModemUpload(unit.getType(), configuration,"sudo ",sshToAppliance);
            // One timestamp is taken and passed to both updatePPPConfig and configureOTP, so the
            // two steps receive the same value.
            long currentTime = System.currentTimeMillis();
            // Step order is fixed: sudoers, pslave port, PAP/CHAP user, ISDN, PPP options, OTP,
            // then the save-to-flash flag.
            modemUpload.fixSudoers();
            // A null settings map is passed here; saveDSViewExtenalModemPortSettings is the caller
            // that supplies explicit port settings.
            modemUpload.modemSupportInPslave(modemSerialPort,null,pamAuth,unit); 
            modemUpload.addPapChapSystemUser();
            modemUpload.configureISDN();
            modemUpload.updatePPPConfig(currentTime);
            modemUpload.configureOTP(currentTime);
            // Runs after every configuration write has succeeded, so the flag is not set when an
            // earlier step throws.
            setSaveToFlashRequiredflag(sshToAppliance);
            // Only the "isdn" dial type restarts ISDN; analog and other dial types skip the
            // restart.
            if("isdn".equals(configuration.getDialType())){
                modemUpload.restartISDN();
                closeAllConnection = false; 
            }
        } catch (IOException e) {
            // Failures are sorted by type: I/O errors get a generic message, and
            // CommunicationException gets the "general.communication.errorMessage" key so the
            // caller can show a connection error; everything else is wrapped as "Failed to
            // upload".
            logger.log(Level.SEVERE, "modem upload failed", e);
            throw new ApplicationException("exception", e);
        }
        catch (CommunicationException ex) {
            logger.log(Level.SEVERE, "unable to connect to applaince", ex);
            throw new ApplicationException("unable to connect to applaince", 
                    ex,"general.communication.errorMessage");
        }
        catch (Exception ex ) {
            logger.log(Level.SEVERE,"Upload failed",ex);
            throw new ApplicationException("Failed to upload", ex);
        } 
        finally {
            // Runs on success and on failure: the upload's own SSH use is closed first, then the
            // session opened above is disconnected.
            if(modemUpload != null){
                modemUpload.closeSsh();
            }
            if( sshToAppliance != null){
                sshToAppliance.disconnect();
                if( closeAllConnection){
                    SSHSessionFactory
                        .getInstance().closeAllConnectionsTo(sshToAppliance.getRemoteAddress().getHostAddress()); 
                }
            }
        }
    }
    
    private ModemConfiguration  createModemConfiguration(Map confToPush, Map dsViewDBConfiguration,
                                                         UnitUCTO unit,String isdnSecureDialIn, 
                                                         String isdnSecureNumbers){
        ModemConfiguration newModemConfig = new ModemConfiguration(unit);
        // Coded values from the pushed map are translated through the ModemConstants tables; a
        // code with no entry in its table becomes "".
        newModemConfig.setModemMode(getStringMapping("AvctUnitModemMode",ModemConstants.MODEM_MODE_MAPPING,confToPush));
        newModemConfig.setDialType(getStringMapping("AvctUnitModemType",ModemConstants.DIALTYPE_TYPE_MAP,confToPush));
        newModemConfig.setDialBackPrefix(getStringMapping("AvctServerDialupPrefix",ModemConstants.MODEM_MODE_MAPPING,
                                                          confToPush));
        newModemConfig.setDialBackMode(getStringMapping("AvctUnitModemDialbackEnable",ModemConstants.DIAL_BACK_MODE_MAPPING,
                                                        confToPush));
        // Passing a null table makes getStringMapping return the raw string from the map.
        newModemConfig.setPppPhone(getStringMapping("AvctUnitModemNumber1",null,confToPush));
        newModemConfig.setPppAuth(getStringMapping("AvctUnitModemPPPAuth", ModemConstants.MODEM_PPP_AUTH_MAPPING,
                                                   confToPush));
        newModemConfig.setPppUsername(getStringMapping("AvctUnitModemPPPUsername",null,confToPush));

        String pppPassWd = getStringMapping("AvctUnitModemPPPPassword",null,confToPush);
        newModemConfig.setPppPassword(pppPassWd);

        newModemConfig.setPppDeviceIP(getStringMapping("AvctUnitModemSessionRemoteIp",null,confToPush));
        newModemConfig.setPppLocalIP(getStringMapping("AvctUnitModemSessionIp",null,confToPush));
        // True for a Boolean true or for the strings "1" and "true" in any case; a missing key
        // gives false.
        newModemConfig.setOtpEnabled(getBooleanMapping("AvctUnitModemOtpEnable",confToPush));
        // OTP user, password and pending-refresh are read only when OTP is enabled; otherwise the
        // OTP user is the one configured before (the one switching OTP off removes).
        if( newModemConfig.getOtpEnabled()){
            newModemConfig.setOtpUser(getStringMapping("AvctUnitModemOtpUsername",null,confToPush));
            newModemConfig.setOtpPwd(getStringMapping("AvctUnitModemOtpPassword",null,confToPush));
            newModemConfig.setOtpPendingRefresh(getBooleanMapping("AvctUnitModemOtpPendingRefresh",confToPush));
        }
        else{
            newModemConfig.setOtpUser(getStringMapping("AvctUnitModemOtpUsername",null,dsViewDBConfiguration));
        }
        
        // now get the value from DSView
        newModemConfig.setPrevotpEnabled(getBooleanMapping("AvctUnitModemOtpEnable",dsViewDBConfiguration));
        
        // These previous values come from the stored DSView map, so the upload holds both the old
        // and the new OTP and PPP credentials.
        newModemConfig.setPrevOtpUser(getStringMapping("AvctUnitModemOtpUsername",null,dsViewDBConfiguration));        
        newModemConfig.setPrevOtpPwd(getStringMapping("AvctUnitModemOtpPassword",null,dsViewDBConfiguration));
        newModemConfig.setPrevPPPUser(getStringMapping("AvctUnitModemPPPUsername",null,dsViewDBConfiguration));
        newModemConfig.setPrevPPPPasswd(getStringMapping("AvctUnitModemPPPPassword",null,dsViewDBConfiguration));
        // The dial-back numbers are read only from the stored DSView map, never from the map being
        // pushed.
        newModemConfig.setIsdnDialBackPhoneNumber(getStringMapping("AvctServerDialbackDigitalNumber",null,dsViewDBConfiguration));
        newModemConfig.setAnalogDialBackPhoneNumber(getStringMapping("AvctServerDialbackAnalogNumber",null,dsViewDBConfiguration));
        newModemConfig.setDialBackPrefix((String)confToPush.get("AvctUnitModemDialbackPrefix"));

        // Only the exact string "true" turns secure mode on; null, "TRUE" or "1" leave it off.
        newModemConfig.setIsdnSecureMode("true".equals(isdnSecureDialIn));
        newModemConfig.setIsdnSecureNumbers(isdnSecureNumbers);
        return newModemConfig;
    }
    
    
    /**
     * With no table, the raw value is returned when the key is present; a key mapped to null gives
     * null, and a missing key gives "". With a table, the value's toString() is the lookup key.
     * For example, an Integer 2 in dsviewMap looks up "2", and a key that is missing or has no
     * table entry gives "".
     */
    private String getStringMapping(String key, Map apmMapping, Map dsviewMap){
        if( apmMapping == null ){
            return dsviewMap.containsKey(key)?(String) dsviewMap.get(key):"";
        }
        Object data = dsviewMap.get(key);
        if (data == null) {
            return "";
        }
        return apmMapping.containsKey(data.toString())?(String)apmMapping.get(data.toString()):"";
    }
    
    /**
     * A Boolean is returned as is, and a String counts as true only if it is "1" or "true" in any
     * case. A value of any other type makes the String cast throw ClassCastException.
     */
    private boolean getBooleanMapping(String key, Map dsviewMap){
        Object obj = dsviewMap.get(key);
        if(obj == null){
            return false;
        }
        if( obj instanceof Boolean){
            Boolean b = (Boolean) obj;
            return b.booleanValue();
        }
        return "1".equals((String)obj) || "true".equalsIgnoreCase((String)obj);
    }
    
    /**
     * Reads the "#DSVIEW MODEM PORT" marker and returns its last token when it is all digits. For
     * example, "#DSVIEW MODEM PORT 5" gives "5". On empty output or a non-numeric token, "" is
     * returned; a failure to read is thrown.
     */
    public String getDSViewExtenalModemPort(UnitUCTO unit) throws ApplicationException{
        SSHSession sshToAppliance = null;
        String port ="";
        try{
            sshToAppliance = SSHSessionFactory.getInstance()
                                              .createSessionWithMap(unit.getAddress(),unit.getControllerMap());
            ExecResponse result = sshToAppliance.execute("sudo egrep \"^#DSVIEW MODEM PORT \" /etc/portslave/pslave.conf",5000);
            // egrep exits non-zero when no line matches, so an appliance without the marker leaves
            // port as "".
            if(result.getCode() == 0){
                String data = result.getISO8859_1OutString().trim();
                // Newlines count as whitespace, so if several marker lines match, the last token
                // of the last line is taken.
                String[] split = data.split("\\s++");
                if( split.length >0){
                    port =split[split.length - 1].matches("\\d++")?split[split.length -1]:"";
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"unable to get the DsView External Modem information",e);
            throw new ApplicationException("unable to get the DsView External Modem information", e);
        }
        finally{
            if(sshToAppliance != null){
                sshToAppliance.disconnect();
            }
        }
        return port;
    }
    
    /**
     * Returns the port's serial settings keyed by name (speed, parity, dcd, stopbits, flow,
     * datasize) plus "modemPort". Any setting missing on the appliance is filled from
     * ModemUpload.defaulModemPortConfiguration. When no external modem port is found, an empty map
     * is returned and no second session is opened.
     */
    public Map getDSViewExtenalModemPortSettings(UnitUCTO unit) throws ApplicationException{
        Map settings = new HashMap();
        SSHSession sshToAppliance = null;
        try{
            // This call opens and closes its own session before the one below is created.
            String port = getDSViewExtenalModemPort(unit);
            if(port!= null && port.length() >0){
                sshToAppliance = SSHSessionFactory.getInstance()
                                                  .createSessionWithMap(unit.getAddress(),unit.getControllerMap());
                // With port "5" the pattern becomes ^s5\.(speed|parity|...), which matches only
                // that port's lines.
                String cmd = "sudo egrep \"^s"+port+"\\.(speed|parity|dcd|stopbits|flow|datasize)\" " +
                             "/etc/portslave/pslave.conf";
                ExecResponse result = sshToAppliance.execute(cmd, 15000);
                if(result.getCode() != 0){
                    throw new ApplicationException("CMD=" + cmd + " failed error=" + result.getISO8859_1ErrString());
                }
                BufferedReader reader = new BufferedReader(new StringReader(result.getISO8859_1OutString()));
                String line = null;
                while( (line = reader.readLine()) != null){
                    // The line "s5.speed 9600" splits into "s5" and "speed 9600", and then into
                    // "speed" and "9600". A line with a second dot, or with a value containing
                    // spaces, does not split into exactly two parts and is skipped.
                    String[] split = line.split("\\.");
                    if(split.length == 2){
                        split = split[1].trim().split("\\s++");
                        if(split.length == 2){
                            settings.put(split[0], split[1]);
                        }
                    }
                }
                // Defaults only fill keys that are absent, so values read from the appliance
                // always win.
                Iterator iter = ModemUpload.defaulModemPortConfiguration.entrySet().iterator();
                while(iter.hasNext()){
                    Map.Entry entry = (Map.Entry) iter.next();
                    if(!settings.containsKey(entry.getKey())){
                        settings.put(entry.getKey(), entry.getValue());
                    }
                }
                settings.put("modemPort", port);
            }
        }
        catch (CommunicationException ex) {
            logger.log(Level.SEVERE, "unable to connect to applaince", ex);
            throw new ApplicationException("unable to connect to applaince", 
                    ex, "general.communication.errorMessage");
        }
        catch(IOException ex){
            logger.log(Level.SEVERE,"Command failed",ex);
        }
        catch(TimeoutException ex ){
            logger.log(Level.SEVERE,"Command timed out",ex);
            throw new ApplicationException("Command timed out", ex);
        }
        finally{
            if(sshToAppliance != null){
                sshToAppliance.disconnect();
            }
        }
        return settings;
    }
    
    /**
     * Writes the given serial settings for the external modem port into the portslave
     * configuration. It uses a minimal configuration in "backup" mode, with the PPP device and
     * local IPs from the DSView dial-up map, and returns the same settings map it was given.
     */
    public Map saveDSViewExtenalModemPortSettings(UnitUCTO unit, Map settings,int port, Map dsviewDialupMap) 
        throws ApplicationException{
        SSHSession sshToAppliance = null;
        try{
            ModemConfiguration newModemConfig = new ModemConfiguration(unit);
            newModemConfig.setModemMode("backup");
            newModemConfig.setPppDeviceIP(getStringMapping("AvctUnitModemSessionRemoteIp",null,dsviewDialupMap));
            newModemConfig.setPppLocalIP(getStringMapping("AvctUnitModemSessionIp",null,dsviewDialupMap));
            sshToAppliance = SSHSessionFactory.getInstance()
                                              .createSessionWithMap(unit.getAddress(),unit.getControllerMap());
            ModemUpload modemUpload = ModemUploadFactory.createModemUpload(unit.getType(), newModemConfig,"sudo ", sshToAppliance);
            // pamAuth is null here, and unlike the full upload no PPP, OTP or ISDN steps are run.
            modemUpload.modemSupportInPslave(port, settings, null , unit); 
            setSaveToFlashRequiredflag(sshToAppliance);
        }
        catch (CommunicationException ex) {
            logger.log(Level.SEVERE, "unable to connect to applaince", ex);
            throw new ApplicationException("unable to connect to applaince", 
                    ex, "general.communication.errorMessage");
        }
        catch(IOException ex){
            logger.log(Level.SEVERE,"failed to configure the uplaod",ex);
        }
        catch(TimeoutException ex ){
            logger.log(Level.SEVERE,"Command timed out",ex);
        }
        catch (Exception ex ) {
            logger.log(Level.SEVERE,"Upload failed",ex);
            throw new ApplicationException("Failed to upload external modem settings", ex);
        }
        finally{
            if(sshToAppliance != null){
                sshToAppliance.disconnect();
            }
        }
        return settings;
    }
    
    /**
     * Only when the appliance filesystem is in RAM, this writes the /tmp/.changedByDSView marker.
     * Any Throwable is logged and swallowed, so a failure here never aborts the upload that called
     * it.
     */
    private void setSaveToFlashRequiredflag(SSHSession sshToAppliance){
        if(Environment.isFilesystemInRAM()) {
            try{
                sshToAppliance.execute("echo > /tmp/.changedByDSView",3000);
            }catch(Throwable th ){
                logger.log(Level.SEVERE,"Can not set flag for flash required", th);
            }
        }
    }
    
    public void updateDialBackNumber(String ipAddress, Map controllerMap, String type, String modemType, String dialBackNumber) 
        throws ApplicationException {

        String errMsg = null;

        // Modem type and appliance IP must be non-blank. A dialBackNumber only has to be non-null,
        // so an empty string is accepted.
        if(modemType == null || modemType.trim().equals("")){
            errMsg = "failed to update Dialback Number. missing modem type.";
            logger.log(Level.SEVERE, errMsg);
            throw new ApplicationException(errMsg);
        }

        if(ipAddress == null || ipAddress.trim().equals("")){
            errMsg = "failed to update Dialback Number. missing appliance IP.";
            logger.log(Level.SEVERE, errMsg);
            throw new ApplicationException(errMsg);
        }
                
        if( dialBackNumber == null){
            errMsg = "failed to update Dialback Number. missing dialBackNumber.";
            logger.log(Level.SEVERE, errMsg);
            throw new ApplicationException(errMsg);
        }
        
        SSHSession sshToAppliance = null;
        ModemUpload modemUpload = null;
        try {
            sshToAppliance = SSHSessionFactory.getInstance()
                                              .createSessionWithMap(ipAddress,controllerMap);
            // A null configuration is passed, because only the dial-back update and restart
            // methods are used.
            modemUpload = ModemUploadFactory.createModemUpload(type, null,"sudo ",sshToAppliance);
            // A modem type other than "isdn" or "analog" opens the session and then changes
            // nothing.
            if( modemType.equals("isdn") ){
                try {
                    modemUpload.updateISDNdialBackNumber(dialBackNumber);
                }
                catch(UploadException ue){
                    throw ue;
                }
                catch(Exception e){
                    throw new ApplicationException("failed to update ISDN Dialback Number.", e);
                }
                try {
                    modemUpload.restartISDN();
                }catch(IOException ioe){
                    throw new ApplicationException("failed to restart ISDN.", ioe);
                }
            } else if ( modemType.equals("analog") ){
                try {
                    modemUpload.updateModemDialBackNumber(dialBackNumber);
                }catch(UploadException ue){
                    throw new ApplicationException(ue.toString(), ue);
                }catch(Exception e){
                    throw new ApplicationException("failed to update Dialback Number in /etc/mgetty/login.config.", e);
                }
                try {
                    modemUpload.restartMgetty();
                }catch(IOException ioe){
                    throw new ApplicationException("failed to restart mgetty.", ioe);
                }
            }
        }catch(Exception e){
            throw new ApplicationException("failed to update Dialback Number.", e);
        }finally{
            // Each close is guarded on its own and logged at WARNING, so a failure while closing
            // cannot replace the exception already being thrown.
            try{
                if(modemUpload != null){
                    modemUpload.closeSsh();
                }
            }catch(Exception ex){
                logger.log(Level.WARNING, "error in closeSsh", ex);
            }
            try{
                if(sshToAppliance != null){
                    sshToAppliance.disconnect();
                }
            }catch(Exception ex){
                logger.log(Level.WARNING, "error in disconnect", ex);
            }
        }
    }
    
    public void fixSudoersFile(String applianceIp, Map controllerMap, String type) 
            throws ApplicationException {

        SSHSession sshToAppliance = null;
        try {
            sshToAppliance = SSHSessionFactory.getInstance()
                                              .createSessionWithMap(applianceIp,controllerMap);
            // An empty ModemConfiguration is enough, because only fixSudoers is called.
            ModemUpload modemUpload = ModemUploadFactory.createModemUpload(type,new ModemConfiguration(), "sudo ",sshToAppliance);
            modemUpload.fixSudoers();
        } 
        catch (IOException e) {
            logger.log(Level.SEVERE, "modem upload failed", e);
            throw new ApplicationException("exception", e);
        }
        catch (CommunicationException ex) {
            logger.log(Level.SEVERE, "unable to connect to applaince", ex);
            throw new ApplicationException("unable to connect to applaince", 
                    ex,"general.communication.errorMessage");
        }
        catch (Exception ex ) {
            logger.log(Level.SEVERE,"Upload failed",ex);
            throw new ApplicationException("Failed to upload", ex);
        } 
        finally {
            if( sshToAppliance != null){
                sshToAppliance.disconnect();
            }
        }
    }
    
    /**
     * Finds the dial-up system user from its /tmp/dsviewppp_analog or /tmp/dsviewppp_isdn home
     * directory and replays the upload steps with mode "disabled". If no such user is found,
     * nothing on the appliance is changed.
     */
    public void disableApplianceDialupConfiguration(UnitUCTO unit) throws ApplicationException{
        SSHSession sshToAppliance = null;
        try {
            sshToAppliance = SSHSessionFactory.getInstance()
                                              .createSessionWithMap(unit.getAddress(),unit.getControllerMap());
            // tail -n1 keeps only the last matching /etc/passwd entry when several exist.
            ExecResponse result = sshToAppliance.execute("sudo egrep \":/tmp/dsviewppp_(analog|isdn):\" " +
                                                         "/etc/passwd | tail -n1 ", 5000);        
            String data = result.getISO8859_1OutString();
            if(result.getCode() == 0){
                if( data != null && data.length() != 0){
                    boolean isOTPEnabled = false;
                    boolean isISDN = false;
                    String[] split = data.split(":");
                    // In an /etc/passwd entry, field 0 is the user name and field 5 is the home
                    // directory. For example, "pppu:x:500:500::/tmp/dsviewppp_analog:/bin/false"
                    // gives home "/tmp/dsviewppp_analog", which selects the analog branch.
                    if(split != null && split.length >= 6){
                        String userHomeDir = split[5].trim();
                        ModemConfiguration disabledModemConfig = new ModemConfiguration(unit);
                        disabledModemConfig.setModemMode("disabled");
                        ModemUpload modemUpload = ModemUploadFactory.createModemUpload(unit.getType(), disabledModemConfig, 
                                                                                       "sudo ", sshToAppliance);
                        // Sudoers are fixed before any other command in this method.
                        modemUpload.fixSudoers();
                        if( userHomeDir.endsWith("analog")){ 
                            // find the OTP Configuration  for analog only
                            disabledModemConfig.setDialType("analog");
                            disabledModemConfig.setOtpEnabled(false);
                            result = sshToAppliance.execute("sudo egrep \":/tmp/dsviewppp_otpUser:\" " +
                                                            "/etc/passwd | tail -n1 ", 5000);         
                            if(result.getCode() == 0 && result.getISO8859_1OutString().length() != 0){
                                // The OTP user name is the text before the first ":" of the
                                // matching passwd entry.
                                disabledModemConfig.setOtpUser(result.getISO8859_1OutString()
                                                                     .substring(0, result.getISO8859_1OutString().indexOf(":")));
                                // OTP was on, so configureOTP switches it off and removes that user
                                disabledModemConfig.setPrevotpEnabled(true);
                                isOTPEnabled = true;
                            }
                            // Port 0 with null settings and null pamAuth is passed to the pslave
                            // step; this step runs for analog only.
                            modemUpload.modemSupportInPslave(0,null,null,unit);                             
                        }
                        else if( userHomeDir.endsWith("isdn")){
                            disabledModemConfig.setDialType("isdn");
                            isISDN = true;
                        }
                        disabledModemConfig.setDialBackMode("Disable");
                        // Output containing "chap" anywhere selects chap and any other output
                        // selects pap. A non-zero exit leaves PppAuth unset.
                        result = sshToAppliance.execute("sudo egrep \"^+(chap|pap)\" /etc/ppp/options | tail -n1 ", 5000);
                        if(result.getCode() == 0){
                            if(result.getISO8859_1OutString().indexOf("chap") >= 0 ){
                                disabledModemConfig.setPppAuth("chap");
                            }
                            else{
                                disabledModemConfig.setPppAuth("pap");
                            }
                        }
                        // The user found above becomes the PPP user name, so addPapChapSystemUser
                        // and updatePPPConfig act on that same account.
                        disabledModemConfig.setPppUsername(split[0].trim());
                        long currentTime = System.currentTimeMillis();
                        modemUpload.addPapChapSystemUser();
                        modemUpload.updatePPPConfig(currentTime);
                        // configureOTP runs only when an OTP user was found, which can happen only
                        // in the analog branch.
                        if( isOTPEnabled) {
                            modemUpload.configureOTP(currentTime);
                        }
                        setSaveToFlashRequiredflag(sshToAppliance);
                        // ISDN is configured and restarted only after the flash flag has been set,
                        // and only for an ISDN home directory.
                        if( isISDN ){
                            modemUpload.configureISDN();
                            modemUpload.restartISDN();
                        }
                    }
                }               
            }
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "modem upload failed", e);
            throw new ApplicationException("exception", e);
        }
        catch (CommunicationException ex) {
            logger.log(Level.SEVERE, "unable to connect to applaince", ex);
            throw new ApplicationException("unable to connect to applaince", 
                    ex,"general.communication.errorMessage");
        }
        catch (Exception ex ) {
            logger.log(Level.SEVERE,"Upload failed",ex);
            throw new ApplicationException("Failed to upload", ex);
        } 
        finally {
            if( sshToAppliance != null){
                sshToAppliance.disconnect();
            }
        } 
    }
    
}
