/*
 * Edits the appliance alert settings: an enable flag and up to ten alert strings held in the form
 * fields alertString1 to alertString10. populateCardImpl reads the unit's port information through
 * AcsFacade and copies the alert list into the fields. executeSave validates the form, builds an
 * AlertTO from the fields and merges it back through the facade. Facade failures are logged and
 * shown as form errors.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.form.AlertsForm;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertsController extends BaseController{

   private static Logger logger = Logger.getLogger(Utils.getClassName());

   public AlertsController(){
   }

   public void executeSave(){
      boolean isEnabled = false;
      ControllerData cd = getControllerData();
      // Default card validation runs first; the save goes ahead only if the error count is still
      // zero after the AlertsForm checks as well.
      cd.performDefaultCardValidation();
      logger.info("alert controller save()...");

      FormData fd = cd.getCardForm();
      //Code to check if any value in textbox is saved/modified
      if ("true".equals(fd.getPropertyValue("enableApplianceAlert"))){
         isEnabled=true;
      }

      AlertsForm form = new AlertsForm(cd) ;
      form.validate();
      if(cd.getErrorCount() == 0) {

         try {

            AlertTO alertTo = new AlertTO();
            String applianceAlert= fd.getPropertyValue("enableApplianceAlert");
            // Any value other than the string "true", including a missing one, disables alerts.
            boolean alertStatus=applianceAlert!= null && applianceAlert.equals("true");
            alertTo.setDsviewAlarmEnable(alertStatus);
            List alerts= new ArrayList();
            //Code to loop through the 10 text boxes only if either new values are entered or saved values exists
            if(alertStatus|| isEnabled ==true) {
              // Each field is added as read, so the list always has ten entries in field order,
              // blank ones included.
              for (int i=1; i<=10; i++) {
                String alertstrg = fd.getPropertyValue("alertString"+i);
                 alerts.add(alertstrg);
              }
            }
            alertTo.setAlertList(alerts);

            AcsFacade acsFacade = AcsFacade.getInstanceAcs();
            acsFacade.mergeAlerts(new AcsUnitUCTO(super.getUnit()), alertTo);

            logger.info("save alerts ok ...");
         } catch(ApplicationException ex) {
            logger.log(Level.SEVERE, "unable to save Appliance alert", ex);

            addErrorMesssage(
               "form.alerts.error.unable.to.save",
               ex);
         }
      }//if(cd.getErrorCount() == 0)
   }// executeSave

   public void populateCardImpl(){
      logger.info("alert populate card()...");
      setCardId("alerts");
      ControllerData cd = getControllerData();
      FormData fd = cd.getCardForm();

      try {

         AcsFacade acsFacade = AcsFacade.getInstanceAcs();
         AcsUnitUCTO acs = new AcsUnitUCTO(super.getUnit());
         // Fills the unit object, including the appliance alert list read next.
         acsFacade.getPortsInformation(acs);

         AlertTO alertTo = acs.getApplianceAlertList();

         List alerts=alertTo.getAlertList();
         // Fields 1 to 10 map to list indexes 0 to 9: with three alerts, fields 1 to 3 get them
         // and fields 4 to 10 are cleared.
         for(int i =1;i<11;i++){
            if (alerts.size() >= i) {// To make sure no error message if there are fewer alerts than text boxes
               fd.setPropertyValue("alertString"+i,(String) alerts.get(i-1));// list index is zero based
            }else {
               fd.setPropertyValue("alertString"+i,"");
            }
         }
         //Show whether the appliance alert is enabled.
        fd.setPropertyValue("enableApplianceAlert",String.valueOf(alertTo.isDsviewAlarmEnable()));
      } catch(ApplicationException ex) {
         logger.log(Level.SEVERE, "Unable to populate Appliance Alert", ex);
         addErrorMesssage(
           "form.alerts.error.unable.to.populate",
            ex);
      }
   }
}
