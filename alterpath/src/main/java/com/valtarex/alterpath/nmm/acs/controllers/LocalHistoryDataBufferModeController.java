/*
 * Loads and saves one serial port's data-buffering settings on an ACS unit: the buffering mode
 * (dls, local, disabled or nfs), optional hostname discovery, and syslog buffering.
 * populateCardImpl picks the card variant and fills the option lists, then, only while the
 * inherited populate flag is set, reads the port connection and unit syslog settings back into the
 * form. executeSave validates the form, builds a ProfileUCTO, sets the port's DLS licence for each
 * mode except nfs, writes the unit syslog settings, then saves the profile. Both methods read the
 * unit's NFS destination, which decides whether local or nfs mode is allowed or shown.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.resource.AcsConstants;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalHistoryDataBufferModeController extends SerialPortsController
{
    private static final Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * Stops at the first validation error, adding it to the form and returning before anything
     * after that point is saved. Any ApplicationException from the facades is logged and reported
     * as a save error.
     */
    @Override
    public void executeSave()
    {
        // Clearing the inherited flag makes any later populateCardImpl on this controller fill
        // only the option lists and return before reading the port from the unit.
        populate = false;
        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0) {
            FormData formData = cd.getCardForm();
            AcsConnectionUCTO port = new AcsConnectionUCTO();
            AcsConnectionFacade conFacade = AcsConnectionFacade.getInstanceAcs();
            AcsFacade acsFacade = AcsFacade.getInstanceAcs();

            // The port number comes from the superclass as text. It is trimmed first because
            // Integer.parseInt rejects surrounding spaces.
            port.setAEndPort(Integer.parseInt(super.getPort().trim()));
            
            boolean isHostNameDiscoverySupported = false;
            try {
                AcsUnitUCTO acsUnit = new AcsUnitUCTO(getUnit());
                // Units that lack hostname discovery skip both the discovery conflict check and
                // the hostname settings further down.
                isHostNameDiscoverySupported = acsFacade.isHostnameDiscoverySupported(acsUnit);

                String dataBufferingMode = formData.getPropertyValue("dbMode");
                
                // validating if host name discovery settings and DB mode are conflicting
                if (isHostNameDiscoverySupported && "disabled".equals(dataBufferingMode) && "true".equals(formData.getPropertyValue("hostnameDiscovery"))) {
                    // For example, dbMode "disabled" with hostnameDiscovery "true" on a supporting
                    // unit is rejected here, before any licence or profile change.
                    addErrorMesssage("hostnameDiscovery", "form.port.historyFile.DB.mode.error.invalidMode");
                    return ;
                }

                ProfileUCTO profile = new ProfileUCTO();

                Map unitMap = cd.getControllerEntityMap();
                UnitUCTO unit = NmmHelper.convertUnitEntityMapShallow(unitMap);
                // An empty NFS destination means none is configured. The local branch requires it
                // empty, and the nfs branch requires it non-empty.
                String nfsDestination = CycUnitFacade.getInstance().getNFSConfiguration(unit);

                // Only dls mode asks the connection facade to license the port. The local and
                // disabled branches pass false, while nfs leaves the licence untouched.
                if ("dls".equals(dataBufferingMode)) {
                    conFacade.setDlsConnectionLicence(port, cd.getTargetEntityMap(), true);
                    profile.setDls(true);
                    profile.setLocalBufferModeEnable(false);

                }
                else if ("local".equals(dataBufferingMode)) {
                    // Local buffering is refused while the unit has an NFS destination.
                    // populateCardImpl likewise shows local only when that destination is empty.
                    if (nfsDestination.length() > 0) {
                        cd.addError("dbMode", loadKeyFromNNMProperty("form.port.historyFile.DB.mode.error.cannotSetApplianceLog"));
                        return;
                    }
                    conFacade.setDlsConnectionLicence(port, cd.getTargetEntityMap(), false);
                    profile.setDls(false);
                    profile.setLocalBufferModeEnable(true);
                    String localDBMode = formData.getPropertyValue("localDBMode");
                    profile.setDataBufferMode(localDBMode);
                    String bufferSize = formData.getPropertyValue("bufferSize");
                    bufferSize = bufferSize == null ? null : bufferSize.trim();
                    // The size is trimmed before the checks, so " 512 " passes and is stored as
                    // 512, while null, blank and "0" each raise the bufferSize error.
                    if (bufferSize == null || bufferSize.length() == 0 || "0".equals(bufferSize)) {
                        cd.addError("bufferSize", super.loadKeyFromNNMProperty("form.port.historyFile.DB.bufferFileSize.error." +
                            "buffersize"));
                        return ;
                    }
                    profile.setFileSize(Long.parseLong(bufferSize));
                }
                else if ("disabled".equals(dataBufferingMode)) {
                    conFacade.setDlsConnectionLicence(port, cd.getTargetEntityMap(), false);
                    profile.setDls(false);
                    profile.setLocalBufferModeEnable(false);
                    // A zero file size, together with DLS and local buffering both off, is what
                    // the saved profile holds for disabled mode.
                    profile.setFileSize(0L);
                }
                else if (dataBufferingMode.equals("nfs")){
                    // NFS mode needs a destination already configured on the unit, read through
                    // CycUnitFacade above.
                    if(nfsDestination.length() == 0){
                        //nfs destination is not configured
                        cd.addError("dbMode", loadKeyFromNNMProperty("form.port.historyFile.DB.mode.error.missingNFSDestination"));
                        return;
                    }
                    profile.setDls(false);
                    profile.setLocalBufferModeEnable(false);
                    // The fixed non-zero size marks NFS mode. populateCardImpl shows nfs when the
                    // file size is above zero and a destination exists.
                    profile.setFileSize(1024L);
                }
                else {
                    // Any other value, including no selection, is reported against dbMode and
                    // nothing is saved.
                    String notSelectedError = loadKeyFromNNMProperty("form.port.historyFile.DB.mode.error.notSelected");
                    cd.addError("dbMode", notSelectedError);
                    return;
                }
               
                // Discovery is stored as "1" only when enabled. The timeout is copied only if the
                // form sent one, so a missing timeout leaves the profile value as it was.
                if (isHostNameDiscoverySupported && formData.getPropertyValue("hostnameDiscovery").equals("true")) {
                    profile.setHostDiscovery("1");
                    String hostDiscoveryTimeout = formData.getPropertyValue("timeout");
                    if (hostDiscoveryTimeout != null) {
                        profile.setHostDiscoveryTimeout(formData.getPropertyValue("timeout"));
                    }
                }

                String syslogBuffering = formData.getPropertyValue("syslogBuffering");

                if ("true".equals(syslogBuffering)) {
                    String syslogBufferSize = formData.getPropertyValue("syslogBufferSize");
                    String syslogServer = formData.getPropertyValue("syslogServer");

                    // Both fields are checked before returning, so a form missing both the size
                    // and the server reports two errors at once.
                    if (syslogBufferSize.length() == 0 || syslogServer.length() == 0) {
                        if (syslogBufferSize.length() == 0) {
                            String bufSizeError = loadKeyFromNNMProperty("form.port.historyFile.DB.syslog.error.buffersize");
                            cd.addError("syslogBufferSize", bufSizeError);
                        }

                        if (syslogServer.length() == 0) {
                            String bufSizeError = loadKeyFromNNMProperty("form.port.historyFile.DB.syslog.error.iprequired");
                            cd.addError("syslogServer", bufSizeError);
                        }
                        return;
                    }
                    // The syslog buffer size is stored as a number, and populateCardImpl treats
                    // any value above zero as syslog buffering turned on.
                    long buffSize = Long.parseLong(syslogBufferSize);
                    
                    profile.setSyslogBuffering(buffSize);

                    // The session checkbox is stored as 1 or 0, and populateCardImpl maps 1 back
                    // to "true".
                    int syslogSess = "true".equals(formData.getPropertyValue("syslogSession")) ? 1 : 0;
                    profile.setSyslogSession(syslogSess);
                    acsUnit.setDbufSyslogServer(formData.getPropertyValue("syslogServer"));

                    acsUnit.setDbFacility(formData.getPropertyValue("syslogFacility"));

                    // The unit-level syslog server and facility are written before the port
                    // profile is saved below.
                    acsFacade.setSyslogDbufConfiguration(acsUnit);
                }
                else {
                    // With syslog buffering off, the unit still gets a write: an empty server,
                    // facility "7", and a zero buffer size in the profile.
                    acsUnit.setDbufSyslogServer("");
                    acsUnit.setDbFacility("7");
                    profile.setSyslogBuffering(0L);
                    acsFacade.setSyslogDbufConfiguration(acsUnit);
                }

                port.setProfile(profile);

                AcsConnectionFacade facade = AcsConnectionFacade.getInstanceAcs();
                // The profile built above, carrying mode, sizes, discovery and syslog values, is
                // saved with the port.
                facade.saveDataBufferingInfomation(port, acsUnit);
            }
            catch (ApplicationException exp) {
                // The log line carries only the port, not the exception itself. The exception goes
                // to the user-facing error instead.
                logger.log(Level.SEVERE, "unable to save Data Buffering setting for port (" + 
                                            getPort() + ") ");
                addErrorMesssage("form.port.historyFile.DB.mode.error.unable.to.save" , exp);
            }
        }
    }

    /**
     * The card id and the localDBMode and syslogFacility option lists are always set up. The
     * stored settings are read only when populate is true. A protocol that does not support data
     * buffering switches to an error card.
     */
    @Override
    public void populateCardImpl()
    {
        AcsConnectionUCTO port = new AcsConnectionUCTO();
        port.setAEndPort(Integer.parseInt(super.getPort().trim()));
        AcsConnectionFacade facade = AcsConnectionFacade.getInstanceAcs();
        AcsFacade acsFacade = AcsFacade.getInstanceAcs();
        ControllerData cd = getControllerData();
        FormData formData = cd.getCardForm();

        boolean isHostNameDiscoverySupported = false;

        try {
            AcsUnitUCTO acsUnit = new AcsUnitUCTO(getUnit());
            isHostNameDiscoverySupported = acsFacade.isHostnameDiscoverySupported(acsUnit);
            
            // Units with hostname discovery get the "portHistoryFile" card, and all other units
            // get "portHistoryFile310".
            if (isHostNameDiscoverySupported) {
                setCardId("portHistoryFile");
            } else {
                setCardId("portHistoryFile310");
            }

            Map unitMap = cd.getControllerEntityMap();
            UnitUCTO unit = NmmHelper.convertUnitEntityMapShallow(unitMap);
            String nfsDestination = CycUnitFacade.getInstance().getNFSConfiguration(unit);

            String fileText = loadKeyFromNNMProperty("form.port.historyFile.DB.mode.option1");
            String bufferText = loadKeyFromNNMProperty("form.port.historyFile.DB.mode.option2");
            Map options = new HashMap();
            options.put("File", fileText);
            options.put("Buffer", bufferText);
            // The options are added before the populate check, so the drop-downs are filled even
            // when the card skips reading from the unit.
            formData.getPropertyOptionsMap("localDBMode").putAll(options);

            Map facilityOptions = getOptionValues("form.port.historyFile.syslogFacility.option");
            formData.getPropertyOptionsMap("syslogFacility").putAll(facilityOptions);

            // executeSave clears this flag, so after a save the form keeps what the user entered
            // instead of reloading it.
            if (!populate) {
                logger.log(Level.FINER, "populating Data Buffering Node without going to acs");
                return ;
            }

            port = facade.getConnection(port, acsUnit);
            // populate the status data buffering on the card
            ProfileUCTO profile = port.getProfile();
            boolean isPortLicensed = facade.isAcsConnectionLicensed(port, cd.getTargetEntityMap());
            boolean licenseRequired = false;

            // A protocol with no entry in the supported map cannot buffer. A licence the port
            // holds is released, and a failure there is only logged before the error card is
            // shown.
            if (AcsConstants.DATA_BUFFERING_SUPPORTED_PROTOCOLS.get(profile.getProtocol()) == null) {
                try {
                    if (isPortLicensed) {
                        facade.setDlsConnectionLicence(port, cd.getTargetEntityMap(), false);
                    }
                }    
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Unable to release licence for unsupported protocols", e);
                }
                cd.setCardId("portHistoryFileError");
                return;
            }
            else if (profile.getDls()) {
                formData.setPropertyValue("dbMode", "dls");
                licenseRequired = true;
            }
            else if (profile.getLocalBufferModeEnable() && nfsDestination.length() == 0){
                formData.setPropertyValue("dbMode", "local");
                formData.setPropertyValue("localDBMode", profile.getDataBufferMode());
                formData.setPropertyValue("bufferSize", String.valueOf(profile.getFileSize()));
            }
            else if ("disabled".equals(profile.getDataBufferMode())) {
                formData.setPropertyValue("dbMode", "disabled");
            }
            else if (profile.getFileSize() > 0L && nfsDestination.length() > 0) {
                formData.setPropertyValue("dbMode", "nfs");
                formData.setPropertyValue("bufferSize", ""); 
            }

            // validating the port license against the selected mode
            if (licenseRequired && !isPortLicensed) {
                cd.addError("dbMode", loadKeyFromNNMProperty("form.port.historyFile.DB.mode.error.unlicensedPortFound"));
            }
            else if (!licenseRequired && isPortLicensed) {
                cd.addError("dbMode", loadKeyFromNNMProperty("form.port.historyFile.DB.mode.localDBmode.error.licensedPortFound"));
            }
            
            // host discovery details are available only on units that support it
            if (isHostNameDiscoverySupported) {
                formData.setPropertyValue("hostnameDiscovery",
                                          "1".equals(profile.getHostDiscovery()) ? "true" : "false");
                formData.setPropertyValue("timeout", profile.getHostDiscoveryTimeout() == null ? "" :
                                          profile.getHostDiscoveryTimeout());
            }

            // This call fills the server and facility into acsUnit itself. A null in either
            // afterwards is reported as an error on that field.
            acsFacade.getSyslogDbufConfiguration(acsUnit);
            if (acsUnit.getDbufSyslogServer() == null) {
                cd.addError("syslogServer",
                            loadKeyFromNNMProperty("form.port.historyFile.DB.syslog.error.unableToRetrieveServer"));
            }
            else {
                formData.setPropertyValue("syslogServer", acsUnit.getDbufSyslogServer());
            }
            
            if (acsUnit.getDbFacility() == null) {
                cd.addError("syslogFacility",
                            loadKeyFromNNMProperty("form.port.historyFile.DB.syslog.error.unableToRetrieveFacility"));
            }
            else {
                formData.setPropertyValue("syslogFacility", acsUnit.getDbFacility());
            }

            // The stored syslog buffer size drives both the checkbox (on when above zero) and the
            // size field, which therefore shows "0" when buffering is off.
            formData.setPropertyValue("syslogBuffering", profile.getSyslogBuffering() > 0L ? "true" : "false");
            formData.setPropertyValue("syslogBufferSize", Long.toString(profile.getSyslogBuffering()));
            formData.setPropertyValue("syslogSession", profile.getSyslogSession() == 1 ? "true" : "false");
        }
        catch (ApplicationException exp) {
            logger.log(Level.SEVERE, "unable to get Data Buffering setting for port (" + 
                                         getPort() + ") ", exp);
            addErrorMesssage("form.port.historyFile.DB.mode.error.unable.to.populate", exp);
        }
    }
}
