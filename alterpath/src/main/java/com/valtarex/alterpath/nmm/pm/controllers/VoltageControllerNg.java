/*
 * Shows and resets the voltage readings of one power device on a card. populateCardImpl parses the
 * first target row for the device id and status and stops with a message for unlicensed or offline
 * devices. Otherwise it reads the voltages through an IpduCommandHelper and fills a 5-column or
 * 7-column table. execute handles the "reset" control: it takes the selected table rows and resets
 * each voltage through the same helper. Both methods close the helper in finally.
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

public class VoltageControllerNg extends BaseController {

	public void execute() {
		
		ControllerData cd = this.getControllerData();
		Map unitMap = cd.getControllerEntityMap();
		String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
		String action = cd.getControlId();

		if (null == action) {
			return;
		} else if ("reset".equals(action)) {
			List<String> selectedVoltageList = cd.getCardForm().getPropertyValues("voltageNgTable");
			// Only one of the two tables exists, depending on which card populateCardImpl drew, so
			// the other table's selection is tried when this one is empty.
			if (null == selectedVoltageList || selectedVoltageList.isEmpty()) {
				selectedVoltageList = cd.getCardForm().getPropertyValues("voltageNgStTable");
			}
			if (null == selectedVoltageList) {
				return;
			}

			List targetResourceList = cd.getTargetResourceList();
			// The first target resource is a comma-separated row, and the device id sits at index
			// PDUS_TABLE_PDU_ID; an empty target list makes get(0) throw.
			String rowId = (String) targetResourceList.get(0);
			String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
			String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
			IpduCommandHelper isch = null;
			
			try {
				isch = new IpduCommandHelper(ipAddress, unitMap);
				if ("reset".equals(action)) {
					for(String voltageRowId : selectedVoltageList) {
						if (null != voltageRowId) {
							String[] fields = Utils.stringParseByAnyChar(voltageRowId, ',');
							// Row ids are built in populateCardImpl as "id,type": for example,
							// "2,pdu" resets with an empty voltage id, and "2,line" resets with
							// voltage id "2".
							if (fields.length > 1 && fields[1].equals("pdu")) {
								isch.resetVoltageInfo(pduId, "");
							}
							else {
								isch.resetVoltageInfo(pduId, fields[0]);
							}
						}
					}
				}
			} catch (ApplicationException ae) {
				this.addErrorMesssage("controller.power.current.resetFail", ae);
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
		ControllerData cd = this.getControllerData();
		Map unitMap = cd.getControllerEntityMap();
		List targetResourceList = cd.getTargetResourceList();
		String rowId = (String) targetResourceList.get(0);
		String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
		String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
		String status = pduRow[PMConstants.PDUS_TABLE_STATUS];

		// Both status checks return before any connection is opened.
		if ("unlicensed".equals(status)) {
			this.addErrorMesssage("form.power.settings.unlicensed.error");
			return;
		} else if ("offline".equals(status)) {
			this.addErrorMesssage("form.power.settings.offline.error");
			return;
		}	
		
		String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");

		IpduCommandHelper isch = null;
		try {
			isch = new IpduCommandHelper(ipAddress, unitMap);
			TableHelper voltageTable = null;

			List<Map<String, String>> voltageSettingsList = isch.getVoltagesInfo(pduId);
			// The helper is closed as soon as the data is read and set to null, so the finally
			// block does not close it a second time.
			isch.close();	
			isch = null;
			
			// Only the first row decides the layout: no "max" selects the 5-column card, and an
			// empty list or a row with "max" selects the 7-column table.
			if (voltageSettingsList.size() > 0 && null == voltageSettingsList.get(0).get("max")) {
				// pdus without info about max and min values 
				cd.setCardId("voltageNgSt");
				voltageTable = TableHelper.getTableHelperObject("voltageNgStTable", 5, cd);
			} else {
				// pdu with info about max and min values
				voltageTable = TableHelper.getTableHelperObject("voltageNgTable", 7, cd);
			}

			// An already populated table is flushed before the rows are added again.
			if (voltageTable.isPopulated()) {
				voltageTable.flush();
			}

			String NA = this.loadKeyFromNNMProperty("N/A");

			for (Iterator iter = voltageSettingsList.listIterator(); iter.hasNext();) {
				Map<String, String> row = (Map<String, String>)iter.next();
				if (null == row.get("max")) {
					// The row key "id,type" is the string that execute later splits on commas.
					voltageTable.addRow(row.get("id") + "," + row.get("type"), new String[] {
						row.get("id"),
						this.loadKeyFromNNMProperty(row.get("type")),
						row.get("name"),
						row.get("value"),
						this.loadKeyFromNNMProperty(row.get("measure"))
					});
				} else {
					// A missing min is shown as the localized N/A label, which is loaded once
					// before the loop.
					voltageTable.addRow(row.get("id") + "," + row.get("type"), new String[] {
						row.get("id"),
						this.loadKeyFromNNMProperty(row.get("type")),
						row.get("name"),
						row.get("value"),
						(row.get("max") != null) ? row.get("max") : NA,
						(row.get("min") != null) ? row.get("min") : NA,
						this.loadKeyFromNNMProperty(row.get("measure"))
					});
				}
			}

			// The form must be initialised before the table is drawn.
			voltageTable.initForm(cd);
			voltageTable.drawTable();			
		} catch (ApplicationException ae) {
			addErrorMesssage("controller.settings.populatecard.error", ae);
			return;
		} finally {
			if (isch != null) {
				isch.close();
			}
		}			
	}
}
