/*
 * Runs a multi-card wizard that enrolls one appliance, steering the user by setting the card id on
 * the ControllerData. populateCard fills defaults for the port configuration, IP address and
 * configure appliance cards, and each executeNext handler validates its card and then picks the
 * next card or an error card. When addressMode is "on", checkConnection opens an SSH session,
 * checks the DSView repository for the address, tests the shell and compares the plug-in version.
 * Otherwise the configure appliance card runs an AIDP discover and keeps the result in
 * listOfAppliances. The select appliance card looks up the chosen MAC in that list, so discovery
 * must run before it, and configureAppliance then tests and sets the appliance's IP configuration.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.DuplicateAddressException;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.AidpException;
import com.valtarex.alterpath.nmm.common.AidpHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enrolls a single appliance
 */
public class AddSingleApplianceWizardController extends WizardController
{
    /**
     * Logging
     */
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * list of appliances returned by the AIDP <code>discover</code> method
     */
    private List listOfAppliances = null;

    /**
     * Constructor
     */
    public AddSingleApplianceWizardController()
    {
        logger.info("AddSingleApplianceWizardController");
    }

    /**
     * Populates the card.
     */
    public void populateCard()
    {
        ControllerData cd = getControllerData();

        if (logger.isLoggable(Level.FINE))
        {
            logger.log(Level.FINE, "populateCard " + cd.getCardId() + " - " + cd.getControlId());
        }

        // One controller serves two decks, so the deck id and card id together decide which card
        // is filled; any other pair falls through to the default population.
        if ("avctAddUnitEnrollExtension".equals(cd.getDeckId())
            && "portConfiguration".equals(cd.getCardId()))
        {
            populateSerialPortConfiguration();
        }
        else if ("avctAddUnitDiscoverExtension".equals(cd.getDeckId())
            && "ipAddress".equals(cd.getCardId()))
        {
            // "on" makes executeNextOnIpAddress run the SSH checks, so an empty mode is set to
            // "on" on first display rather than left blank.
            String addressMode = cd.getCardForm().getPropertyValue("addressMode");

            if (addressMode == null || addressMode.length() == 0)
            {
                // sets the default value
                cd.getCardForm().setPropertyValue("addressMode", "on");
            }
        }
        else if ("avctAddUnitDiscoverExtension".equals(cd.getDeckId())
            && "configureAppliance".equals(cd.getCardId()))
        {
            populateConfigureAppliance();
        }
        else
        {
            // default processing for other cards
            super.populateCard();
        }
    }

    /**
     * Handles NEXT on the IP address card; in SSH mode the next card is chosen inside
     * checkConnection, not here.
     */
    public void executeNextOnIpAddress()
    {
        ControllerData cd = getControllerData();

        if (logger.isLoggable(Level.FINE))
        {
            logger.log(Level.FINE, "execute " + cd.getCardId() + " - " + cd.getControlId());
        }

        String addressMode = cd.getCardForm().getPropertyValue("addressMode");

        if ("on".equals(addressMode))
        {
            // validates all data
            cd.performDefaultCardValidation();

            // On any validation error the method returns without changing the card id, so the same
            // card is shown again with its errors.
            if (cd.getErrorCount() > 0)
            {
                return;
            }

            checkConnection(cd);
        }
        else
        {
            // Any mode other than "on", including null or empty, skips validation and the SSH
            // checks and jumps straight to the configure appliance card.
            cd.setCardId("configureAppliance");
        }
    }

    /**
     * Process the NEXT button on the select appliance card
     * 
     */
    public void executeNextOnSelectAppliance()
    {
        ControllerData cd = getControllerData();
        // The value is the MAC string that executeNextOnConfigureAppliance put in the options map
        // as both key and label.
        String macAddress = cd.getCardForm().getPropertyValue("macAddressList");

        // An empty selection is only logged; the card id is left unchanged.
        if (macAddress.length() == 0)
        {
            // really unlikely to happen; issue a server log
            logger.log(Level.SEVERE, "No MAC address selected in AIDP wizard.");
            return;
        }

        // finds the AIDP object
        Iterator iterator = listOfAppliances.iterator();

        while (iterator.hasNext())
        {
            AidpDiscoverInfo di = (AidpDiscoverInfo) iterator.next();

            // Matching is done on the MAC's string form, the same form used to build the options,
            // so the first entry with that string is configured.
            if (macAddress.equals(di.getMacAddress().getString()))
            {
                // found, so, process it
                configureAppliance(di);
                return;
            }

        }

        // Reached only when the selected MAC is not in the current list, for example after a later
        // discover has replaced it.
        throw new IllegalStateException("the selected address " + macAddress
            + " was not found in the list of options");
    }

