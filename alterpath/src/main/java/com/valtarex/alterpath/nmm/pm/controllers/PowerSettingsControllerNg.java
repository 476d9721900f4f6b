/*
 * Backs a settings card for one power distribution unit: populateCardImpl reads the unit's current
 * values and fills or hides form fields, and executeSave writes changed values back. Both methods
 * split the first target resource on commas to get the unit id and port, and they talk to the
 * device through an IpduCommandHelper that is opened per call and closed in a finally block. On
 * save, common settings are sent as separate helper commands and tracked by a sendSave flag, which
 * decides whether saveToPdu runs at the end. PM-specific settings are instead gathered into one
 * downloaded configuration object and uploaded once. The two methods share field names, and
 * executeSave's "ON" check and pollrate version rule mirror how populateCardImpl filled and hid
 * those fields.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.business.AbstractConnectionFacade;
import com.valtarex.alterpath.common.business.ConnectionFacadeFactory;
import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
import com.valtarex.alterpath.nmm.pm.to.IpduConfigurationSectionTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerSettingsControllerNg extends BaseController {

    private static Logger logger = Logger
            .getLogger(com.valtarex.alterpath.common.utils.Utils.getClassName());

    @Override
    public void executeSave() {
        logger.finest("PowerSettingsController.executeSave");
        ControllerData cd = this.getControllerData();
        Map unitMap = cd.getControllerEntityMap();

        FormData fd = cd.getCardForm();

        // Perform validation
        cd.performDefaultCardValidation();
        // Validation errors stop the save before any connection to the device is opened.
        if (cd.getErrorCount() > 0) {
            return;
        }

        List targetResourceList = cd.getTargetResourceList();
        // Only the first target resource is used; it is a comma-separated row whose field
        // positions come from PMConstants.
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        String port = pduRow[PMConstants.PDUS_TABLE_PORT_NUMBER];

        String value = null;
        String oldVal = null;

        String ipAddress = (String) unitMap.get("AvctAddress");
        IpduCommandHelper ich = null;
        try {
            // Set to true only by the common-property commands below, and checked at the end to
            // decide whether saveToPdu runs; PM-specific uploads never set it.
            boolean sendSave = false;

            ich = new IpduCommandHelper(ipAddress, unitMap);

            // Common properties
            value = fd.getPropertyValue("rebootdelay");
            // A null, empty or whitespace-only field skips the command, so a blank field leaves
            // that device setting unchanged.
            if (value != null && value.trim().length() != 0) {
                ich.setCycleInterval(pduId, value);
                sendSave = true;
            }

            // Common properties
            value = fd.getPropertyValue("sequence");
            if (value != null && value.trim().length() != 0) {
                ich.setSequenceInterval(pduId, value);
                sendSave = true;
            }

            // Common properties
            value = fd.getPropertyValue("powerSyslog");
            if (value != null && value.trim().length() != 0) {
                // The comparison is exact and case-sensitive, so any non-blank value other than
                // "ON" (for example "OFF" or "on") takes the disable branch.
                if (value.equals("ON")) {
                    ich.enableSyslog(pduId);
                } else {
                    ich.disableSyslog(pduId);
                }
                sendSave = true;
            }

            // Common properties
            value = fd.getPropertyValue("powerBuzzer");
            if (value != null && value.trim().length() != 0) {
                if (value.equals("ON")) {
                    ich.enableBuzzer(pduId);
                } else {
                    ich.disableBuzzer(pduId);
                }
                sendSave = true;
            }

            // Common properties
            value = fd.getPropertyValue("powerCurrentProtection");
            if (value != null && value.trim().length() != 0) {
                if (value.equals("ON")) {
                    ich.enableCurrentProtection(pduId);
                } else {
                    ich.disableCurrentProtection(pduId);
                }
                sendSave = true;
            }

            // Common properties
            value = fd.getPropertyValue("displaycycle");
            // When both displaycycle and display are filled, the orientation command carries the
            // cycle value. A displaycycle with a blank display sends nothing and leaves sendSave
            // unchanged. With displaycycle blank, only the orientation is sent, where "180"
            // inverts and any other value normalizes.
            if (value != null && value.trim().length() != 0) {
                String refresh = fd.getPropertyValue("display");
                if (refresh != null && refresh.trim().length() != 0) {
                    if (refresh.equals("180")) {
                        ich.invertDisplay(pduId, value);
                    } else {
                        ich.normalizeDisplay(pduId, value);
                    }
                    sendSave = true;
                }
            } else {
                value = fd.getPropertyValue("display");
                if (value != null && value.trim().length() != 0) {
                    if (value.equals("180")) {
                        ich.invertDisplay(pduId);
                    } else {
                        ich.normalizeDisplay(pduId);
                    }
                    sendSave = true;
                }
            }

            // Below are PM specific properties

            IpduConfigurationSectionTO ipduConfiguration = null;

            // get the configuration
            List<Map<String, String>> powerSettingsList = ich.getPduInfo(pduId);
            // The current values are needed to detect changes; when none come back, an error is
            // added and the method returns without running saveToPdu, even if common commands were
            // already sent. The finally block still closes the helper.
            if (powerSettingsList.isEmpty()) {
                this.addErrorMesssage("controller.settings.executesave.error");
                return;
            }
            // Only the first entry of the returned list is compared against.
            Map<String, String> powerSettings = powerSettingsList.get(0);

            value = fd.getPropertyValue("pollrate");
            oldVal = powerSettings.get("pollrate");
            // The configuration file is fetched lazily, on the first PM property whose trimmed
            // form value differs from the device value. Unchanged fields cause no download, and
            // all changes accumulate in the same object. For example, a pollrate of " 30" against
            // a stored "30" counts as unchanged.
            if (null != value && value.trim().length() != 0) {
                // We can use trim safely here as we are not doing anything
                // other than comparison with the initial property value.
                if (!value.trim().equals(oldVal.trim())) {
                    if (ipduConfiguration == null) {
                        ipduConfiguration = ich.retrieveConfigurationFile(pduId,
                                null);
                    }
                    UnitUCTO unitUCTO = this.getUnit();
                    AcsFacade acsFacade = AcsFacade.getInstanceAcs();
                    // On units that pass this "3.3.0-8" check, populateCardImpl hides the pollrate
                    // prompt, and a changed pollrate is written as an empty string instead of the
                    // form value.
                    if (acsFacade.isMinimumVersionRequired(unitUCTO, "3.3.0-8")) {
                        value = "";
                    }
                    ipduConfiguration.setPollrate(value);
                }
            }

            // Get old value from the current configuration
            value = fd.getPropertyValue("defaultVoltage");
            // The form field defaultVoltage is compared with the device key "defvolt";
            // populateCardImpl leaves the field unset when that key is "0".
            oldVal = powerSettings.get("defvolt");
            if (null != value && value.trim().length() != 0) {
                // We can use trim safely here as we are not doing anything
                // other than comparison with the initial property value.
                if (!value.trim().equals(oldVal.trim())) {
                    if (ipduConfiguration == null) {
                        ipduConfiguration = ich.retrieveConfigurationFile(pduId,
                                null);
                    }
                    ipduConfiguration.setDefaultVoltage(value);
                }
            }

            // Get old value from the current configuration
            value = fd.getPropertyValue("powerFactor");
            oldVal = powerSettings.get("powerfactor");
            if (null != value && value.trim().length() != 0) {
                // We can use trim safely here as we are not doing anything
                // other than comparison with the initial property value.
                if (!value.trim().equals(oldVal.trim())) {
                    if (ipduConfiguration == null) {
                        ipduConfiguration = ich.retrieveConfigurationFile(pduId,
                                null);
                    }
                    ipduConfiguration.setPowerFactor(value);
                }
            }

            // Get old value from the current configuration
            value = fd.getPropertyValue("phase");
            // The form field "phase" maps to the device key "phases"; populateCardImpl shows a
            // stored "0" as "1".
            oldVal = powerSettings.get("phases");
            if (null != value && value.trim().length() != 0) {
                // We can use trim safely here as we are not doing anything
                // other than comparison with the initial property value.
                if (!value.trim().equals(oldVal.trim())) {
                    if (ipduConfiguration == null) {
                        ipduConfiguration = ich.retrieveConfigurationFile(pduId,
                                null);
                    }
                    ipduConfiguration.setNumPhases(value);
                }
            }

            // PM specific properties
            if (ipduConfiguration != null) {
                // Uploaded only when at least one PM property changed, so a save that touches only
                // common settings never fetches or uploads the configuration.
                ich.uploadConfigurationFile(ipduConfiguration, null);
            }

            // Closed and nulled before saveToPdu so that the finally block does not close the
            // helper a second time.
            ich.close();
            ich = null;

            if (sendSave) {
                // Runs only after the configuration upload, and only when a common-property
                // command was issued.
                saveToPdu(ipAddress, port);
            }

        } catch (ApplicationException e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "unable to configure Ipdu", e);
            // The failure becomes a card error message under the save error key; any commands sent
            // before the exception are not rolled back.
            this.addErrorMesssage("controller.settings.executesave.error", e);
            return;
        } finally {
            if (ich != null) {
                ich.close();
            }
        }
    }

    @Override
    public void populateCardImpl() {
        ControllerData cd = this.getControllerData();
        Map unitMap = cd.getControllerEntityMap();
        FormData fd = cd.getCardForm();

        // get ipAddress from Map
        String ipAddress = (String) cd.getControllerEntityMap().get(
                "AvctAddress");

        List targetResourceList = cd.getTargetResourceList();

        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        String port = pduRow[PMConstants.PDUS_TABLE_PORT_NUMBER];
        // Besides the id and port, this method needs the unit's number in the daisy chain, used
        // for the DSView name, and its status, used for the early exits below.
        String pduNumber = pduRow[PMConstants.PDUS_TABLE_PDU_NUMBER];
        String status = pduRow[PMConstants.PDUS_TABLE_STATUS];

        // get the DSView name
        String dsviewName;

        // The connection facade is chosen by the unit's AvctType. Only a DSViewException from the
        // lookup is caught, and it leaves the name blank.
        AbstractConnectionFacade connFacade = ConnectionFacadeFactory
                .getInstanceConnection(unitMap.get("AvctType")
                        .toString());
        try {
            List pduConnections = connFacade.getConnectedIpduAppliances(port,
                    unitMap);
            dsviewName = getDSViewName(pduConnections, port, pduNumber);
        } catch (DSViewException e) {
            // If this fails, leave the name blank.
            dsviewName = "";
        }

        // Check if this device is un-licensed. If yes, stop here.
        if ("unlicensed".equals(status)) {
            // Unlicensed and offline units switch to an error card and return before any helper is
            // opened; the DSView name lookup above has already run.
            cd.setCardId("serverTechUnlicensedError");
            return;
        }

        if ("offline".equals(status)) {
            cd.setCardId("pduOfflineError");
            return;
        }

        IpduCommandHelper ich = null;

        try {

            ich = new IpduCommandHelper(ipAddress, unitMap);

            List<Map<String, String>> powerSettingsList = ich.getPduInfo(pduId);

            // An empty result adds an error and returns, leaving the card unfilled; the finally
            // block still closes the helper.
            if (powerSettingsList.isEmpty()) {
                this.addErrorMesssage("controller.settings.populatecard.error");
                return;
            }

            Map<String, String> powerSettings = powerSettingsList.get(0);

            // Common properties for all the IPDUs
            fd.setPropertyValue("powerAppliance", powerSettings.get("name"));
            fd.setPropertyValue("powerDSView", dsviewName);
            fd.setPropertyValue("powerFirmwareVersion", powerSettings.get("ver"));
            fd.setPropertyValue("vendor",powerSettings.get("vendor"));
            fd.setPropertyValue("powerNumberPorts", powerSettings.get("outlets"));

            // get the model of the device; Valtarex models are looked up
            // in the properties
            String model = powerSettings.get("model");
            // Only Valtarex models are mapped through the properties lookup. Other vendors show the
            // raw model string.
            if ("Valtarex".equals(powerSettings.get("vendor"))) {
                model = loadKeyFromNNMProperty(model);
            }
            fd.setPropertyValue("powerModel", model);

            // Bank option
            if (null == powerSettings.get("banks")) {
                // The bank prompt is hidden both when the key is missing and when the device
                // reports "0" banks.
                hidePrompt(fd, "bank");
            } else if ("0".equals(powerSettings.get("banks"))) {
                hidePrompt(fd, "bank");
            } else {
                fd.setPropertyValue("bank", powerSettings.get("banks"));
            }

            // Number of phases and phase read
            String inlets = null;
            if (null == powerSettings.get("inlets")) {
                hidePrompt(fd, "inputfeeds");
            } else {
                // Display Number of phases
                fd.setPropertyValue("inputfeeds", powerSettings.get("inlets"));
                inlets = powerSettings.get("inlets");
            }

            // check if the input feeds is 3 then display the phase configured
            if ("3".equals(inlets)) {
                // With three input feeds the phase is an editable option and the read-only
                // detected phase is hidden. With any other feed count the reverse holds.
                hidePrompt(fd, "phaseRead");
                // display the configured phase if phases is known
                if (null == powerSettings.get("phases")) {
                    hidePrompt(fd, "phase");
                } else {
                    Map phases = new HashMap();
                    phases = getOptionValues("form.power.ipdu.settings.phase.option");
                    fd.getPropertyOptionsMap("phase").putAll(phases);

                    // if phase is zero(inputfeed is 3) then configured phase is
                    // 1(by default).
                    if (powerSettings.get("phases").equals("0")) {
                        fd.setPropertyValue("phase", "1");
                    } else {
                        fd.setPropertyValue("phase", powerSettings.get("phases"));
                    }
                }
            } else {
                hidePrompt(fd, "phase");
                // If phases is unknown hide the detected phase
                if (null == powerSettings.get("phases")) {
                    hidePrompt(fd, "phaseRead");
                } else {
                    // display the detected phase
                    String key = "form.power.ipdu.settings.phase.detected."
                            + powerSettings.get("phases");
                    // The detected phase text comes from a property key built from the raw value;
                    // for example, phases "1" gives "form.power.ipdu.settings.phase.detected.1".
                    fd.setPropertyValue("phaseRead", loadKeyFromNNMProperty(key));
                }
            }

            // polling time option
            if (null == powerSettings.get("pollrate")) {
                hidePrompt(fd, "pollrate");
            } else {
            	UnitUCTO unitUCTO = this.getUnit();
                AcsFacade acsFacade = AcsFacade.getInstanceAcs();
                // Units that pass this version check get no pollrate prompt, matching the empty
                // pollrate that executeSave writes for them.
                if (acsFacade.isMinimumVersionRequired(unitUCTO, "3.3.0-8")) {
                    hidePrompt(fd, "pollrate");
                }else{
                    fd.setPropertyValue("pollrate", powerSettings.get("pollrate"));
                }
            }

            // Sequence Interval option
            if (null == powerSettings.get("seqinterval")) {
                hidePrompt(fd, "sequence");
            } else {
                Map seqInterval = getOptionValues("form.power.ipdu.settings.sequenceinterval.option");
                fd.getPropertyOptionsMap("sequence").putAll(seqInterval);
                fd.setPropertyValue("sequence", powerSettings.get("seqinterval"));
            }

            // Reboot Delay option
            if (null == powerSettings.get("rebootdelay")) {
                hidePrompt(fd, "rebootdelay");
            } else {
                Map rebootdelay = new HashMap();
                // Units whose vendor is "ServerTech" get a different reboot delay option list from
                // all other vendors.
                if("ServerTech".equals(powerSettings.get("vendor"))) {
                	rebootdelay = getOptionValues("form.power.ipdu.settings.cycleinterval.option");
                }
                else {
                	rebootdelay = getOptionValues("form.power.ipdu.settings.pm.cycleinterval.option");
                }
                fd.getPropertyOptionsMap("rebootdelay").putAll(rebootdelay);
                fd.setPropertyValue("rebootdelay", powerSettings.get("rebootdelay"));
            }

            // Default Voltage
            if (null == powerSettings.get("defvolt")) {
                hidePrompt(fd, "defaultVoltage");
            } else if (!"0".equals(powerSettings.get("defvolt"))) {
                // A defvolt of "0" leaves the field neither hidden nor filled, so the prompt shows
                // with no value.
                fd.setPropertyValue("defaultVoltage", powerSettings.get("defvolt"));
            }

            // Power Factor
            if (null == powerSettings.get("powerfactor")) {
                hidePrompt(fd, "powerFactor");
            } else {
                fd.setPropertyValue("powerFactor", powerSettings.get("powerfactor"));
            }

            // Display option
            if (null == powerSettings.get("display")) {
                hidePrompt(fd, "display");
            } else {
                Map display = new HashMap();
                display = getOptionValues("form.power.ipdu.settings.display");
                fd.getPropertyOptionsMap("display").putAll(display);
                fd.setPropertyValue("display", powerSettings.get("display"));
            }

            // Display cycle interval
            if (null == powerSettings.get("displaycycle")) {
                hidePrompt(fd, "displaycycle");
            } else {
                fd.setPropertyValue("displaycycle", powerSettings.get("displaycycle"));
            }

            if (null == powerSettings.get("syslog")) {
                hidePrompt(fd, "powerSyslog");
            } else {
                // The device reports lowercase "on". It is shown as "ON" to match the exact check
                // in executeSave, and any other reported value is shown as "OFF".
                fd.setPropertyValue("powerSyslog", powerSettings.get("syslog")
                        .equals("on") ? new String("ON") : new String("OFF"));
            }

            if (null == powerSettings.get("buzzer")) {
                hidePrompt(fd, "powerBuzzer");
            } else {
                fd.setPropertyValue("powerBuzzer", powerSettings.get("buzzer")
                        .equals("on") ? new String("ON") : new String("OFF"));
            }

            if (null == powerSettings.get("overcurrent")) {
                hidePrompt(fd, "powerCurrentProtection");
            } else {
                fd.setPropertyValue("powerCurrentProtection",
                        powerSettings.get("overcurrent").equals("on") ? new String(
                                "ON") : new String("OFF"));
            }

        } catch (ApplicationException e) {
            // Failures are logged and an error message is added; the card keeps whatever
            // was filled before the failure.
            logger.severe(e.getMessage());
            this.addErrorMesssage("controller.settings.populatecard.error", e);
        } finally {
            if (ich != null) {
                ich.close();
            }
        }

    }

    /**
     * Finds the connection whose AvctIdentifier is built from the port and unit number; for
     * example, port "3" and unit "2" give "pmsInDaisyChain__SerialPort3__PM2". It returns the
     * AvctName from that connection's AvctZEnd map, stops at the first match, and returns an empty
     * string when nothing matches or the list is empty.
     */
    private String getDSViewName(List<Map> connectionList, String port, String pduNumber) {
        String dsviewName = null;
        for (Iterator iterator = connectionList.iterator(); iterator.hasNext();) {
            Map connectionMap = (Map) iterator.next();

            StringBuffer identifier = new StringBuffer("pmsInDaisyChain__SerialPort");
            identifier.append(port);
            identifier.append("__PM");
            identifier.append(pduNumber);
            if (identifier.toString().equals(
                    (String) connectionMap.get("AvctIdentifier"))) {
                Map unitMap = (Map) connectionMap.get("AvctZEnd");
                dsviewName = (String) unitMap.get("AvctName");
                break;
            }
        }
        if (dsviewName == null) {
            dsviewName = "";
        }
        return dsviewName;
    }
}
