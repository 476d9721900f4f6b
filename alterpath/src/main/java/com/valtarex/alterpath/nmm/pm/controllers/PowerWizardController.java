/*
 * Drives a multi-card wizard that attaches an intelligent power unit (IPDU) to a serial or AUX
 * port of a managed appliance, or detaches one, and then refreshes the stored topology for that
 * appliance. populateCard fills each card before it is shown with port and type options, default
 * values and the pollrate prompt, and the executeOn handlers run on navigation. The action card
 * branches to the add or remove path, the add-options and remove cards call the power wizard
 * facade, rebuild the unit's entity map for its unit type and push it through the repository
 * service, and the save-to-flash cards either persist the appliance configuration or mark it as
 * needing that. The add, remove and port-loading steps refuse to run while discovery or status
 * polling holds the unit address, and they clear the wizard marker on that address in a finally
 * block. Failures become localized errors on the controller data together with a failure card id.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.business.AbstractConnectionFacade;
import com.valtarex.alterpath.common.business.ConnectionFacadeFactory;
import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.business.LicenseFacade;
import com.valtarex.alterpath.common.configfile.PmdLicensesConfigFileHandler;
import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.SystemException;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.acs.resource.AcsUnitDAO;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.kvm.resource.KvmUnitDAO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.business.OnSiteFacade;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.business.PowerWizardFacade;
import com.valtarex.alterpath.nmm.pm.common.ErrorMessageHelper;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.ts.configfile.TsPslaveConfigParser;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class selects and prepares the Card to be displayed in page upon user interaction with the
 * navigation controls.
 */
public class PowerWizardController extends WizardController {
    
    /**
     * Shared by every handler: failures are logged here, while the user sees the localized error
     * added to the controller data.
     */
    private Logger logger = Logger.getLogger(PowerWizardController.class
            .getName());
    
    /**
     * this event occurs when you press the "Next" button of the card "powerAction". This method
     * determine the card to show based in the user selection in the radiobutton, if he select the
     * option add go to the card "powerAdd" if was select the option remove go to the card
     * "powerRemove"
     */
    public void executeOnPowerAction() {
        
        ControllerData controllerData = getControllerData();
        
        // Runs the framework's default validation before branching; a card id is chosen only for
        // the next control, so other controls get no card id from this method.
        controllerData.performDefaultCardValidation();
        
        if ("next".equals(controllerData.getControlId())) {
            
            String radioOption = controllerData.getDeckForm().getPropertyValue("radiobox");
            
            // Only the exact lowercase value add selects the add path, while remove is matched
            // ignoring case; any other value, including null, sets no card id. populateCard
            // defaults the radio box to add, so the add path is preselected.
            if ("add".equals(radioOption)) {
                
                controllerData.setCardId("powerAdd");
            }
            else if ("remove".equalsIgnoreCase(radioOption)) {
                
                controllerData.setCardId("powerRemove");
            }
            
        }
        
    }
    
    /**
     * this event occurs when you press the "Next" button of the card "powerAdd". The card is
     * validated before the transition unless the pollrate prompt is hidden.
     */
    public void executeOnPowerAdd() {
        
        ControllerData controllerData = getControllerData();
        String szPollrate = controllerData.getDeckForm().getPropertyValue("pollrate");
        // HIDE_PROMPT is the marker hidePrompt stores for the pollrate field; with it, validation
        // is skipped and the card moves on directly, otherwise the transition happens only when
        // validation left no errors.
        if (!"HIDE_PROMPT".equals(szPollrate)) {
            controllerData.performDefaultCardValidation();
            if (controllerData.getErrorCount() == 0) {
                controllerData.performDefaultCardTransition();
            }
        } else {
            // pollrate prompt is hidden, nothing to validate
            controllerData.performDefaultCardTransition();
        }
    }
    
