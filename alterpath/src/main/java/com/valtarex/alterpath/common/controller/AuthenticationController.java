/*
 * Form controller that edits up to four authentication server addresses held in the form
 * properties ipaddress0 to ipaddress3. executeSave reads the fields, normalizes and validates each
 * one, and flags invalid or duplicate entries on that field's index. Only when the form has no
 * errors does it send the list to the unit facade. populateCardImpl loads the saved servers back
 * into the same properties in order, but skips this right after a save so the submitted values
 * stay on the form.
 */
package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AuthenticationServerUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticationController extends BaseController {

	private static Logger logger = LoggerUtil.getLogger();			


    /**
     * Number of form fields read on save, numbered from 0.
     */
    private static final int NUMBER_OF_MANAGERS = 4;

    private static final String MANAGER_IP_PREFIX = "ipaddress";


    /**
     * Clears populate first, so the populateCardImpl that follows a save returns early and the
     * submitted values, with any errors, stay on the form instead of being reloaded.
     */
    @Override
    public void executeSave() {
    	// do not populate do save
    	populate = false;
        ControllerData cd = getControllerData();

        logger.info("authentication controller save()...");
        List authentic = getAuthenticList(
        		MANAGER_IP_PREFIX,
                NUMBER_OF_MANAGERS,
                cd
                );
        List normalizedList = normalizeList(authentic, cd);
        // findDuplicates returns entries keyed by field index as a string; each key is parsed to
        // mark that field, e.g. key "2" flags ipaddress2.
        Map duplicatesMap = findDuplicates(normalizedList);

        // handle duplicates
        if(!duplicatesMap.isEmpty()) {
            String localText = loadKeyFromNNMProperty("form.snmp.error.duplicate.manager.ip");
            Iterator it = duplicatesMap.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry managerMap = (Map.Entry) it.next();
                int i = Integer.parseInt((String) managerMap.getKey());
                cd.addError(MANAGER_IP_PREFIX + String.valueOf(i), localText);
            }
        }

             // Errors from invalid addresses or duplicates block the save. Every normalized entry
             // is sent in field order, including empty strings for blank fields.
             if(cd.getErrorCount() == 0) {
                AuthenticationServerUCTO authSrv = null;
                List<AuthenticationServerUCTO> svrs = new ArrayList<AuthenticationServerUCTO>();
                boolean ipIsValid = true;

                for(Iterator iter = normalizedList.iterator(); iter.hasNext();) {
                    String ip = (String) iter.next();
                    authSrv = new AuthenticationServerUCTO();
                    authSrv.setAddress(ip);
                    svrs.add(authSrv);
                }

                CycUnitFacade acsFacade = getUnitFacade();
                try {
                    // The save receives a new UnitUCTO built from the current unit; a failure
                    // becomes a form error message.
                    acsFacade.saveAuthenticationServers(new UnitUCTO(getUnit()), svrs);
                } catch (ApplicationException e) {
                    logger.log(Level.SEVERE, "Could not save authentication information ", e);
                    addErrorMesssage("form.authentication.error.unable.to.save", e);
                }

            }
    }
    /**
     * <pre>
     *  gets the authentication server ips defined on the form
     *  Each property value on the form represents an authentication server with the name pattern ipaddress?number
     * </pre>
     */
    private List getAuthenticList(String property, int maxCount, ControllerData cd) {
        FormData fd = cd.getCardForm();
        List list = new ArrayList();
        String data = null;
        for(int count = 0; count < maxCount; count++) {
            // A missing property becomes an empty string, so the list always has maxCount entries
            // and index i matches field ipaddress i.
            data = fd.getPropertyValue(property + count);
            list.add(data == null ? "" : data);
        }
        return list;
    }

    private List normalizeList(List list, ControllerData cd) {
        String localText = loadKeyFromNNMProperty("form.snmp.error.ip.invalid");
        IPAddressUsable ipAddressUsable;
        String ipAddress, normalizedAddress;
        List normalizedList = new ArrayList();
        int i = 0;
        for(Iterator iter = list.iterator(); iter.hasNext();) {
            ipAddress = (String) iter.next();
            // IPAddressUsable supplies both the normalized address, stored as empty when it has
            // none, and the usability check; the counter i keeps each error on the field it came
            // from.
            ipAddressUsable = new IPAddressUsable(ipAddress, cd.getControllerEntityMap());

            normalizedAddress = ipAddressUsable.getIpAddressValidation().getAddress();
            normalizedList.add(normalizedAddress != null ? normalizedAddress : "");
            if(!ipAddressUsable.isUsable()) {
                cd.addError(MANAGER_IP_PREFIX + String.valueOf(i), localText);
            }
            i++;
        }
        return normalizedList;
    }

    @Override
    protected void populateCardImpl() {

        logger.info("authentication DSView populate card()...");
        setCardId("authenticationDSView");
        if (!populate) {
        	if(logger.isLoggable(Level.INFO)) {
        		logger.log(Level.INFO, "populating without gettting the file because of the save");
        	}
	        return;
        }

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        try {
            CycUnitFacade acsFacade = getUnitFacade();
            List<AuthenticationServerUCTO> svrs = acsFacade.getAuthenticationServers(new UnitUCTO(getUnit()));

            Iterator<AuthenticationServerUCTO> i = svrs.iterator();
            int z = 0;
            // Servers fill ipaddress0, ipaddress1 and so on in the order the facade returns them.
            while(i.hasNext()) {
                AuthenticationServerUCTO svr = i.next();
                fd.setPropertyValue(MANAGER_IP_PREFIX + z, svr.getAddress());
                z++;
            }
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE, "Could not save authentication information ", ex);
            addErrorMesssage("form.authentication.error.unable.to.populate", ex);
        }
    }

    /**
     * Returns the unit facade.
     */
    protected CycUnitFacade getUnitFacade() {
        return CycUnitFacade.getInstance();
    }

	
}
