/*
 * Backs the authentication type card for an appliance. populateCardImpl fills the options of the
 * enable field from resource keys and its value from the device through AcsFacade, and executeSave
 * sends the chosen value back the same way. Both wrap the controller's unit in an AcsUnitUCTO, and
 * facade failures become form error messages instead of propagating.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.AuthenticationTypeController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsAuthTypeController extends AuthenticationTypeController{

   private static Logger logger = LoggerUtil.getLogger();

   public void executeSave(){
      logger.info("Authentication Type executeSave()...");

      // Nothing is saved unless the inherited form check passes.
      if(checkData()){

         // deal with valid data
         ControllerData cd = getControllerData();
         FormData fd = cd.getCardForm();
         AcsFacade acsFacade = AcsFacade.getInstanceAcs();
         try {
            AuthenticationTypeTO authenticationType = new AuthenticationTypeTO();
            // The submitted value of the enable field is stored as the authentication type.
            String enable = fd.getPropertyValue("enable");
            authenticationType.setAuthenticationType(enable);
            
            AcsUnitUCTO acs=new AcsUnitUCTO(super.getUnit());
            acs.setAuthenticationType(authenticationType);
            acsFacade.saveAuthenticationType(acs);
           
         } catch(ApplicationException ex) {
            logger.log(Level.SEVERE, "Unable to save Authentication Node ", ex);
            addErrorMesssage(
               "form.authenticationType.error.unable.to.save",
               ex);
         }
      }//if checkData()
   }

   public void populateCardImpl(){
      logger.info("Acs Authentication types populate card()....");
      setCardId("authenticationType");
      ControllerData cd = getControllerData();
      String cardId = cd.getControlId();
      FormData fd = cd.getCardForm();
      String deckId = cd.getDeckId(); 

      AcsFacade acsFacade = AcsFacade.getInstanceAcs();
      AuthenticationTypeTO AuthType = null;
               
      // Only the authenticationType deck is filled; any other deck id leaves the form untouched
      // and only logs.
      if("authenticationType".equals(deckId) ) {
         try {
            Map option = new HashMap();
            option = getOptionValues("form.authenticationType.enable");
            // The option labels for enable are merged into the form's map for that field, then the
            // device's current type is set as its value.
            fd.getPropertyOptionsMap("enable").putAll(option);
            AuthType = acsFacade.getAuthenticationType(new AcsUnitUCTO(super.getUnit()));
            fd.setPropertyValue("enable",AuthType.getAuthenticationType());
         } catch(ApplicationException ex) {
            logger.log(Level.SEVERE, "Unable to save Authentication Node ", ex);
            addErrorMesssage(
               "form.authenticationType.error.unable.to.populate",
               ex);
         }

      } else {
         logger.info("authenticationType deck id not found in plug in xml ");
      }
   }

}