    /**
     * this event occurs when you press the "Next" button of the card "powerAddOptions". This method
     * adds the IPDU on the selected port, updates the topology and, for ACS units that support it,
     * saves the pollrate of the connection.
     */
    public void executeOnPowerAddOptions() {
        
        ControllerData controllerData = getControllerData();
        // Validation runs only for the next control; for other controls getErrorCount reflects
        // whatever errors the controller data already holds, and the add work below is also gated
        // on next.
        if ("next".equals(controllerData.getControlId())) {
            controllerData.performDefaultCardValidation();
        }
        FormData formData = controllerData.getCardForm();
        
        Map unitMap = controllerData.getControllerEntityMap();
        DSViewInterface dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory()
                .getNmmAddonContext().getDSView();
        RepositoryService repositoryService = null;
        Map propertiesMap = new HashMap();

        // Starts as the controller entity map and is replaced by the rebuilt discovery map once
        // the IPDU is added; whichever value it holds is what restoreAddedIpdu receives on
        // failure.
        Map entityMap = controllerData.getControllerEntityMap();
        if (controllerData.getErrorCount() == 0) {
            
            String port = controllerData.getDeckForm().getPropertyValue("portsAdd");
            String type = controllerData.getDeckForm().getPropertyValue("types");
            if ("next".equals(controllerData.getControlId())) {
                
                // These options go with every updateTopology call below: offline connections and
                // units left without connections are removed, PMD connections are included, and
                // merging units by name follows the single checkbox, which populateCard presets to
                // true on the options card.
                Map defaultSettingsOptions = new HashMap();
                
                defaultSettingsOptions.put("avctSerial", new Boolean(false));
                // new Boolean(String) is true only for the text true, ignoring case; null or any
                // other value gives false, e.g. an absent checkbox means no merge by name.
                Boolean single = new Boolean(
                        formData.getPropertyValue("single"));
                defaultSettingsOptions
                        .put("avctPower", new Boolean(formData.getPropertyValue("power")));
                
                // DISCOVERY OPTIONS
                propertiesMap.put("AvctClassification",
                        "avctTopologyUpdateProperties");
                propertiesMap.put(
                        "AvctDeleteUnitsNoConnections",
                        new Boolean(true));
                propertiesMap
                        .put("AvctRemoveOfflineConnections",
                                new Boolean(true));
                
                propertiesMap.put("AvctMergeUnitsByName", single);
                
                propertiesMap.put("AvctDefaultNameSettings",
                        defaultSettingsOptions);
                
                propertiesMap.put("AvctIncludePmdConnections",
                        new Boolean(true));
                UnitUCTO unit = null;
                
                try {
                    // Builds the unit from a shallow conversion of the controller entity map; its
                    // address is the key for the wizard, discovery and status markers kept in
                    // Environment.
                    unit = new UnitUCTO(NmmHelper.convertUnitEntityMapShallow(unitMap));
                    // The mark is set before the busy check, and the finally block removes it
                    // whenever the unit was constructed, so it never outlives this call even when
                    // the check fails or an exception is thrown.
                    Environment.addInsideWizardProcess(unit.getAddress());
                    if (!Environment.isInsideDiscovery(unit.getAddress())
                            && !Environment.isInsideGetStatus(unit.getAddress())) {
                        
                        // The license check runs before addIpdu, so an unknown type or a missing
                        // power license throws DSViewException before the appliance is changed;
                        // that exception lands in the DSViewException catch, which selects the
                        // failure card without any restore step.
                        verifyLicenseTypePowerAvailable(type);
                        PowerWizardFacade powerWizardFacade = PowerWizardFacade.getInstance();
                        // Configures the IPDU on the chosen port through the facade; the returned
                        // map is handed to discoveryData.
                        Map discoveryMap = powerWizardFacade.addIpdu(port, unit);

                        // The licenses file is uploaded for the licensed type only; an upload
                        // failure surfaces as DSViewException and so also takes the catch without
                        // a restore step.
                        uploadPmdLicensesFile(unit, port, type);
                        // When the facade does not detect an IPDU on the port, an
                        // ApplicationException is thrown and the second catch runs
                        // restoreAddedIpdu with the type and the entity map as it stands.
                        probeIpduAdd(port, unit);
                        
                        // Rebuilds the unit's entity map from the appliance according to its type;
                        // the result is null for a type matching none of the known substrings.
                        entityMap = discoveryData(unit, discoveryMap);
                        
                        // When an IPDU of the generic PMD type in the map has no outlets, a
                        // placeholder outlet is attached and the topology is updated once with it,
                        // then the placeholder is stripped so the second updateTopology below
                        // sends the map without it.
                        boolean added = addFakeOutletsToServertech(entityMap);
                        repositoryService = dsviewInterface.getRepositoryService();
                        if (added) {
                            repositoryService.updateTopology(entityMap, propertiesMap);
                            removeFakeOutletsFromServertech(entityMap);
                        }
                        
                        repositoryService.updateTopology(entityMap, propertiesMap);
                        
                        // The pollrate is saved only for unit types containing acs whose firmware
                        // meets the version passed to isMinimumVersionRequired; populateCard
                        // applies the same test when deciding whether to show the pollrate prompt.
                        String unitType = getUnitType(controllerData);
                        if (unitType.toLowerCase().indexOf("acs") >= 0) {
                            UnitUCTO unitUCTO = getUnit();

                            AcsFacade acsFacade = AcsFacade.getInstanceAcs();
                            if (acsFacade.isMinimumVersionRequired(unitUCTO,
                                    "3.3.0-8")) {

                                // get the connection physical port of the Ipdu
                                AcsConnectionFacade acsConnFacade = AcsConnectionFacade
                                        .getInstanceAcs();
                                // The selected port key is parsed as the connection number, e.g. 3
                                // gives connection 3; a non-numeric key throws
                                // NumberFormatException, which neither catch here handles.
                                AcsConnectionUCTO conn = (AcsConnectionUCTO) acsConnFacade
                                        .getConnection(Integer.parseInt(port), unit);
                                ProfileUCTO profile = conn.getProfile();
                                String pollrate = controllerData.getDeckForm()
                                        .getPropertyValue("pollrate");

                                // A missing or empty pollrate falls back to 20, the same default
                                // populateCard writes on the welcome card.
                                if (pollrate == null || pollrate.equals("")) {
                                    pollrate = "20";
                                }
                                // set the pollrate value to the to object
                                profile.setPollrate(pollrate);
                                // Save the pollrate value to the connection object
                                acsConnFacade.saveConnection(new AcsUnitUCTO(getUnit()), conn);
                            }
                        }
                    }
                    else {
                        // Discovery or status polling holds this address, so nothing is changed
                        // and the busy failure card is selected.
                        controllerData.setCardId("powerFinishBusyFailed");
                    }
                    
                }
                catch (DSViewException e) {
                    // DSView failures show the localized add-error text followed by the exception
                    // message and select the failure card; unlike the ApplicationException path,
                    // no restore step runs.
                    controllerData.addError(null, loadKeyFromNNMProperty(
                            "controller.powerwizard.executeonpoweradd.error")
                            + e.getMessage());
                    controllerData.setCardId("powerFinishFailed");
                    logger.log(Level.SEVERE, " Unable to add Ipdu port ", e);
                }
                catch (ApplicationException e) {
                    // The text is localized through addErrorMessage, which may replace the default
                    // key with one mapped from the message or carried by the exception;
                    // restoreAddedIpdu then runs with the selected type and the entity map as far
                    // as it was rebuilt.
                    addErrorMessage("controller.powerwizard.executeonpoweradd.error", e);
                    controllerData.setCardId("powerFinishFailed");
                    restoreAddedIpdu(controllerData, type, unitMap, port, entityMap);
                    logger.log(Level.SEVERE, " Unable to add Ipdu port ", e);
                }
                finally {
                    if (unit != null) {
                        Environment.removeInsideWizardProcess(unit.getAddress());
                    }
                }
                    // The default transition is requested after every outcome of the add attempt,
                    // including after the failure and busy card ids set above.
                    controllerData.performDefaultCardTransition();
            }
        }
    }
    
