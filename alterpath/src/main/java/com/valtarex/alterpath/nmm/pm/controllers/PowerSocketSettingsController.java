/*
 * Backs the settings card for a single outlet. Both methods take the port and a 1-based cascade
 * position from the first target resource, and the outlet number from the second. They load the
 * unit and the selected cascade entry through IpduFacade, fetch that outlet's details, then branch
 * on the cascade type: "Cyclades", "SPC" or "ServerTech". populateCardImpl picks a type-specific
 * card and fills its fields. executeSave copies the matching form fields onto the fetched outlet
 * and saves it. Setting populate to true in executeSave is what lets populateCardImpl get past its
 * early return.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Socket settings card for one outlet. populateCardImpl stores the cascade and outlet in the
 * session, and executeSave looks the cascade up again from the device for its target.
 */
public class PowerSocketSettingsController extends BaseController {

    private static Logger logger = Logger
            .getLogger(com.valtarex.alterpath.common.utils.Utils.getClassName());

    @Override
    public void executeSave() {
        logger.finest("PowerSocketSettingsController.executeSave");
        NmmAddonContext nmmCtx = NmmAddonContextFactory
                .getNmmAddonContextFactory().getNmmAddonContext();
        Map sessionMap = nmmCtx.getSessionMap();
        // Put in the session by populateCardImpl. It is replaced below by the cascade read from
        // the device for this card's target.
        IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) sessionMap
                .get("ipduCascadeTO");

        // Set before validation, so a later populateCardImpl call goes past its early return even
        // when this save stops on errors.
        populate = true;
        ControllerData cd = this.getControllerData();

        FormData fd = cd.getCardForm();

