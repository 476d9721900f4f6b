/*
 * A wizard controller that starts a flash update on the target unit when the user presses next on
 * the flashUpdateSaveToFlash card. If the update fails with an application error, the error is
 * logged and added to the card as localized text. The base wizard's execute runs afterwards in
 * every case, whether or not the update succeeded.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.common.DSViewHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FlashUpdateController extends WizardController
{    
    private static Logger logger = LoggerUtil.getLogger();
    
    /** Creates a new instance of FlashUpdateController */
    public FlashUpdateController()
    {        
    }

    /**
     * Only logs the card id; nothing is filled into the card.
     */
    public void populateCard()
    {
        ControllerData cd = getControllerData();
        logger.finer("populateCard " + cd.getCardId());
    }
    
    public void execute()
    {
        ControllerData cd = getControllerData();
        // The level check avoids building the message string when FINE logging is off.
        if(logger.isLoggable(Level.FINE))
        {
            logger.log(Level.FINE, "execute " + cd.getCardId()+" - "+cd.getControlId());        
        }
        
        // Only the next control on this one card starts the update; every other card or control
        // goes straight to the base wizard.
        if("flashUpdateSaveToFlash".equals(cd.getCardId()) && "next".equals(cd.getControlId()))
        {
            AcsFacade acs = AcsFacade.getInstanceAcs();
                        
            try
            {
                // get the selected unit
                UnitUCTO unit = NmmHelper.convertUnitEntityMapShallow(cd.getTargetEntityMap());
                acs.flashUpdate(unit);
            }
            catch (ApplicationException ex)
            {
                logger.log(Level.SEVERE, "erro running flash update", ex);
                
                // Loading the localized error text can itself fail; that failure is only logged,
                // so execute still reaches super.execute.
                try
                {
                    DSViewHelper helper = DSViewHelperFactory.getInstance();
                    
                    // set error                    
                    String localizeText = helper.getDSViewInterface().getUtilityService().getResource("tool.flashUpdate.wizard.result.error.lable");
                    cd.addError(null, localizeText);
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "unable to load localized text", e);
                }
            }                
        }
    
        // Runs for every card and control, including after a failed update.
        super.execute();
    }
}
