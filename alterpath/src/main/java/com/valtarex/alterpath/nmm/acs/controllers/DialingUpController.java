/*
 * Shows the failure notice for a dial-up attempt, taken from the NMM session map.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

import java.util.Map;
import java.util.logging.Logger;

public class DialingUpController extends BaseController {

    private static Logger log = LoggerUtil.getLogger();

    public DialingUpController() {
        // Turns off the inherited primary network check for this card.
        shouldCheckPrimaryNetwork(false);
    }
    
    public void populateCardImpl(){	
	NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
	Map sessionMap = nmmCtx.getSessionMap();
	// Removing the entry means the notice is shown only once; when none is stored, the field is
	// set to null.
	String notice = (String)sessionMap.remove("dialingUpFailed.failNotice");
	ControllerData cd = getControllerData();
	cd.getCardForm().setPropertyValue("failNotice", notice);
    }

}