        // Perform validation
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() != 0) {
            return;
        }

        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");

        List targetResourceList = cd.getTargetResourceList();
        // id[0] is the port and id[4] the cascade position. id1[0] is the outlet number, and
        // populateCardImpl also reads an optional display name from id1[1].
        String[] id = Utils.stringParseByAnyChar(
                (String) targetResourceList.get(0), ',');
        String[] id1 = Utils.stringParseByAnyChar(
                (String) targetResourceList.get(1), ',');

        IpduTO ipduTO = new IpduTO();

        ipduTO.setIp(ipAddress);
        ipduTO.setControllerMap(cd.getControllerEntityMap());
        // The request object carries the port and a one-entry outlet list, so the facade looks up
        // only this outlet.
        ipduTO.setPort(Integer.parseInt(id[0]));
        OutletTO outletTO = new OutletTO();
        outletTO.setOutletNumber(Integer.parseInt(id1[0]));

        List outlets = new ArrayList();
        outlets.add(outletTO);
        ipduTO.setOutletList(outlets);

        try {
            IpduFacade ipduFacade = IpduFactory.createIpdu();
            ipduTO = ipduFacade.getIpduInformation(ipduTO, outlets);
            // The cascade position is 1-based; for example, id[4] of "2" selects list index 1.
            ipduCascadeTO = (IpduCascadeTO) ipduTO.getIpduCascadeList()
                    .get(Integer.parseInt(id[4]) - 1);
            // The cascade's name is set on the unit before the outlet lookup, as populateCardImpl
            // also does.
            ipduTO.setName(ipduCascadeTO.getIpduName());
            ipduTO = ipduFacade.getOutletInformation(ipduTO, outletTO);
            outlets = (ArrayList) ipduTO.getOutletList();
            outletTO = (OutletTO) outlets.get(0);

            // apply socket settings according to the device
            if ("Cyclades".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
                outletTO.setOutletNumber(Integer.parseInt(id1[0]));
                outletTO.setName(fd.getPropertyValue("socketName"));
                // Cyclades outlets take their name and a numeric interval from socketName and
                // socketInterval.
                outletTO.setInterval(Double.parseDouble(fd
                        .getPropertyValue("socketInterval")));
            } else if ("SPC".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
                // SPC outlets take their name from powerAppliance, plus the minimum on time,
                // minimum off time and wake state.
                outletTO.setName(fd.getPropertyValue("powerAppliance"));
                outletTO.setOutletNumber(Integer.parseInt(id1[0]));
                outletTO.setMinimumOn(fd.getPropertyValue("minimumOn"));
                outletTO.setMinimumOff(fd.getPropertyValue("minimumOff"));
                outletTO.setWakeupState(fd.getPropertyValue("wake"));
            } else if ("ServerTech".equalsIgnoreCase(ipduCascadeTO
                    .getIpduType())) {
                // ServerTech outlets take their name, wake state and post-on delay.
                outletTO.setName(fd.getPropertyValue("powerAppliance"));
                outletTO.setOutletNumber(Integer.parseInt(id1[0]));
                outletTO.setWakeupState(fd.getPropertyValue("wake"));
                outletTO.setPostOnDelayTime(fd.getPropertyValue("post"));
            }
            // For any other cascade type, the outlet is saved with the values just read from the
            // device and no form values applied.
            ipduFacade.saveSocketSettings(ipduTO, ipduCascadeTO, outletTO);
        } catch (ApplicationException e) {
            logger.log(Level.SEVERE, "IPDU operation failed ", e);
            // An exception with an empty error key falls back to the generic save message;
            // otherwise its own key is shown.
            if ("".equals(e.getErrorKey())) {
                this.addErrorMesssage("controller.socketsettings.executesave.error", e);
            } else {
                this.addErrorMesssage(e.getErrorKey(), e);
            }
        }

    }

    @Override
    public void populateCardImpl() {
        logger.finest("PowerSocketSettingsController.populateCard");
        NmmAddonContext nmmCtx = NmmAddonContextFactory
                .getNmmAddonContextFactory().getNmmAddonContext();

        Map sessionMap = nmmCtx.getSessionMap();
        ControllerData cd = this.getControllerData();

        FormData fd = cd.getCardForm();
        // The default card id is set before the populate check. It remains in place when populate
        // is false or when the cascade type matches none of the three branches.
        this.setCardId("powerSettings");
        // Unless executeSave has set populate, the card keeps its id and no device lookup happens.
        if (!populate) {
            logger.log(Level.FINEST, "exit without populate");
            return;
        }

        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");

        List targetResourceList = cd.getTargetResourceList();

        String[] id = Utils.stringParseByAnyChar(
                (String) targetResourceList.get(0), ',');
        String[] id1 = Utils.stringParseByAnyChar(
                (String) targetResourceList.get(1), ',');

        List outletList = new ArrayList();

        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(ipAddress);
        ipduTO.setPort(Integer.parseInt(id[0]));

        OutletTO outletTO = new OutletTO();
        outletTO.setOutletNumber(Integer.parseInt(id1[0]));
        String outletTargetName = "";
        // The outlet's display name is optional and taken from the second comma field of the
        // outlet resource; it defaults to empty.
        if (id1.length > 1) {
            outletTargetName = id1[1];
        }

        outletList.add(outletTO);
        String dsviewOutletName = "";
        try {
            IpduFacade ipduFacade = IpduFactory.createIpdu();
            ipduTO = ipduFacade.getIpduInformation(ipduTO, outletList);

            IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduTO.getIpduCascadeList()
                    .get(Integer.parseInt(id[4]) - 1);
            // Stored in the session for this card.
            sessionMap.put("ipduCascadeTO", ipduCascadeTO);
            ipduTO.setName(ipduCascadeTO.getIpduName());
            ipduTO = ipduFacade.getOutletInformation(ipduTO, outletTO);
            outletTO = (OutletTO) ipduTO.getOutletList().get(0);
            // The fetched outlet is kept in the session under its own key.
            sessionMap.put("outletTOSocketSettings", outletTO);

            if ("Cyclades".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
                // for PM IPDU populate PM
                this.setCardId("socketSettings");
                // The form is read again after the card id changes, and that form is the one
                // filled.
                fd = cd.getCardForm();
                populatePM(fd, outletTO);
            } else if ("SPC".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
                // for SPC IPDU populate SPC
                this.setCardId("socketSettingsSPC");
                fd = cd.getCardForm();
                populateSPC(fd, outletTO, outletTargetName);
            } else if ("ServerTech".equalsIgnoreCase(ipduCascadeTO
                    .getIpduType())) {
                // for servertech IPDU populate Sentry
                this.setCardId("socketSettingsSentry");
                fd = cd.getCardForm();
                populateSentry(fd, outletTO, outletTargetName);
            }

        } catch (ApplicationException e) {
            logger.log(Level.SEVERE, "Unable to populate Socket settings", e);
            this.addErrorMesssage("controller.socketsettings.populatecard.error", e);
        }
    }

    private void populatePM(FormData fd, OutletTO outletTO) {
        fd.setPropertyValue("socketName", outletTO.getName());
        // The numeric interval is shown as its string form; for example, 1.5 becomes "1.5".
        fd.setPropertyValue("socketInterval", outletTO.getInterval() + "");

    }

    private void populateSPC(FormData fd, OutletTO outletTO, String dsviewOutletName) {
        // fill up the information
        fd.setPropertyValue("powerAppliance", outletTO.getName());
        // The value shown here is the outlet name taken from the target resource, not a name
        // looked up elsewhere.
        fd.setPropertyValue("powerDSView", dsviewOutletName);

        Map loadCurrentOption = new HashMap();
        // populates Minimum ON
        loadCurrentOption = getOptionValues("form.power.socket.settings.minimumon.option");
        fd.getPropertyOptionsMap("minimumOn").putAll(loadCurrentOption);
        fd.setPropertyValue("minimumOn", outletTO.getMinimumOn());

        // populates minimum off

        fd.getPropertyOptionsMap("minimumOff").putAll(loadCurrentOption);
        // Minimum off reuses the option list loaded for minimum on.
        fd.setPropertyValue("minimumOff", outletTO.getMinimumOff());

        // populates wake option
        loadCurrentOption = getOptionValues("form.power.socket.settings.wakeupspc.option");
        fd.getPropertyOptionsMap("wake").putAll(loadCurrentOption);
        fd.setPropertyValue("wake", outletTO.getWakeupState());
    }

    private void populateSentry(FormData fd, OutletTO outletTO, String dsviewOutletName) {
        // fill up the information

        fd.setPropertyValue("powerAppliance", outletTO.getName());
        fd.setPropertyValue("powerDSView", dsviewOutletName);

        Map loadCurrentOption = new HashMap();

        // populates wake option
        loadCurrentOption = getOptionValues("form.power.socket.settings.wakeup.option");
        fd.getPropertyOptionsMap("wake").putAll(loadCurrentOption);
        fd.setPropertyValue("wake", outletTO.getWakeupState());

        // The post-on delay is a plain value with no option list.
        fd.setPropertyValue("post", outletTO.getPostOnDelayTime());
    }
}
