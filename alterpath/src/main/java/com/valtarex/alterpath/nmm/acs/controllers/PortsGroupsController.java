/*
 * Wizard step that, once default validation passes, moves on only when the deck's "namePrompt"
 * property is non-empty, otherwise showing the "failed" card.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;

public class PortsGroupsController extends WizardController {
    public void executeNextOnSecondProperties() {
        ControllerData cd = getControllerData();
        
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0) {
            String val = cd.getDeckForm().getPropertyValue("namePrompt");
            // A null or empty name both lead to the "failed" card. Validation errors leave the
            // card unchanged.
            if (val != null && val.length() != 0) {
                cd.performDefaultCardTransition();
            } else {
                cd.setCardId("failed");
            }
        }
    }
}
