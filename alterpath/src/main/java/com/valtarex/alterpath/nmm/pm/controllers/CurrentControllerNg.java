/*
 * Drives the current-meter cards for a selected PDU. It lists the PDU's current meters in a table,
 * fills a drilldown form with one meter's thresholds, resets the selected meters and saves edited
 * thresholds. Each handler reads the PDU row from the first target resource, a comma-separated
 * string split and indexed at PMConstants positions, and reads the meter from the second target
 * resource as "id,type", the key populateCardImpl gives each table row. Each handler opens an
 * IpduCommandHelper on the AvctAddress entry of the controller entity map and closes it in a
 * finally clause unless it already closed it and set it to null. Saving follows the vendor:
 * ServerTech and SPC PDUs get an edited configuration file uploaded, and other vendors get a
 * threshold command followed by saveToPdu.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
import com.valtarex.alterpath.nmm.pm.to.IpduConfigurationSectionTO;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Relies on BaseController for getControllerData, addErrorMesssage, hidePrompt,
 * loadKeyFromNNMProperty and saveToPdu.
 */
public class CurrentControllerNg extends BaseController {

    private static Logger logger = Logger.getLogger(Utils.getClassName());

    // handles the "reset" action on the selected currents
    public void execute() {
        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();
        String ipAddress = (String) cd.getControllerEntityMap()
                .get("AvctAddress");
        String action = cd.getControlId();
        // Any control id other than "reset" leaves the method without contacting the device. With
        // no selected rows the loop below runs zero times, so the helper is opened and closed
        // without sending a command.
        if (null != action && "reset".equals(action)) {
            List<String> selectedCurrentList = cd.getCardForm()
                    .getPropertyValues("currentNgTable");
            List targetResourceList = cd.getTargetResourceList();
            String rowId = (String) targetResourceList.get(0);
            String[] pduRow = Utils.stringParseByAnyChar(rowId,
                    ',');
            // The PDU id is read from the PDU row at a fixed PMConstants position, so the row
            // string must carry at least that many comma-separated fields.
            String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];

            IpduCommandHelper isch = null;

            try {
                isch = new IpduCommandHelper(ipAddress, unitMap);

                if ("reset".equals(action)) {

                    Iterator currentIter = selectedCurrentList.iterator();
                    String[] fields;
                    while (currentIter.hasNext()) {
                        String selectedCurrent = (String) currentIter.next();
                        if (null != selectedCurrent) {
                            fields = Utils.stringParseByAnyChar(selectedCurrent,
                                    ',');
                            // Selected values are the "id,type" table keys. A value "4,pdu" splits
                            // into "4" and "pdu", so the PDU-level meter is reset with an empty
                            // id. A key with any other type resets meter "4" by its id.
                            if (fields.length > 1 && fields[1].equals("pdu")) {
                                // if type is pdu, then simply pass empty
                                // ("") as the current id value
                                isch.resetCurrent(pduId, "");
                            } else {
                                isch.resetCurrent(pduId, fields[0]);
                            }
                        }
                    }
                }
            } catch (ApplicationException e) {
                // The first failing reset stops the loop. Meters reset earlier in the selection
                // stay reset, and the finally clause still closes the helper.
                addErrorMesssage("controller.power.current.resetFail", e);
                return;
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
        String ipAddress = (String) cd.getControllerEntityMap()
                .get("AvctAddress");
        String action = cd.getControlId();
        // The block is labelled so that "break vendor" can leave the save early. A break skips
        // saveToPdu, and the finally clause still closes the helper.
        vendor: if (null != action && "save".equals(action)) {
            // validate the form
            cd.performDefaultCardValidation();
            // Validation errors stop the save before any device call is made.
            if (cd.getErrorCount() > 0) {
                return;
            }
            List targetResourceList = cd.getTargetResourceList();

            // the current pdu
            String rowId = (String) targetResourceList.get(0);
            String[] pduRow = Utils.stringParseByAnyChar(rowId,
                    ',');
            String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
            String port = pduRow[PMConstants.PDUS_TABLE_PORT_NUMBER];
            String vendor = pduRow[PMConstants.PDUS_TABLE_VENDOR];

            // the current meter
            String currentRowId = (String) targetResourceList.get(1);
            String[] currentRow = Utils.stringParseByAnyChar(currentRowId,
                    ',');
            // The meter key splits into its id and its type, in the order populateCardImpl wrote
            // them.
            String id = currentRow[0];
            String type = currentRow[1];

            // get the form data
            FormData fd = cd.getCardForm();
            String highCritical = fd
                    .getPropertyValue("highcritical");
            String highWarning = fd
                    .getPropertyValue("highwarning");
            String lowWarning = fd
                    .getPropertyValue("lowwarning");
            String lowCritical = fd
                    .getPropertyValue("lowcritical");

            IpduCommandHelper isch = null;

            try {
                isch = new IpduCommandHelper(ipAddress, unitMap);
                if ("ServerTech".equals(vendor) || "SPC".equals(vendor)) {
                    List<Map<String, String>> currentSettingsList = isch.getCurrentInfo(
                            pduId,
                            type,
                            id);
                    // If the device reports nothing for this meter, nothing is saved and no error
                    // is added.
                    if (currentSettingsList == null
                        || currentSettingsList.size() == 0) {
                        break vendor;
                    }
                    Map threshold = (Map) currentSettingsList.get(0);
                    boolean hasChanges = false;
                    // Only the two critical values are compared with the device's hi_crit and
                    // lo_crit, and a null form value counts as unchanged. For example, a form
                    // holding 16 and 2 against a device holding 16 and 2 is treated as unchanged
                    // and nothing is uploaded, even if a warning field was edited.
                    if ((highCritical != null && !highCritical.equals(threshold
                            .get("hi_crit")))
                        || (lowCritical != null && !lowCritical.equals(threshold
                                .get("lo_crit")))) {
                        hasChanges = true;
                    }
                    if (!hasChanges) {
                        break vendor;
                    }

                    // A missing limit becomes an infinity, so the ordering check passes on that
                    // side. With high 10 and low 12, lower 12 > upper 10 and an error is added.
                    // With high null and low 12, 12 > +Infinity is false and the save goes ahead.
                    double upper = highCritical == null ? Double.POSITIVE_INFINITY : Double.valueOf(highCritical);
                    double lower = lowCritical == null ? Double.NEGATIVE_INFINITY : Double.valueOf(lowCritical);

                    if (lower > upper) {
                        // The error is added and the block is left without retrieving or uploading
                        // the configuration.
                        addErrorMesssage("form.power.current.error.lowHigh");

                    } else {
                        // The configuration is fetched, edited in memory, and written back for
                        // this meter id.
                        IpduConfigurationSectionTO ipduConfiguration = isch.retrieveConfigurationFile(
                                pduId,
                                id);
                        // Only the critical pair is mapped, to the inlet load maximum and minimum.
                        // The warning fields are not sent on this path.
                        // A limit the device does not report keeps the value in the file.
                        if (highCritical != null) {
                            ipduConfiguration.setInletLoadMax(highCritical);
                        }
                        if (lowCritical != null) {
                            ipduConfiguration.setInletLoadMin(lowCritical);
                        }
                        isch.uploadConfigurationFile(ipduConfiguration, id);
                    }
                    // This route ends here and never reaches saveToPdu.
                    break vendor;
                }
                // for the pdu row the thresholds are set with "pdu" as the
                // current id
                else {
                    if (type.toLowerCase().equals("pdu")) {
                        id = type.toLowerCase();
                    }

                    // All four form values are sent on this route, including both warnings, with
                    // "pdu" standing in as the id for the PDU-level row.
                    isch.setCurrentThresholds(pduId, id, highCritical,
                            highWarning, lowWarning, lowCritical);
                }
                // The helper is closed before saveToPdu. Setting it to null keeps the finally
                // clause from closing it a second time.
                isch.close();
                isch = null;
                // save configuration to pdu
                saveToPdu(ipAddress, port);

            } catch (ApplicationException e) {
                // A failure at any step, including saveToPdu, adds the save error and returns.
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
        // when the drilldown is required
        if (getControllerData().getCardId().equals("currentSettingsNg")) {
            populateDrilldownImpl();
            return;
        }

        // actually populate the table
        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();
        List targetResourceList = cd.getTargetResourceList();

        // get the selected pdu
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId,
                ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        String status = pduRow[PMConstants.PDUS_TABLE_STATUS];

        // Unlicensed and offline PDUs are refused from the row status alone, before the device is
        // contacted.
        if ("unlicensed".equals(status)) {
            addErrorMesssage("form.power.settings.unlicensed.error");
            return;
        } else if ("offline".equals(status)) {
            addErrorMesssage("form.power.settings.offline.error");
            return;
        }

        // Obtain the console this device is plugged into
        String ipAddress = (String) cd.getControllerEntityMap()
                .get("AvctAddress");

        // initialize the table
        TableHelper currentTable = TableHelper.getTableHelperObject(
                "currentNgTable",
                7,
                cd);
        // A table that already holds rows is flushed before the new rows are added.
        if (currentTable.isPopulated()) {
            currentTable.flush();
        }

        // get all the currents
        IpduCommandHelper isch = null;
        try {

            isch = new IpduCommandHelper(ipAddress, unitMap);

            List<Map<String, String>> currentSettingsList = isch.getCurrentsInfo(pduId);

            // The helper is closed as soon as the list is read, because building the table needs
            // no device access.
            isch.close();
            isch = null;

            for (Iterator iter = currentSettingsList.listIterator(); iter
                    .hasNext();) {

                // The row key is "id,type", which execute and the drilldown split back apart. Of
                // the seven columns, only type and alarm are translated through
                // loadKeyFromNNMProperty; the rest are shown as the device returned them.
                Map<String, String> row = (Map<String, String>) iter.next();

                // set the row
                currentTable.addRow(row.get("id") + "," + row.get("type"),
                        new String[] {row.get("id"),
                                this.loadKeyFromNNMProperty(row.get("type")),
                                row.get("name"),
                                row.get("value"),
                                row.get("max"),
                                row.get("min"),
                                this.loadKeyFromNNMProperty(row.get("alarm"))});
            }
            // initialize the table
            currentTable.initForm(cd);

            // set the table on the screen
            currentTable.drawTable();
        } catch (ApplicationException e) {
            // A failure leaves the table undrawn and adds an error message.
            addErrorMesssage("form.power.settings.offline.error", e);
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

        // Obtain the console this device is plugged into
        String ipAddress = (String) cd.getControllerEntityMap()
                .get("AvctAddress");

        // get selected pdu
        List targetResourceList = cd.getTargetResourceList();
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId,
                ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];

        // get selected current
        String currentRowId = (String) targetResourceList.get(1);
        String[] currentRow = Utils.stringParseByAnyChar(currentRowId,
                ',');
        String id = currentRow[0];
        String type = currentRow[1];

        // get the currents
        IpduCommandHelper isch = null;
        try {
            isch = new IpduCommandHelper(ipAddress, unitMap);

            List<Map<String, String>> currentSettingsList = isch.getCurrentInfo(
                    pduId,
                    type,
                    id);

            isch.close();
            isch = null;

            // With no data for the meter, the form is left unfilled and no error is added.
            if (currentSettingsList == null
                || currentSettingsList.size() == 0) {
                return;
            }
            Map<String, String> currentSettings = currentSettingsList.get(0);

            fd.setPropertyValue("id", currentSettings.get("id"));

            fd.setPropertyValue("scope",
                    loadKeyFromNNMProperty(currentSettings.get("type")));
            fd.setPropertyValue("name", currentSettings.get("name"));
            // A threshold the device does not report has its prompt hidden, so the form offers
            // only the limits that exist on the meter.
            if (null == currentSettings.get("hi_crit")) {
                hidePrompt(fd, "highcritical");
            } else {
                fd.setPropertyValue("highcritical",
                        currentSettings.get("hi_crit"));
            }
            if (null == currentSettings.get("hi_warn")) {
                hidePrompt(fd, "highwarning");
            } else {
                fd.setPropertyValue("highwarning",
                        currentSettings.get("hi_warn"));
            }
            if (null == currentSettings.get("lo_warn")) {
                hidePrompt(fd, "lowwarning");
            } else {
                fd.setPropertyValue("lowwarning",
                        currentSettings.get("lo_warn"));
            }
            if (null == currentSettings.get("lo_crit")) {
                hidePrompt(fd, "lowcritical");
            } else {
                fd.setPropertyValue("lowcritical",
                        currentSettings.get("lo_crit"));
            }
        } catch (ApplicationException e) {
            // The stack trace is printed and the offline error is reported. Fields set before the
            // failure keep their values.
            e.printStackTrace();
            addErrorMesssage("form.power.settings.offline.error", e);
            return;
        } finally {
            if (isch != null) {
                isch.close();
            }
        }
    }

}
