/*
 * Reads and writes a unit's daemon service on/off setting through the "daemonService" form card.
 * populateCardImpl fetches the setting from the unit facade and fills the "enable" property and
 * its option list, but only when the current deck id is "daemonService". executeSave first runs
 * checkData, turns the form value into a DaemonServiceTO, attaches it to the unit and saves it,
 * then requests a flash write. Facade failures in either direction are logged and reported through
 * addErrorMesssage; they are not rethrown.
 */
package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.DaemonServiceTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DaemonServiceController extends BaseController {
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Being protected, this can be overridden by a subclass to supply another facade; both card
     * methods obtain the facade only through it.
     */
    protected CycUnitFacade getUnitFacade() {
        return CycUnitFacade.getInstance();
    }

    /**
     * Runs the card's default validation and, if the error count is then non-zero, adds one more
     * message without a field name and returns false, which makes executeSave stop before building
     * anything.
     */
    public boolean checkData() {
        logger.info("DaemonService Controller CheckData ()");

        ControllerData cd = getControllerData();

        cd.performDefaultCardValidation();

        // The count covers every error on cd, including any recorded before this call, not just
        // those from this validation.
        if (cd.getErrorCount() != 0) {
            cd.addError((String) null,
                    "could not manage Service properly");
            return false;
        }
        return true;
    }

    public void executeSave() {
        logger.info("Service saveDaemonService()...");

        if (!checkData()) {
            return;
        }

        ControllerData cd = getControllerData();

        FormData fd = cd.getCardForm();

        CycUnitFacade cycFacade = getUnitFacade();
        try {
            DaemonServiceTO daemonService = new DaemonServiceTO();

            String enable = fd.getPropertyValue("enable");

            // Only a missing value or "false" in any letter case disables the service; any other
            // text enables it, so "FALSE" gives false but "off" or "" gives true.
            if (enable == null || enable.equalsIgnoreCase("false")) {
                daemonService.setIsServiceEnabled(false);
            } else {
                daemonService.setIsServiceEnabled(true);
            }
            UnitUCTO ucto = getUnit();
            // The DaemonServiceTO travels to the facade attached to the unit from getUnit.
            ucto.setDaemonService(daemonService);
            cycFacade.saveDaemonService(ucto);
            // Reached only when saveDaemonService returned without an exception, so a failed save
            // never requests a flash write.
            this.setSaveToFlashRequired();
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "could not save DService system ", ex);
            this.addErrorMesssage("form.authentication.error.unable.to.save",
                    ex);
        }
      
    }

    // populate the card from server to client
    protected void populateCardImpl() {
        logger.info("DService populate card()....");

        this.setCardId("daemonService");

        ControllerData cd = getControllerData();
        cd.getControlId();
        FormData fd = cd.getCardForm();

        String deckId = cd.getDeckId();
        CycUnitFacade cycFacade = getUnitFacade();
        DaemonServiceTO DService = null;
        // With any other deck id the card id is still set but no values are fetched or filled.
        if ("daemonService".equals(deckId)) {

            try {

                DService = cycFacade.getDaemonService(this.getUnit());

            } catch (ApplicationException ex) {
                logger.log(Level.SEVERE, "Unable to get Daemon Service settings ",
                        ex);
                this.addErrorMesssage(
                        "form.daemonService.error.unable.to.populate", ex);
                // Returning here leaves the "enable" property and its options unset.
                return;
            }
            Map option = new HashMap();
            option = this.getOptionValues("form.daemonService.enable");
            // Options are merged into the existing map, so entries already there under other keys
            // are kept.
            fd.getPropertyOptionsMap("enable").putAll(option);
            // The boolean becomes "true" or "false", which executeSave reads back with the same
            // meaning.
            fd.setPropertyValue("enable",
                    String.valueOf(DService.getIsServiceEnabled()));
        } else {
            logger.info("daemonService deck id not found in plug in xml ");
        }

    }
}
