/*
 * Fills and saves a card for an external modem port on a unit. populateCardImpl cuts a trailing
 * "SaveToFlash" from the card id and loads the fixed option lists through prePopulate. When the
 * unit's dial-up configuration reports analog mode, or no mode, it then copies the stored port
 * settings into the form; in any other case it swaps in a notice card. The speed field holds both
 * port and speed as "port:speed": getPortSpeedOptions builds these keys and getPortFromSpeedValue
 * splits them. executeSave refuses while dial-up is in use; otherwise it gathers every form
 * property, splits the speed value and passes the settings and port number to the upload manager.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.modem.ModemUploadManager;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalModemController extends BaseController {
    
    private static Logger log = LoggerUtil.getLogger();
    
    /**
     * Baud rates offered in the speed list, in ascending order; getPortSpeedOptions combines each
     * one with a port number into a "port:speed" key.
     */
    private static final List speedOptions = new ArrayList();
    static {
        speedOptions.add("300");
        speedOptions.add("1200");
        speedOptions.add("2400");
        speedOptions.add("4800"); 
        speedOptions.add("9600"); 
        speedOptions.add("14400");
        speedOptions.add("19200");
        speedOptions.add("28800");
        speedOptions.add("38400"); 
        speedOptions.add("57600"); 
        speedOptions.add("76800");
        speedOptions.add("115200");
        speedOptions.add("230400");
        speedOptions.add("460800"); 
        speedOptions.add("921600"); 
        
    }
    
    /**
     * Maps form option values to message keys; loadLocalOptinos turns these keys into localized
     * labels before they reach the form, as it also does for the parity and dcd maps.
     */
    private static final Map flowOptions = new HashMap();
    static {
        flowOptions.put("hard","form.port.communication.flow.option.hardware");
        flowOptions.put("soft","form.port.communication.flow.option.software");
        flowOptions.put("none","form.port.communication.flow.option.none");
    }
    
    /**
     * Data sizes and stop bits are shown as their own values, so prePopulate copies them to the
     * form without localizing them.
     */
    private static final Map dataSize = new HashMap();
    static {
        dataSize.put("5","5");
        dataSize.put("6","6");
        dataSize.put("7","7");
        dataSize.put("8","8");
    }
    
    private static final Map parityOptions = new HashMap();
    static {
        parityOptions.put("none","form.port.communication.parity.option.none");
        parityOptions.put("odd","form.port.communication.parity.option.odd");
        parityOptions.put("even","form.port.communication.parity.option.even");
        
    }
    
    private static final Map stopbits = new HashMap();
    static {
        stopbits.put("1","1");
        stopbits.put("2","2");
        
    }
    
    private static final Map dcdOptions = new HashMap();
    static {
        dcdOptions.put("0","form.port.communication.dcd.option.off");
        dcdOptions.put("1","form.port.communication.dcd.option.on");
       
    }

    /**
     * Default constructor.
     */
    public ExternalModemController() {
        log.fine("creating instance of ExternalModemController");
    }

    /**
     * Populates the external modem card with the unit's modem port settings.
     */
    public void populateCardImpl() {
        ControllerData cd = getControllerData();
        String cardId = cd.getCardId();
        // Card ids ending in "SaveToFlash" use this card with the suffix cut off, e.g.
        // "modemSaveToFlash" becomes "modem"; because the test is index > 0, an id that is only
        // the suffix stays unchanged.
        int index = cardId.lastIndexOf("SaveToFlash");
        if(index > 0) {
            cardId = cardId.substring(0, index);
        }
        setCardId(cardId);
        
        FormData fd = cd.getCardForm();
        
        // The option lists are filled before the populate check, so they are present even when
        // populate is false and stored values are not loaded.
        prePopulate(fd);
        if(populate) {
        	ModemUploadManager manager = ModemUploadManager.getInstance();
        	Map dialupConfigMap = null;
                Map entity = cd.getControllerEntityMap();
                 try
                { 
                    // Read the unit dial-up configuration
                    dialupConfigMap = getDsViewInstace().getDialupManagerService().getDialConfiguration(entity);             
                } catch (DSViewException ex)
                {
                    // A DSView failure here is rethrown unchecked instead of being shown as a card
                    // error.
                    throw new RuntimeException(ex);
                }           
                  
            // check the DSView modem mode
            Object mode = dialupConfigMap.get("AvctUnitModemMode");
            // A missing mode counts as analog; otherwise only the value "1" does, and any other
            // mode leads to the not-configured notice.
            boolean isDsViewModeAnalog = mode ==null || "1".equals(mode.toString());
            if(isDsViewModeAnalog) {
                try {
                    Map settings = manager.getDSViewExtenalModemPortSettings(getUnit());
                    Set props = fd.getPropertyNames();
                    // Settings without a "modemPort" entry mean the unit has no external modem
                    // port configured.
                    if(settings.containsKey("modemPort")) {
                        String prop;
                        for(Iterator iter = props.iterator(); iter.hasNext();) {
                            prop = (String) iter.next();
                            // Every form property gets whatever the settings hold for it, or null
                            // when the settings have no such entry.
                            fd.setPropertyValue(prop, (String)settings.get(prop));
                        }	                 
                        Map speedOptions = fd.getPropertyOptionsMap("speed");
                        // The speed list is filled here only if prePopulate left it empty, which
                        // happens when the form held no speed value yet.
                        if(speedOptions.isEmpty()) {	
                            speedOptions.putAll(getPortSpeedOptions((String) settings.get("modemPort")));	
                        }
                        // Selects the option whose key matches the stored port and speed, e.g.
                        // port 2 at 9600 gives "2:9600".
                        fd.setPropertyValue("speed",(String) settings.get("modemPort") + ":" + settings.get("speed"));
                    } else {
                        setExternalModemPortNotConfiguredMessage(cd);            
                    }	            
                } catch (ApplicationException ex) {
                    // there was an error reading the modem port settings
                    addErrorMesssage("form.dialup.externalModem.populate.error", ex);	            
                }
            }
            else
            {
                // Any mode other than analog shows the same notice as an unconfigured port.
                setExternalModemPortNotConfiguredMessage(cd);  
            }
        }
    }
    
    public void executeSave() {
        ControllerData cd = getControllerData();
         Map entity = cd.getControllerEntityMap();
        // Saving is refused with an error while the unit is being used over dial-up.
        if(DialUpManager.getInstance().isUsingDialUp(entity)) {
         	addErrorMesssage("form.dialup.externalModem.save.usingDialUp");
        } else {
            // Clears the base-class populate flag, so a later populateCardImpl on this instance
            // keeps the submitted values instead of loading stored ones.
            populate = false;
            FormData fd = cd.getCardForm();
            Set props = fd.getPropertyNames();
            Map settings = new HashMap();
            String prop;
            for(Iterator iter = props.iterator(); iter.hasNext();) {
                prop = (String) iter.next();
                settings.put(prop, fd.getPropertyValue(prop));            
            }
            String speed = (String) settings.get("speed");
            // The speed value is "port:speed", e.g. "3:115200" yields port 3 and speed "115200"; a
            // value with no colon, or one that starts with a colon, saves nothing.
            int index = speed != null ? speed.indexOf(":") : -1;
            if(speed != null && index > 0) {
                // parseInt throws NumberFormatException if the text before the colon is not a
                // number.
                int port = Integer.parseInt(getPortFromSpeedValue(speed));
                speed = speed.substring(index +1);
                settings.put("speed",speed);
                // getPortSpeedOptions uses port 0 when no port is known, so port 0 is not saved.
                if(port != 0) {
                    ModemUploadManager manager = ModemUploadManager.getInstance();
                    try {
                         
                         // The current dial-up configuration is read again and passed to the
                         // manager together with the settings.
                         Map dialupConfigMap = getDsViewInstace().getDialupManagerService().getDialConfiguration(entity);                
                    	manager.saveDSViewExtenalModemPortSettings(getUnit(),settings,port,dialupConfigMap);
                        
                    } catch(ApplicationException ex) {
                        addErrorMesssage("form.dialup.externalModem.save.error", ex);
                        // An application error is logged and shown on the card; a DSView error is
                        // shown and then rethrown unchecked.
                        log.log(Level.SEVERE,"error in executeSave for external modem",ex);
                    }
                    catch(DSViewException ex) {
                        addErrorMesssage("form.dialup.externalModem.save.error", ex);
                        throw new RuntimeException(ex);
                    }
                }
            }        
       }
    }
        
    
    /**
     * Replaces the card with the dynamicNotice card and fills its text from the localized notice
     * message.
     */
    public void setExternalModemPortNotConfiguredMessage(ControllerData cd) {
        cd.setCardId("dynamicNotice");
        cd.getCardForm().setPropertyValue("dynamicNotice", 
                                          loadKeyFromNNMProperty("form.dialup.externalModem.notice"));
    }
        
    /**
     * Adds options to each choice field's existing map, so a key that is already there is
     * overwritten. The speed list is built only when the form already holds a speed value, and
     * that value's port part is also copied into modemPort.
     */
    public void prePopulate(FormData fd) {
        fd.getPropertyOptionsMap("dcd").putAll(loadLocalOptinos(dcdOptions));
        String speed = fd.getPropertyValue("speed");
        if(speed != null && speed.length() > 0) {
            fd.getPropertyOptionsMap("speed").putAll(getPortSpeedOptions(fd.getPropertyValue("speed")));
            fd.setPropertyValue("modemPort",getPortFromSpeedValue(fd.getPropertyValue("speed")));
        }
        fd.getPropertyOptionsMap("datasize").putAll(dataSize);                                   
        fd.getPropertyOptionsMap("stopbits").putAll(stopbits);                                   
        fd.getPropertyOptionsMap("parity").putAll(loadLocalOptinos(parityOptions));                                   
        fd.getPropertyOptionsMap("flow").putAll(loadLocalOptinos(flowOptions));                                   
       
    }
    
    /**
     * Returns a new map with the same keys, whose values are the localized strings for the message
     * keys; the static maps are not changed.
     */
    private Map loadLocalOptinos(Map localKeyMap) {
        Map map = new HashMap();
        Map.Entry entry;
        for(Iterator iter = localKeyMap.entrySet().iterator();iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            map.put(entry.getKey().toString(),loadKeyFromNNMProperty(entry.getValue().toString()));
        }
        return map;
    }
    
    /**
     * Makes one "port:speed" key per baud rate, mapped to the bare speed for display. With no data
     * the port is "0", giving "0:300" to "0:921600"; a bare port "2" from the settings gives
     * "2:300" to "2:921600".
     */
    private Map getPortSpeedOptions(String data) {
        String port = null;
        if(data == null || data.length() == 0) {
            port = "0";
        } else {
            port = getPortFromSpeedValue(data);
        }
        String speed;
        Map speedOptins = new HashMap();
        for(Iterator iter = speedOptions.iterator(); iter.hasNext();) {
            speed = (String) iter.next();
            String portAndSpeed = port + ":" + speed;
            speedOptins.put(portAndSpeed,speed);
        }
        return speedOptins;
    }
    
    /**
     * Returns the text before the first colon, or the whole string when there is no colon or it
     * comes first, so "2:9600" and "2" both give "2"; the argument must not be null.
     */
    private String getPortFromSpeedValue(String speed) {
        int inx = speed.indexOf(":");
        if(inx > 0) {
            speed = speed.substring(0,inx);
            return speed;
        } else {
            return speed;
        }
    }
}
