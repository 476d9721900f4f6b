/*
 * Edits the unit's IPv4 settings on the "ipv4Configuration" card. executeSave builds a fresh
 * UnitUCTO from the form, checks the static address, mask and optional gateway with
 * IPAddressUsable, and calls updateNetworkInfo only if every check passed. populateCardImpl reads
 * the current network info back into the form, using the static4 or dhcp4 fields depending on the
 * mode. The inherited populate flag links the two: a failed facade call sets it false, so the next
 * populate call returns once without overwriting the form, then resets it. IPv4 is forced on
 * whenever isIPv6Supported returns false.
 */
package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.NetworkLostException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IPv4ConfigurationController extends BaseController
{
    private static Logger logger = LoggerUtil.getLogger();

    public void executeSave() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        logger.info("IPv4 configuration controller save()...");
        // return if there was any validation errors
        if(cd.getErrorCount() != 0) {
            return;
        }

        CycUnitFacade cycFacade = CycUnitFacade.getInstance();
        try {
            // Set back to true at the start so only a failure in this call suppresses the next
            // reload.
            populate = true;
            UnitUCTO unit = getUnit();

            UnitUCTO nunit = new UnitUCTO();
            boolean ipIsValid = true;

            // The literal is the receiver, so a missing value enables IPv4; only "false" in any
            // case disables it.
            if ("false".equalsIgnoreCase(fd.getPropertyValue("enableIPv4"))) {
                nunit.setEnableIPv4(false);
            } else {
                nunit.setEnableIPv4(true);
            }

            // Without IPv6 support, the form's choice is overridden and IPv4 stays on.
            if(isIPv6Supported() == false) {
                nunit.setEnableIPv4(true);
            }

            // "0" selects static mode; any other value, including null, selects DHCP and skips all
            // address checks.
            if("0".equals(fd.getPropertyValue("ipv4Address"))) {
                nunit.setIpMode("static");

                // The same message text is used for the address, mask and gateway errors.
                String localText = loadKeyFromNNMProperty("form.snmp.error.ip.invalid");
                String ip = fd.getPropertyValue("static4Address");
                IPAddressUsable ipAddressUsable = new IPAddressUsable(ip , cd.getControllerEntityMap());
                // A value must be both usable and IPv4. Each failure records a field error and
                // clears ipIsValid, but checking goes on so every bad field is flagged in one
                // pass.
                if(ipAddressUsable.isUsable()) {
                    if(ipAddressUsable.getIpAddressValidation().isIpv4() == false) {
                        ipIsValid = false;
                        cd.addError("static4Address", localText);
                    }
                } else {
                    ipIsValid = false;
                    cd.addError("static4Address", localText);
                }

                String  mask = fd.getPropertyValue("static4Subnet");
                ipAddressUsable = new IPAddressUsable(mask , cd.getControllerEntityMap());
                if(ipAddressUsable.isUsable()) {
                    if(ipAddressUsable.getIpAddressValidation().isIpv4() == false) {
                        ipIsValid = false;
                        cd.addError("static4Subnet", localText);
                    }
                } else {
                    ipIsValid = false;
                    cd.addError("static4Subnet", localText);
                }

                String gateway  = fd.getPropertyValue("static4Gateway");
                // An empty gateway is accepted in static mode and is not checked.
                if(gateway.length() >  0) {
                    ipAddressUsable= new IPAddressUsable(gateway , cd.getControllerEntityMap());
                    if(ipAddressUsable.isUsable()) {
                        if(ipAddressUsable.getIpAddressValidation().isIpv4() == false) {
                            ipIsValid = false;
                            cd.addError("static4Gateway", localText);
                        }
                    } else {
                        ipIsValid = false;
                        cd.addError("static4Gateway", localText);
                    }
                }
            } else {
                nunit.setIpMode("dhcp");
            }
            // The static fields are copied in both modes, so a DHCP save also sends whatever those
            // fields hold.
            nunit.setAddress(fd.getPropertyValue("static4Address"));
            nunit.setNetMask(fd.getPropertyValue("static4Subnet"));
            nunit.setDefaultGateway(fd.getPropertyValue("static4Gateway"));
            nunit.setMacAddress(fd.getPropertyValue("macaddress"));

            // On invalid input only field errors remain: no update and no flash request; populate
            // stays true, but populateCardImpl still stops early because errors are recorded.
            if(ipIsValid){
                this.setSaveToFlashRequired();
                cycFacade.updateNetworkInfo(unit, nunit);
            }

            logger.info("save network done");
        } catch (NetworkLostException e) {
            logger.log(Level.SEVERE, "unable to get network settings", e);
            // Lost communication gets its own message key; both failure paths set populate false
            // so the next reload is skipped.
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
        logger.info("IPv4 configuration populate card()...");

        // Consumes the one-shot skip left by a failed save and returns before even setting the
        // card id.
        if(populate == false) {
            populate = true;
            return;
        }

        this.setCardId("ipv4Configuration");

        ControllerData cd = getControllerData();

        // Recorded errors also stop the reload, so the entered values are not replaced by the
        // unit's values.
        if(cd.getErrorCount() != 0) {
            return;
        }

        FormData fd = cd.getCardForm();

        try {
            CycUnitFacade cycFacade = CycUnitFacade.getInstance();
            UnitUCTO unit = cycFacade.getNetworkInfo(getUnit());

            // Mirrors executeSave: without IPv6 support the card always shows IPv4 as enabled.
            if(isIPv6Supported() == false) {
                fd.setPropertyValue("enableIPv4",  "true");
            } else {
                fd.setPropertyValue("enableIPv4",  String.valueOf(unit.isEnableIPv4()));
            }

            // Static mode writes "0" and fills the static4 fields; any other mode writes "1" and
            // fills the dhcp4 fields. The other set of fields is left as it was.
            if(unit.getIpMode().equals("static")) {
                fd.setPropertyValue("ipv4Address",  "0");
                fd.setPropertyValue("static4Address", unit.getAddress());
                fd.setPropertyValue("static4Subnet", unit.getNetMask());
                fd.setPropertyValue("static4Gateway", unit.getDefaultGateway());
            } else {
                fd.setPropertyValue("ipv4Address",  "1");
                fd.setPropertyValue("dhcp4Address", unit.getAddress());
                fd.setPropertyValue("dhcp4Subnet", unit.getNetMask());
                fd.setPropertyValue("dhcp4Gateway", unit.getDefaultGateway());
            }

            fd.setPropertyValue("macaddress", unit.getMacAddress());
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "unable to get network settings", ex);
            this.addErrorMesssage("form.network.error.unable.to.populate", ex);
        }
    }
}
