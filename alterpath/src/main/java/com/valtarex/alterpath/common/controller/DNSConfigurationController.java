/*
 * Handles the DNS configuration card. populateCardImpl loads the unit's current DNS servers and
 * domain into the form. executeSave checks the two server addresses, which must differ and be
 * usable for this entity, and then passes them with the domain to CycUnitFacade.updateDNSInfo. A
 * failed save sets the inherited populate flag to false, so the next populate leaves the form as
 * entered once and then resets the flag.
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

import java.util.logging.Level;
import java.util.logging.Logger;

public class DNSConfigurationController extends BaseController 
{

    private static Logger logger = LoggerUtil.getLogger();

    @Override
    public void executeSave()
    {

        
        ControllerData cd=getControllerData();
        FormData fd=cd.getCardForm();

        logger.info("IPv4 configuration controller save()...");


        // Skips saving when errors are already recorded on the card.
        if (cd.getErrorCount()==0) {

            CycUnitFacade cycFacade =  CycUnitFacade.getInstance();
            try
            {
                // Reset at the start so a successful save is followed by a normal reload.
                populate = true;
                
                UnitUCTO unit = getUnit();
                // The new unit carries only the edited values, while the unit read from the entity
                // identifies the target.
                UnitUCTO nunit = new UnitUCTO();
                nunit.setDnsServer1IP(fd.getPropertyValue("dnsServer1"));
                nunit.setDnsServer2IP(fd.getPropertyValue("dnsServer2"));
 
                // two blank servers are not duplicates
                if ( fd.getPropertyValue("dnsServer1").trim().length()>0
                        && fd.getPropertyValue("dnsServer1").equalsIgnoreCase((fd.getPropertyValue("dnsServer2")))) {
                    // The comparison ignores case, and the duplicate error is added to both
                    // fields.
                    String localText = loadKeyFromNNMProperty("form.snmp.error.duplicate.manager.ip");
                    cd.addError("dnsServer1",localText);
                    cd.addError("dnsServer2",localText);
                    return;
                }
                if (nunit.getDnsServer1IP().trim().length()>0) {    
                    // Usability is judged against the controller entity map; the first unusable
                    // server stops the save with a field error.
                    IPAddressUsable ipu = new IPAddressUsable(nunit.getDnsServer1IP(), cd.getControllerEntityMap());                            
                    if (!ipu.isUsable()) { 
                        addErrorMesssage("dnsServer1","form.snmp.error.ip.invalid");
                        return;
                    }                    
                }

                if (nunit.getDnsServer2IP() != null && nunit.getDnsServer2IP().trim().length()>0) {
                    IPAddressUsable ipu = new IPAddressUsable(nunit.getDnsServer2IP(), cd.getControllerEntityMap());                            
                    if (!ipu.isUsable()) { 
                        addErrorMesssage("dnsServer2","form.snmp.error.ip.invalid");
                        return;
                    }
                    
                }

                nunit.setDnsDomain(fd.getPropertyValue("dnsDomain"));
                // The unit is marked dirty before updateDNSInfo runs, so the mark stays even when
                // the update throws.
                setSaveToFlashRequired();
                cycFacade.updateDNSInfo(unit,nunit);
                logger.info("save dns done");
                
            }
            catch (NetworkLostException e)
            {
                logger.log(Level.SEVERE,"unable to get network settings",e);
                // Keeps the next populate from overwriting the form while the error is shown.
                populate = false;
                addErrorMesssage("form.network.error.loss.communication",e);
            }
            catch (ApplicationException ex)
            {
                logger.log(Level.SEVERE,"unable to save network settings",ex);
                populate = false;
                addErrorMesssage("form.network.error.unable.to.save",ex);
            }
            
        }
    }
    
        
    @Override
    protected void populateCardImpl() 
    {

        logger.info("DNS configuration populate card()...");
        // After a failed save, one populate is skipped and the flag is re-armed.
        if (!populate)
        {
            populate = true;
            return;
        }

        // setCardId may append the save-to-flash suffix.
        setCardId("dnsConfiguration");

        ControllerData cd = getControllerData();

        // Loading is skipped while errors are present, so the user's input stays visible.
        if( cd.getErrorCount() == 0 ) 
        {

            FormData fd=cd.getCardForm(); 
            try
            {
                CycUnitFacade cycFacade = CycUnitFacade.getInstance();
                // Reads fresh network info from the unit instead of the entity map values.
                UnitUCTO unit = cycFacade.getNetworkInfo(getUnit());
                fd.setPropertyValue("dnsServer1", unit.getDnsServer1IP());
                fd.setPropertyValue("dnsServer2", unit.getDnsServer2IP());
                fd.setPropertyValue("dnsDomain", unit.getDnsDomain());
            }
            catch (ApplicationException ex)
            {
                logger.log(Level.SEVERE,"unable to get dns settings",ex);
                addErrorMesssage("form.network.error.unable.to.populate",ex);
            }
        }
    }
}
