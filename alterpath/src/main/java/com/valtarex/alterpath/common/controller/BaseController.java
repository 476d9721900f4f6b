/*
 * Shared base for the deck controllers: it turns the controller entity map into a unit, localizes
 * keys through the DSView utility service, records localized errors on ControllerData and builds
 * option maps from plugin property files. The final populateCard gates every card on a dial-up
 * check. If neither dial-up nor the primary network works, it stores the deck label in the session
 * map, relabels the deck and redirects to the same card; when it later finds that stored label,
 * establishDialConnection restores the label and then dials or diverts to the "dialingUp" card.
 * Only when no dial-up step applies does it call populateCardImpl, which subclasses override.
 * Saving is split the same way: subclasses override executeSave, and the RAM-filesystem checks
 * decide whether the unit is marked dirty and whether the card id gains a "SaveToFlash" suffix.
 */
package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.common.utils.IPAddressValidation;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.common.PluginProperties;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.common.ErrorMessageHelper;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for the controllers.
 */

public class BaseController extends DeckController {

    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Shared between a subclass's save and populate steps; DNSConfigurationController sets it
     * false after a failed save so the next populate skips one reload and resets it.
     */
    protected boolean populate = true;

    /**
     * When true, populateCard runs the dial-up check before populateCardImpl; subclasses can
     * switch it off through the setter below.
     */
    private boolean shouldCheckPrimaryNetwork = true;
    
    protected void shouldCheckPrimaryNetwork( boolean check)
    {
        shouldCheckPrimaryNetwork = check;
    }
    