    /**
     * Handles next on the powerRemove card: removes the IPDU from the chosen port through the
     * facade, rebuilds and stores the unit topology, then uploads the licenses file. If any of
     * that throws ApplicationException, restoreRemovedIpdu re-adds the IPDU on the same port.
     */
    public void executeOnPowerRemove() {
        
        ControllerData controllerData = getControllerData();
        controllerData.performDefaultCardValidation();
        
        Map unitMap = controllerData.getControllerEntityMap();
        DSViewInterface dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory()
                .getNmmAddonContext().getDSView();

        RepositoryService repositoryService = null;
        boolean isIpduPort = true;

        Map propertiesMap = new HashMap();
        Map entityMap = controllerData.getControllerEntityMap();
        
        // Same topology options as the add path, except that merging units by name is always on
        // here instead of following a checkbox.
        Map defaultSettingsOptions = new HashMap();
        defaultSettingsOptions.put("avctSerial", new Boolean(false));
        propertiesMap.put("AvctClassification",
                "avctTopologyUpdateProperties");
        propertiesMap.put("AvctDeleteUnitsNoConnections", new Boolean(true));
        propertiesMap.put("AvctRemoveOfflineConnections", new Boolean(true));
        propertiesMap.put("AvctMergeUnitsByName", new Boolean(true));
        propertiesMap.put("AvctDefaultNameSettings", defaultSettingsOptions);
        propertiesMap.put("AvctIncludePmdConnections", new Boolean(true));
        
        if (controllerData.getErrorCount() == 0) {
            // The portsRemove options come from getPortsWithIPDUProtocol in populateCard, so only
            // ports the appliance reports as IPDU ports can be chosen.
            String port = controllerData.getDeckForm().getPropertyValue("portsRemove");
            String type = controllerData.getDeckForm().getPropertyValue("types");
            if ("next".equals(controllerData.getControlId())) {
                
                UnitUCTO unit = null;
                
                try {
                    unit = new UnitUCTO(NmmHelper.convertUnitEntityMapShallow(unitMap));
                    Environment.addInsideWizardProcess(unit.getAddress());
                    if (!Environment.isInsideDiscovery(unit.getAddress())
                            && !Environment.isInsideGetStatus(unit.getAddress())) {
                        
                        PowerWizardFacade powerWizardFacade = PowerWizardFacade.getInstance();

                        repositoryService = dsviewInterface.getRepositoryService();
                        // The removal happens on the appliance first; discoveryData then reads the
                        // unit back so the stored topology reflects the port without its IPDU.
                        Map discoveryInfo = powerWizardFacade.removeIpdu(port, unit);
                        entityMap = discoveryData(unit, discoveryInfo);
                        
                        repositoryService = dsviewInterface.getRepositoryService();
                        repositoryService.updateTopology(entityMap, propertiesMap);
                        
                        // With no type given, removePortFromPmdLicensesFile always performs the
                        // upload, passing a null port, so it runs after any removal whatever the
                        // IPDU type.
                        removePortFromPmdLicensesFile(entityMap);
                    }
                    else {
                        controllerData.setCardId("powerFinishBusyFailed");
                    }
                }
                catch (ApplicationException ae) {
                    // The removal is undone by re-adding the IPDU on the same port; if that also
                    // fails, restoreRemovedIpdu adds a second error and keeps the failure card.
                    addErrorMessage("controller.powerwizard.executeonpowerremove.error", ae);
                    controllerData.setCardId("powerFinishFailed");
                    restoreRemovedIpdu(controllerData, type, unitMap, port);
                }
                catch (DSViewException de) {
                    // DSView failures show the localized remove-error text plus the exception
                    // message and select the failure card; no re-add is attempted on this path.
                    controllerData.addError(null, loadKeyFromNNMProperty(
                            "controller.powerwizard.executeonpowerremove.error") + de.getMessage());
                    controllerData.setCardId("powerFinishFailed");
                }
                finally {
                    if (unit != null) {
                        Environment.removeInsideWizardProcess(unit.getAddress());
                    }
                }
                    controllerData.performDefaultCardTransition();
            }
        }
    }

    /**
     * Only the value true, ignoring case, runs saveconf on the appliance; any other value marks
     * the unit as needing a save to flash. Failures are only logged and the default transition
     * runs either way.
     */
    public void executeNextOnPowerAddSaveToFlash() {
        ControllerData cd = getControllerData();
        if (cd.getCardForm().getPropertyValue("saveToFlash").equalsIgnoreCase("true")) {
            saveToFlash();
        }
        else {
            CycUnitFacade fac = CycUnitFacade.getInstance();
            try {
                UnitUCTO unit = getUnit();
                fac.setSaveToFlashRequired(unit);
            }
            catch (ApplicationException ex) {
                logger.log(Level.SEVERE, "Unable to save to flash", ex);
            }
        }
        cd.performDefaultCardTransition();
    }

    /**
     * Same behaviour as the add variant, used on the remove path's save-to-flash card.
     */
    public void executeNextOnPowerRemoveSaveToFlash() {
        ControllerData cd = getControllerData();
        if (cd.getCardForm().getPropertyValue("saveToFlash").equalsIgnoreCase("true")) {
            saveToFlash();
        }
        else {
            CycUnitFacade fac = CycUnitFacade.getInstance();
            try {
                UnitUCTO unit = getUnit();
                fac.setSaveToFlashRequired(unit);
            }
            catch (ApplicationException ex) {
                logger.log(Level.SEVERE, "Unable to save to flash", ex);
            }
        }
        cd.performDefaultCardTransition();
    }

    /**
     * Rebuilds the unit from the controller entity map on every call, so callers see whatever map
     * the controller holds at that moment.
     */
    private UnitUCTO getUnit() throws ApplicationException {
        Map unitMap = this.getControllerData().getControllerEntityMap();
        return NmmHelper.convertUnitEntityMapShallow(unitMap);
    }

    /**
     * Runs the appliance's saveconf through the unit facade; errors are only logged, and callers
     * transition regardless.
     */
    private void saveToFlash() {
        CycUnitFacade fac = CycUnitFacade.getInstance();
        try {
            UnitUCTO unit = getUnit();
            fac.runSaveconf(unit);
        }
        catch (ApplicationException e) {
            logger.log(Level.SEVERE, "Unable to save to flash", e);
        }
    }

