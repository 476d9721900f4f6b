package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.form.DialUpForm;
import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.modem.ModemSettings;
import com.valtarex.alterpath.common.modem.ModemUploadManager;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.firmware.FirmwareManager;
import com.valtarex.alterpath.nmm.pm.business.CycladesIpduFacade;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Form properties hold flags as "true"/"false", but the DSView map holds the same flags as
 * Integers, Booleans or "0"/"1" strings, so each helper pair converts in both directions.
 */
public class DialUpController extends BaseController 
    implements DSViewConstantsInterface
{
    private static Logger logger = LoggerUtil.getLogger();
    /**
     * Card ids that swap in read-only cards when the appliance cannot be reached; the second one
     * is used when DSView also has dial-up turned off.
     */
    private static final String COMMUNICATION_DOWN_CARDID_AND_FORMID = "dialup_applianceCommunicationDown";
    private static final String COMMUNICATION_DOWN_CARDID_AND_FORMID2 = "dialup_applianceCommunicationDown2";
    /**
     * Values of the ipAddressMode form property: "0" asks DSView to hand out both PPP addresses,
     * and "1" takes them from the form. populateApplianceProperties writes the manual value as the
     * literal "1".
     */
    private static final String AUTO_PPP_IP = "0";
    private static final String MANUAL_PPP_IP = "1";
    
    /**
     * Form values for modemType. DSView stores only 0 (analog) or 1 (ISDN), so getModemType stores
     * the external modem as 0 and setModemType restores it from the appliance's modem port.
     */
    public static final String MODEM_TYPE_PCMCIA_MODEM = "0";
    public static final String MODEM_TYPE_PCMCIA_ISDN = "1";
    public static final String MODEM_TYPE_EXTERNAL_MODEM = "2";
    
    /**
     * Keys are the authentication option keys offered on the form; values are the appliance's PPP
     * PAM names. A null value marks an option that cannot be used for PPP. getPppPamAuth reads the
     * map forward, setPppPamAuth reads it in reverse, and removeOptionsNotValidForPppAuthType uses
     * it to filter the choices.
     */
    private static final Map convertSerialAuthToUnitPppAuth = new HashMap();
    static
    {
        convertSerialAuthToUnitPppAuth.put("unit-auth", "unit-auth");
        convertSerialAuthToUnitPppAuth.put("none", null);
        convertSerialAuthToUnitPppAuth.put("local", "local");
        convertSerialAuthToUnitPppAuth.put("radius", "radius");
        convertSerialAuthToUnitPppAuth.put("radius/local", "radiuslocal");
        convertSerialAuthToUnitPppAuth.put("local/radius", "localradius");
        convertSerialAuthToUnitPppAuth.put("RadiusDownLocal", "radiusdownlocal");
        convertSerialAuthToUnitPppAuth.put("TacacsPlus", "tacplus");
        convertSerialAuthToUnitPppAuth.put("local/TacacsPlus", "localtacplus");
        convertSerialAuthToUnitPppAuth.put("TacacsPlus/local", "tacpluslocal");
        convertSerialAuthToUnitPppAuth.put("TacacsPlusDownLocal", "tacplusdownlocal");
        convertSerialAuthToUnitPppAuth.put("kerberos", "kerberos");
        convertSerialAuthToUnitPppAuth.put("kerberos/local", "kerberoslocal");
        convertSerialAuthToUnitPppAuth.put("kerberosDownLocal", "kerberosdownlocal");
        convertSerialAuthToUnitPppAuth.put("ldap", "ldap");
        convertSerialAuthToUnitPppAuth.put("ldap/local", "ldaplocal");
        convertSerialAuthToUnitPppAuth.put("ldapDownLocal", "ldapdownlocal");
        convertSerialAuthToUnitPppAuth.put("ldapDownLocal-radius", "ldapdownlocal-radius");
        convertSerialAuthToUnitPppAuth.put("Nis", null);
        convertSerialAuthToUnitPppAuth.put("Nis/Local", null);
        convertSerialAuthToUnitPppAuth.put("NisDownLocal", null);
        convertSerialAuthToUnitPppAuth.put("Local/Nis", null);
        convertSerialAuthToUnitPppAuth.put("otp", null);
        convertSerialAuthToUnitPppAuth.put("otp/local", null);
        convertSerialAuthToUnitPppAuth.put("DSView", "dsview");
        convertSerialAuthToUnitPppAuth.put("DSView/local", "dsviewlocal");
        convertSerialAuthToUnitPppAuth.put("DSViewDownLocal", "dsviewdownlocal");
    }
    
    /**
     * The populate path makes its own check through DialUpManager.isPrimaryNetworkUp and switches
     * to the communication-down card instead.
     */
    public DialUpController()
    {
        // this controller does not check the primary network
        shouldCheckPrimaryNetwork(false);
    }
    
    /**
     * Puts the unit certificate from the entity map into the SSH session factory's thread-local
     * for the length of the populate, so appliance SSH calls made on this thread can use it.
     */
    @Override
    protected void populateCardImpl()
    {
        try
        {
            ControllerData controllerData = getControllerData();
            Map entity = controllerData.getControllerEntityMap();
            X509Certificate cert = (X509Certificate)entity.get("AvctUnitCertificate");
            SSHSessionFactory.getInstance().setThreadLocalApplianceCertificate(
                cert);
            populateCardImpl(entity);
        }
        finally
        {
            // Clearing in finally keeps the certificate from staying on a pooled thread after an
            // exception or after a normal return.
            SSHSessionFactory.getInstance().setThreadLocalApplianceCertificate(
                null);
        }
    }
    
    /**
     * Chooses the card and fills its form. The card id can change on the way, through
     * populateApplianceProperties or the network check, so the form is fetched only after those
     * steps.
     */
    protected void populateCardImpl(Map entity)
    {
        ControllerData controllerData = getControllerData();
        String originalCardId = controllerData.getCardId();
        
        Map dialupConfigMap = null;
        try
        {
            // Any DSView failure here becomes an unchecked exception, so the card is not shown at
            // all.
            dialupConfigMap = DSViewHelperFactory.getInstance().getDSViewInterface().getDialupManagerService().getDialConfiguration(entity);
        }
        catch (DSViewException ex)
        {
            throw new RuntimeException ( ex );
        }
        // Dial-up counts as disabled in DSView when this mode is null or "0"; the same test
        // appears in several methods.
        Object mode = dialupConfigMap.get("AvctUnitModemMode");
        boolean primaryNetworkUp = 
            DialUpManager.getInstance().isPrimaryNetworkUp(entity);
        // Stays empty when the network is down. The later lookups on it then return null, and
        // containsKey("APPLIANCE_NOT_CONFIGURED") is false.
        Map applianceSettings = new HashMap();
        if (primaryNetworkUp)
        {
          // Besides reading settings over the network, this may set the card id, including the
          // communication-down id when the appliance does not answer. The check just below catches
          // that case as well.
          applianceSettings = populateApplianceProperties(dialupConfigMap);
        }
        else
        {
          // The primary network communication is down
            controllerData
                    .setCardId(COMMUNICATION_DOWN_CARDID_AND_FORMID);
        }
        FormData formData = controllerData.getCardForm();
        if (COMMUNICATION_DOWN_CARDID_AND_FORMID.equals(controllerData
                .getCardId())) {
            populateApplianceDownForm(dialupConfigMap);
        } else {
            // Fills the option lists for modemPort, pppPamAuth and pppAuth before any values are
            // set, so the chosen values have options to match.
            prePopulate(formData, applianceSettings);
           
            setStringField(dialupConfigMap, formData,
                    "AvctServerDialbackAnalogNumber",
                    "analogDialbackPhoneNumber");
            setStringField(dialupConfigMap, formData,
                    "AvctServerDialbackDigitalNumber",
                    "digitalDialbackPhoneNumber");
            setStringField(dialupConfigMap, formData, "AvctServerName",
                    "dialbackServer");
            setStringField(dialupConfigMap, formData,
                    "AvctUnitModemSessionIp", "localAddressInfo");
            setStringField(dialupConfigMap, formData,
                    "AvctUnitModemSessionRemoteIp", "remoteAddressInfo");
            // The DSView MSN pool is shown as-is, while the permitted numbers below prefer the
            // appliance's dial-in list.
            formData.setPropertyValue("isdnDSViewNumbers",
            		(String) dialupConfigMap.get("AvctServerDigitalMsnPool"));
            // Comes from the appliance's DIALIN_NUMBERS when present, otherwise from the DSView
            // MSN pool.
            String allowedNumbers = getAllowedNumbers(applianceSettings, dialupConfigMap);
            formData.setPropertyValue("isdnSecureNumbers", allowedNumbers);
           
            String localIpAddress = 
                (String) dialupConfigMap.get("AvctUnitModemSessionIp");
            String remoteIpAddress = 
                (String) dialupConfigMap.get("AvctUnitModemSessionRemoteIp");
            // When either stored address is blank, the form asks for new addresses in auto mode.
            // Both properties are written here, so a mode set earlier by
            // populateApplianceProperties is replaced.
            if (localIpAddress == null ||
                localIpAddress.trim().length() == 0 ||
                remoteIpAddress == null ||
                remoteIpAddress.trim().length() == 0)
            {
                formData.setPropertyValue("setIpAddresses", "true");
                formData.setPropertyValue("ipAddressMode", AUTO_PPP_IP);
            }
            else
            {
                // Both stored addresses exist, so by default the save keeps them. An existing mode
                // is kept and only a blank one defaults to auto.
                formData.setPropertyValue("setIpAddresses", "false");
                String addressMode = formData.getPropertyValue("ipAddressMode");
                if (addressMode == null || addressMode.trim().length() == 0)
                {
                    formData.setPropertyValue(
                        "ipAddressMode", AUTO_PPP_IP);
                }
            }
          
            // pppAuth is written only when it is blank, so a value already taken from the
            // appliance is kept.
            setPppAuthProtocol(dialupConfigMap, formData);
            // Reads AvctUnitModemType, which populateApplianceProperties may already have replaced
            // with the appliance's type when DSView dial-up is disabled.
            setModemType(dialupConfigMap, formData, (String)applianceSettings.get("DSVIEW_MODEM_PORT"));

            // do this after setting the modem type
            setPppPamAuth(applianceSettings, formData);

            // Same disabled test as above, made on the mode read before any map changes.
            boolean isDsViewModeDisabled = mode == null
                    || "0".equals(mode.toString());
        
    		
            // An appliance that has dial-up settings while DSView has none gets a page-level
            // error. An unconfigured appliance carries the APPLIANCE_NOT_CONFIGURED marker and
            // skips it.
            if (!applianceSettings.containsKey("APPLIANCE_NOT_CONFIGURED") && isDsViewModeDisabled) {
                
                controllerData.addError(null, 
                        loadKeyFromNNMProperty("error.dialup.dsviewNotCofigured"));
            }

            // The DSView-side fields are filled only when no error has been added so far, or when
            // the card now shown differs from the one first requested.
            if (controllerData.getErrorCount() == 0
                    || !originalCardId.equals(controllerData.getCardId())) {
                
                setEnableField(dialupConfigMap, formData,
                        "AvctUnitModemMode", "enableDialUp");
              
                setStringField(dialupConfigMap, formData,
                        "AvctServerDialupPrefix", "pppPhonePrefix");
                setPppPhoneNumber(dialupConfigMap, formData);
                setStringField(dialupConfigMap, formData,
                        "AvctUnitModemPPPUsername", "pppUser");
                // "true" when DSView holds no PPP password, so the form asks for a new one instead
                // of keeping a stored one.
                formData.setPropertyValue("changePppPassword", Boolean
                        .toString(dialupConfigMap.get("AvctUnitModemPPPPassword") == null));
                setEnableField(dialupConfigMap, formData,
                        "AvctUnitModemDialbackEnable", "enableDialback");
                setStringField(dialupConfigMap, formData,
                        "AvctUnitModemDialbackPrefix", "dialbackPrefix");
                setEnableField(dialupConfigMap, formData,
                        "AvctUnitModemOtpEnable", "enableOTP");
                setOtpSequenceMode(dialupConfigMap, formData);
                setStringField(dialupConfigMap, formData,
                        "AvctUnitModemOtpUsername", "otpUser");
                // Same rule as the PPP password: with no stored OTP passphrase, the form asks for
                // one.
                formData.setPropertyValue("changeOtpPassphrase", Boolean
                        .toString(dialupConfigMap.get("AvctUnitModemOtpPassword") == null));
                // Defaults the passphrase mode to entering one; executeSaveImpl also knows
                // "random", which generates a passphrase instead.
                formData.setPropertyValue("passPhraseMode",
                        "setPassPhrase");
                String applinacePPPUserName = (String) applianceSettings
                        .get("PPP_USER");
                // The reverse of the earlier check: DSView has dial-up enabled but the appliance
                // reports no PPP user.
                if (!isDsViewModeDisabled
                        && (applinacePPPUserName == null || applinacePPPUserName
                                .trim().length() == 0)) {
                    controllerData.addError(null, 
                            loadKeyFromNNMProperty("error.dialup.dsviewConfiguredApplinaceNot"));
                }
            }
        }
    }
    
    /**
     * Fills the read-only card shown when the appliance cannot be reached, turning stored DSView
     * values into localized labels instead of editable values.
     */
    private void populateApplianceDownForm(Map dialupConfigMap)
    {
        ControllerData controllerData = getControllerData();
        Object mode = dialupConfigMap.get("AvctUnitModemMode");
        // The test reduces to mode being null or "0". In that case dial-up is off in DSView too,
        // and the plainer second down card is shown.
        if (mode == null ||
            ((mode.toString().equals("true") == false) &&
            (mode.toString().equals("0") == true)))
        {
            controllerData.setCardId(
                COMMUNICATION_DOWN_CARDID_AND_FORMID2);
        }
        else
        {
            FormData formData = controllerData.getCardForm();
            setStringField(dialupConfigMap, formData, 
                "AvctUnitModemSessionIp","localAddress");
            setStringField(dialupConfigMap, formData, 
                "AvctUnitModemSessionRemoteIp", "remoteAddress");

            // null, Boolean.FALSE or "0" mean analog (0). Other strings are parsed as integers and
            // anything else is cast to Integer. Only 1 is shown as ISDN.
            Object value = dialupConfigMap.get("AvctUnitModemType");
            Integer intValue = null;
            if (value == null || 
                value.equals(Boolean.FALSE) || 
                value.toString().equals("0"))
            {
                intValue = new Integer(0);
            }
            else
            {
                if (value instanceof String)
                {
                    intValue = new Integer ((String)value);
                }
                else
                {
                    intValue = (Integer)value;
                }
            }
            // Dial-up is always shown as enabled here, because this branch is reached only when
            // the DSView mode is set.
            String localEnabled = loadKeyFromNNMProperty("Enabled");
            String localDisabled = loadKeyFromNNMProperty("Disabled");
            formData.setPropertyValue("enableDialUp", localEnabled);
            String modelTypeKey = intValue.intValue() == 1 ? 
                "form.dial.model.type.isdn" : "form.dial.model.type.analog";
            formData.setPropertyValue("modemType", loadKeyFromNNMProperty(modelTypeKey));

            if (populate)
            {
                setStringField(dialupConfigMap, formData, "AvctServerDialupPrefix",
                    "pppPhonePrefix");
                setPppPhoneNumber(dialupConfigMap, formData);
            }

            setStringField(dialupConfigMap, formData, "AvctUnitModemPPPUsername", 
                "pppUser");
            // PAP is shown for null, FALSE or "0"; every other stored value is shown as CHAP.
            // Unlike setPppAuthProtocol, no integer parsing happens here.
            value = dialupConfigMap.get("AvctUnitModemPPPAuth");
            if (value == null || 
                value.equals(Boolean.FALSE) || 
                value.toString().equals("0"))
            {
                formData.setPropertyValue("pppAuthLabel", 
                    loadKeyFromNNMProperty("form.dial.auth.type.pap"));
            }
            else
            {
                formData.setPropertyValue("pppAuthLabel",
                    loadKeyFromNNMProperty("form.dial.auth.type.chap"));
            }
            setStringField(dialupConfigMap, formData, "AvctUnitModemDialbackPrefix",
                "dialbackPrefix");
            setStringField(dialupConfigMap, formData, "AvctServerDialbackAnalogNumber",
                "analogDialbackPhoneNumber");
            setStringField(dialupConfigMap, formData, "AvctServerDialbackDigitalNumber",
                "digitalDialbackPhoneNumber");
            // Dialback and OTP are off for null, "false" or "0", whether the stored value is a
            // Boolean, Integer or String, since the test goes through toString.
            value = dialupConfigMap.get("AvctUnitModemDialbackEnable");
            if (value == null || 
                value.toString().equals("false") || 
                value.toString().equals("0"))
            {
                formData.setPropertyValue("enableDialback", localDisabled);
            }
            else
            {
                formData.setPropertyValue("enableDialback", localEnabled);
            }
            value = dialupConfigMap.get("AvctUnitModemOtpEnable");
            if (value == null ||
                value.toString().equals("false") ||
                value.toString().equals("0"))
            {
                formData.setPropertyValue("enableOTP", localDisabled);
            }
            else
            {
                formData.setPropertyValue("enableOTP", localEnabled);
                setStringField(dialupConfigMap, formData, "AvctUnitModemOtpUsername",
                    "otpUser");
                // The OTP user and sequence mode are shown only when OTP is enabled; otherwise
                // those fields keep whatever the form already had.
                value = dialupConfigMap.get("AvctUnitModemOtpAutoRefresh");
                if (value == null || 
                    value.equals(Boolean.FALSE) || 
                    value.toString().equals("0"))
                {
                    modelTypeKey = "form.dial.otp.sequence.manual";
                }
                else
                {
                    modelTypeKey = "form.dial.otp.sequence.autorefresh";
                }
                formData.setPropertyValue("otpSequenceMode", loadKeyFromNNMProperty(modelTypeKey));
            }
            // The message pattern gets the pppPhoneNumber values as both {0} and {1}. Those values
            // are filled above only when the populate flag is set.
            MessageFormat message = new MessageFormat(loadKeyFromNNMProperty("form.dialUp.appliance.communicationDown"));
            formData.setPropertyValue("message", 
                message.format(new Object[] {formData.getPropertyValues("pppPhoneNumber"),
                                             formData.getPropertyValues("pppPhoneNumber")}));
        }
    }

    /**
     * A missing AvctUnitModemOtpAutoRefresh defaults to "auto"; TRUE gives "auto" and FALSE gives
     * "manual".
     */
    private void setOtpSequenceMode(Map dialupConfigMap, FormData formData)
    {
        Boolean autoRefresh = (Boolean)dialupConfigMap.get("AvctUnitModemOtpAutoRefresh");
        String otpSequenceMode = null;
        if (autoRefresh != null)
        {
            otpSequenceMode = autoRefresh.booleanValue() ? "auto" : "manual";
        }
        else
        {
            otpSequenceMode = "auto";
        }
        formData.setPropertyValue("otpSequenceMode", otpSequenceMode);
    }

    /**
     * Stores TRUE only for "auto". Any other form value, such as "manual", stores FALSE.
     */
    private void getOtpSequenceMode(FormData formData, Map newDialupConfigMap)
    {
        String otpSequenceMode = formData.getPropertyValue("otpSequenceMode");
        newDialupConfigMap.put("AvctUnitModemOtpAutoRefresh", new Boolean(otpSequenceMode.equals("auto")));
    }

    /**
     * Normalises an Integer, Boolean, null or String to "true"/"false". Zero, null, "0", "off" and
     * "false" (the form's own value, which the save stores as it is) (trimmed, any case) give
     * "false". Any other string, including an empty one, gives "true", so " Off " is false and ""
     * is true. Any other type throws IllegalStateException.
     */
    private void setEnableField(Map dialupConfigMap, FormData formData,
        String dsViewKey, String pluginKey)
    {
        Object value = dialupConfigMap.get(dsViewKey);
        if (value instanceof Integer)
        {
            Integer intValue = (Integer)value;
            if (intValue == null) intValue = new Integer(0);
            String flag = intValue.intValue() == 0 ? "false" : "true";
            formData.setPropertyValue(pluginKey, flag);
        }
        else if (value instanceof Boolean)
        {
            Boolean bool = (Boolean)value;
            if (bool == null) bool = new Boolean(false);
            formData.setPropertyValue(pluginKey, bool.toString());
        }
        else if (value == null)
        {
            formData.setPropertyValue(pluginKey, "false");
        }
        else if (value instanceof String)
        {
            String text = ((String)value).trim();
            String flag = "true";
            if ("0".equals(text) || "off".equals(text.toLowerCase()) || "false".equals(text.toLowerCase()))
            {
                flag = "false";
            }
            formData.setPropertyValue(pluginKey, flag);
        }
        else
        {
            throw new IllegalStateException(
                "class " + value.getClass().getName() + " is not expected here");
        }
    }
    
    /**
     * Converts the form's "true" to the string "1" and any other value, including null, to "0".
     * This is the inverse that setEnableField accepts for AvctUnitModemMode.
     */
    private void getEnableField(FormData formData, Map newDialupConfigMap, 
        String dsViewKey, String pluginKey)
    {
        String value = formData.getPropertyValue(pluginKey);
        value = "true".equals(value) ? "1" : "0";
        newDialupConfigMap.put(dsViewKey, value);
    }
    
    /**
     * Unlike getEnableField, this stores the form string unchanged, such as "true" or "false",
     * which setEnableField reads back through its String branch.
     */
    private void getEnableBooleanField(FormData formData, Map newDialupConfigMap, 
        String dsViewKey, String pluginKey)
    {
        String value = formData.getPropertyValue(pluginKey);
        newDialupConfigMap.put(dsViewKey, value);
    }
    
    /**
     * A missing value becomes an empty string, so the form never holds null for these fields after
     * a populate.
     */
    private void setStringField(Map dialupConfigMap, FormData formData,
        String dsViewKey, String pluginKey)
    {
        String value = (String)dialupConfigMap.get(dsViewKey);
        if (value == null)
        {
            value = "";
        }
        formData.setPropertyValue(pluginKey, value);
    }

    private void getStringField(FormData formData, Map newDialupConfigMap, 
        String dsViewKey, String pluginKey)
    {
        String value = formData.getPropertyValue(pluginKey);
        newDialupConfigMap.put(dsViewKey, value);
    }
    
    /**
     * Joins up to four stored numbers with "; ". For example, "123", " 456 ", null and "" give
     * "123; 456". Blank numbers 2 to 4 are skipped; number 1 is always added.
     */
    private void setPppPhoneNumber(Map dialupConfigMap, FormData formData)
    {
        String number = "";
        String value = (String)dialupConfigMap.get("AvctUnitModemNumber1");
        if (value != null)
        {
            // The first number is trimmed and appended even when empty, so the joined text starts
            // with it.
            number = number + value.trim();
        }
        value = (String)dialupConfigMap.get("AvctUnitModemNumber2");
        if (value != null && value.trim().length() > 0)
        {
            number = number + "; " + value.trim();
        }
        value = (String)dialupConfigMap.get("AvctUnitModemNumber3");
        if (value != null && value.trim().length() > 0)
        {
            number = number + "; " + value.trim();
        }
        value = (String)dialupConfigMap.get("AvctUnitModemNumber4");
        if (value != null && value.trim().length() > 0)
        {
            number = number + "; " + value.trim();
        }
        formData.setPropertyValue("pppPhoneNumber", number);
    }
    
    /**
     * Inverse of setPppPhoneNumber. The text is split on semicolons with any spaces around them,
     * and the first four parts go to slots 1 to 4, missing slots becoming "". For example, "123 ;
     * 456" stores "123", "456", "", "". Parts past the fourth are dropped.
     */
    private void getPppPhoneNumber(FormData formData, Map newDialupConfigMap)
    {
        String value = formData.getPropertyValue("pppPhoneNumber");
        // String.split drops trailing empty parts but keeps an empty first part, so "" gives a
        // single empty number 1.
        String[] numbers = value.split("\\s*;\\s*");
        if (numbers.length > 0)
        {
            newDialupConfigMap.put("AvctUnitModemNumber1", numbers[0]);
        }
        else
        {
            newDialupConfigMap.put("AvctUnitModemNumber1", "");
        }
        if (numbers.length > 1)
        {
            newDialupConfigMap.put("AvctUnitModemNumber2", numbers[1]);
        }
        else
        {
            newDialupConfigMap.put("AvctUnitModemNumber2", "");
        }
        if (numbers.length > 2)
        {
            newDialupConfigMap.put("AvctUnitModemNumber3", numbers[2]);
        }
        else
        {
            newDialupConfigMap.put("AvctUnitModemNumber3", "");
        }
        if (numbers.length > 3)
        {
            newDialupConfigMap.put("AvctUnitModemNumber4", numbers[3]);
        }
        else
        {
            newDialupConfigMap.put("AvctUnitModemNumber4", "");
        }
    }
    
    /**
     * Maps the stored AvctUnitModemPPPAuth (null or 0 means PAP, any other integer means CHAP) to
     * the form's "pap"/"chap" keys. A String is parsed with new Integer, so non-numeric text
     * throws NumberFormatException.
     */
    private void setPppAuthProtocol(Map dialupConfigMap, FormData formData)
    {
        loadKeyFromNNMProperty("form.dial.auth.type.pap");
        loadKeyFromNNMProperty("form.dial.auth.type.chap");
        Object value = dialupConfigMap.get("AvctUnitModemPPPAuth");
        Integer intValue = null;
        if (value == null)
        {
            intValue = new Integer(0);
        }
        else if (value instanceof String)
        {
            intValue = new Integer ((String)value);
        }
        else
        {
            intValue = (Integer)value;
        }
        String pppAuth = intValue.intValue() == 0 ? 
            "pap" : "chap";
        // Only a blank form value is replaced, which lets the value set from the appliance in
        // populateApplianceProperties win.
        String currentValue = formData.getPropertyValue("pppAuth");
        if (currentValue == null || currentValue.trim().length() == 0)
        { 
            formData.setPropertyValue("pppAuth", pppAuth);
        }
    }
    
    /**
     * Any value other than "pap", including null, is stored as "1" (CHAP).
     */
    private void getPppAuthProtocol(FormData formData, Map newDialupConfigMap)
    {
        String value = formData.getPropertyValue("pppAuth");
        value = "pap".equals(value) ? "0" : "1";
        newDialupConfigMap.put("AvctUnitModemPPPAuth", value);
    }
    
    /**
     * Chooses the form's pppPamAuth option. The appliance's PPP_PAM_AUTH is turned back into a
     * form key through a reverse lookup, for example "radiuslocal" gives "radius/local". A value
     * with no match is used as it is. Without the setting, firmware starting with V_3.0.0 gets
     * "unit-auth" and other firmware gets "local".
     */
    private void setPppPamAuth(Map applianceMap, FormData formData)
    {
        boolean oldFw = false;
        String fwVersion = (String)applianceMap.get("FW_VERSION");
        if (fwVersion != null && fwVersion.startsWith("V_3.0.0"))
        {
            oldFw = true;
        }
        
        String option;
        if (applianceMap.containsKey("PPP_PAM_AUTH"))
        {
            option = (String)applianceMap.get("PPP_PAM_AUTH");
            // Non-null values in the map are all different, so at most one key matches and the
            // hash order does not change the result.
            for (Iterator iter = convertSerialAuthToUnitPppAuth.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)iter.next();
                if (option.equals(entry.getValue()))
                {
                    option = (String)entry.getKey();
                    break;
                }
            }
        }
        else if (oldFw)
        {
            option = "unit-auth";
        }
        else
        {
            option = "local";
        }
        formData.setPropertyValue("pppPamAuth", option);
    }

    /**
     * Turns the form's pppPamAuth into what the appliance upload expects, adding a field error
     * when that is not possible. On firmware starting with V_3.0.0 only "unit-auth" is accepted,
     * and it is sent as null. Elsewhere the form key is mapped forward, for example "local/radius"
     * becomes "localradius".
     */
    private String getPppPamAuth()
    {
        ControllerData controllerData = getControllerData();
        FormData formData = controllerData.getCardForm(); 
        String pppPamAuth = formData.getPropertyValue("pppPamAuth");
        formData.getPropertyValue("modemType");
        formData.getPropertyValue("pppUser");
        
        // Opens an SSH session to the appliance. A failure gives null, which falls through to the
        // forward-mapping branch.
        String fwVersion = getFwVersion();
        if (fwVersion != null && fwVersion.startsWith("V_3.0.0"))
        {
            if ("unit-auth".equals(pppPamAuth))
            {
                pppPamAuth = null;
            }
            else
            {
                controllerData.addError("pppPamAuth", 
                    loadKeyFromNNMProperty("error.dialup.message.pamauth.unit-auth"));
            }
        }
        else
        {
            // Unknown keys and keys mapped to null, such as "none" or "otp", both give null here
            // and so raise the invalid-option error.
            pppPamAuth = (String)convertSerialAuthToUnitPppAuth.get(pppPamAuth);
            if (pppPamAuth == null)
            {
                controllerData.addError("pppPamAuth", 
                    loadKeyFromNNMProperty("error.dialup.message.pamauth.invalid"));
            }
        }
        return pppPamAuth;
    }
    
    /**
     * Writes only to DSView: mode 0 with OTP and dialback off. Unlike a save with dial-up
     * unchecked, no change is sent to the appliance.
     */
    public void executeDisable()
    {
        ControllerData controllerData = getControllerData();
        Map entity = controllerData.getControllerEntityMap();
     
        Map newDialupConfigMap = new HashMap();
        newDialupConfigMap.put("AvctUnitModemMode", new Integer(0));
        // disable OTP and dialback
        newDialupConfigMap.put("AvctUnitModemOtpEnable", Boolean.FALSE);
        newDialupConfigMap.put("AvctUnitModemDialbackEnable", Boolean.FALSE);
        try
        {
            DSViewHelperFactory.getInstance().getDSViewInterface().getDialupManagerService().setDialConfiguration(entity, newDialupConfigMap);
        }
        catch (DSViewException ex)
        {
            throw new RuntimeException ( ex );
        }
    }
    
    /**
     * Wraps executeSaveImpl so each error is logged before it goes on. Validation problems are not
     * thrown; they stay in the controller's error list and are only counted in the log here.
     */
    @Override
    public void executeSave()
    {
        logger.entering("DialUpController", "executeSave");
        try
        {
            ControllerData controllerData = getControllerData();
            executeSaveImpl();
            if (controllerData.getErrorCount() != 0)
            {
                logger.severe(controllerData.getErrorCount() + 
                    " errors executing executeSaveImpl");
            }
        }
        catch (RuntimeException ex)
        {
            logger.log(Level.SEVERE, 
                "error in executeSaveImpl", ex);
            throw ex;
        }
        catch (Error ex)
        {
            logger.log(Level.SEVERE, 
                "error in executeSaveImpl", ex);
            throw ex;
        }
        finally
        {
            logger.exiting("DialUpController", "executeSave");
        }
    }
    
    /**
     * Saves in a fixed order: read the current DSView configuration, build the new map from the
     * form, validate, push it to the appliance, and only then write DSView. Each failed check
     * returns early, so neither the appliance nor DSView is changed.
     */
    private void executeSaveImpl()
    {
        ControllerData controllerData = getControllerData();
        Map entity = controllerData.getControllerEntityMap();
        Map newDialupConfigMap = new HashMap();
      
        Map dialupConfigMap = null;
        DialupManagerService dialService = null;
        try
        {
            dialService = DSViewHelperFactory.getInstance().getDSViewInterface().getDialupManagerService();
            dialupConfigMap = dialService.getDialConfiguration(entity);
        }
        catch (DSViewException ex)
        {
            throw new RuntimeException ( ex );
        }
        String pppPamAuth = null;
        FormData formData = controllerData.getCardForm();
        
        // The mode is stored as "1"/"0" before the branch below, and the disabled branch replaces
        // it with Integer 0.
        getEnableField(formData, newDialupConfigMap,
            "AvctUnitModemMode", "enableDialUp");
        // Only an enabled form is validated and copied field by field. A disabled form keeps every
        // stored DSView value and just turns the feature off.
        if ("true".equals(formData.getPropertyValue("enableDialUp")))
        {
            String modemType = formData.getPropertyValue("modemType");
            if (!hasPcmciaCard(modemType))
            {
                String errProp = null;
                if ("1".equals(modemType))
                {
                  errProp = "error.dialup.validation.noIsdnCard";
                }
                else
                {
                  errProp = "error.dialup.validation.noModemCard";
                }
                controllerData.addError(
                        "enableDialUp", loadKeyFromNNMProperty(errProp));
                return;
            }
            
            // DialUpForm.validate reports problems into the same controllerData, which is why the
            // error count is checked right after it.
            DialUpForm form = new DialUpForm(controllerData);
            form.validate();
            if (controllerData.getErrorCount() != 0)
            {
                return;
            }
	        
	        // Must run before the rest of the map is built. It may draw new addresses from the
	        // DSView pool and return replaced ones, and it adds errors that stop the save.
	        getIPAddresses(dialupConfigMap, formData, newDialupConfigMap, dialService);
	        if (controllerData.getErrorCount() != 0)
	        {
	            return;
	        }
            
            // Keeps the PAM value in a local variable rather than in the map, because it goes only
            // to the appliance upload and not to DSView.
            pppPamAuth = getPppPamAuth();
            if (controllerData.getErrorCount() != 0)
            {
                return;
            }
	        // getModemType stores the external modem as 0, so DSView sees an analog modem.
	        getModemType(formData, newDialupConfigMap);
	        getPppPhoneNumber(formData, newDialupConfigMap);
	        getStringField(formData, newDialupConfigMap,
	            "AvctUnitModemPPPUsername", "pppUser");
		    // When the user did not ask to change the password, the stored one is copied, so the
		    // write does not clear it.
		    if("true".equals(formData.getPropertyValue("changePppPassword")))
		    {
		            getStringField(formData, newDialupConfigMap,
		                "AvctUnitModemPPPPassword", "pppPassword");
		    }
		    else
		    {
		        // The stored password is copied even when it is null.
		        newDialupConfigMap.put("AvctUnitModemPPPPassword", dialupConfigMap.get("AvctUnitModemPPPPassword"));
		    }
	        getPppAuthProtocol(formData, newDialupConfigMap);
	        // Stored as the form's "true"/"false" string, while the mode above uses "1"/"0".
	        getEnableBooleanField(formData, newDialupConfigMap,
	            "AvctUnitModemDialbackEnable", "enableDialback");
	        // Enabling dialback requires DSView to hold a dialback number for the chosen modem
	        // type: digital for ISDN ("1") and analog otherwise.
	        if ("true".equals(formData.getPropertyValue("enableDialback")))
	        {
	            if (!isDialBackNumberConfigured(dialupConfigMap, 
	                formData.getPropertyValue("modemType")))
	            {
	                controllerData.addError("enableDialback",  
	                        loadKeyFromNNMProperty("error.dialup.validation.noDialBackNumber"));
	                return;
	            }
	            getStringField(formData, newDialupConfigMap,
	                "AvctUnitModemDialbackPrefix", "dialbackPrefix");
            }
            // OTP fields are read only when OTP is enabled; otherwise the new map has just the
            // enable flag for OTP.
            getEnableBooleanField(formData, newDialupConfigMap,
                "AvctUnitModemOtpEnable", "enableOTP");
            if ("true".equals(formData.getPropertyValue("enableOTP")))
            {
                getOtpSequenceMode(formData, newDialupConfigMap);
                getStringField(formData, newDialupConfigMap,
                    "AvctUnitModemOtpUsername", "otpUser");
                // The passphrase is chosen in this order: a random one when passPhraseMode is
                // "random", the typed one when changeOtpPassphrase is "true", and otherwise the
                // stored one.
                String newPassPhrase = (String)dialupConfigMap.get("AvctUnitModemOtpPassword");
                if ("random".equals(formData.getPropertyValue("passPhraseMode")))
                {
                    newPassPhrase = Utils.generateRandomPassword(10, 32);
                }
                else if ("true".equals(formData.getPropertyValue("changeOtpPassphrase")))
                {
                    newPassPhrase = formData.getPropertyValue("otpPassphrase");
                }
                newDialupConfigMap.put("AvctUnitModemOtpPassword", newPassPhrase);
            }
        }
        else
        {
            // Starts from a full copy of the stored configuration, so numbers, addresses and
            // passwords stay in DSView while the mode and flags are turned off.
            newDialupConfigMap.clear();
            newDialupConfigMap.putAll(dialupConfigMap);
            newDialupConfigMap.put("AvctUnitModemMode", new Integer(0));
            // disable OTP and dialback
            newDialupConfigMap.put("AvctUnitModemOtpEnable", Boolean.FALSE);
            newDialupConfigMap.put("AvctUnitModemDialbackEnable", Boolean.FALSE);
        }

        // DSView is written only after the appliance accepted the settings, so DSView does not
        // record a configuration the appliance lacks.
        boolean saveIntoDsViewDB = false;
        try
        {
            // A failure is reported through the error key carried by the ApplicationException,
            // which saveSettingsToAppliance makes sure is set.
            saveSettingsToAppliance(newDialupConfigMap, pppPamAuth);
            saveIntoDsViewDB = true;
        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE, "error executing saveSettingsToAppliance", ex);
            controllerData.addError(null, 
               loadKeyFromNNMProperty(ex.getErrorKey()));
        }
        if (controllerData.getErrorCount() == 0 &&
            saveIntoDsViewDB)
        {
            try
            {
                DSViewHelperFactory.getInstance().getDSViewInterface().getDialupManagerService().setDialConfiguration(entity, newDialupConfigMap);
            }
            catch (DSViewException ex)
            {
                throw new RuntimeException ( ex );
            }
        }
    }

    /**
     * Verifies if the local and remote address are valid. If manual mode is
     * selected on the form, then the IP addresses are retrieved from the form.
     * Otherwise they are retrieved from the DSView server. 
     * 
     * If the IP addresses have been changed, the new IP addresses 
     * are validated and the old ones are returned to the DSView server.
     */
    private void getIPAddresses(
        Map dialupConfigMap, 
        FormData formData, 
        Map newDialupConfigMap,
        DialupManagerService dialService)
    {
        ControllerData controllerData = getControllerData();

        // Starts from the stored addresses. They stay in use unless the form asks for new ones,
        // and either way they must end up non-blank.
        String localIP = (String)dialupConfigMap.get("AvctUnitModemSessionIp");
        String remoteIP = (String)dialupConfigMap.get("AvctUnitModemSessionRemoteIp");
        String newLocalIP = null;
        String newRemoteIP = null;
        String setIpAddressesStr = 
            formData.getPropertyValue("setIpAddresses");
        String ipAddressMode = formData.getPropertyValue("ipAddressMode");
         
        // setIpAddresses is "true" when the populate found a blank stored address, or when the
        // user chose to replace them.
        if ("true".equals(setIpAddressesStr))
        {
            if (AUTO_PPP_IP.equals(ipAddressMode))
            {   
                try
                {
                    // Every failure, checked or not, is only logged here, so it shows up as a null
                    // address and the "unable to generate" error just below.
                    newLocalIP = getIPAddress(dialService);
                }
                catch (Throwable ex)
                {
                    logger.log(Level.SEVERE, "DSView was unable to generate an IP address", ex);
                }
                if (newLocalIP == null || newLocalIP.trim().length() == 0)
                {
                    controllerData.addError("setIpAddresses",
                        loadKeyFromNNMProperty("error.dialup.validation.unableToGenerateAddress"));
                }
                
                try
                {
                    newRemoteIP = getIPAddress(dialService);
                }
                catch (Throwable ex)
                {
                    logger.log(Level.SEVERE, "DSView was unable to generate an IP address", ex);
                }
                if (newRemoteIP == null || newRemoteIP.trim().length() == 0)
                {
                    controllerData.addError("setIpAddresses",
                        loadKeyFromNNMProperty("error.dialup.validation.unableToGenerateAddress"));
                }
            }
            else
            {
                newLocalIP = formData.getPropertyValue("localAddress");
                newRemoteIP = formData.getPropertyValue("remoteAddress");
            }
        
            // Both new addresses go through IPAddressUsable with the unit's entity map, whether
            // they came from the pool or were typed in.
            String localText = loadKeyFromNNMProperty("form.snmp.error.ip.invalid");
            IPAddressUsable ipAddressUsable = new IPAddressUsable(newLocalIP, controllerData.getControllerEntityMap());
            if(!ipAddressUsable.isUsable())
            {
                controllerData.addError("localAddress", localText);
            }
            
            ipAddressUsable = new IPAddressUsable(newRemoteIP, controllerData.getControllerEntityMap());
            if(!ipAddressUsable.isUsable())
            {
                controllerData.addError("remoteAddress", localText);
            }
            // A replaced stored address is returned to the DSView pool through addIpAddress. An
            // unchanged address, or a null on either side, is not returned.
            if (localIP != null &&
                newLocalIP != null &&
                !newLocalIP.equals(localIP))
            {
            	releaseIPAddress(localIP, dialService);
            }
            localIP = newLocalIP;
            if (remoteIP != null &&
                newRemoteIP != null &&
                !newRemoteIP.equals(remoteIP))
            {
                releaseIPAddress(remoteIP, dialService);
            }
            remoteIP = newRemoteIP;
        }
        // These checks run in every mode. With setIpAddresses false they require that the stored
        // addresses exist.
        if (localIP == null || localIP.trim().length() == 0)
        {
            controllerData.addError("setIpAddresses",
                loadKeyFromNNMProperty("error.dialup.validation.localAddress"));
        }
        if (remoteIP == null || remoteIP.trim().length() == 0)
        {
            controllerData.addError("setIpAddresses",
                loadKeyFromNNMProperty("error.dialup.validation.remoteAddress"));
        }
        // Only the remote address is checked for being free in DSView.
        if ("true".equals(setIpAddressesStr) && remoteIP != null)
        {
            boolean needToValidate = 
                ! (remoteIP.equals(dialupConfigMap.get("AvctUnitModemSessionIp"))
                    || remoteIP.equals(dialupConfigMap.get("AvctUnitModemSessionRemoteIp")));
            try
            {
                if (needToValidate && !dialService.isIpAddressAvailable(remoteIP))
                {
                	String msg = loadKeyFromNNMProperty("error.dialup.validation.ipAddressAlreadyInUse");
                	msg = MessageFormat.format(msg, remoteIP);
                    controllerData.addError(null, msg);
                }
            }
            catch (DSViewException ex)
            {
                logger.log(Level.SEVERE, "error validating ip address", ex);
                throw new RuntimeException("error validating ip address", ex);
            }
            
        }
        // Written even when errors were added above; the caller checks the error count before
        // going on.
        newDialupConfigMap.put("AvctUnitModemSessionIp", localIP);
        newDialupConfigMap.put("AvctUnitModemSessionRemoteIp", remoteIP);
    }
    
    /**
     * Returns an address to DSView's pool. Any failure becomes an unchecked exception, which stops
     * the save.
     */
    private void releaseIPAddress(String ipAddress, DialupManagerService dialService)
    {
        try
        {
            dialService.addIpAddress(ipAddress);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "error returning IP address to DSView", ex);
            throw new RuntimeException("error returning IP address to DSView", ex);
        }
    }
    
    /**
     * Sends the settings to the appliance. Every failure becomes an ApplicationException with an
     * error key that the caller can localize.
     */
    private void saveSettingsToAppliance(Map dialupConfigMap,
        String pppPamAuth)
            throws ApplicationException
    {
        try
        {
            ModemUploadManager upload = ModemUploadManager.getInstance();

            // The same disabled test as elsewhere: null or "0" (Integer 0 or the string "0") mean
            // disabled.
            Object mode = dialupConfigMap.get("AvctUnitModemMode");
            if (mode != null &&
                !"0".equals(mode.toString()))
            {
                ControllerData controllerData = getControllerData();
                // Reads the DSView configuration again before DSView is written, so the upload
                // gets both the new and the currently stored values.
                Map dbDialupConfigMap = getDsViewInstace().getDialupManagerService().getDialConfiguration(controllerData.getControllerEntityMap());
                String isdnSecureDialIn = controllerData.getCardForm().getPropertyValue("isdnSecureDialIn");
                String isdnSecureNumbers = controllerData.getCardForm().getPropertyValue("isdnSecureNumbers");
                
                // The ISDN secure dial-in flag and numbers are taken straight from the form; they
                // are not kept in DSView.
                upload.uploadModemConfiguration(
                    dialupConfigMap, 
                    dbDialupConfigMap, 
                    getUnit(), 
                    getSerialModemPort(),
                    pppPamAuth,
                    isdnSecureDialIn,
                    isdnSecureNumbers);
            }
            else
            {
                // For a disabled configuration, the appliance's dial-up setup is turned off
                // instead of uploaded.
                upload.disableApplianceDialupConfiguration(getUnit());
            }
        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE, "error uploading modem configuration", ex);
            // An exception that already has a non-blank error key is rethrown as-is; otherwise a
            // generic key replaces it.
            if (ex.getErrorKey() != null && ex.getErrorKey().trim().length() > 0)
            {
                throw ex;
            }
            throw new ApplicationException(
                "error uploading modem configuragetDsViewInstacetion",
                "error.dialup.message.generic");
        }
        catch(DSViewException ex)
        {
            // DSView failures and all other exceptions get the DSView error key; only the last
            // case keeps the original as the cause.
            logger.log(Level.SEVERE, "error uploading modem configuration", ex);

            throw new ApplicationException(
                "DSView error uploading modem configuration",
                "error.dialup.message.dsview");
         
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "error uploading modem configuration", ex);
            ApplicationException applicationException = new ApplicationException(
                    "DSView error uploading modem configuration",
            "error.dialup.message.dsview");
            applicationException.initCause(ex);
            throw applicationException;
        }

    }

    /**
     * For an analog DSView type ("0"), an appliance that reports a serial modem port switches the
     * form to the external modem type. Its port key is the port text with the first character
     * dropped. Other types are left unchanged.
     */
    private void populateAndSetDsViewSerialPortModem(String dsViewModemMode,
        FormData data, String applianceExternalModemPort)
    {
        
        if (dsViewModemMode .equals ("0"))
        {
            // analog modem type: if the appliance has a serial port modem,
            // select the external modem type and its port
            ModemUploadManager.getInstance();
            String port = applianceExternalModemPort;
            if (port != null && port.length() > 0)
            {
                //external modem type
                data.setPropertyValue("modemType", MODEM_TYPE_EXTERNAL_MODEM);
                port = port.substring(1);
                data.setPropertyValue("modemPort", port);
            }
        }
    }

    /**
     * Fills the option maps in place and only for properties the current form defines. An
     * ApplicationException is logged and swallowed, so the lists may be left partly filled.
     */
    private void prePopulate(FormData data, Map applianceSettings)
    {
        try
        {
            Set properties = data.getPropertyNames();
            
            if (properties.contains("modemPort"))
            {
                AcsUnitUCTO unit = new AcsUnitUCTO(getUnit());
                // The port count is taken from the unit type after its first seven characters,
                // which must parse as an integer.
                int maxPorts = Integer.parseInt(unit.getType().substring(7));
                
                String portString = loadKeyFromNNMProperty("form.port.general.port");
                String powerString = " " + loadKeyFromNNMProperty("form.dial.power.port");
                
                Map ports = data.getPropertyOptionsMap("modemPort");
                
                Map portsWithIPDU = null;
                // With no ports there is nothing to label, so no IPDU lookup is made.
                if (maxPorts > 0)
                {
                    portsWithIPDU = getPortsWithIPDU(unit);
                }
                
                // Adds port keys "1" to maxPorts with a localized "Port n" label; keys already in
                // the map keep their place and get the new label.
                for (int port = 1; port <= maxPorts; port++)
                {
                    ports.put(Integer.toString(port), portString + " " + port);
                }
                
                // Only keys already in the options map are relabelled, so IPDU ports outside the
                // list, including the negative auxiliary keys, are not added.
                if (portsWithIPDU != null && portsWithIPDU.size() > 0)
                {
                    for (Iterator iter = ports.keySet().iterator(); iter.hasNext();)
                    {
                        String portKey = (String)iter.next();
                        String portValue = (String)portsWithIPDU.get(portKey);
                        
                        // if portValue != null then port has IPDU
                        if (portValue != null)
                        {
                            ports.put(portKey, portValue + powerString);
                        }
                    }
                }
            }
            // Offers the serial authentication options plus "unit-auth", minus those that cannot
            // be used for PPP.
            if (properties.contains("pppPamAuth"))
            {
                Map options = data.getPropertyOptionsMap("pppPamAuth");
                options.putAll(getOptionValues("form.port.general.authtype.option"));
                options.put("unit-auth", loadKeyFromNNMProperty("form.dial.ppp.pam.auth.options.unit-auth"));
                removeOptionsNotValidForPppAuthType(options);
                // The pap/chap options are added only inside this branch, so a form with pppAuth
                // but without pppPamAuth gets none.
                if (properties.contains("pppAuth"))
                {
                    String localPapText = 
                        loadKeyFromNNMProperty("form.dial.auth.type.pap");
                    String localchapText = 
                        loadKeyFromNNMProperty("form.dial.auth.type.chap");
                    Map authType = data.getPropertyOptionsMap("pppAuth");
                    authType.put("pap", localPapText);
                    authType.put("chap", localchapText);
                }
            }
        }
        catch(ApplicationException ex)
        {
            logger.log(Level.SEVERE, "unable to populate the external Modem Ports",ex );
        }
    }
    
    /**
     * Sets modemType to the stored DSView type as text: "0" when the value is null, a parsed
     * string, or the Integer as-is. A non-numeric string throws NumberFormatException.
     */
    private void setModemType(Map dialupConfigMap, FormData formData, String applianceExternalModemPort)
    {
        String localISDNText = 
            loadKeyFromNNMProperty("form.dial.model.type.isdn");
        String localAnalogText = 
            loadKeyFromNNMProperty("form.dial.model.type.analog");
        Object value = dialupConfigMap.get("AvctUnitModemType");
        Integer intValue = null;
        if (value == null)
        {
            intValue = new Integer(0);
        }
        else if (value instanceof String)
        {
            intValue = new Integer ((String)value);
        }
        else
        {
            intValue = (Integer)value;
        }
        String modemTypeText = intValue.intValue() == 1 ? localISDNText : localAnalogText;
        // Written unconditionally, so a type set from the appliance earlier is replaced by the
        // DSView value and then possibly by the external type below.
        formData.setPropertyValue("modemType", intValue.toString());
        
        populateAndSetDsViewSerialPortModem(intValue.toString(),
            formData, applianceExternalModemPort);
    }
    
    /**
     * Collapses the external modem ("2") to DSView's analog type; "0" and "1" pass through.
     */
    private void getModemType(FormData formData, Map newDialupConfigMap)
    {
        String value = formData.getPropertyValue("modemType");
        // modem types with values 0 and 2 are the same for DSView
        if (MODEM_TYPE_EXTERNAL_MODEM.equals(value))
        {
            value = "0";
        }
        newDialupConfigMap.put("AvctUnitModemType", value);
    }
    
    /**
     * A blank or missing modemPort gives port 0; other text must parse as an integer.
     */
    private int getSerialModemPort()
    {
        FormData formData = getControllerData().getCardForm();
        String modemPort = formData.getPropertyValue("modemPort");
        return (modemPort == null || modemPort.length() == 0) ?
            0 : Integer.parseInt(modemPort);
    }
    
    /**
     * Reads the appliance's modem settings, picks the card that matches its modem, and fills the
     * card's read-only appliance fields. When DSView dial-up is disabled, it also pre-fills the
     * editable fields from the appliance. The returned map is used by the rest of the populate.
     */
    private Map populateApplianceProperties(Map dialupConfigMap)
    {
        ControllerData controllerData = getControllerData();
        ModemSettings settings = ModemSettings.getInstance();
        Map applianceSettings = new HashMap();
        try
        {
          // Gets the appliance settings for the unit, passing the DSView dial configuration along
          // with it.
          applianceSettings = settings.getApplianceSettings(getUnit(), dialupConfigMap);
        }
        catch(CommunicationException ex)
        {
            controllerData.setCardId(
                COMMUNICATION_DOWN_CARDID_AND_FORMID);
            // Returns the empty map. The caller sees the communication-down card id and shows the
            // read-only down form.
            return applianceSettings;
        }
        catch(ApplicationException ex)
        {
            throw new RuntimeException( ex );
        }
        
        Object mode = dialupConfigMap.get("AvctUnitModemMode");
        
        FormData formData = null;
        String localModemTypeString = null;

        // An unconfigured appliance stops here with the plain or save-to-flash card, and none of
        // the appliance fields are filled.
        if (applianceSettings.containsKey("APPLIANCE_NOT_CONFIGURED"))
        {
            
            if (applianceSettings.containsKey("FLASH_REQUIRED"))
            {
                controllerData.setCardId("dialupSaveToFlash");
            }
            else
            {
                controllerData.setCardId("dialup");
            }
            return applianceSettings;
        }

        Object modemType = dialupConfigMap.get("AvctUnitModemType");

        // The modem type comes from DSView unless DSView dial-up is disabled, in which case the
        // appliance decides.
        String type = modemType == null ? "0" : modemType.toString();
        
        boolean isDsViewDialupDisabled = mode == null
                || "0".equals(mode.toString());
        
        // The appliance counts as ISDN only when it reports ISDN_PHONE. Writing the type back into
        // the caller's map makes setModemType read it later.
        if (isDsViewDialupDisabled)
        {
            type = applianceSettings.containsKey("ISDN_PHONE") ? "1" : "0";
            dialupConfigMap.put("AvctUnitModemType", new Integer(type));
        }

        // FLASH_REQUIRED must be a Boolean when present; a non-Boolean value would fail the cast.
        boolean flashRequired = 
            (applianceSettings.get("FLASH_REQUIRED") != null) &&
            ((Boolean)applianceSettings.get("FLASH_REQUIRED")).booleanValue();
        
        // Each branch sets the card id before calling getCardForm, so the form filled below
        // belongs to the chosen card.
        if("0".equalsIgnoreCase(type) )
        {
            // getting analog phone modem type
            if (applianceSettings.containsKey("DSVIEW_MODEM_PORT"))
            {
                // this is an external serial modem
                controllerData.setCardId( flashRequired ?
                    "dialup_externalSaveToFlash" :
                    "dialup_external");
                formData = controllerData.getCardForm();
                localModemTypeString = loadKeyFromNNMProperty("form.dial.model.type.serialPort");
                formData.setPropertyValue("applianceModemType", localModemTypeString);
                // The first character of the port value is dropped when it is at least two
                // characters long. The same rule is used for the form's modemPort.
                String port = applianceSettings.get("DSVIEW_MODEM_PORT").toString();
                if (port != null && port.length() >= 2)
                {
                  port = port.substring(1);
                }
                formData.setPropertyValue("applianceModemPort", port);
                // Pre-fills the external modem type and port only while DSView has no dial-up of
                // its own.
                if (isDsViewDialupDisabled)
                {
                    // get the modem port from the appliance
                    formData.setPropertyValue("modemType", 
                        MODEM_TYPE_EXTERNAL_MODEM);
                    formData.setPropertyValue("modemPort", port);
                }
            }
            else
            {
                // this is a PCMCIA modem
                controllerData.setCardId( flashRequired ?
                    "dialup_pcmciaSaveToFlash" :
                    "dialup_pcmcia");
                formData = controllerData.getCardForm();
                localModemTypeString = loadKeyFromNNMProperty("form.dial.model.type.pcmcia");
                formData.setPropertyValue("applianceModemType", 
                    localModemTypeString);
                populateApplianceCallBackSettings(applianceSettings, formData);
                populateApplianceOtpSettings(applianceSettings, formData);
                // A PCMCIA modem defaults to PCMCIA modem type; the OTP summary is shown only for
                // this card.
                if (isDsViewDialupDisabled)
                {
                    formData.setPropertyValue("modemType", 
                        MODEM_TYPE_PCMCIA_MODEM);
                }
            }
        }
        else
        {
            // this is a ISDN modem
            controllerData.setCardId( flashRequired ?
                "dialup_isdnSaveToFlash" :
                "dialup_isdn");
            formData = controllerData.getCardForm();
            localModemTypeString = loadKeyFromNNMProperty("form.dial.model.type.isdn");
            formData.setPropertyValue("applianceModemType", localModemTypeString);
            formData.setPropertyValue("applianceISDNphone", 
                (String)applianceSettings.get("ISDN_PHONE"));
            populateApplianceCallBackSettings(applianceSettings, formData);
            // SECURE_DIALIN may come as Integer, Boolean or String; setEnableField turns each into
            // "true"/"false".
            setEnableField(applianceSettings, formData, "SECURE_DIALIN", "isdnSecureDialIn");
        }
        
        formData.setPropertyValue("appliancePppUser", 
            (String)applianceSettings.get("PPP_USER"));
        String modem = (String)applianceSettings.get("MODEM");
        // A missing or blank modem name is replaced by a localized "not found" text that includes
        // the modem type label.
        if(modem == null || modem.trim().length() == 0)
        {
            String notFoundMessage = loadKeyFromNNMProperty("form.dialup.modem.notFound");
            MessageFormat modemNotFoundFormatter = new MessageFormat(
                notFoundMessage);
            formData.setPropertyValue("applianceModem", 
                modemNotFoundFormatter.format(
                    new String[] {localModemTypeString}));
        }
        else
        {
            formData.setPropertyValue("applianceModem", modem);
        }
        String pppAuth = (String)applianceSettings.get("PPP_AUTH");
        // Any PPP_AUTH containing "chap", in any case, counts as CHAP; everything else, including
        // null, counts as PAP.
        if (pppAuth != null && pppAuth.toLowerCase().indexOf("chap") >= 0)
        {
            pppAuth = loadKeyFromNNMProperty("form.dial.auth.type.chap");
            if (isDsViewDialupDisabled)
            {
                formData.setPropertyValue("pppAuth", "chap");
            }
        }
        else
        {
            pppAuth = loadKeyFromNNMProperty("form.dial.auth.type.pap");
            if (isDsViewDialupDisabled)
            {
                formData.setPropertyValue("pppAuth", "pap");
            }
        }
        formData.setPropertyValue("appliancePppAuthMethod", pppAuth);
        // The appliance's DEVICE_IP becomes the remote PPP address and DSVIEW_IP the local one.
        // When DSView has no dial-up, they are pre-filled in manual mode ("1").
        if (applianceSettings.containsKey("DEVICE_IP"))
        {
            formData.setPropertyValue("applianceIp", 
                        (String)applianceSettings.get("DEVICE_IP"));
            if (isDsViewDialupDisabled)
            {
                formData.setPropertyValue("setIpAddresses", "true");
                formData.setPropertyValue("ipAddressMode", "1");
                formData.setPropertyValue("remoteAddress", 
                    (String)applianceSettings.get("DEVICE_IP"));
            }
        }
        if (applianceSettings.containsKey("DSVIEW_IP"))
        {
            formData.setPropertyValue("dsviewIp",
                    (String)applianceSettings.get("DSVIEW_IP"));
            if (isDsViewDialupDisabled)
            {
                formData.setPropertyValue("localAddress", 
                    (String)applianceSettings.get("DSVIEW_IP"));
            }
        }

        // Copies the appliance's dialback choice and PPP user, and asks for a new password,
        // because the appliance's password is not in these settings.
        if (isDsViewDialupDisabled)
        {
            String callBackMode = 
                (String)applianceSettings.get("DIAL_BACK_MODE");
            if ("Enabled".equalsIgnoreCase(callBackMode))
            {
                formData.setPropertyValue("enableDialback", "true");
            }
            formData.setPropertyValue("pppUser", 
                (String)applianceSettings.get("PPP_USER"));
            formData.setPropertyValue("changePppPassword", "true");
        }
        return applianceSettings;
    }

    /**
     * Returns the appliance's dial-in numbers as a comma list, for example "111 222" gives "111,
     * 222". A blank or missing list falls back to the DSView MSN pool, which may be null.
     */
    private String getAllowedNumbers(Map applianceSettings, Map dialupConfigMap)
    {
        String allowedNumbers = (String)applianceSettings.get("DIALIN_NUMBERS");
        if (allowedNumbers == null || allowedNumbers.trim().length() == 0)
        {
            allowedNumbers =  (String)dialupConfigMap.get("AvctServerDigitalMsnPool");
        }
        else
        {
          String[] numbers = allowedNumbers.split("\\s+");
          
          // build the default permitted ISDN numbers
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < numbers.length; i = i + 1)
          {
              sb.append(numbers[i]).append(", ");
          }
          // Removes the trailing ", " after the last number.
          if (numbers.length > 0)
          {
              sb.delete(sb.length() - 2, sb.length());
          }
          allowedNumbers = sb.toString();
        }
        return allowedNumbers;
    }

    /**
     * Dialback is shown as enabled only when DIAL_BACK_MODE is "Enabled" in any case; only then is
     * the appliance's dialback number shown.
     */
    private void populateApplianceCallBackSettings(Map applianceSettings, 
        FormData formData)
    {
        String callBackMode = (String)applianceSettings.get("DIAL_BACK_MODE");
        if ("Enabled".equalsIgnoreCase(callBackMode))
        {
            formData.setPropertyValue("applianceEnableDialback", 
                loadKeyFromNNMProperty("Enabled"));
            formData.setPropertyValue("appliancedialbackPhoneNumber", 
                (String)applianceSettings.get("DIAL_BACK_PHONE"));
        }
        else
        {
            formData.setPropertyValue("applianceEnableDialback", 
                loadKeyFromNNMProperty("Disabled"));
        }
    }

    /**
     * Same pattern as the dialback summary, keyed on OTP_MODE and OTP_USER.
     */
    private void populateApplianceOtpSettings(Map applianceSettings, 
        FormData formData)
    {
        String callBackMode = (String)applianceSettings.get("OTP_MODE");
        if ("Enabled".equalsIgnoreCase(callBackMode))
        {
            formData.setPropertyValue("applianceotpMode", 
                loadKeyFromNNMProperty("Enabled"));
            formData.setPropertyValue("applianceotpUser", 
                (String)applianceSettings.get("OTP_USER"));
        }
        else
        {
            formData.setPropertyValue("applianceotpMode", 
                loadKeyFromNNMProperty("Disabled"));
        }
    }
    
    /**
     * Builds a new map with the same keys as strings, each value replaced by the localized text
     * loaded for that value's string form.
     */
    private Map loadLocalOptions(Map localKeyMap)
    {
        Map map = new HashMap();
        for (Iterator iter = localKeyMap.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            map.put(entry.getKey().toString(), 
                loadKeyFromNNMProperty(entry.getValue().toString()));
        }
        return map;
    }

    /**
     * ISDN ("1") needs the digital dialback number; analog and external modems need the analog
     * one. A blank number counts as not configured.
     */
    private boolean isDialBackNumberConfigured(Map dialupConfigMap, String modemType)
    {
        String number = null;
        if ("1".equals(modemType))
        {
            number = 
                (String)dialupConfigMap.get("AvctServerDialbackDigitalNumber");
        }
        else
        {
            number = 
                (String)dialupConfigMap.get("AvctServerDialbackAnalogNumber");
        }
        return number != null && number.trim().length() > 0;
    }
    
    /**
     * Gets one free address from DSView's pool; a DSView failure becomes an unchecked exception.
     */
    private String getIPAddress(DialupManagerService dialService)
    {
        String ip = null;
        try
        {
            ip = dialService.getIpAddress();
        }
        catch (DSViewException ex)
        {
            throw new RuntimeException ("error getting new IP address", ex);
        }
        return ip;
    }
    
    /**
     * Opens an SSH session to the unit and asks FirmwareManager for the version. Any failure is
     * logged and gives null.
     */
    private String getFwVersion()
    {
        String fwVersion = null;
        SSHSession sshSession = null;
        try
        {
            sshSession = SSHSessionFactory.getInstance().createSessionWithMap(
                            getUnit().getAddress(), 
                            getUnit().getControllerMap());
            FirmwareManager manager = FirmwareManager.getNewInstance();
            fwVersion = manager.getFwVersion(sshSession);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Unable to retrieve firmware version");
        }
        finally
        {
          // The session is closed whenever it was opened, even when the version lookup failed.
          if(sshSession!=null)
          {
            try
            {
              sshSession.disconnect();
            }
            catch(Exception ex)
            {
              logger.log(Level.WARNING, "error closing ssh connection", ex);
            }
          }
        }
        return fwVersion;
    }
    
    private boolean hasPcmciaCard(String pcmciaCardType)
    {
        // card detection is not performed; every card type is accepted
        return true;
    }
    
    /**
     * Removes from the given options every key that the auth map marks null, plus the three DSView
     * options.
     */
    private void removeOptionsNotValidForPppAuthType(Map options)
    {
        for(Iterator iter = convertSerialAuthToUnitPppAuth.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue() == null)
            {
                options.remove(entry.getKey());
            }
        }
        options.remove("DSView");
        options.remove("DSView/local");
        options.remove("DSViewDownLocal");
    }
    
    /**
     * Maps port keys to "Port n" labels for ports that have an IPDU. A failed listing is printed
     * and gives an empty map, so the port labels stay plain.
     */
    private Map getPortsWithIPDU(AcsUnitUCTO unit)
    {
        CycladesIpduFacade cycladesIpduFacade = CycladesIpduFacade.getInstance();

        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(unit.getAddress());
        ipduTO.setControllerMap(unit.getControllerMap());
        List listIpdus = null;
        
        try {
            listIpdus = cycladesIpduFacade.listIpdus(ipduTO, null);
        } catch (ApplicationException e) {
            e.printStackTrace();
        }
        
        Map portsWithIPDU = new HashMap();
        
        if (listIpdus == null)
        {
            return portsWithIPDU;
        }
        
        String portString = loadKeyFromNNMProperty("form.port.general.port");
        
        for (Iterator iter = listIpdus.iterator(); iter.hasNext();)
        {
            String col[] = ((String [])iter.next());
           
            // Only rows with exactly four columns are used; the port name is the part of the
            // second column before its first "-".
            if (col.length == 4)
            {
                String port = col[1].substring(0, col[1].indexOf("-"));
                
                // For a "ttys" name the number after the last "s" is the port key; for example
                // "ttyS5-x" gives key "5".
                if (port.toLowerCase().startsWith("ttys"))
                {
                    int portNumber = Integer.parseInt(port.substring(port.toLowerCase().lastIndexOf("s") + 1));
                    portsWithIPDU.put(Integer.toString(portNumber), portString + " " + portNumber);
                }
                else
                {
                    // Other names use the digits after the last "a", negated. Only -1, -2 and -3
                    // are kept, as AUX1, AUX2 and MODEM; other numbers are ignored.
                    int portNumber = Integer.parseInt(port.substring(port.toLowerCase().lastIndexOf("a") + 1)) * -1;
                                                                                                                   
                    switch (portNumber)
                    {
                        case -3: 
                            portsWithIPDU.put("-3", portString + " MODEM");
                            break;
                        case -2:
                            portsWithIPDU.put("-2", portString + " AUX2");
                            break;
                        case -1:
                            portsWithIPDU.put("-1", portString + " AUX1");
                            break;
                    }
                }
            }
        }
        
        return portsWithIPDU;
    }
}
