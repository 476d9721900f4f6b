/*
 * A read-only card that lists the unit's boot code and firmware versions; save only logs.
 * populateCardImpl gets a VersionInfoUCTO through AcsFacade and puts two rows into the
 * "versionsList" options map. Each row is a list holding a label and its version string.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VersionInformationController extends BaseController {

	private static Logger logger = Logger.getLogger(Utils.getClassName());

	private static boolean DEBUG = true;

	public void executeSave() {
		logger.info("versioninfo execute save() NOOP ....");
	}

	
	public void populateCardImpl() {
		logger.info("versioninfo populate card()....");
		ControllerData cd=getControllerData();
		FormData fd = cd.getCardForm();
		
		// The map is taken before the fetch, so on failure no rows are added.
		Map listData=fd.getPropertyOptionsMap("versionsList");
		try {
			AcsFacade acs = AcsFacade.getInstanceAcs();
			VersionInfoUCTO vInfo;
			vInfo = acs.getVersionInfo(new AcsUnitUCTO(getUnit()));
			ArrayList row;
			row=new ArrayList();
			row.add("Bootcode");
			row.add(vInfo.getBootCodeVersion());
			// Fixed keys "index0" and "index1" set the row order, and a repeated populate
			// overwrites the same two entries.
			listData.put("index0",row);
			
			ArrayList nextRow=new ArrayList();
			nextRow.add("Firmware");
			nextRow.add(vInfo.getFirmwareVersion());
			listData.put("index1",nextRow);
			
			
		} catch (ApplicationException ex) {
			logger.log(Level.SEVERE, "unable to get ACS version information", ex);
			super.addErrorMesssage("form.versions.error.unable.to.populate", ex);
	
		}
	}

}