    /**
     * Process the NEXT button on the configure appliance card
     * 
     */
    public void executeNextOnConfigureAppliance()
    {
        ControllerData cd = getControllerData();

        // The unit type from the aux data is passed to discover together with the search address.
        String modelType = (String) cd.getAuxDataMap().get("AvctUnitType");
        FormData form = cd.getCardForm();
        // BaseController is used here only to load the error message text for each field key.
        BaseController bc = new BaseController();
        String protocol = form.getPropertyValue("protocol");
        String applianceAddress, searchAddress, mask;
        AidpHelper.Mode mode;

        // first, validates data
        if (protocol.equals("ipv4"))
        {
            String modeStr = form.getPropertyValue("mode4");

            // Anything other than "static4" counts as dynamic, so a missing choice means DHCP.
            mode =
                modeStr.equals("static4") ? AidpHelper.Mode.STATIC : AidpHelper.Mode.DYNAMIC;

            // For IPv4 the typed address is both the address to assign and the address searched by
            // discover, with the mask passed along.
            applianceAddress = searchAddress = form.getPropertyValue("AvctAddress");
            mask = form.getPropertyValue("AvctSubnetMask");

            // Address and mask are checked in both modes, so a dynamic IPv4 setup still needs a
            // usable address and mask.
            if (applianceAddress == null || applianceAddress.length() == 0
                || !IPAddressUsable.isIPAddressUsable(applianceAddress, false))
            {
                cd.addError("AvctAddress", bc
                    .loadKeyFromNNMProperty("form.addUnit.configureAppliance.settings.ipAddress.error"));
            }

            if (mask == null || mask.length() == 0
                || !IPAddressUsable.isIPAddressUsable(mask, false))
            {
                cd.addError("AvctSubnetMask", bc
                    .loadKeyFromNNMProperty("form.addUnit.configureAppliance.settings.mask4.error"));
            }

            String gw = form.getPropertyValue("AvctGateway");

            // The gateway is optional; it is checked only in static mode and only when filled in.
            if (mode == AidpHelper.Mode.STATIC && gw != null && gw.length() > 0
                && !IPAddressUsable.isIPAddressUsable(gw, false))
            {
                cd.addError("AvctGateway", bc
                    .loadKeyFromNNMProperty("form.addUnit.configureAppliance.settings.gateway.error"));
            }
        }
        else
        {
            String modeStr = form.getPropertyValue("mode6");

            mode =
                modeStr.equals("static6") ? AidpHelper.Mode.STATIC : AidpHelper.Mode.DYNAMIC;

            applianceAddress = form.getPropertyValue("AvctAddress6");
            // For IPv6 the search goes to the AIDP multicast address for the chosen scope instead
            // of the appliance address.
            searchAddress =
                AidpHelper.getAIDPMulticastAddress(form.getPropertyValue("scope"));
            mask = null; // this field does not exist in IPv6; prefix length instead
            String prefix = form.getPropertyValue("AvctPrefixLength6");

            // In dynamic IPv6 mode no field is checked at all.
            if (mode == AidpHelper.Mode.STATIC)
            {
                if (applianceAddress == null || applianceAddress.length() == 0
                    || !IPAddressUsable.isIPv6AddressUsable(applianceAddress))
                {
                    cd.addError("AvctAddress6", bc
                        .loadKeyFromNNMProperty("form.addUnit.configureAppliance.settings.ipAddress.error"));
                }

                // -1 marks an unparsable prefix so it fails the range test: "64" passes, while "",
                // "abc", "0" and "129" each add an error.
                int prefixNum = -1;

                try
                {
                    prefixNum = Integer.parseInt(prefix);
                }
                catch (NumberFormatException e)
                {
                }

                if (prefixNum < 1 || prefixNum > 128)
                {
                    cd.addError("AvctPrefixLength6", bc
                        .loadKeyFromNNMProperty("form.addUnit.configureAppliance.settings.prefix6.error"));
                }

                String gw = form.getPropertyValue("AvctGateway6");

                // An IPv6 gateway is optional, but when present it must be both a usable IPv6
                // address and link-local.
                if (gw != null && gw.length() > 0)
                {
                    if (!IPAddressUsable.isIPv6AddressUsable(gw))
                    {
                        cd.addError("AvctGateway6", bc
                            .loadKeyFromNNMProperty("form.addUnit.configureAppliance.settings.gateway.error"));
                    }
                    else if (!IPAddressUsable.isLinkLocal(gw))
                    {
                        // only link local addresses are allowed
                        cd.addError("AvctGateway6", bc
                            .loadKeyFromNNMProperty("form.addUnit.configureAppliance.settings.gateway.linklocal.error"));
                    }
                }
            }
        }

        // Every check runs before this return, so the user sees all bad fields at once instead of
        // one per attempt.
        if (cd.getErrorCount() != 0)
        {
            return;
        }

        // Only static addresses are probed; if the address already replies, the
        // addressAlreadyInUse card is shown and discovery never runs.
        if (mode == AidpHelper.Mode.STATIC
            && AidpHelper.isIpAlive(
                applianceAddress,
                1,
                "(This is OK. Just making sure this IP is not already in use.)"))
        {
            // the static address already answers on the network
            cd.setCardId("addressAlreadyInUse");
            return;
        }

        logger.info("executeNextOnConfigureAppliance");

        try
        {
            // The result is kept in the field so the select appliance card can resolve the chosen
            // MAC back to its AidpDiscoverInfo.
            listOfAppliances = AidpHelper.discover(searchAddress, mask, modelType);
        }
        catch (AidpException e)
        {
            logger.log(Level.SEVERE, "AIDP discover error", e);
            // Any AIDP failure leaves listOfAppliances unchanged and routes to the aidpError card.
            cd.setCardId("aidpError");
            return;
        }

        if (listOfAppliances.size() == 0)
        {
            cd.setCardId("noApplianceFound");
        }
        else
        {
            // configures the list of options of the select appliance page
            Map options = new HashMap();
            Iterator iterator = listOfAppliances.iterator();

            while (iterator.hasNext())
            {
                AidpDiscoverInfo di = (AidpDiscoverInfo) iterator.next();

                // The MAC string is both key and label, so appliances with the same MAC string
                // collapse into one option.
                options.put(di.getMacAddress().getString(), di.getMacAddress().getString());
            }

            // needed to change the current values
            cd.getDeckForm().getPropertyOptionsMap("macAddressList").clear();
            cd.getDeckForm().getPropertyOptionsMap("macAddressList").putAll(options);

            // everything ok
            cd.setCardId("selectAppliance");
        }
    }