    /**
     * Fills the card named by the controller's card id before it is shown. It defaults the action
     * radio box and the welcome pollrate, loads port and type options for the add card and IPDU
     * ports for the remove card, checks the chosen type against the IPDU actually found on the
     * port for the add-finish card, and presets the single checkbox on the options card.
     */
    @Override
    public void populateCard() {
        
        ControllerData controllerData = getControllerData();
        
        String cardId = controllerData.getCardId();
        String szPollrate = controllerData.getDeckForm().getPropertyValue("pollrate");
        // Validation is skipped only on the powerAdd card when the deck form's pollrate equals
        // HIDE_PROMPT; e.g. card powerAdd with pollrate 20 validates, and card powerAction
        // validates whatever the pollrate.
        if (!"powerAdd".equals(cardId) || szPollrate == null || !szPollrate.equals("HIDE_PROMPT")) {
            controllerData.performDefaultCardValidation();
        }
        
        FormData fd = controllerData.getCardForm();
        
        Map unitMap = controllerData.getControllerEntityMap();
        // May be null when AvctType is absent; the add and remove branches check for null before
        // matching substrings.
        String unitType = getUnitType(controllerData);
        
        if ("powerAction".equals(cardId)) {
            String addremoveRadio = controllerData.getDeckForm().getPropertyValue(
                    "radiobox");
            if (addremoveRadio == null || "".equals(addremoveRadio)) {
                controllerData.getDeckForm().setPropertyValue("radiobox", "add");
            }
        }
        else if ("powerWelcome".equals(cardId)) {
            // Resets pollrate to 20 each time the welcome card is shown, but only when the deck
            // form declares that property.
            if (controllerData.getDeckForm().getPropertyNames().contains("pollrate")) {
                controllerData.getDeckForm().setPropertyValue("pollrate", "20");
            }
        }
        else if ("powerAdd".equals(cardId)) {
            
            UnitUCTO unit = null;
            try {
                unit = new UnitUCTO(NmmHelper.convertUnitEntityMapShallow(unitMap));
                // Marking and unmarking the address brackets the option loading, which queries the
                // appliance and may take a while.
                Environment.addInsideWizardProcess(unit.getAddress());
                if (!Environment.isInsideDiscovery(unit.getAddress())
                        && !Environment.isInsideGetStatus(unit.getAddress())) {
                    
                    
                    Map numberOfConnections = new HashMap();
                    Map connections = new HashMap();
                    Map ipduTypes = new HashMap();
                    
                    BaseController baseController = new BaseController();
                    // Default option-list key; acs units with firmware not starting with V_3.0,
                    // and all onsite units, switch to form.power.wizard.add.types, e.g. version
                    // V_3.0.2 keeps the default while V_3.3.0 switches.
                    String comboObjectName = "form.power.wizard.add.type.cyclades";
                    boolean isMinimumVersion = false;
                    String version = null;
                    String ipAddress = (String) controllerData.getControllerEntityMap().get(
                            "AvctAddress");
                    
                    if (unitType != null) {
                        // Matching is by substring in this order, so kvmnet wins over every later
                        // test and an acs5 type is caught before the general acs test; kvmnet
                        // units offer only the fixed AUX 1 entry under key 1.
                        if (unitType.toLowerCase().indexOf("kvmnet") >= 0) {
                            
                            numberOfConnections.put("1", "AUX 1");
                            ipduTypes = baseController
                                    .getOptionValues(
                                            "com/valtarex/alterpath/nmm/kvm/resource/kvm.properties",
                                            comboObjectName);
                        }
                        else if (unitType.toLowerCase().indexOf("acs5") >= 0) {
                            numberOfConnections = getAvailablePorts(unit, connections);
                            
                            // The version is used directly with startsWith, so the DAO must return
                            // a non-null string here.
                            version = getFirmwareVersion(ipAddress, unitMap);
                            // Type of inventory option for ACS
                            if (!version.startsWith("V_3.0")) {
                                comboObjectName = "form.power.wizard.add.types";
                            }
                            ipduTypes = baseController
                                    .getOptionValues(
                                            "com/valtarex/alterpath/nmm/acs/resource/acs.properties",
                                            comboObjectName);
                        }
                        else if (unitType.toLowerCase().indexOf("acs") >= 0) {
                            numberOfConnections = getAvailablePorts(unit, connections);
                            
                            version = getFirmwareVersion(ipAddress, unitMap);
                            // Type of inventory option for ACS
                            if (!version.startsWith("V_3.0")) {
                                comboObjectName = "form.power.wizard.add.types";
                            }
                            ipduTypes = baseController
                                    .getOptionValues(
                                            "com/valtarex/alterpath/nmm/acs/resource/acs.properties",
                                            comboObjectName);
                        }
                        else if (unitType.toLowerCase().indexOf("ts") >= 0) {
                            numberOfConnections = getAvailablePorts(unit, connections);
                            ipduTypes = baseController
                                    .getOptionValues("com/valtarex/alterpath/nmm/ts/resource/ts.properties",
                                            comboObjectName);
                        }
                        else if (unitType.toLowerCase().indexOf("onsite") >= 0) {
                            
                            // Onsite units pre-seed AUX 1 and AUX 2 under keys -1 and -2;
                            // getAvailablePorts then adds numbered ports and drops keys found both
                            // in the appliance's IPDU listing and among the stored connection
                            // labels.
                            connections.put("-1", "AUX 1");
                            connections.put("-2", "AUX 2");
                            numberOfConnections = getAvailablePorts(unit, connections);
                            
                            // Type of inventory option for OnSite
                            comboObjectName = "form.power.wizard.add.types";
                            
                            ipduTypes = baseController
                                    .getOptionValues(
                                            "com/valtarex/alterpath/nmm/onsite/resource/onsite.properties",
                                            comboObjectName);
                        }
                        // putAll adds these entries to the options maps already on the form rather
                        // than replacing them.
                        fd.getPropertyOptionsMap("portsAdd").putAll(numberOfConnections);
                        fd.getPropertyOptionsMap("types").putAll(ipduTypes);
                        // The pollrate prompt stays visible only for acs units meeting the minimum
                        // firmware version; every other unit type gets the HIDE_PROMPT marker
                        // through hidePrompt.
                        if (unitType.toLowerCase().indexOf("acs") >= 0) {
                            AcsFacade acsFacade = AcsFacade.getInstanceAcs();
                            isMinimumVersion = acsFacade.isMinimumVersionRequired(unit,
                                    "3.3.0-8");
                            if (!isMinimumVersion) {
                                hidePrompt(fd, "pollrate");
                            }
                        }
                        else {
                            hidePrompt(fd, "pollrate");
                        }
                    }
                }
                else {
                    controllerData.setCardId("powerFinishBusyFailed");
                }
            }
            catch (ApplicationException e) {
                // ApplicationException is only logged, leaving the card in place with whatever
                // options were loaded before the failure.
                logger.log(Level.SEVERE, "Unable to load ports", e);
            }
            catch (DSViewException e) {
                // DSViewException, including the no-free-ports error from getAvailablePorts, is
                // shown to the user and moves the wizard to the powerFinish card.
                logger.log(Level.SEVERE, "Unable to load ports", e);
                controllerData.addError(null, e.getMessage());
                controllerData.setCardId("powerFinish");
            }
            finally {
                if (unit != null) {
                    Environment.removeInsideWizardProcess(unit.getAddress());
                }
            }
        }
        else if ("powerRemove".equals(cardId)) {
            
            UnitUCTO unit = null;
            try {
                unit = new UnitUCTO(NmmHelper.convertUnitEntityMapShallow(unitMap));
                if (!Environment.isInsideDiscovery(unit.getAddress())
                        && !Environment.isInsideGetStatus(unit.getAddress())) {
                    
                    Map numberOfConnections = new HashMap();
                    if (unitType != null) {
                        if (unitType.toLowerCase().indexOf("kvmnet") >= 0) {
                            numberOfConnections.put("1", "AUX 1");
                        }
                        else if (unitType.toLowerCase().indexOf("acs5") >= 0) {
                            // Each serial unit type lists its ports through
                            // getPortsWithIPDUProtocol; an empty result raises DSViewException,
                            // which is shown and ends at powerFinish.
                            numberOfConnections = getPortsWithIPDUProtocol(unit);
                        }
                        else if (unitType.toLowerCase().indexOf("acs") >= 0) {
                            numberOfConnections = getPortsWithIPDUProtocol(unit);
                        }
                        else if (unitType.toLowerCase().indexOf("ts") >= 0) {
                            
                            numberOfConnections = getPortsWithIPDUProtocol(unit);
                        }
                        else if (unitType.toLowerCase().indexOf("onsite") >= 0) {
                            numberOfConnections = getPortsWithIPDUProtocol(unit);
                        }
                        fd.getPropertyOptionsMap("portsRemove").putAll(numberOfConnections);
                    }
                }
                else {
                    controllerData.setCardId("powerFinishBusyFailed");
                }
            }
            catch (ApplicationException e) {
                logger.log(Level.SEVERE, "Unable to load ports", e);
            }
            catch (DSViewException e) {
                logger.log(Level.SEVERE, "Unable to load ports", e);
                controllerData.addError(null, e.getMessage());
                controllerData.setCardId("powerFinish");
            }
            finally {
                if (unit != null) {
                    Environment.removeInsideWizardProcess(unit.getAddress());
                }
            }
        }
        else if ("powerAddFinish".equals(cardId)) {
            
            // Maps the selected port key to the device name used by the IPDU listing: negative
            // keys are AUX ports, e.g. -2 becomes TTYA2, and other keys serial ports, e.g. 5
            // becomes TTYS5.
            String port = controllerData.getDeckForm().getPropertyValue("portsAdd");
            String physicalPort = null;
            int portNumber = Integer.parseInt(port);
            
            if (portNumber < 0) {
                
                physicalPort = "TTYA" + Math.abs(portNumber);
            }
            else {
                physicalPort = "TTYS" + Math.abs(portNumber);
            }
            String type = (controllerData.getDeckForm().getPropertyValue("types"))
                    .toUpperCase();
            
            String ipAddress = (String) controllerData.getControllerEntityMap().get(
                    "AvctAddress");
            
            // Default used when no listed IPDU sits on the port; the loop overwrites it with the
            // listed type of a matching port.
            String typeDiscovered = "CYCLADES";
            
            try {
                
                IpduFacade ipduFacade = IpduFactory.createIpdu();
                
                IpduTO ipduTO = new IpduTO();
                ipduTO.setIp(ipAddress);
                ipduTO.setControllerMap(unitMap);
                List ipdus = ipduFacade.listIpdus(ipduTO, null);
                Iterator iter = ipdus.iterator();
                while (iter.hasNext()) {
                    String[] col = (String[]) iter.next();
                    // Only rows with exactly four columns are used; the part of column 1 before
                    // its first hyphen is compared with the device name, so that column must
                    // contain a hyphen, and column 2 supplies the type.
                    if (col.length != 4)
                        continue;
                    String actualPort = col[1].substring(0, col[1].indexOf("-"));
                    if (actualPort.toUpperCase().equals(physicalPort)) {
                        typeDiscovered = col[2].toUpperCase();
                        break;
                    }
                }
                
                // Both strings are upper-cased, so case differences pass; a different listed type
                // routes to powerAddFinishWrongIPDU with a notice formatted from the selected type
                // as argument 0 and the discovered type as argument 1.
                if (!type.equals(typeDiscovered)) {
                    // A type error was detected
                    MessageFormat warning = new MessageFormat(
                            loadKeyFromNNMProperty("form.addIPDUTypeError.notice"));
                    Object[] ipduTypes = new Object[] { type, typeDiscovered };
                    String notice = warning.format(ipduTypes);
                    controllerData.setCardId("powerAddFinishWrongIPDU");
                    controllerData.getCardForm().setPropertyValue("failNotice", notice);
                    
                    // After a mismatch the licenses file is uploaded again with a null port, the
                    // same call made after a removal.
                    PmdLicensesConfigFileHandler pmdLicensesConfigFileHandler = new PmdLicensesConfigFileHandler();
                    pmdLicensesConfigFileHandler.uploadPmdLicensesFile(getControllerData()
                            .getControllerEntityMap(), null);
                }
            }
            catch (ApplicationException e) {
                // Listing or upload failures only log a warning, and the finish card is then shown
                // as already selected.
                logger.log(Level.WARNING, "Failed to show message about incorrect power device selected", e);
            }
            
        }
        else if ("powerRemoveFinish".equals(cardId)) {
            
        }
        else if ("powerAddOptions".equals(cardId)) {
            // Presets single so executeOnPowerAddOptions merges units by name unless the user
            // clears it.
            fd.setPropertyValue("single", "true");
        }
    }
    
