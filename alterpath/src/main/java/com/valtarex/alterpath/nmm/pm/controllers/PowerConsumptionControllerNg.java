/*
 * Shows and resets power consumption readings for one PDU. Both methods take the PDU id from the
 * first target resource, a comma-separated PDU table row key, at index
 * PMConstants.PDUS_TABLE_PDU_ID. populateCardImpl refuses unlicensed or offline PDUs, reads the
 * power info rows through IpduCommandHelper and fills a seven-column table keyed "id,type".
 * execute reads the selected keys back and sends one reset for each. Each method opens its own
 * helper and closes it in finally.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** This class implements a specialized controller. */
public class PowerConsumptionControllerNg extends BaseController {

    // ----------------------------------------------------------------------
    // CONTROLLER
    // ----------------------------------------------------------------------
    public void execute() {
        ControllerData cd = getControllerData();

        Map unitMap = cd.getControllerEntityMap();
        String ipAddress = (String) cd
                .getControllerEntityMap().get("AvctAddress");


        String action = cd.getControlId();

        if (null == action) {
            return;
        }

        // At least one target resource must be present, because element 0 is read without a check.
        List targetResourceList = cd.getTargetResourceList();
        String rowId = (String)targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId,',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        
        // Selected keys have the "id,type" form written by populateCardImpl.
        List<String> selectedPowerInfoList = cd.getCardForm()
            .getPropertyValues("powerConsumptionNgTable");

        IpduCommandHelper isch = null;
        try {
            isch = new IpduCommandHelper(ipAddress, unitMap);

            // Only the "reset" control sends commands; any other id still opens and closes a
            // helper.
            if ("reset".equals(action)) {
                for (String powerRowId : selectedPowerInfoList) {
                    if (null != powerRowId) {
                        String[] fields = Utils.stringParseByAnyChar(powerRowId,',');
                        
                        // A key such as "1,pdu" resets the whole PDU by passing an empty element
                        // id; any other type, or a key with only one field, passes fields[0] as
                        // the element to reset.
                        if(fields.length>1 && fields[1].equals("pdu")) {
                          isch.resetPowerInfo(pduId, "");  
                        }
                        else {
                          isch.resetPowerInfo(pduId, fields[0]);  
                        }
                        
                    }
                }
            }
        } catch (ApplicationException e) {
            // The first failed reset ends the loop, so later selected rows are not reset.
            this.addErrorMesssage("controller.power.powerconsumption.resetFail");
        } finally {
            if(isch != null) {
                isch.close();
            }
        }

        return;
    }

    // ----------------------------------------------------------------------
    // POPULATION
    // ----------------------------------------------------------------------
    @Override
    public void populateCardImpl() {
        ControllerData cd = getControllerData();
        Map  unitMap = cd.getControllerEntityMap();
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");

        List targetResourceList = cd.getTargetResourceList();

        String rowId = (String)targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId,',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        String status = pduRow[PMConstants.PDUS_TABLE_STATUS];
        
        // The status checks run before any table or device work, so an unlicensed or offline PDU
        // shows only an error.
        if("unlicensed".equals(status)) {
            // return error this port is unlicensed
            addErrorMesssage("form.power.settings.unlicensed.error");
            return ;
        }
        
        if("offline".equals(status)) {
            addErrorMesssage("form.power.settings.offline.error");
            return ;
        }

        // The seven columns match the arrays built below; flush removes rows from a previous
        // display.
        TableHelper powerTable = TableHelper.getTableHelperObject("powerConsumptionNgTable", 7, cd);
        if (powerTable.isPopulated()) {
            powerTable.flush();
        }

        IpduCommandHelper isch = null;
        try {
            isch = new IpduCommandHelper(ipAddress, unitMap);
            List<Map<String, String>> powerConsumptionList = isch.getPowerInfo(pduId);
            
            // The helper is closed right after the read and set to null so finally does not close
            // it again.
            isch.close();
            isch = null;
            // The "N/A" text is translated once and reused for every row that has no power factor.
            String NA = loadKeyFromNNMProperty("N/A");
            Iterator iter = powerConsumptionList.listIterator();
            while (iter.hasNext()) {
                Map<String, String> row = (Map<String, String>)iter.next();
                // The "id,type" key is what execute splits to decide between a whole-PDU reset and
                // a single-element reset.
                powerTable.addRow(row.get("id") + "," + row.get("type"),
                                  new String[] {
                                      row.get("id"),
                                      loadKeyFromNNMProperty(row.get("type")),
                                      row.get("value"),
                                      row.get("max"),
                                      row.get("min"),
                                      loadKeyFromNNMProperty(row.get("measure")), 
                                      (row.get("powerfactor") != null ? row.get("powerfactor") : NA)
                                  });
            }
            powerTable.initForm(cd);
            powerTable.drawTable();

        } catch (ApplicationException e) {
            // On failure the table is left unrendered and a generic population error is shown.
            addErrorMesssage("controller.settings.populatecard.error", e);
            return;
        } finally {
            if (isch != null) {
                isch.close();
            }
        }
    }

}
