/*
 * Shows and changes the unit's TCP base port. populateCardImpl reads the unit's port information
 * through AcsFacade and writes the base port into the "tcpport" field. executeSave runs default
 * validation, parses the field, checks the port against the unit with isPortValid, and only then
 * writes it through AcsConnectionFacade. A rejected port becomes an error on the field, and a
 * facade failure becomes a localized card error.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TcpPortController extends BaseController {

	private static Logger logger = LoggerUtil.getLogger();

	public void executeSave() {
		
		ControllerData cd = this.getControllerData();
		cd.performDefaultCardValidation();
		logger.info("TcpPortController save()...");

		// Parsing and saving happen only when default validation recorded no errors.
		if (cd.getErrorCount() == 0) {
			FormData fd = cd.getCardForm();
			try {
				AcsUnitUCTO acs=new AcsUnitUCTO(getUnit());
				AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();
				AcsFacade acsFacade = AcsFacade.getInstanceAcs();
				int port = Integer.parseInt(fd.getPropertyValue("tcpport"));
				// When this check fails nothing is written, and the rejection is logged as a base
				// port out of range for the unit's detected port count.
				if (acsFacade.isPortValid(acs, port)) {
					connFacade.updateBasePort(acs, port);
				} else {
					logger.log(Level.SEVERE,"The given port base is out of bounds for the number of ports detected.");
					// The error is tied to the "tcpport" field, so it appears next to that input.
					cd.addError("tcpport", super.loadKeyFromNNMProperty("form.ports.tcpport.port.error"));
				}
			} catch (ApplicationException ex) {
				logger.log(Level.SEVERE, "unable to save the baseport to pslave.conf", ex);
				super.addErrorMesssage("form.ports.tcpport.error.unable.to.save", ex);
			}
		}
	}

	public void populateCardImpl() {
		logger.info("TCP Port populateCardImpl()...");
		this.setCardId("portsTcpPort");
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();

		try {
			AcsFacade acsFacade = AcsFacade.getInstanceAcs();
			AcsUnitUCTO net = new AcsUnitUCTO(getUnit());
			// The base port is read from the unit only after this call, so the call has to come
			// first.
			acsFacade.getPortsInformation(net);
			fd.setPropertyValue("tcpport", String.valueOf(net.getBasePort()));
									
		} catch (ApplicationException ex) {
			logger.log(Level.SEVERE, "unable to get tcp baseport from ACS", ex);
			super.addErrorMesssage("form.ports.tcpport.error.unable.to.populate", ex);
		}
	
	}
}