    /**
     * Ensures the credentials are OK. It also checks the DSView plugin version. If anything
     * is wrong, it switches to the matching error card.
     * 
     * @param cd
     *            the controller data
     */
    private void checkConnection(ControllerData cd)
    {
        // The session is declared outside the try so the finally block can disconnect it on every
        // path, early returns included.
        SSHSession s = null;

        try
        {
            String address = cd.getCardForm().getPropertyValue("AvctAddress");

            s = SSHSessionFactory.getInstance().createSessionWithMap(address, null);

            // checks for existing address
            try
            {
                // Passes both the typed address and the address the session resolved;
                // checkExistingAddress uses the difference to decide whether the typed value was a
                // host name.
                checkExistingAddress(address, s.getRemoteAddress().getHostAddress());
            }
            catch (DSViewException e)
            {
                logger.log(Level.SEVERE, "this ip address is already in use", e);
                // A repository failure and a real duplicate lead to different cards: dsviewError
                // and duplicateAddress.
                cd.setCardId("dsviewError");
                return;
            }
            catch (DuplicateAddressException e)
            {
                logger.log(Level.SEVERE, "this ip address is already in use", e);
                cd
                    .setCardId("duplicateAddress");
                return;
            }
            
            ExecResponse r;

            // now, check the availability of the shell
            try
            {
                String echoMessage = "shell availability test";

                // Echoes a known phrase; the shell counts as available only if the trimmed output
                // matches it, ignoring case.
                r = s.execute("echo \"" + echoMessage + "\"", 1000);

                if (!r.getISO8859_1OutString().trim()
                    .equalsIgnoreCase("shell availability test"))
                {
                    // shell not available
                    cd.setCardId("shellErrorMessage");
                    return;
                }
            }
            catch (Exception ex)
            {
                // Any exception from the echo command, not only CommunicationException, is mapped
                // to the general errorMessage card.
                logger.log(Level.SEVERE, "error checking SHELL availability");
                cd.setCardId("errorMessage");
                return;
            }

            // now, retrieve the dsview plugin version
            try
            {
            	// Reads the plug-in version text from a file on the appliance; the exit code below
            	// decides whether the text is usable.
            	r = s.execute("cat /proc/dsview-plug-in", 1000);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "error checking ACS plug-in version");
                cd.setCardId("errorMessage");
                return;
            }
            // A non-zero exit code means the version could not be read, and both stderr and stdout
            // are logged.
            if (r.getCode() == 0)
            {
                String version = r.getISO8859_1OutString().trim();

                // validates its version
                if (Utils.comparePluginVersion(getAcsPluginVersion(), version) != null)
                {
                    // version is too low
                    cd.setCardId("versionWarning");
                    return;
                }
                
            	// everything ok - next card
                cd.performDefaultCardTransition();
            }
            else
            {
                logger.log(Level.SEVERE, "error getting ACS plug-in required version - "
                    + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString());
                cd.setCardId("errorMessage");
                return;
            }

        }
        catch (CommunicationException e)
        {
            // A CommunicationException from the session is mapped to the errorMessage card.
            logger.log(Level.SEVERE, "error opening SSH connection", e);
            cd.setCardId("errorMessage");
            return;
        }
        finally
        {
            try
            {
                // A failure while disconnecting is only logged, so it cannot replace the card
                // already chosen above.
                if (s != null)
                {
                    s.disconnect();
                }
            }
            catch (Exception ex)
            {
                logger.log(Level.WARNING, "Unable to close SSH session", ex);
            }
        }
    }

    /**
     * Sets the default values for serial port configuration
     */
    private void populateSerialPortConfiguration()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map authOption;

        // Each default is applied only to an empty field, so values the user entered survive a
        // return to this card.
        setDefaultValue(fd, "enableAllPorts", "on");
        setDefaultValue(fd, "portAuthentication", "on");
        setDefaultValue(fd, "portProtocol", "ssh");
        // The current authtype is read before the options are merged, because the merge also
        // changes current values and would hide whether the user had picked one.
        String currentAuthtype = fd.getPropertyValue("authtype");

        // authentication options
        authOption = new HashMap();
        authOption = new BaseController().getOptionValues("form.port.general.authtype.option");
        fd.getPropertyOptionsMap("authtype").putAll(authOption); // also changes current
                                                                 // values

        // authentication default value
        if (currentAuthtype == null || currentAuthtype.length() == 0)
        {
            // The default is used only when authtype was empty before the merge.
            fd.setPropertyValue("authtype", "DSView/local");
        }

    }

    /**
     * Sets a field to its default value only when the field is empty
     */
    private static void setDefaultValue(FormData fd, String name, String value)
    {
        String current = fd.getPropertyValue(name);
        // Null and empty both count as unset.
        if (current == null || current.length() == 0)
        {
            fd.setPropertyValue(name, value);
        }
    }

    /**
     * Sets the default values for configure appliance card
     */
    private void populateConfigureAppliance()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map authOption;

        // scope options
        authOption = new BaseController().getOptionValues("form.addUnit.configureAppliance.settings.scope");
        // Scope options are merged before the scope value is read, so the default below is applied
        // after the merge.
        fd.getPropertyOptionsMap("scope").putAll(authOption); // also changes current
                                                                 // values

        // default scope
        String value = fd.getPropertyValue("scope");
        if (value == null || value.length() == 0)
        {
            fd.setPropertyValue("scope", "local");
        }

        // protocol default value
        value = fd.getPropertyValue("protocol");
        if (value == null || value.length() == 0)
        {
            // An empty protocol becomes "ipv4", so executeNextOnConfigureAppliance takes the IPv4
            // branch unless the user picks otherwise.
            fd.setPropertyValue("protocol", "ipv4");
        }

        // mode4 default value
        value = fd.getPropertyValue("mode4");
        if (value == null || value.length() == 0)
        {
            // Both modes default to dynamic, so a first visit is an IPv4 DHCP setup and no static
            // address is probed.
            fd.setPropertyValue("mode4", "dynamic4");
        }

        // mode6 default value
        value = fd.getPropertyValue("mode6");
        if (value == null || value.length() == 0)
        {
            fd.setPropertyValue("mode6", "dynamic6");
        }

    }

    /**
     * Processes the port configuration page
     */
    public void executeNextOnPortConfiguration()
    {
        ControllerData cd = getControllerData();

        if (logger.isLoggable(Level.FINE))
        {
            logger.log(Level.FINE, "execute " + cd.getCardId() + " - " + cd.getControlId());
        }

        // validates all data
        cd.performDefaultCardValidation();

        // authtype is read from the deck form, which holds values for the whole wizard, and only
        // when the card has no validation errors.
        if (cd.getErrorCount() == 0)
        {
            String val = cd.getDeckForm().getPropertyValue("authtype");

            if (val == null || val.length() == 0)
            {
                // An empty authtype sends the user to the errorMessage card instead of the
                // enrolling progress card.
                cd.setCardId("errorMessage");
                return;
            }
            else
            {

                // next card (enrolling progress)
                cd.performDefaultCardTransition();
            }
        }
    }
    
    
    
   	/**
	 * Get the Dsview Plugin Version. 
	 * 
	 * @return  The plugin version.
	 * 
	 */
   public String getAcsPluginVersion()
   {
	   // This value is passed as the required version, the first argument of
	   // Utils.comparePluginVersion in checkConnection.
	   String dsPluginVersion=DSViewHelperFactory.getInstance().getDSPluginVersion();
	   return dsPluginVersion;
   }
   
	/**
	 * Checks if the ip address is already used in DSView repository
	 * @param address
	 * @param ipAddress 
	 * @throws DSViewException
	 * @throws DuplicateAddressException
	 */    
	private void checkExistingAddress(String address, String ipAddress) throws DSViewException, DuplicateAddressException
	{
		boolean isName = !address.equals(ipAddress);
		NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory
		.getNmmAddonContextFactory();
		NmmAddonContext nmmAddonContext = nmmAddonContextFactory
		.getNmmAddonContext();
		DSViewInterface dsviewInterface = nmmAddonContext.getDSView();
		RepositoryService rs = dsviewInterface.getRepositoryService();
		if (isName)
		{
			checkExistingAddress(rs, address);
		}
		// The resolved address is always checked, whether or not a name was typed.
		checkExistingAddress(rs, ipAddress);
	}
	
	/**
	 * Checks if the ip address is already used in DSView repository
	 * @param rs
	 * @param ipAddress 
	 * @throws DSViewException
	 * @throws DuplicateAddressException
	 */      
	private void checkExistingAddress(RepositoryService rs, String ipAddress) throws DSViewException, DuplicateAddressException
	{
		List list;
		Map filterMap=new HashMap();
		// Queries units whose AvctAddress equals the given value; the query maps follow the
		// repository's filter format.
		filterMap.put("AvctAddress", ipAddress);	
		Map queryMap=new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctUnit");
		queryMap.put("AvctQueryAttributes", filterMap);
		list=rs.getElements(queryMap);
		// Any match at all, even one, throws DuplicateAddressException naming the address.
		if(list.size()!=0){
			throw new DuplicateAddressException(ipAddress);			
		}
	}	

    /**
     * Input: AidpDiscoverInfo object, plus information (address) from configure appliance card
     */
    private void configureAppliance(AidpDiscoverInfo di)
    {
        ControllerData cd = getControllerData();
        // Reads the deck form because the configure appliance card is no longer current, and the
        // deck form keeps its values across cards.
        FormData form = cd.getDeckForm();
        String protocol = form.getPropertyValue("protocol");
        String searchAddress, ipAddress, mask, gateway;
        AidpHelper.Mode mode;

        if (protocol.equals("ipv4"))
        {
            String modeStr = form.getPropertyValue("mode4");

            mode =
                modeStr.equals("static4") ? AidpHelper.Mode.STATIC : AidpHelper.Mode.DYNAMIC;

            // For IPv4, null is passed as the search address.
            searchAddress = null; // not needed; used instead the specific address of the
                                  // appliance
            ipAddress = form.getPropertyValue("AvctAddress");
            mask = form.getPropertyValue("AvctSubnetMask");
            gateway = form.getPropertyValue("AvctGateway");
        }
        else
        {
            String modeStr = form.getPropertyValue("mode6");

            mode =
                modeStr.equals("static6") ? AidpHelper.Mode.STATIC : AidpHelper.Mode.DYNAMIC;

            searchAddress =
                AidpHelper.getAIDPMulticastAddress(form.getPropertyValue("scope"));
            ipAddress = form.getPropertyValue("AvctAddress6");
            // IPv6 has no mask, so the prefix length is passed in the mask position instead.
            mask = form.getPropertyValue("AvctPrefixLength6");
            gateway = form.getPropertyValue("AvctGateway6");
        }

        try
        {
            // The configuration is tested before it is set; any exception here routes to aidpError
            // and nothing is changed on the appliance.
            AidpHelper.testIpConfiguration(
                searchAddress,
                di.getModel(),
                di.getMacAddress().getString(),
                ipAddress,
                mask,
                gateway,
                mode);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "error in test ip configuration request", e);
            cd.setCardId("aidpError");
            return;
        }

        // now, sets the unit
        try
        {
            // The returned address matters only in dynamic mode; in static mode the typed address
            // is kept.
            String newIpAddress =
                AidpHelper.setIpConfiguration(
                    searchAddress,
                    di.getModel(),
                    di.getMacAddress().getString(),
                    ipAddress,
                    mask,
                    gateway,
                    mode);

            if (mode == AidpHelper.Mode.DYNAMIC)
            {
                // if DHCP was set, the real address assigned was returned
                ipAddress = newIpAddress;

                // check if the IP address returned is correct
                if (newIpAddress == null)
                {
                    logger.log(Level.SEVERE,
                        "unable to find the IP address assigned by DHCP - MAC = "
                            + di.getMacAddress().getString());
                    cd.setCardId("dhcpError");
                    return;
                }
            }
        }
        catch (AidpException e)
        {
            logger.log(Level.SEVERE, "error in set ip configuration request", e);
            cd.setCardId("aidpError");
            return;
        }

        // next (enroll) card
        cd.performDefaultCardTransition();

        // Static IPv4 already has its address in AvctAddress; IPv6 addresses live in AvctAddress6
        // and DHCP addresses are only known now, so both cases are copied there.
        if (protocol.equals("ipv6") || mode == AidpHelper.Mode.DYNAMIC)
        {
            // stores the configured address in the AvctAddress field
            form.setPropertyValue("AvctAddress", ipAddress);
        }
    }

    /**
     * Returns the unit
     * 
     * @throws ApplicationException
     */
    public UnitUCTO getUnit() throws ApplicationException
    {
        ControllerData cd = getControllerData();
        // The entity map held by the controller is converted to a UnitUCTO with a shallow
        // conversion.
        Map unitMap = cd.getControllerEntityMap();

        return NmmHelper.convertUnitEntityMapShallow(unitMap);
    }
}
