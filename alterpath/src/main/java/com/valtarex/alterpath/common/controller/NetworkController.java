/*
 * Edits the unit's basic IPv4 address settings and first DNS server on the "network" card, where
 * the form's "ipmode" value "true" means static. executeSave validates static input with the
 * default card validation and NetworkForm. It builds a new UnitUCTO, carries over the unit's
 * second DNS server and domain, and sends it through updateDNSInfo and then updateNetworkInfo.
 * populateCardImpl fills the same fields from getNetworkInfo. A failed validation or facade call
 * sets the inherited populate flag false, so the next populate call skips reloading once and
 * resets it.
 */
package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.NetworkLostException;
import com.valtarex.alterpath.common.form.NetworkForm;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkController extends BaseController {
    private static Logger logger = LoggerUtil.getLogger();

    public void executeSave() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // Default validation runs only in static mode; DHCP input is not checked.
        if("true".equals(fd.getPropertyValue("ipmode"))) {
            cd.performDefaultCardValidation();
        }

        logger.info("network controller save()...");
        // return if there was any validation errors
        if(cd.getErrorCount() != 0) {
            // Any error, including one from the validation above, stops the save before the facade
            // is used.
            return;
        }

        CycUnitFacade cycFacade = CycUnitFacade.getInstance();
        try {
            // Cleared to true so only a failure in this call suppresses the next reload.
            populate = true;
            UnitUCTO unit = getUnit();

            UnitUCTO nunit = new UnitUCTO();

            if("true".equals(fd.getPropertyValue("ipmode"))) {
                nunit.setIpMode("static");
                // check the format of the following address
                NetworkForm netForm = new NetworkForm(cd);
                // NetworkForm reports through cd, and the count was zero just before, so any error
                // now comes from this check. Setting populate false keeps the entered values in
                // the form on the next reload.
                netForm.validate();
                if(cd.getErrorCount() != 0) {
                        populate = false;
                        return;
                }
            }
            else
                nunit.setIpMode("dhcp");

            nunit.setDefaultGateway(fd.getPropertyValue("defaultgateway"));
            nunit.setDnsServer1IP(fd.getPropertyValue("dns"));
            // this card shows one DNS server: keep the unit's second server and domain
            UnitUCTO current = cycFacade.getNetworkInfo(unit);
            nunit.setDnsServer2IP(current.getDnsServer2IP());
            nunit.setDnsDomain(current.getDnsDomain());

            nunit.setAddress(fd.getPropertyValue("ip"));
            nunit.setMacAddress(fd.getPropertyValue("macaddress"));
            nunit.setNetMask(fd.getPropertyValue("netmask"));

            // Set before the updates run; an exception from either update does not clear it.
            this.setSaveToFlashRequired();
            // The DNS update is sent before the address update, both with the same new unit data.
            cycFacade.updateDNSInfo(unit,nunit);
            cycFacade.updateNetworkInfo(unit, nunit);
            logger.info("save network done");
        } catch (NetworkLostException e) {
            logger.log(Level.SEVERE, "unable to get network settings", e);
            populate = false;
            this.addErrorMesssage("form.network.error.loss.communication", e);
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "unable to save network settings", ex);
            populate = false;
            this.addErrorMesssage("form.network.error.unable.to.save", ex);
        }
    }

    // populate the card from server to client
    protected void populateCardImpl() {
        logger.info("network populate card()...");

        // Consumes the one-shot skip left by a failed save and returns before setting the card id.
        if(populate == false) {
            populate = true;
            return;
        }

        this.setCardId("network");

        ControllerData cd = getControllerData();

        // Recorded errors also stop the reload so entered values stay in the form.
        if(cd.getErrorCount() != 0) {
            return;
        }

        FormData fd = cd.getCardForm();

        try {
            CycUnitFacade cycFacade = CycUnitFacade.getInstance();
            UnitUCTO unit = cycFacade.getNetworkInfo(getUnit());

            // ipmode is "true" in static mode and "false" in DHCP mode.
            if(unit.getIpMode().equals("static")) {
                fd.setPropertyValue("ipmode",  "true");
            } else {
                fd.setPropertyValue("ipmode",  "false");
            }

            // These fields are filled the same way in both modes.
            fd.setPropertyValue("defaultgateway", unit.getDefaultGateway());
            fd.setPropertyValue("dns", unit.getDnsServer1IP());
            fd.setPropertyValue("ip", unit.getAddress());
            fd.setPropertyValue("macaddress", unit.getMacAddress());
            fd.setPropertyValue("netmask", unit.getNetMask());
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "unable to get network settings", ex);
            this.addErrorMesssage("form.network.error.unable.to.populate", ex);
        }
    }
}