    /**
     * Reads AvctType as a string; a missing entry makes toString throw NullPointerException, which
     * is caught and logged, so the method returns null instead of throwing.
     */
    private String getUnitType(ControllerData controllerData) {
        Map unitMap = controllerData.getControllerEntityMap();
        String unitType = null;
        try {
            unitType = unitMap.get("AvctType").toString();
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "error getting unit type", ex);
        }
        return unitType;
    }
    
    /**
     * Called after a failed removal: re-adds the IPDU on the same port through the facade. If the
     * re-add fails, the localized add-error text plus the exception message is recorded and the
     * failure card is kept.
     */
    private void restoreRemovedIpdu(ControllerData controllerData, String type, Map unitMap,
            String port) {
        PowerWizardFacade powerWizardFacade = PowerWizardFacade.getInstance();
        try {
            UnitUCTO unit = new UnitUCTO(NmmHelper.convertUnitEntityMapShallow(unitMap));
            powerWizardFacade.addIpdu(port, unit);
        }
        catch (ApplicationException ex) {
            controllerData
                    .addError(null, loadKeyFromNNMProperty(
                            "controller.powerwizard.executeonpoweradd.error")
                            + ex.getMessage());
            controllerData.setCardId("powerFinishFailed");
        }
    }
    
    /**
     * Called after a failed add: passes the entity map and selected type to
     * removePortFromPmdLicensesFile, so the licenses file is uploaded again with a null port only
     * for the licensed type, and nothing else is done for other types. Failures add the localized
     * remove-error text and keep the failure card.
     */
    private void restoreAddedIpdu(ControllerData controllerData, String type, Map unitMap,
            String port, Map entityMap) {
        PowerWizardFacade powerWizardFacade = PowerWizardFacade.getInstance();
        try {
            UnitUCTO unit = new UnitUCTO(NmmHelper.convertUnitEntityMapShallow(unitMap));
            removePortFromPmdLicensesFile(entityMap, type);
        }
        catch (ApplicationException ex) {
            controllerData.addError(null, loadKeyFromNNMProperty(
                    "controller.powerwizard.executeonpowerremove.error") + ex.getMessage());
            controllerData.setCardId("powerFinishFailed");
        }
    }
    
    /**
     * Overload used after a removal; the null type makes the upload unconditional.
     */
    private void removePortFromPmdLicensesFile(Map entityMap) throws ApplicationException {
        removePortFromPmdLicensesFile(entityMap, null);
    }
    
    /**
     * The licensed type is the one that verifyLicenseTypePowerAvailable checks against a power
     * license; the upload runs, with a null port, only for that type, ignoring case, or for a null
     * type, and does nothing for any other type.
     */
    private void removePortFromPmdLicensesFile(Map entityMap, String ipduType)
            throws ApplicationException {
        
        PmdLicensesConfigFileHandler pmdLicensesConfigFileHandler = new PmdLicensesConfigFileHandler();
        
        // Only for a ServerTech unit or when the type is unknown
        if ("ServerTech".equalsIgnoreCase(ipduType) || ipduType == null) {
            pmdLicensesConfigFileHandler.uploadPmdLicensesFile(entityMap, null);
        }
    }
    
    /**
     * Looks up a localized resource by key through the utility service. A DSViewException is
     * logged and rethrown as SystemException, which must be unchecked since this method declares
     * no exceptions, so the callers' catch blocks for DSViewException and ApplicationException do
     * not intercept it.
     */
    private final String loadKeyFromNNMProperty(String key) {
        
        try {
            DSViewInterface dsviewIntf = getDsViewInstance();
            return dsviewIntf.getUtilityService().getResource(key);
        }
        catch (DSViewException exp) {
            logger.log(Level.SEVERE, "Unable to load " + key + " from nnm.properties ", exp);
            throw new SystemException("DSViewInterface instance was not found", exp);
        }
        
    }
    
    /**
     * Fetches the interface from the add-on context factory on each call; nothing is cached in the
     * controller.
     */
    private final DSViewInterface getDsViewInstance() {
        return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
        
    }

    /**
     * Fails the add when the facade does not detect an IPDU on the port, building the exception
     * from the resource key for the probe error.
     */
    private void probeIpduAdd(String port, UnitUCTO unit) throws ApplicationException {
        PowerWizardFacade facade = PowerWizardFacade.getInstance();
        if (!facade.isIpduDetected(port, unit)) {
            throw new ApplicationException("controller.powerwizard.powerprobe.error");
        }
    }

    /**
     * Chooses the localization key. For an ApplicationException, a key that ErrorMessageHelper
     * maps from the message wins when it differs from the message itself; failing that, the
     * exception's own non-empty error key is used, and otherwise the caller's default. E.g. a
     * message the helper returns unchanged with an empty error key leaves the default key. Other
     * throwables always use the default, and the text is added only when the lookup returns
     * non-null.
     */
    private void addErrorMessage(String localizeStringKey, Throwable exception) {
        
        ControllerData controllerData = getControllerData();
        
        ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
        
        String tempKeyException = errorMessageHelper.getMessageKey(exception.getMessage());
        
        if (exception instanceof ApplicationException) {
            ApplicationException exp = (ApplicationException) exception;
            
            if (!(tempKeyException.equals(exception.getMessage()))) {
                
                localizeStringKey = tempKeyException;
            }
            else {
                
                if (exp.getErrorKey() != null && exp.getErrorKey().length() > 0) {
                    localizeStringKey = exp.getErrorKey();
                }
            }
        }
        String localizeText = getLocalizeText(localizeStringKey);
        
        if (localizeText != null) {
            controllerData.addError(null, localizeText);
        }
    }

    private String getLocalizeText(String localizeStringKey) {
        String localizeText = loadKeyFromNNMProperty(localizeStringKey);
        return localizeText;
    }
    
    /**
     * Decides whether the selected IPDU type may be added: two types need no license, the licensed
     * type requires an available power license, and any other type, including null, is rejected.
     * Rejection throws DSViewException with localized text; the returned flag is true only for the
     * licensed type.
     */
    private boolean verifyLicenseTypePowerAvailable(String type) throws DSViewException {
        LicenseFacade licenseFacade = LicenseFacade.getInstance();
        
        // check if there are any empty license
        boolean isLicenseTypeAvailable = false;
        
        // Check if it is needed to update the pmdlicense file
        boolean ipduNeedsLicense = false;
        
        if ("Cyclades".equalsIgnoreCase(type)) {
            isLicenseTypeAvailable = true;
        }
        else if ("SPC".equalsIgnoreCase(type)) {
            
            isLicenseTypeAvailable = true;
        }
        else if ("ServerTech".equalsIgnoreCase(type)) {
            
            isLicenseTypeAvailable = licenseFacade
                    .isLicenseTypeAvailable("avctLicenseTypePower");
            ipduNeedsLicense = true;
        }
        
        if (!isLicenseTypeAvailable) {
            throw new DSViewException(
                    loadKeyFromNNMProperty("controller.powerwizard.powerlicense.error"));
        }
        return ipduNeedsLicense;
    }
    
    /**
     * For the licensed type only, uploads the licenses file with the selected port, turning an
     * ApplicationException into a DSViewException with localized text; other types return without
     * doing anything.
     */
    private void uploadPmdLicensesFile(UnitUCTO unit, String port, String type)
            throws DSViewException {
        if ("ServerTech".equalsIgnoreCase(type)) {
            try {
                PmdLicensesConfigFileHandler pmdLicensesConfigFileHandler = new PmdLicensesConfigFileHandler();
                pmdLicensesConfigFileHandler.uploadPmdLicensesFile(getControllerData()
                        .getControllerEntityMap(), port);
            }
            catch (ApplicationException e) {
                logger.log(Level.SEVERE, " Cannot upload pmd licenses file. ", e);
                throw new DSViewException(
                        loadKeyFromNNMProperty("controller.powerwizard.uploadLicensesFile.error"));
            }
        }
    }

    /**
     * Rebuilds the unit as an entity map in the form updateTopology takes, reading it afresh for
     * each unit type: kvmnet and ts units from their connections and configuration file, acs and
     * onsite units through their facades using the controller entity map. The first element of the
     * converted list is returned; a null type, or one matching no substring, yields null.
     */
    private Map discoveryData(UnitUCTO unit, Map discoveryInfo) throws ApplicationException {
        Map entityMap = null;
        Map controllerEntityMap = getControllerData().getControllerEntityMap();
        
        List discoveryData = null;
        String unitType = unit.getType();
        if (unitType != null) {
            if (unitType.toLowerCase().indexOf("kvmnet") >= 0) {
                KvmUnitUCTO kvmUnitUCTO = new KvmUnitUCTO(unit);
                KvmUnitDAO.getInstance().getKvmConnections(kvmUnitUCTO);
                KvmUnitDAO.getInstance().getInformationFromPslaveFile(kvmUnitUCTO, true);
                kvmUnitUCTO.setClassification("avctUnit");
                discoveryData = NmmHelper.convertUnitUCTO(kvmUnitUCTO);
                entityMap = (Map) discoveryData.get(0);
            }
            else if (unitType.toLowerCase().indexOf("acs") >= 0) {
                AcsFacade acsFacade = AcsFacade.getInstanceAcs();
                AcsUnitUCTO acsUnit = new AcsUnitUCTO(
                        NmmHelper.convertUnitEntityMapShallow(controllerEntityMap));
                UnitUCTO unitUCTO = acsFacade.getUnitInformation(acsUnit);
                discoveryData = NmmHelper.convertUnitUCTO(unitUCTO);
                entityMap = (Map) discoveryData.get(0);
            }
            else if (unitType.toLowerCase().indexOf("ts") >= 0) {
                TsUnitUCTO tsUnitUCTO = new TsUnitUCTO(unit);
                TsPslaveConfigParser tsPslaveConfigParser = TsPslaveConfigParser.getInstance();
                tsPslaveConfigParser.parseIntoObjectDataStructure(tsUnitUCTO, true);
                tsUnitUCTO.setClassification("avctUnit");

                discoveryData = NmmHelper.convertUnitUCTO(tsUnitUCTO);
                entityMap = (Map) discoveryData.get(0);
            }
            else if (unitType.toLowerCase().indexOf("onsite") >= 0) {
                OnSiteFacade onSiteFacade = OnSiteFacade.getInstanceOnSite();
                OnSiteUnitUCTO onSiteUnit = new OnSiteUnitUCTO(
                        NmmHelper.convertUnitEntityMapShallow(controllerEntityMap));
                UnitUCTO unitUCTO = onSiteFacade.getUnitInformation(onSiteUnit);
                discoveryData = NmmHelper.convertUnitUCTO(unitUCTO);
                entityMap = (Map) discoveryData.get(0);
            }
        }
        return entityMap;
    }
    
    /**
     * Reads the firmware version of the appliance at the given address.
     * @param ipAddress String with the IP address of the appliance
     * @param controllerMap is the actual controller map
     * @return version String containing the response from the appliance
     * @throws ApplicationException
     */
    private String getFirmwareVersion(String ipAddress, Map controllerMap)
            throws ApplicationException {
        AcsUnitDAO acsDao = new AcsUnitDAO();
        AcsUnitUCTO unit = new AcsUnitUCTO();
        // Builds a unit holding only the address and controller map, which is all the DAO is given
        // for the version query.
        unit.setAddress(ipAddress);
        unit.setControllerMap(controllerMap);
        String version = acsDao.getFirmwareVersion(unit);
        return version;
    }
    
    /**
     * This method fill the ports info using the controller for the ports and then filtering the
     * ports that already have an IPDU both in the db and in the current appliance
     * @param unit The unit for the link where this ports will be added.
     * @param numberOfConnections map the available ports are added to
     * @return the available ports
     * @throws DSViewException
     * @throws ApplicationException
     */
    private Map getAvailablePorts(UnitUCTO unit, Map numberOfConnections) throws DSViewException,
            ApplicationException {
        
        // Controller part
        int ports = Integer.parseInt((CommUtils
                .execute(unit, "cat /proc/bdinfo | cut -d '!' -f 2 | cut -d ':' -f 4")).trim());
        // The port count comes from a shell command on the appliance that takes the fourth
        // colon-separated field of the second !-separated field of /proc/bdinfo; non-numeric
        // output makes parseInt throw NumberFormatException. Keys and labels are the port numbers,
        // e.g. a count of 4 gives 1 to 4.
        for (int i = 1; i <= ports; i++) {
            String port = String.valueOf(i);
            numberOfConnections.put(port, port);
        }
        
        // DB part
        AbstractConnectionFacade connFacade = ConnectionFacadeFactory.getInstanceConnection(unit
                .getType());
        
        ControllerData controllerData = getControllerData();
        Map entityMap = controllerData.getControllerEntityMap();
        
        // Both stored connection lists from the facade are merged, and each connection's A-end
        // label is kept for comparison with port keys.
        List ipduConnections = connFacade.getConnectionTypeSPC(entityMap);
        ipduConnections.addAll(connFacade.getConnectionTypePMD(entityMap));
        List ipdusDB = new ArrayList();
        Iterator iter = ipduConnections.iterator();
        while (iter.hasNext()) {
            Map port = (Map) iter.next();
            ipdusDB.add(port.get("AvctAEndLabel"));
        }
        
        // Linux part
        Map ipdusInAppliance = getPortsWithIPDUConnected(unit);
        
        // Remove the ports found both in the db and in the linux part
        Iterator iter1 = ipdusInAppliance.entrySet().iterator();
        
        // A port is dropped only when it appears both in the appliance listing and among the
        // stored labels; e.g. port 3 in both is removed, while port 5 found only on the appliance
        // stays offered.
        while (iter1.hasNext()) {
            Map.Entry entry = (Map.Entry) iter1.next();
            
            if (ipdusDB.contains(entry.getKey())) {
                
                numberOfConnections.remove(entry.getKey());
            }
            
        }
        
        // With nothing left to offer, the DSViewException reaches populateCard, which shows it and
        // moves to powerFinish.
        if (numberOfConnections.isEmpty()) {
            throw new DSViewException(
                    loadKeyFromNNMProperty("controller.powerwizard.noPortsToAddIpdu.error"));
        }
        return numberOfConnections;
    }
    
    /**
     * Lists the IPDUs on the appliance and keys them by port, using only four-column rows and the
     * part of column 1 before its first hyphen. Names starting ttys give the number after the last
     * s, e.g. ttyS12 gives key 12; other names give the negated number after the last a, e.g.
     * ttyA1 gives -1, and only -1 and -2 are kept, as AUX 1 and AUX 2.
     */
    private Map getPortsWithIPDUConnected(UnitUCTO unit) throws ApplicationException {
        
        IpduFacade ipduFacade = IpduFactory.createIpdu();
        
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(unit.getAddress());
        ipduTO.setControllerMap(unit.getControllerMap());
        
        List listIpdus = ipduFacade.listIpdus(ipduTO, null);
        Map portsWithIPDU = new HashMap();
        Iterator iter = listIpdus.iterator();
        while (iter.hasNext()) {
            String[] col = (String[]) iter.next();
            if (col.length == 4) {
                String port = col[1].substring(0, col[1].indexOf("-"));
                if (port.toLowerCase().startsWith("ttys")) {
                    int portNumber = Integer.parseInt(port.substring(port.toLowerCase().lastIndexOf(
                            "s") + 1));
                    portsWithIPDU.put(Integer.toString(portNumber), Integer.toString(portNumber));
                }
                else {
                    int portNumber = Integer.parseInt(port.substring(port.toLowerCase().lastIndexOf(
                            "a") + 1)) * -1;
                    switch (portNumber) {
                    case -1:
                        portsWithIPDU.put("-1", "AUX 1");
                        break;
                    case -2:
                        portsWithIPDU.put("-2", "AUX 2");
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        return portsWithIPDU;
    }
    
    /**
     * Takes the port options straight from the connection facade for the unit's type; an empty map
     * becomes a localized DSViewException, so the wizard moves to powerFinish instead of offering
     * an empty list.
     */
    private Map getPortsWithIPDUProtocol(UnitUCTO unit) throws DSViewException, ApplicationException {
        AbstractConnectionFacade connFacade = ConnectionFacadeFactory.getInstanceConnection(unit
                .getType());
        Map numberOfConnections = connFacade.getIpduPortsFromAppliance(unit);
        if (numberOfConnections.isEmpty()) {
            throw new DSViewException(
                    loadKeyFromNNMProperty("controller.powerwizard.noIpduPorts.error"));
        }
        return numberOfConnections;
    }
    
    /**
     * Adds a fake outlet connection to every ServerTech IPDU of the discovery data that has no
     * outlets.
     * @param discoveryMap
     * @return true if a fake outlet was added
     */
    private static boolean addFakeOutletsToServertech(final Map discoveryMap) {
        boolean fixed = false;
        // simulate a ServerTech outlet
        List discoveryConnList = (List) discoveryMap
                .get("AvctZConnections");
        if (discoveryConnList != null) {
            Iterator iter = discoveryConnList.iterator();
            while (iter.hasNext()) {
                Map discoveryConn = (Map) iter.next();
                Map discoveryZEnd = (Map) discoveryConn.get("AvctZEnd");
                if (discoveryZEnd != null) {
                    String unitType = (String) discoveryZEnd
                            .get("AvctType");
                    // Only Z-end units of the generic PMD type tested here are touched; a missing
                    // outlet list is treated like an empty one.
                    if ("avctGenericPmdServerTech".equals(unitType)) {
                        List outletConnList = (List) discoveryZEnd
                                .get("AvctZConnections");
                        if (outletConnList == null) {
                            outletConnList = new ArrayList();
                        }
                        if (outletConnList.size() == 0) {
                            // The placeholder is a power connection whose identifier, ports and
                            // labels are all 0 and whose Z-end is an avctOn unit named fake; the
                            // removal helper recognizes it by that 0 identifier.
                            Map connMap = new HashMap();
                            connMap.put("AvctClassification",
                                    "avctConnection");
                            connMap.put("AvctAEndPort", new Integer(0));
                            connMap.put("AvctAEndLabel", "0");
                            connMap.put("AvctZEndPort", new Integer(0));
                            connMap.put("AvctZEndLabel", "0");
                            connMap.put("AvctIdentifier", "0");
                            connMap.put("AvctType", 
                                    "avctPower");
                            Map outletUnit = new HashMap();
                            outletUnit.put("AvctClassification",
                                    "avctUnit");
                            outletUnit.put("AvctName", "fake");
                            outletUnit.put("AvctPowerStatus",
                                    "avctOn");
                            
                            connMap.put("AvctZEnd", outletUnit);
                            outletConnList.add(connMap);
                            discoveryZEnd.put("AvctZConnections",
                                    outletConnList);
                            fixed = true;
                        }
                    }
                }
            }
        }
        return fixed;
    }
    
    /**
     * Removes the fake outlet connections added by addFakeOutletsToServertech.
     * @param discoveryMap
     */
    private static void removeFakeOutletsFromServertech(final Map discoveryMap) {
        // remove the fake outlet of ServerTech
        List discoveryConnList = (List) discoveryMap
                .get("AvctZConnections");
        if (discoveryConnList != null) {
            Iterator iter = discoveryConnList.iterator();
            while (iter.hasNext()) {
                Map discoveryConn = (Map) iter.next();
                Map discoveryZEnd = (Map) discoveryConn.get("AvctZEnd");
                if (discoveryZEnd != null) {
                    String unitType = (String) discoveryZEnd
                            .get("AvctType");
                    if ("avctGenericPmdServerTech".equals(unitType)) {
                        List outletConnList = (List) discoveryZEnd
                                .get("AvctZConnections");
                        if (outletConnList != null) {
                            // get(0) throws IndexOutOfBoundsException on an empty list, and lists
                            // filled by the add helper hold exactly one entry; when the first
                            // connection's identifier is 0, the whole AvctZConnections entry is
                            // dropped.
                            Map connMap = (Map) outletConnList.get(0);
                            if (connMap != null
                                    && "0".equals(connMap
                                            .get("AvctIdentifier"))) {
                                discoveryZEnd.remove("AvctZConnections");
                            }
                        }
                    }
                }
            }
        }
    } // End of removeFakeOutletsFromServertech()
    
    /**
     * Sets HIDE_PROMPT in order to hide prompt
     * @param fd
     * @param szProperty
     */
    private void hidePrompt(FormData fd, String szProperty) {
        String szHidePrompt = "HIDE_PROMPT";
        Map mapOptions = fd.getPropertyOptionsMap(szProperty);
        // For a field that has an options map, the marker becomes an extra option; otherwise it is
        // written as the field's value, the form that populateCard and executeOnPowerAdd compare
        // against when reading pollrate from the deck form.
        if (mapOptions != null) {
            mapOptions.put(szHidePrompt, szHidePrompt);
        }
        else {
            fd.setPropertyValue(szProperty, szHidePrompt);
        }
    }

}