    /**
     * Runs the subclass save first and then asks the facade to save the configuration for the
     * unit; failures from getUnit or runSaveconf are only logged, so the caller gets no error.
     */
    public void executeSaveToFlash()
    {
        executeSave();
        CycUnitFacade fac = CycUnitFacade.getInstance();
        try
        {
            UnitUCTO unit = getUnit();
            fac.runSaveconf(unit);
        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE,"Unable to save to flash",ex);
        }
    }

    /**
     * Sends a one-element collection holding a single IpduTO built from the address and port; a
     * non-numeric port makes Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    public void saveToPdu(String ipAddress, String port) throws ApplicationException{
        try
        {
            IpduFacade ipdu = IpduFactory.createIpdu();
            Collection ipduCollection = new ArrayList();
            IpduTO ipduTO = new IpduTO();
            ipduTO.setIp(ipAddress);
            ipduTO.setPort(Integer.parseInt(port));
            
            ipduCollection.add(ipduTO);
            ipdu.saveToFlash(ipduCollection);
        }
        catch (ApplicationException e) {
            // Rewraps facade failures with the error key "controller.settings.executesave.error"
            // while keeping the original message.
            throw new ApplicationException(e.getMessage(),"controller.settings.executesave.error");
        }
    }
    
    public void executeSave()
    {
        // to be implemented on sub-class
    }
    
    /***************************************************************
     * METHOD: getUnit
     *
     * DESCRIPTION: Extract a UnitTO from the targeted Unit Entity Map.
     *
     * RETURNS: UnitUcto
     ***************************************************************/
    public UnitUCTO getUnit() throws ApplicationException{

        // Uses the controller entity rather than the target entity, and converts it shallowly
        // through NmmHelper.
        ControllerData cd=getControllerData();
        Map unitMap = cd.getControllerEntityMap();

        return NmmHelper.convertUnitEntityMapShallow(unitMap);
      }
    
    /***************************************************************
    * METHOD: isCalledByTarget
    *
    * DESCRIPTION: get whether the controller entity differs from the
    *              target entity.
    *
    * RETURNS: Boolean
    ***************************************************************/
   public boolean isCalledByTarget()
   {
       Map controller = getControllerData().getControllerEntityMap();
       Map target = getControllerData().getTargetEntityMap();
        // Map.equals compares every entry, so any difference between the two maps makes this
        // return true.
        return !controller.equals(target);
    }
    
    /***************************************************************
    * METHOD: isIPv6Supported
    *
    * DESCRIPTION: get whether the unit supports IPv6.
    *
    * RETURNS: Boolean
    ***************************************************************/    
    public boolean isIPv6Supported() {
        boolean hasIPv6Support = false;
        
        Map entityMap = getControllerData().getControllerEntityMap();

        // A missing "AvctExtendedProperties" sub-map or a missing "ipv6Support" entry leaves the
        // result false.
        Map configMap = (Map)entityMap.get("AvctExtendedProperties");

        if (configMap != null ) {
            String ipv6Support = (String)configMap.get("ipv6Support");
            if (ipv6Support != null) {
                // Boolean(String) is true only for "true" in any letter case; any other text such
                // as "yes" or "1" gives false.
                hasIPv6Support = new Boolean(ipv6Support);
            }
        }

        return (hasIPv6Support);
    }

    /**
     * returns true if filesystem is in RAM and a save to flash
     * is required.
     *
     * @return boolean
     */
    public boolean isSaveToFlashRequired()
    {
        // Without a RAM filesystem the facade is never asked and the answer is false.
        if (Environment.isFilesystemInRAM())
        {
            CycUnitFacade fac = CycUnitFacade.getInstance();
            try
            {
                UnitUCTO unit = getUnit();
                return fac.isSaveToFlashRequired(unit);
            }
            catch (ApplicationException ex)
            {
                logger.log(Level.SEVERE,"unable to check if save to flash is required",ex);
                addErrorMesssage("form.network.error.unable.to.populate",ex);
                // When the check fails, an error is added to the card and a save is assumed to be
                // needed.
                return true;
            }
        }
        return false;
    }

    /**
     * marks this unit as dirty (unsaved on flash).
     *
     */
    public void setSaveToFlashRequired()
    {
        // Marks the unit dirty only on a RAM filesystem; failures are logged and not reported to
        // the card.
        if (Environment.isFilesystemInRAM())
        {
            CycUnitFacade fac = CycUnitFacade.getInstance();
            try
            {
                UnitUCTO unit = getUnit();
                fac.setSaveToFlashRequired(unit);
            }
            catch (ApplicationException ex)
            {
                logger.log(Level.SEVERE,"Unable to save to flash",ex);
            }
        }
    }

    public void setCardId(String cardId)
    {
        // For example, "dnsConfiguration" becomes "dnsConfigurationSaveToFlash" while a save is
        // pending. A failed check also counts as pending, because isSaveToFlashRequired then
        // returns true and adds an error.
        if (Environment.isFilesystemInRAM() && isSaveToFlashRequired())
        {
            getControllerData().setCardId(cardId+"SaveToFlash");
        }
        else
        {
            getControllerData().setCardId(cardId);
        }
    }

    protected void setOptions(Map listData, String[] values)
    {
        // Each value serves as both key and display text, so equal values collapse into one entry
        // of the given map.
        for (int i = 0; i < values.length; i++)
        {
        listData.put( values[i], values[i]);
    }
    }





    public void printPropertyNames( FormData fd)
    {
        // Logs each property name and its values at info level, for inspecting form contents.
        Iterator iter = fd.getPropertyNames().iterator();

        while( iter.hasNext())
        {
            String szPropertyName = (String)iter.next();
            logger.info( "table prop=" + szPropertyName);
            logger.info( "table value=" + fd.getPropertyValues( szPropertyName));
        }
    }

    public final DSViewInterface getDsViewInstace() {
        DSViewInterface dsviewIntf = null;

        // Looks up the DSView interface through the factory on every call; nothing is cached.
        dsviewIntf = NmmAddonContextFactory.getNmmAddonContextFactory()
                .getNmmAddonContext().getDSView();

        return dsviewIntf;

    }

    /***************************************************************
     * METHOD: loadKeyFromNNMProperty
     *
     * DESCRIPTION: To load Key value from NNM properties file
     *
     * RETURNS: String
     ***************************************************************/
    public final String loadKeyFromNNMProperty(String key)
    {
        String localizedKey = null;
        try {
            DSViewInterface dsviewIntf = getDsViewInstace();
            localizedKey = dsviewIntf.getUtilityService().getResource(key);
        } catch (DSViewException exp) {
            logger.log(Level.SEVERE, "Unable to load "+key+" from nnm.properties ",exp);
        }
        // When the lookup fails or yields null, the key itself is returned, so the result is null
        // only for a null key.
        if (localizedKey == null) {
            localizedKey = key;
        }
        return localizedKey;
    }

    public String loadKeyFromNNMProperty(String key, String prefix) {
        String localizedKey = "";

        // A null key gives "" with no lookup; otherwise the prefix is joined with a dot, e.g. key
        // "ip" and prefix "form" look up "form.ip".
        if (key != null) {
            if (prefix != null) {
                key = prefix + "." + key;
            }
            localizedKey = loadKeyFromNNMProperty(key);
        }

        return localizedKey;
    }

    /**
     * Adds an error to the controller data
     */
    public void addErrorMesssage(String localizeStringKey, Throwable exception)
     {
        // The exception is dereferenced for its message at once, so it must not be null. The text
        // comes from the first that applies: the ErrorMessageHelper key when it differs from the
        // raw message, or else a non-empty error key (both only for ApplicationException); then
        // localizeStringKey's text followed by the raw message; and last the raw message alone.
        ControllerData cd = getControllerData();
         ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
         String tempKeyException = errorMessageHelper.getMessageKey(exception.getMessage());

         String exceptionKey = null;
         if(exception instanceof ApplicationException) {
           ApplicationException exp = (ApplicationException)exception;
           if (!tempKeyException.equals(exception.getMessage())) {
               exceptionKey=tempKeyException;
           }
           else {
             if (exp.getErrorKey()!=null && exp.getErrorKey().length()>0) {
               exceptionKey = exp.getErrorKey();
             }
           }
         }
         String localizeText = null;
         if (exceptionKey!=null) {
           localizeText = getLocalizeText(exceptionKey);
         }
         else if (localizeStringKey!=null) {
           localizeText = getLocalizeText(localizeStringKey);
           if (exception != null) {
             // For example, a plain ApplicationException with message "m" and no mapped or error
             // key, given "form.network.error.unable.to.save", yields that key's text, a space,
             // then "m".
             localizeText += " " + exception.getMessage();
           }
         }
         else {
           localizeText = exception.getMessage();
         }

         // Lookups fall back to their key, so localizeText is null only when no key applied and
         // the exception message is null; that case is logged and turned into a RuntimeException.
         if (localizeText != null)
             cd.addError(null, localizeText);
         else {
             logger.severe("key="+localizeStringKey + " is missing the resource files.");
             throw new RuntimeException("key="+localizeStringKey + " is missing the resource files.");
         }
     }

    private String getLocalizeText(String localizeStringKey)
    {
        String localizeText = loadKeyFromNNMProperty(localizeStringKey);
        return localizeText;
    }
    /**
     * Picks a plugin property file from substrings of the entity's "AvctType", and the first match
     * wins. "KvmNet" and "Ts" are case-sensitive, while "onsite" and "avctacs5" are tested on the
     * lower-cased type, so "AvctTs3000" maps to ts.properties. It expects the type entry to be
     * present whenever the entity map exists.
     */
    public Map getOptionValues(String comboObjectName) {
        String unitType= null;
        ControllerData cd=getControllerData();
        if(cd!=null) {
            Map unitMap = cd.getControllerEntityMap();
            if(unitMap!=null) {
                unitType = unitMap.get("AvctType").toString();
            }
        }

        if(unitType!=null) {
            if(unitType.indexOf("KvmNet")>=0) {
                return getOptionValues("com/valtarex/alterpath/nmm/kvm/resource/kvm.properties",comboObjectName);
            }
            if(unitType.indexOf("Ts")>=0) {
                return getOptionValues("com/valtarex/alterpath/nmm/ts/resource/ts.properties",comboObjectName);
            }
            if(unitType.toLowerCase().indexOf("onsite")>=0) {
                return getOptionValues("com/valtarex/alterpath/nmm/onsite/resource/onsite.properties",comboObjectName);
            }
            if(unitType.toLowerCase().indexOf("avctacs5")>=0) {
                return getOptionValues("com/valtarex/alterpath/nmm/acs5000/resource/acs5000.properties",comboObjectName);
            }
        }
        // Fallback for unmatched or unknown types: the default PluginProperties file is scanned
        // instead.
        Map optionMap = new HashMap();
        try {
            PluginProperties pluginProp = new PluginProperties();
            pluginProp.load();
            Enumeration propValues = pluginProp.propertyNames();
                while(propValues.hasMoreElements()) {
                    String propertyName = propValues.nextElement().toString();
                      // Matches the combo name anywhere in the property name; the option key is
                      // the text after the last dot, e.g. "form.port.speed.9600" with combo
                      // "speed" gives key "9600" mapped to that property's localized text.
                      if(propertyName.indexOf(comboObjectName)>=0) {
                          String propertyValue = loadKeyFromNNMProperty(propertyName);
                          String optionKey = propertyName.substring(propertyName.lastIndexOf(".")+1);
                          if(propertyValue==null) {
                               continue;
                          } else {
                              optionMap.put(optionKey,propertyValue);
                          }

                      }
                }
            } catch (Exception ex) {
                // Any failure while loading or scanning is logged and whatever was collected so
                // far is returned.
                logger.log(Level.SEVERE, " Exception occurred ",ex);
            }
        return optionMap;
    }

    public Map getOptionValues(String pluginProperty,String comboObjectName) {
        Map optionMap = new HashMap();
        try {
            PluginProperties pluginProp = new PluginProperties(pluginProperty);
            pluginProp.load();
            Enumeration propValues = pluginProp.propertyNames();
                while(propValues.hasMoreElements()) {
                    String propertyName = propValues.nextElement().toString();
                    // The value is localized before the name filter, so every property in the file
                    // is looked up, matching or not.
                    String propertyValue = loadKeyFromNNMProperty(propertyName);
                      if(propertyName.indexOf(comboObjectName)>=0) {
                          String optionKey = propertyName.substring(propertyName.lastIndexOf(".")+1);
                              // Names that share the same last segment overwrite each other, and
                              // the winner depends on the enumeration order of the properties.
                              optionMap.put(optionKey,propertyValue);
                      }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " Exception occurred ",ex);
            }
        return optionMap;
    }

    public String getLocalizedParamValue(String paramPrefix,String paramKey)
    {
       // Joins prefix and key with a dot before the lookup.
       String retString = loadKeyFromNNMProperty(paramPrefix + "." + paramKey);
       return retString;
    }
    public String[] getParameterKeys(String paramKey)
    {
       String retString = loadKeyFromNNMProperty(paramKey);
       // Splits the localized text on ";", e.g. "a;b;c" gives three keys; a missing resource
       // yields a one-element array holding the key itself.
       return retString.split(";");
    }
    /**
     * Reverse lookup: returns the first key whose text under resourceParam equals localizedVal
     * ignoring case, or null when none matches or localizedVal is null.
     */
    public String getParamKey(String[] paramKeys,String resourceParam,String localizedVal)
    {
       String retString = null;
       int itr = 0;
       for(itr=0; itr< paramKeys.length; itr++ )
       {
            String keyString = paramKeys[itr].toString();
            // For example, keys {"on","off"} with resourceParam "state" look up "state.on" then
            // "state.off"; a missing resource compares the key text itself.
            String locKeyValue = loadKeyFromNNMProperty(resourceParam+"."+keyString);
            if( locKeyValue!= null && localizedVal!= null && locKeyValue.equalsIgnoreCase(localizedVal))
            {
               retString = keyString;
               break;
            }
       }
       return retString;
    }

    /**
     * @param localizeStringKey Local string key value
     */
    public void addErrorMesssage(String localizeStringKey) {
        // Adds a form-level error (null property); the localized text falls back to the key when
        // no resource is found.
        ControllerData cd=getControllerData();
        String localizeText = getLocalizeText(localizeStringKey);
        if (localizeText!=null)
            cd.addError(null,localizeText);
    }

    /**
     * @param localizeStringKey Local string key value
     * @param property Property of controller
     */
    public void addErrorMesssage(String property,String localizeStringKey) {
        // The property comes first here, so ("dnsServer1", "form.snmp.error.ip.invalid") attaches
        // the message to that field.
        ControllerData cd=getControllerData();
        String localizeText = getLocalizeText(localizeStringKey);
        if (localizeText!=null)
            cd.addError(property,localizeText);
    }

    /**
     * Compares every pair of elements, so the work grows with the square of the list size. Each
     * element that has an equal partner is stored under its index as a string, and empty strings
     * never count. For example, ["a","","a","b"] gives {"0":"a","2":"a"}. Elements must be
     * non-null Strings, because of the cast and the length call.
     */
    public Map findDuplicates(List inputElement) {
        Map hashMap = new HashMap();
        String str1=null;
        String str2=null;

        for ( int i=0; i<inputElement.size(); i++ ) {
            for ( int j=i+1; j<inputElement.size(); j++ ) {
                str1=(String)inputElement.get(i);
                str2=(String)inputElement.get(j);
                if (str1.length()>0 && str2.length()>0) {
                  if ( str1.equals(str2)==true) {
                    hashMap.put(String.valueOf(i),str1);
                    hashMap.put(String.valueOf(j),str2);
                  }
                }
            }
        }
        return hashMap;
    }

    /***********************************************************************
     * METHOD:  populateCard() is final now.  we must not override it
     *          on sub classes, every populate should be done on class
     *          populateCardImpl, where we can add dial-up checking features.
     **********************************************************************/
    public final void populateCard()
    {
        if (shouldCheckPrimaryNetwork)
        {
            ControllerData cd = getControllerData();
            String originalLabel = cd.getDeckLabel();
            NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
            Map sessionMap = nmmCtx.getSessionMap();
            // A stored label marks the second pass: the deck was relabelled to show dialing up,
            // and the connection must now be made.
            if (sessionMap.containsKey("originalLabel"))
            {
                // trying to establish dial-up call or divert to label dialing up.
                establishDialConnection();
                return;
            }
            Map entity = cd.getControllerEntityMap();
            // The dial-up step is needed only when DialUpManager reports that neither dial-up nor
            // the primary network works for this entity.
            boolean needToRequestDialUpConnection = !DialUpManager.getInstance().isDialUpOrPrimaryWorking(entity);
            if (needToRequestDialUpConnection)
            {
                // The label is saved before it is replaced so that establishDialConnection can
                // restore it.
                sessionMap.put("originalLabel", originalLabel);
                String newLabel = this.loadKeyFromNNMProperty("deck.dialingUp.label");
                cd.setDeckLabel(newLabel);
                // Redirecting to the same card id shows the "dialing up" label; the next
                // populateCard finds the stored label and dials.
                cd.redirect(new DeckRedirection(cd.getCardId()));
                return;
            }
        }

        // Reached when the check is switched off or when the connection already works.
        populateCardImpl();
    }



    /***********************************************************************
     * METHOD:  populateCardImpl, we need to override it on sub-classes
     *          if we need to further customize our Cards
     **********************************************************************/
    protected void populateCardImpl()
    {

    }

    /**
     * Verifies that the protocol of the IpAddressUsable is enabled for the unit.
     *
     * @param ipAddressUsable the address to check
     *
     * @return true if the address's IP protocol is enabled on the unit
     */
    public boolean verifyEnabledIpProtocol(IPAddressUsable ipAddressUsable) throws ApplicationException {
        // Fetches fresh network info for the unit rather than using the entity map.
        CycUnitFacade cycFacade = CycUnitFacade.getInstance();
        UnitUCTO unit;

        try {
            unit = cycFacade.getNetworkInfo(getUnit());
            IPAddressValidation ipAddressValidation = ipAddressUsable.getIpAddressValidation();


            // Returns false only when the address family is disabled on the unit; an address that
            // reports neither IPv4 nor IPv6 passes as true.
            if ((ipAddressValidation.isIpv4() && !unit.isEnableIPv4()) || 
                (ipAddressValidation.isIpv6() && !unit.isEnableIPv6())) {
                return false;
            }
        }
        catch (ApplicationException e) {
            String msg = "Could not get unit's network information.";

            logger.log(Level.SEVERE,msg,e);
            // Facade failures are logged and rethrown unchanged.
            throw e;
        }

        return true;
    }

    private void establishDialConnection()
    {
        NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
        Map sessionMap = nmmCtx.getSessionMap();
        // done dialing up, and preparing call to actual card.
        String originalLabel = (String)sessionMap.remove("originalLabel");
        ControllerData cd = getControllerData();
        cd.setDeckLabel(originalLabel);
                    
        Map entity = cd.getControllerEntityMap();
        // The wrong-server check runs before any dial attempt, and it diverts to the error card
        // without dialing.
        boolean wrongServer = DialUpManager.getInstance().isDialBackFromTheWrongServer(entity);
        if (wrongServer)
        {
            showWrongServerErrorMessage(cd);
            return;
        }
            
        try
        {
            DialUpManager.getInstance().establishDialConnection(entity);
        }
        catch (CommunicationException ex)
        {
            logger.log(Level.SEVERE,"error establishing dial-up connection",ex);
            showErrorMessage(cd);
            return;
        }                    
        // After a successful dial, the redirect returns to the card itself, whose next populate
        // finds no stored label and goes through the normal check.
        cd.redirect(new DeckRedirection(cd.getCardId()));
    }

    private void showErrorMessage(ControllerData cd)
    {
        try
        {
            Map entity = cd.getControllerEntityMap();
            // The notice pattern is filled with {0} as the appliance name, or the localized
            // "appliance" when the unit has no name, and {1} as the phone number.
            MessageFormat notice = new MessageFormat(loadKeyFromNNMProperty(
                                        "form.dialUp.failed.notice"));
            String applianceName = this.getUnit().getName();
            applianceName = (applianceName == null) ? loadKeyFromNNMProperty("appliance") : applianceName;
            String phone = getAppliancePhoneNumber(entity);
            Object[] applianceNameAndPhone = {applianceName, phone};
            
            NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
            Map sessionMap = nmmCtx.getSessionMap();
            // The formatted text travels through the session map to the "dialingUp" card; a
            // failure in getUnit is rethrown unchecked because this path cannot report errors on
            // the card.
            sessionMap.put("dialingUpFailed.failNotice", notice.format(applianceNameAndPhone));
            cd.redirect(new DeckRedirection("dialingUp"));
        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE,"error diverting to error page",ex);
            throw new RuntimeException("error diverting to error page",ex);
        }
    }

    private void showWrongServerErrorMessage(ControllerData cd)
    {
        try
        {
            Map entity = cd.getControllerEntityMap();
            // Same flow as showErrorMessage, but {1} is the server name from the dial-up
            // configuration.
            MessageFormat notice = new MessageFormat(loadKeyFromNNMProperty(
                                        "form.dialUp.failed.wrongServer"));
            String applianceName = this.getUnit().getName();
            applianceName = (applianceName == null) ? loadKeyFromNNMProperty("appliance") : applianceName;
            String rightServer = getRightServerName(entity);
            Object[] applianceNameAndPhone = {applianceName, rightServer};
            
            NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
            Map sessionMap = nmmCtx.getSessionMap();
            sessionMap.put("dialingUpFailed.failNotice", notice.format(applianceNameAndPhone));
            cd.redirect(new DeckRedirection("dialingUp"));
        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE,"error diverting to error page",ex);
            throw new RuntimeException("error diverting to error page",ex);
        }
    }

    private String getRightServerName(Map map)
    {
        Map dialConfig = DialUpManager.getInstance().loadDialUpConfiguration(map);        
        // Reads "AvctServerName" from the dial-up configuration that DialUpManager loads for this
        // entity.
        return (String)dialConfig.get("AvctServerName");
    }

    private String getAppliancePhoneNumber(Map map)
    {
        Map dialConfig = DialUpManager.getInstance().loadDialUpConfiguration(map);
        String prefix = (String)dialConfig.get("AvctServerDialupPrefix");
        String number = (String)dialConfig.get("AvctUnitModemNumber1");
        // A prefix is joined with a space, e.g. prefix "P" and number "N" give "P N"; without a
        // prefix the number stands alone.
        if (prefix != null)
        {
            number = prefix + " " + number;
        }
        return number;
    }
    
    /**
     ************************************************************
     * @function hidePromptAndSectionLabel
     *      hides the prompt and the section label of the
     *      given property.
     * @param fd         - FormData from which we get to
     *                         the properties
     * @param szProperty - the property section name.
     *************************************************************/
    protected void hidePromptAndSectionLabel(FormData fd, String szProperty)
    {
        String szHidePrompt = "HIDE_PROMPT_AND_SECTION_LABEL";
        // With an options map, the marker is added to it as both key and value; otherwise it
        // becomes the property's value and replaces any existing one.
        Map mapOptions = fd.getPropertyOptionsMap( szProperty);
        if (mapOptions != null)
        {
            mapOptions.put( szHidePrompt, szHidePrompt);
        }
        else
        {
            fd.setPropertyValue( szProperty, szHidePrompt);
        }
    }
    
    /**
     * this hides the prompt, not the section label.
     */
    protected void hidePrompt(FormData fd, String szProperty) {
        String szHidePrompt = "HIDE_PROMPT";
        // Same placement rule as hidePromptAndSectionLabel, using the "HIDE_PROMPT" marker.
        Map mapOptions = fd.getPropertyOptionsMap( szProperty);
        if( mapOptions != null)
        {
            mapOptions.put( szHidePrompt, szHidePrompt);
        }
        else
        {
            fd.setPropertyValue( szProperty, szHidePrompt);
        }
    }
    
}
