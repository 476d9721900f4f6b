/*
 * Edits the unit's IPv6 settings on the "ipv6Configuration" card, or shows a not-supported notice
 * when isIPv6Supported returns false. executeSave maps the form's address selector to an IPv6
 * method ("stateless_only", "static" or "dhcp"). It validates the static address, prefix and
 * optional gateway, folds the two DHCPv6 option checkboxes into one string, and calls
 * updateNetworkInfo6 only if every check passed. populateCardImpl applies the reverse mappings to
 * the unit's network info. A failed facade call sets the inherited populate flag false so the next
 * populate call returns once without reloading, then resets it.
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

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IPv6ConfigurationController extends BaseController {
    private static Logger logger = LoggerUtil.getLogger();

    public void executeSave() {
        ControllerData cd = getControllerData();

        FormData fd = cd.getCardForm();

        logger.info("IPv6 configuration controller save()...");

        // Errors recorded earlier stop the save before anything is built.
        if (cd.getErrorCount() != 0) {
            return;
        }

        CycUnitFacade cycFacade = CycUnitFacade.getInstance();
        try {
            // Cleared to true so only a failure in this call suppresses the next reload.
            this.populate = true;
            UnitUCTO unit = getUnit();

            UnitUCTO nunit = new UnitUCTO();
            boolean ipIsValid = true;

            // Only "false" in any case disables IPv6; a missing value enables it.
            if ("false".equalsIgnoreCase(fd.getPropertyValue("enableIPv6"))) {
                nunit.setEnableIPv6(false);
            } else {
                nunit.setEnableIPv6(true);
            }

            // This text is shared by the address and gateway errors.
            String localText = loadKeyFromNNMProperty("form.snmp.error.ip.invalid");
            loadKeyFromNNMProperty("form.ipv6.configuration.error.gateway.linklocal");
            IPAddressUsable ipAddressUsable = null;

            // Default for any selector other than "1" or "2", including null; populateCardImpl
            // writes "0" for this method.
            nunit.setIpv6Method("stateless_only");
            if ("1".equals(fd.getPropertyValue("ipv6Address"))) {
                nunit.setIpv6Method("static");

                String ip = fd.getPropertyValue("static6Address");
                ipAddressUsable = new IPAddressUsable(ip, cd.getControllerEntityMap());
                if (ipAddressUsable.isUsable()) {
                    if (ipAddressUsable.getIpAddressValidation().isIpv6() == false) {
                        ipIsValid = false;
                        cd.addError("static6Address", localText);
                    } else {
                        // The address stored is the one returned by the validator, not the raw
                        // form text.
                        nunit.setEth_IP6(ipAddressUsable.getIpAddressValidation().getAddress());
                        int prefix = 0;

                        // A non-numeric prefix records an error and marks the input invalid, so
                        // nothing is sent.
                        try {
                            // Integer.parseInt throws NumberFormatException for null as well as
                            // for text such as "64a", so both reach the catch.
                            prefix = Integer.parseInt(fd.getPropertyValue("static6Prefix"));
                        } catch (NumberFormatException e) {
                            cd.addError("static6Prefix", loadKeyFromNNMProperty("form.ipv6.configuration.error.prefix"));
                            ipIsValid = false;
                        }
                        // The range test runs only if parsing succeeded, so at most one prefix
                        // error is added per save: "0" and "129" are rejected, "64" is accepted.
                        if (ipIsValid && (prefix < 1 || 128 < prefix)) {
                            cd.addError("static6Prefix", loadKeyFromNNMProperty("form.ipv6.configuration.error.prefix"));
                            ipIsValid = false;
                        }
                        nunit.setEth_Prefix6(String.valueOf(prefix));
                    }
                } else {
                    ipIsValid = false;
                    cd.addError("static6Address", localText);
                }
            } else if ("2".equals(fd.getPropertyValue("ipv6Address"))) {
                nunit.setIpv6Method("dhcp");
            }

            // The gateway is checked in every mode, not only static; a null or empty value skips
            // it and leaves DefaultGateway6 unset.
            String gateway = fd.getPropertyValue("static6Gateway");
            if ((gateway != null) && (gateway.length() > 0)) {
                ipAddressUsable = new IPAddressUsable(gateway, cd.getControllerEntityMap());
                if (ipAddressUsable.isUsable()) {
                    if (ipAddressUsable.getIpAddressValidation().isIpv6() == false) {
                        ipIsValid = false;
                        cd.addError("static6Gateway", localText);
                    } else {
                        nunit.setDefaultGateway6(ipAddressUsable.getIpAddressValidation().getAddress());
                    }
                } else {
                    ipIsValid = false;
                    cd.addError("static6Gateway", localText);
                }
            }

            // Both boxes checked give "DNS_domain", one gives "domain" or "DNS", neither gives
            // "none". The combined test must come first, or a single-option branch would match
            // before it.
            if ("true".equalsIgnoreCase(fd.getPropertyValue("dhcp6OptionsDNS"))
                    && "true".equalsIgnoreCase(fd.getPropertyValue("dhcp6OptionsDomain"))) {
                nunit.setDHCPv6Opts("DNS_domain");
            } else if ("true".equalsIgnoreCase(fd.getPropertyValue("dhcp6OptionsDomain"))) {
                nunit.setDHCPv6Opts("domain");
            } else if ("true".equalsIgnoreCase(fd.getPropertyValue("dhcp6OptionsDNS"))) {
                nunit.setDHCPv6Opts("DNS");
            } else {
                nunit.setDHCPv6Opts("none");
            }

            nunit.setMacAddress(fd.getPropertyValue("macaddress"));

            // Any failed check leaves only field errors: no update and no flash request.
            if (ipIsValid) {
                setSaveToFlashRequired();
                cycFacade.updateNetworkInfo6(unit, nunit);
            }

            logger.info("save network done");
        } catch (NetworkLostException e) {
            logger.log(Level.SEVERE, "unable to get network settings", e);
            // Both failure paths set populate false so the next reload keeps the form as entered.
            this.populate = false;
            addErrorMesssage("form.network.error.loss.communication", e);
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "unable to save network settings", ex);
            this.populate = false;
            addErrorMesssage("form.network.error.unable.to.save", ex);
        }
    }

    protected void populateCardImpl() {
        logger.info("network populate IPv6 configuration card.");

        ControllerData cd = getControllerData();

        // The support check comes before the populate flag, so on such units the flag is neither
        // read nor reset. The notice is built from a localized pattern with the localized IPv6
        // configuration label as its only argument.
        if (isIPv6Supported() == false) {
            this.setCardId("IPv6IsNotSupported");
            MessageFormat notice = new MessageFormat(loadKeyFromNNMProperty("controller.fail.notice.isNotSupported"));
            Object[] items = new Object[] { loadKeyFromNNMProperty("navnode.management.ipv6.configuration") };
            cd.getCardForm().setPropertyValue("failNotice", notice.format(items));

            return;
        }
        if (this.populate == false) {
            this.populate = true;
            return;
        }

        this.setCardId("ipv6Configuration");

        // Recorded errors stop the reload so the entered values stay in the form.
        if (cd.getErrorCount() != 0) {
            return;
        }

        FormData fd = cd.getCardForm();

        try {
            CycUnitFacade cycFacade = CycUnitFacade.getInstance();
            UnitUCTO unit = cycFacade.getNetworkInfo(getUnit());

            fd.setPropertyValue("enableIPv6", String.valueOf(unit.isEnableIPv6()));

            // The method is compared ignoring case: "static" gives selector "1" and fills the
            // static6 fields, "dhcp" gives "2" and fills the dhcp6 fields, and anything else gives
            // "0".
            if (unit.getIpv6Method().equalsIgnoreCase("static")) {
                fd.setPropertyValue("ipv6Address", "1");
                fd.setPropertyValue("static6Address", unit.getEth_IP6());
                fd.setPropertyValue("static6Prefix", unit.getEth_Prefix6());
            } else if (unit.getIpv6Method().equalsIgnoreCase("dhcp")) {
                fd.setPropertyValue("ipv6Address", "2");
                fd.setPropertyValue("dhcp6Address", unit.getEth_IP6());
                fd.setPropertyValue("dhcp6Prefix", unit.getEth_Prefix6());
            } else {
                fd.setPropertyValue("ipv6Address", "0");
            }

            // The gateway is written in every mode, matching executeSave, which reads it in every
            // mode.
            fd.setPropertyValue("static6Gateway", unit.getDefaultGateway6());
            // Both boxes are cleared first so only the branch below can set one to true.
            fd.setPropertyValue("dhcp6OptionsDNS", "false");
            fd.setPropertyValue("dhcp6OptionsDomain", "false");

            // Reverses the encoding in executeSave; "none" or an unknown value leaves both boxes
            // false.
            if ("DNS".equalsIgnoreCase(unit.getDHCPv6Opts())) {
                fd.setPropertyValue("dhcp6OptionsDNS", "true");
            } else if ("domain".equalsIgnoreCase(unit.getDHCPv6Opts())) {
                fd.setPropertyValue("dhcp6OptionsDomain", "true");
            } else if ("DNS_domain".equalsIgnoreCase(unit.getDHCPv6Opts())) {
                fd.setPropertyValue("dhcp6OptionsDNS", "true");
                fd.setPropertyValue("dhcp6OptionsDomain", "true");
            } else {
            	fd.setPropertyValue("dhcp6OptionsDNS", "false");
            	fd.setPropertyValue("dhcp6OptionsDomain", "false");
            }

            fd.setPropertyValue("macaddress", unit.getMacAddress());
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "unable to get network settings", ex);
            addErrorMesssage("form.network.error.unable.to.populate", ex);
        }
    }
}
