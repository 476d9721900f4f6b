package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

import java.util.logging.Logger;

/**
 * Card controller with no data to load. Only validation happens here.
 */
public class AuthenticationTypeController extends BaseController {
    /**
     * Variable used for logging any critical information.
     */
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * returns the UnitFacade. Pay attention in order to get the InstanceAcs
     * when needed.
     * 
     */
    protected CycUnitFacade getUnitFacade() {
        return CycUnitFacade.getInstance();
    }

    /**
     * Called by the framework to load the card data.
     * 
     */
    @Override
    protected void populateCardImpl() {

    }

    /**
     * Runs the default card validation and reports a generic error if it fails.
     */
    public boolean checkData() {
        logger.info("AuthenticationType Controller CheckData ()");

        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();
        // Any error from the default validation adds one generic card-level error (with a null
        // field) and makes the check fail.
        if (cd.getErrorCount() != 0) {

            cd.addError(null, "could not manage Service properly");
            return false;
        }
        return true;
    }
}
