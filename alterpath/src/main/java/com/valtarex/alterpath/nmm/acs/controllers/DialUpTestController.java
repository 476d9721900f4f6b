/*
 * Runs the dial-up connection test step of a wizard. On Next from the welcome card it asks
 * DialUpManager to test a session for the appliance described in the controller entity map and, if
 * the test succeeds, moves to the default next card. Any failure switches to the
 * testDialUpConnectionError card, with a notice naming the appliance and the number dialled.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DialUpTestController
    extends WizardController    
{
    private static Logger logger = LoggerUtil.getLogger();

    public void populateCard(){
    }

    public void executeNextOnTestDialUpConnectionWelcome(){
	logger.info("executeNextOnTestDialUpConnectionWelcome");
	ControllerData cd = getControllerData();
	Map entity = cd.getControllerEntityMap();
	try {
	    // A non-null return is the failure reason; null means the test passed.
	    String failReason = DialUpManager.getInstance().testDialupSession(entity);
	    if (failReason != null) {
		logger.severe("error in testDialupSession - " + failReason);
		cd.setCardId("testDialUpConnectionError");
		showErrorMessage(cd);
		// Returning skips the default transition, so the error card set above stays shown.
		return;
	    }
	}catch ( DSViewException ex ) { 
	    logger.log(Level.SEVERE,"error in testDialupSession",ex);
	    cd.setCardId("testDialUpConnectionError");
	    showErrorMessage(cd);
	    // After the error card is prepared, the checked exception is rethrown unchecked; runtime
	    // exceptions are rethrown as they are.
	    throw new RuntimeException("error in testDialupSession", ex);
    	} catch (RuntimeException ex) {
	    logger.log(Level.SEVERE,"error in testDialupSession",ex);
	    cd.setCardId("testDialUpConnectionError");
	    showErrorMessage(cd);
    	    throw ex;
	}
	cd.performDefaultCardTransition();
    }

    private void showErrorMessage(ControllerData cd){
	Map entity = cd.getControllerEntityMap();
	BaseController bc = new BaseController();
	// The arguments fill the notice pattern in order: appliance name first, phone number second.
	MessageFormat notice = new MessageFormat(bc.loadKeyFromNNMProperty("form.dialUp.failed.notice"));
	String applianceName = (String)entity.get("AvctName");
	// Without an AvctName entry, the generic appliance label from the properties is used.
	applianceName = ( applianceName == null )?bc.loadKeyFromNNMProperty("appliance"):applianceName;
	String phone = getAppliancePhoneNumber(entity);
	Object[] applianceNameAndPhone = { applianceName, phone };
	cd.getCardForm().setPropertyValue("failNotice", notice.format(applianceNameAndPhone));
    }

    private String getAppliancePhoneNumber(Map map){
	Map dialConfig = DialUpManager.getInstance().loadDialUpConfiguration(map);
	String prefix = (String)dialConfig.get("AvctServerDialupPrefix");
	String number = (String)dialConfig.get("AvctUnitModemNumber1");
	if (prefix != null){
	    // With prefix "9" and number "1234" the result is "9 1234"; with no prefix, the number is
	    // returned alone.
	    number = prefix + " " + number;
	}
	return number;
    }

}
