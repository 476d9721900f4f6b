/*
 * Shows and saves the host probe and answer strings of a unit's main profile. populateCardImpl
 * first checks that the unit supports hostname discovery and shows a not-supported notice card if
 * it does not; otherwise it loads the ports information and copies the two strings into the form.
 * executeSave runs the default card validation and checks each non-empty string against a
 * quoted-list pattern. Only when both strings pass does it store a new profile through the
 * connection facade. Failures in either method become card error messages.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostnameDiscoveryControler extends BaseController
{
    private static Logger logger = LoggerUtil.getLogger();

    public void executeSave() 
    {
        ControllerData cd = getControllerData();

        // The rest of the save is skipped if default validation reports any error.
        cd.performDefaultCardValidation();
        
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();                

            try
            {                
                // get the selected unit
                AcsUnitUCTO acs = new AcsUnitUCTO(getUnit());
                AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();

                // A new profile holding only the two strings is set as the unit's main profile
                // before saving.
                ProfileUCTO profile = new ProfileUCTO();
                profile.setHostProbe(fd.getPropertyValue("probeStrings"));
                profile.setHostAnswer(fd.getPropertyValue("ansStrings"));                    

                // one or more double-quoted strings separated by single whitespace
                Pattern p = Pattern.compile("^(\"[^\"]+?\"\\s)*(\"[^\"]+?\")$");
                // ret records whether either string failed. For example, "ab" "cd" with its quotes
                // matches. It does not match with two spaces between the parts, with a trailing
                // space, or as a bare word, and "" fails because each quoted part needs at least
                // one character.
                boolean ret = false;
                // A null or empty string skips the check and is saved as it is.
                if (profile.getHostProbe() != null && !"".equals(profile.getHostProbe()))
                {
                    Matcher m = p.matcher(profile.getHostProbe());
                    if (!m.matches())
                    {
                        String notSelectedError = loadKeyFromNNMProperty("form.ports.probe.error.msg");
                        cd.addError("probeStrings", notSelectedError);
                        ret = true;
                    }
                }

                // This is checked even when the probe string has already failed, so both field
                // errors can appear together.
                if (profile.getHostAnswer() != null && !"".equals(profile.getHostAnswer()))
                {
                    Matcher m = p.matcher(profile.getHostAnswer());
                    if (!m.matches())
                    {
                        String notSelectedError = loadKeyFromNNMProperty("form.ports.answer.error.msg");
                        cd.addError("ansStrings", notSelectedError);
                        ret = true;
                    }
                }

                // Nothing is saved unless both strings passed.
                if (!ret)
                {
                    // save the modified information
                    acs.setAcsMainProfile(profile);
                    connFacade.saveHostnameInformation(acs);
                }                
            }
            catch (Exception ex)
            {
                // Every exception, including unchecked ones, is logged and shown as a save error.
                logger.log(Level.SEVERE, "unable to save the baseport to pslave.conf", ex);                
                addErrorMesssage("form.ports.hostname.error.unable.to.save", ex);
            }
        }        
    }

    public void populateCardImpl() 
    {        
        logger.info("TCP Port populateCardImpl()...");
        // The card id is set first; the unsupported branch changes it to a notice card before
        // returning.
        setCardId("portsDiscovery");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        
        try
        {
            AcsFacade acsFacade = AcsFacade.getInstanceAcs();

            // get the selected unit
            AcsUnitUCTO net = new AcsUnitUCTO(getUnit());
            
            if (!acsFacade.isHostnameDiscoverySupported(net))
            {
                // discovery isn't supported in this version
                setCardId("HostNameDiscoveryIsNotSupported");                
                // The localized name of the discovery feature is passed as argument 0 of the
                // notice message format.
                MessageFormat notice = new MessageFormat(loadKeyFromNNMProperty("controller.fail.notice.isNotSupported"));
                Object[] items = new Object[]{loadKeyFromNNMProperty("navnode.management.ports.discovery")};
                cd.getCardForm().setPropertyValue("failNotice", notice.format(items));
                return;
            }            
            
            // populate the controller information
            acsFacade.getPortsInformation(net);
                        
            // Reading the profile from net relies on getPortsInformation having just been called
            // on the same object.
            fd.setPropertyValue("probeStrings", net.getAcsMainProfile().getHostProbe());
            fd.setPropertyValue("ansStrings", net.getAcsMainProfile().getHostAnswer());                                                    
        }
        catch (ApplicationException ex)
        {
            // Only ApplicationException is caught here, whereas executeSave catches every
            // Exception.
            addErrorMesssage("form.ports.tcpport.error.unable.to.populate", ex);
        }
    }
}
