/*
 * Drives the environment-sensor cards for a selected PDU: a table of its sensors, a drilldown form
 * for one sensor's thresholds, sensor resets, temperature-unit switching and threshold saves. The
 * PDU comes from the first target resource, split on commas and indexed at PMConstants positions.
 * The sensor comes from the second target resource, which the table keys by the sensor id alone.
 * Device calls go through an IpduCommandHelper opened on the AvctAddress entry of the controller
 * entity map. The helper is closed and set to null once its work is done, and a finally clause
 * closes it if an exception came first. Some outcomes are signalled by switching the card id
 * instead of adding an error.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Relies on BaseController for getControllerData, addErrorMesssage, hidePrompt,
 * loadKeyFromNNMProperty and saveToPdu.
 */
public class EnvironmentControllerNg extends BaseController {
    
    // handles the sensor reset and the temperature unit actions
    public void execute() {
        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
        String action = cd.getControlId();
        // A null control id does nothing, "reset" resets the selected sensors, and any other id
        // goes to the temperature-unit branch.
        if (null == action) {
            return;
        } else if ("reset".equals(action)) {
            // get the selected sensors
            List<String> selectedSensorsList = cd.getCardForm().getPropertyValues("environmentNgTable");
            List targetResourceList = cd.getTargetResourceList();
            String rowId = (String) targetResourceList.get(0);
            String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
            String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];

            // reset those
            IpduCommandHelper isch = null;
            try {

                isch = new IpduCommandHelper(ipAddress, unitMap);

                if ("reset".equals(action)) {
                    Iterator sensorIter = selectedSensorsList.iterator();
                    while (sensorIter.hasNext()) {
                        String sensorRowId = (String) sensorIter.next();
                        if (null != sensorRowId) {
                            // Table rows are keyed by the bare sensor id, so each selected value
                            // is passed to the device as it is.
                            isch.resetSensor(pduId, sensorRowId);
                        }
                    }
                }
                isch.close();
                isch = null;
            } catch (ApplicationException e) {
                // Nothing follows the try, so the method ends without an explicit return. Sensors
                // reset before the failure stay reset.
                addErrorMesssage("controller.power.save.error", e);
                
            } finally {
                if (isch != null) {
                    isch.close();
                }
            }
        }

        else {
            // get the selected pdu
            List targetResourceList = cd.getTargetResourceList();
            String rowId = (String) targetResourceList.get(0);
            String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
            String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];

