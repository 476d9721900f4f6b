/*
 * Loads and saves a unit's RADIUS authentication and accounting server settings through a card
 * form. populateCardImpl first checks the unit's firmware through AcsFacade, then reads the
 * settings through CycUnitFacade and fills the form, with brackets stripped from server addresses.
 * executeSave reads the form back and checks each server address, wrapping usable IPv6 addresses
 * in brackets, and checks the secret, timeout and retries; it writes only if no field error was
 * recorded. The two methods share the inherited populate flag: executeSave clears it, so a later
 * populate call returns early and the form keeps what the user entered.
 */
package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.authentication.RadiusAuthServerTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticationRadiusController extends BaseController {
    /**
     * Variable used for logging any critical information.
     */
    private static Logger logger = LoggerUtil.getLogger();
    



    /**
     * Called by the framework to load the card data.
     * 
     */
    @Override
    protected void populateCardImpl() {
        logger.info(" Radius Authentication Server - populate card()");
        // The card id is set before any early return; the unsupported-firmware branch below
        // replaces it.
        setCardId("authenticationRadius");
        
        // populate is false once executeSave has run, so nothing is reloaded from the unit and the
        // submitted values and their field errors stay on the form.
        if(!populate) {
            logger.log(Level.INFO, "populating without gettting the file because of the save");
            return;
        }
        
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        UnitUCTO unit = null;

        try {
            CycUnitFacade unitFacade = CycUnitFacade.getInstance();
            AcsFacade acsFacade = AcsFacade.getInstanceAcs();
            unit = new UnitUCTO(getUnit());
                        
            // A firmware string starting with "V_1.0" passes regardless of version; any other
            // firmware needs at least 3.2.1, otherwise the not-supported card is shown and no
            // settings are read.
            VersionInfoUCTO vInfo = acsFacade.getVersionInfo(new AcsUnitUCTO(getUnit()));
            String fwVersion = vInfo.getFirmwareVersion().trim();
            if(!fwVersion.startsWith("V_1.0") && !acsFacade.isMinimumVersionRequired(unit, "3.2.1")){
                setCardId("radiusConfigurationIsNotSupported");
                return;
            }
            
            RadiusAuthServerTO radiusAuthServer = unitFacade.getRadiusAuthServerConfiguration(unit); 
            
            // Brackets are removed for display, so a stored "[fe80::1]" shows as "fe80::1";
            // executeSave adds them back for IPv6 addresses.
            fd.setPropertyValue("firstAuthServer", radiusAuthServer.getFirstAuthServer().replace("[", "").replace("]", ""));
            fd.setPropertyValue("secondAuthServer",radiusAuthServer.getSecondAuthServer().replace("[", "").replace("]", ""));
            fd.setPropertyValue("firstAccServer", radiusAuthServer.getFirstAccServer().replace("[", "").replace("]", ""));
            fd.setPropertyValue("secondAccServer", radiusAuthServer.getSecondAccServer().replace("[", "").replace("]", ""));
            fd.setPropertyValue("secret", radiusAuthServer.getSecret());
            fd.setPropertyValue("timeout", radiusAuthServer.getTimeout());
            fd.setPropertyValue("retries", radiusAuthServer.getRetries());
            fd.setPropertyValue("serviceType", radiusAuthServer.getServiceType());
            
        } catch (ApplicationException e) {
            logger.log(Level.SEVERE, "Could not save authentication information ", e);
            // On failure, the form keeps any fields already set and an error is shown under the
            // populate message key.
            addErrorMesssage("form.authentication.error.unable.to.populate", e);
        }
    }

    @Override
    public void executeSave() {

        logger.info("Radius Authentication Server -  save()");
        // Clearing the flag makes the next populate call skip reloading (see populateCardImpl).
        populate = false;
        
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        UnitUCTO unit = null;
        RadiusAuthServerTO radiusAuthServer = null;

        try {
            CycUnitFacade acsFacade = CycUnitFacade.getInstance();
            unit = new UnitUCTO(getUnit());
            radiusAuthServer = new RadiusAuthServerTO();

            // Both messages are looked up once and reused for every field error below.
            String invalidIP = loadKeyFromNNMProperty("form.snmp.error.ip.invalid");
            String invalidArgument = loadKeyFromNNMProperty("form.authentication.radiusInvalidArgument");      
            
            // The address is checked against the controller's entity map. A usable IPv6 value such
            // as "fe80::1" is stored as "[fe80::1]" and an IPv4 value is stored as typed. An
            // unusable value adds a field error and leaves the first server unset.
            IPAddressUsable ipAddressUsable = new IPAddressUsable(fd.getPropertyValue("firstAuthServer"), cd.getControllerEntityMap());
            
            if(ipAddressUsable.isUsable()) {
                if(ipAddressUsable.getIpAddressValidation().isIpv6()) {
                    radiusAuthServer.setFirstAuthServer("[" + fd.getPropertyValue("firstAuthServer") + "]");
                } else {
                    radiusAuthServer.setFirstAuthServer(fd.getPropertyValue("firstAuthServer"));
                }
            } else {
                cd.addError("firstAuthServer", invalidIP); 
            }
            
            // The raw value is assigned first and replaced only when the address is usable; an
            // unusable value stays on the object, but its field error stops the write.
            radiusAuthServer.setSecondAuthServer(fd.getPropertyValue("secondAuthServer"));
            ipAddressUsable = new IPAddressUsable(fd.getPropertyValue("secondAuthServer"), cd.getControllerEntityMap());
            
            if(ipAddressUsable.isUsable()) {
                if(ipAddressUsable.getIpAddressValidation().isIpv6()) {
                	radiusAuthServer.setSecondAuthServer("[" + fd.getPropertyValue("secondAuthServer") + "]");
                } else {
                    radiusAuthServer.setSecondAuthServer(fd.getPropertyValue("secondAuthServer"));
                }
            } else {
                cd.addError("secondAuthServer", invalidIP); 
            }
            
            radiusAuthServer.setFirstAccServer(fd.getPropertyValue("firstAccServer"));
            ipAddressUsable = new IPAddressUsable(fd.getPropertyValue("firstAccServer"), cd.getControllerEntityMap());
            
            if(ipAddressUsable.isUsable()) {
                if(ipAddressUsable.getIpAddressValidation().isIpv6()) {
                    radiusAuthServer.setFirstAccServer("[" + fd.getPropertyValue("firstAccServer") + "]");
                } else {
                    radiusAuthServer.setFirstAccServer(fd.getPropertyValue("firstAccServer"));
                }
            } else {
                cd.addError("firstAccServer", invalidIP); 
            }
                     
            radiusAuthServer.setSecondAccServer(fd.getPropertyValue("secondAccServer"));

            ipAddressUsable = new IPAddressUsable(fd.getPropertyValue("secondAccServer"), cd.getControllerEntityMap());
            
            if(ipAddressUsable.isUsable()) {
                if(ipAddressUsable.getIpAddressValidation().isIpv6()) {
                    radiusAuthServer.setSecondAccServer("[" + fd.getPropertyValue("secondAccServer") + "]");
                } else {
                    radiusAuthServer.setSecondAccServer(fd.getPropertyValue("secondAccServer"));
                }
            } else {
               cd.addError("secondAccServer", invalidIP); 
            }
            
            // An empty secret adds a field error when a server is given, so the configuration is not saved.
            if(fd.getPropertyValue("secret").length() == 0) {
                // The four server fields are joined and trimmed, so if all are empty the length is
                // 0 and an empty secret is accepted; any non-blank server with an empty secret is
                // an error.
                if((fd.getPropertyValue("firstAuthServer") + fd.getPropertyValue("secondAuthServer")
                        + fd.getPropertyValue("firstAccServer") + fd.getPropertyValue("secondAccServer")).trim().length() > 0) {
                    cd.addError("secret", invalidArgument);
                }
            } else {
                radiusAuthServer.setSecret(fd.getPropertyValue("secret"));
            }
            
            // An empty timeout is sent as "0". Otherwise parseInt is used only as a check and its
            // result is discarded, so "-1" passes while "5s" adds an error; in both cases the raw
            // text is still set.
            if(fd.getPropertyValue("timeout").length() == 0) {
                radiusAuthServer.setTimeout("0");
            } else {
                try {
                	Integer.parseInt(fd.getPropertyValue("timeout"));
                }catch(NumberFormatException e) {
                	cd.addError("timeout", invalidArgument);
                }
            
                radiusAuthServer.setTimeout(fd.getPropertyValue("timeout"));
            }
            
            // Retries follow the same rule as timeout: empty becomes "0", and non-integer text
            // adds a field error.
            if(fd.getPropertyValue("retries").length() == 0) {
                radiusAuthServer.setRetries("0");
            } else {
                try {
                	Integer.parseInt(fd.getPropertyValue("retries"));
                }catch(NumberFormatException e) {
                	cd.addError("retries", invalidArgument);
                }
                radiusAuthServer.setRetries(fd.getPropertyValue("retries"));
            }
            
            radiusAuthServer.setServiceType(fd.getPropertyValue("serviceType"));
            
            // Saves only when the checks above added no field error.
            if(cd.getErrorCount() == 0) {
                // acsFacade here holds the CycUnitFacade instance, and the whole configuration
                // object is written in one call.
                acsFacade.setRadiusAuthServerConfiguration(unit, radiusAuthServer); 
            }
            
            
        } catch (ApplicationException e) {
            logger.log(Level.SEVERE, "Could not save authentication information ", e);
            // An ApplicationException from loading the messages or writing the configuration is
            // logged and shown under the save message key; field errors added before it remain.
            addErrorMesssage("form.authentication.error.unable.to.save", e);
        }
    }
}