            // change the temperature units
            IpduCommandHelper isch = null;
            try {

                isch = new IpduCommandHelper(ipAddress, unitMap);

                // Only displayF and displayC send a command. Any other non-null control id opens
                // and closes the helper without changing anything on the device.
                if ("displayF".equals(action)) {
                    isch.setPduUnitsF(pduId);
                }

                else if ("displayC".equals(action)) {
                    isch.setPduUnitsC(pduId);
                }
                isch.close();
                isch = null;

            } catch (ApplicationException e) {
                addErrorMesssage("controller.power.save.error", e);
                
            } finally {
                if (isch != null) {
                    isch.close();
                }
            }
        }
    }
    
    

    // on "save" button
    @Override
    public void executeSave() {
        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
        String action = cd.getControlId();
        // No card validation and no change check run here. All four form values go to the device,
        // and saveToPdu then persists the PDU configuration through its port.
        if (null != action && "save".equals(action)) {
            // get the current row ID
            List targetResourceList = cd.getTargetResourceList();
            String pduRowId = (String) targetResourceList.get(0);
            String sensorRowId = (String) targetResourceList.get(1);
            String[] pduRow = Utils.stringParseByAnyChar(pduRowId, ',');
            String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
            String port = pduRow[PMConstants.PDUS_TABLE_PORT_NUMBER];
            // getSensor id
            String[] sensorRow = Utils.stringParseByAnyChar(sensorRowId, ',');
            // The sensor id is the first comma-separated field of the second target resource.
            String sensorId = sensorRow[0];

            // get the form data
            FormData fd = cd.getCardForm();

            IpduCommandHelper isch = null;

            try {
                isch = new IpduCommandHelper(ipAddress, unitMap);

                isch.setSensorThresholds(
                        pduId,
                        sensorId,
                        fd.getPropertyValue("highcritical"),
                        fd.getPropertyValue("highwarning"),
                        fd.getPropertyValue("lowwarning"),
                        fd.getPropertyValue("lowcritical"));
                
                isch.close();
                isch = null;

                // save configuration to pdu
                saveToPdu(ipAddress, port);

            } catch (ApplicationException e) {
                // A failure in either the threshold command or saveToPdu adds the save error.
                // Returning early skips saveToPdu if the command failed.
                addErrorMesssage("controller.power.save.error", e);
                
                return;
            } finally {
                if (isch != null) {
                    isch.close();
                }
            }
        }
    }

    
    
    @Override
    public void populateCardImpl() {

        // The drilldown card is served by this controller, so it is routed to
        // populateDrilldownImpl.
        if (getControllerData().getCardId().equals("environmentSettingsNg")) {
            populateDrilldownImpl();
            return;
        }
        
        // The error-message card needs no data, so nothing is populated for it.
        if (getControllerData().getCardId().equals("environmentSettingsNgErrorMsg")) {
        	return;
        }

        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();

        // Obtain the console this device is plugged into
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");

        List targetResourceList = cd.getTargetResourceList();
        // get the row ID
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        String status = pduRow[PMConstants.PDUS_TABLE_STATUS];
        
        // Unlicensed and offline PDUs are refused from the row status alone, before the device is
        // contacted.
        if("unlicensed".equals(status)) {
        	addErrorMesssage("form.power.settings.unlicensed.error");
        	return;
        } else if ("offline".equals(status)) {
        	addErrorMesssage("form.power.settings.offline.error");
        	return;
        }

        // initialize the table
        TableHelper envTable = TableHelper.getTableHelperObject("environmentNgTable", 8, cd);
        if (envTable.isPopulated()) {
            envTable.flush();
        }

        // get all the environment sensors for the selected PDU
        IpduCommandHelper isch = null;
        try {

            isch = new IpduCommandHelper(ipAddress, unitMap);

            List<Map<String, String>> environmentSettingsList = isch.getSensorsInfo(pduId);

            // close the connection
            isch.close();
            // The helper is released right after the read, because building the rows is local
            // work.
            isch = null;

            String oF = loadKeyFromNNMProperty("oF");
            String oC = loadKeyFromNNMProperty("oC");

            // An empty list, or a first sensor without a unit, switches the card id to the
            // no-units card. Only the first sensor is checked, and the table below is still filled
            // and drawn.
            if (environmentSettingsList.size() < 1 || null == environmentSettingsList.get(0).get("unit")) {
                // no unit information available
                getControllerData().setCardId("environmentNgNoUnits");
            }

            String NA = loadKeyFromNNMProperty("N/A");
            // for each of them
            for (Iterator iter = environmentSettingsList.listIterator(); iter.hasNext();) {
                String units = null;

                // Each row's key is the bare sensor id, which execute and populateDrilldownImpl
                // use directly.
                Map<String, String> row = (Map<String, String>) iter.next();

                String threshold = row.get("threshold");
                String alarm = row.get("alarm");

                String value = row.get("value");
                String max = row.get("max");
                String min = row.get("min");
                
                // Missing readings are shown as the translated N/A text.
                if (value == null) {
                	value = NA;
                }
                if (max == null) {
                	max = NA;
                }
                if (min == null) {
                	min = NA;
                }

                // fix the units
                if (null != row.get("unit")) {
                    // With a unit present, its translated form is appended to all three readings,
                    // N/A included. For example, value "22" with unit "oC" becomes "22" followed
                    // by the translated oC key.
                    units = loadKeyFromNNMProperty(row.get("unit"));
                    value = value + units;
                    max = max + units;
                    min = min + units;
                }

                else {
                    // Without a unit, a reading may carry the marker itself. The first "oF" or
                    // "oC" in each string is replaced by its translation, so "71oF" becomes "71"
                    // followed by the translated oF key.
                    value = value.replaceFirst("oF", oF).replaceFirst("oC", oC);
                    max = max.replaceFirst("oF", oF).replaceFirst("oC", oC);
                    min = min.replaceFirst("oF", oF).replaceFirst("oC", oC);
                }

                // set the row
                envTable.addRow(row.get("id"),new String[] {
                        row.get("id"),
                        row.get("name"),
                        loadKeyFromNNMProperty(row.get("type")),
                        value,
                        max,
                        min,
                        null != threshold ? threshold : NA,
                        null != alarm ? loadKeyFromNNMProperty(alarm) : NA});
            }

            // initialize the table
            envTable.initForm(cd);

            // set the table on the screen
            envTable.drawTable();
        } catch (ApplicationException e) {
            // A failure leaves the table undrawn and adds an error message.
            addErrorMesssage("controller.power.save.error", e);
            // On failure the table is left undrawn, and the card id may already have been switched
            // to the no-units card.
            return;
        } finally {
            if (isch != null) {
                isch.close();
            }
        }

    }

    public void populateDrilldownImpl() {
        ControllerData cd = getControllerData();

        Map unitMap = cd.getControllerEntityMap();
        FormData fd = cd.getCardForm();

        // get the current row ID
        List targetResourceList = cd.getTargetResourceList();
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];

        // get the selected sensor
        String sensorId = (String) targetResourceList.get(1);

        // Obtain the console this device is plugged into
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");

        // get the environment details
        IpduCommandHelper isch = null;
        try {
            isch = new IpduCommandHelper(ipAddress, unitMap);

            // The second target resource is used unsplit as the sensor id, matching the table's
            // row key.
            List<Map<String, String>> sensorSettingsList = isch.getSensorInfo(pduId, sensorId);

            // close the connection
            isch.close();
            isch = null;

            // No data, a null first entry, or a sensor with none of the four thresholds each
            // switch the card id to the not-configurable card instead of showing an empty form.
            if (sensorSettingsList == null || sensorSettingsList.size() == 0) {
                getControllerData().setCardId("environmentSettingsNotConfigurable");
                return;
            }
            Map<String, String> sensorSettings = sensorSettingsList.get(0);
            if (sensorSettings == null) {
                getControllerData().setCardId("environmentSettingsNotConfigurable");
                return;
            }

            String highCritical = sensorSettings.get("hi_crit");
            String highWarning = sensorSettings.get("hi_warn");
            String lowWarning = sensorSettings.get("lo_warn");
            String lowCritical = sensorSettings.get("lo_crit");

            // A sensor with at least one threshold gets the editable form.
            if (highCritical == null && highWarning == null && lowWarning == null && lowCritical == null) {
                getControllerData().setCardId("environmentSettingsNotConfigurable");
                return;
            }

            // set the values
            fd.setPropertyValue("id", sensorSettings.get("id"));
            fd.setPropertyValue("type", loadKeyFromNNMProperty(sensorSettings.get("type")));
            // Type and unit are shown through loadKeyFromNNMProperty, not as the raw device
            // values.
            fd.setPropertyValue("unit", loadKeyFromNNMProperty(sensorSettings.get("unit")));
            
            // A threshold the sensor lacks has its prompt hidden, so the form offers only the
            // limits the device reports.
            if (null == highCritical) {
                hidePrompt(fd, "highcritical");
            } else {
                fd.setPropertyValue("highcritical", highCritical);
            }

            if (null == highWarning) {
                hidePrompt(fd, "highwarning");
            } else {
                fd.setPropertyValue("highwarning", highWarning);
            }

            if (null == lowWarning) {
                hidePrompt(fd, "lowwarning");
            } else {
                fd.setPropertyValue("lowwarning", lowWarning);
            }

            if (null == lowCritical) {
                hidePrompt(fd, "lowcritical");
            } else {
                fd.setPropertyValue("lowcritical", lowCritical);
            }

        } catch (ApplicationException e) {
            // The error is printed and reported. The form keeps whatever values were set before
            // the failure.
            e.printStackTrace();
            addErrorMesssage("controller.power.save.error", e);
            return;
        } finally {
            if (isch != null) {
                isch.close();
            }
        }
    }

}
