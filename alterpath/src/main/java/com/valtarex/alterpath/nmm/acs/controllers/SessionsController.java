/*
 * Lists the active sessions on a unit in a table and kills the sessions the user selects.
 * populateCardImpl gets the session list and the details of each session through SessionFacade. It
 * looks up the device name for each session's port and adds one row per session, keyed by process
 * id, to a four-column table; a drilldown table gets a row under the same key holding the session
 * IP. executeDisconnect reads the selected row keys back from the table property and kills every
 * listed session whose pid matches. Any facade failure logs, adds an error and ends the whole
 * operation at once.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.business.ConnectionFacade;
import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.nmm.acs.business.SessionFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.acs.to.session.SessionUCTO;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionsController extends BaseController {

	private static Logger log = Logger.getLogger(SessionsController.class
			.getName());

	private TableHelper sessionTable;

	private TableHelper drilldownTable;

	/**
	 * Used both as the table helper's name and as the form property that carries the selected row
	 * keys back on disconnect.
	 */
	private final static String tableKey = "sessionsActiveTable";

	public void execute() {
		log.finest("SessionsController.execute");
	}

	public void executeDisconnect() {
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();
		SessionUCTO session = null;
		List sessionList = null;
		AcsUnitUCTO unit = null;
		Iterator iter = fd.getPropertyValues(
				SessionsController.tableKey).iterator();

		while (iter.hasNext()) {
			// Each selected value is a row key, which populateCardImpl sets to the session pid as
			// text.
			String pid = (String) iter.next();
			try {
				// The session list is fetched again for every selected pid; with three pids
				// selected it is read three times.
				unit = new AcsUnitUCTO(super.getUnit());
				sessionList = SessionFacade.getInstance().getSessions(unit);
			} catch (ApplicationException ex) {
				log.log(Level.SEVERE,
						"Error getting the list of active sessions", ex);
				super.addErrorMesssage(
						"form.sessions.active.error.unable.to.populate", ex);
				// Returning here abandons any selected pids that have not been handled yet.
				return;
			}

			Iterator i = sessionList.iterator();

			while (i.hasNext()) {
				try {
					session = SessionFacade.getInstance().getSession(
							(SessionUCTO) i.next());
				} catch (ApplicationException ex) {
					log.log(Level.SEVERE, "Error getting port information", ex);
					super.addErrorMesssage(
							"form.sessions.active.error.unable.to.disconnect", ex);
					return;
				}

				// The loop does not stop after a match, so every listed session with this pid is
				// killed.
				if (session.getPid() == new Integer(pid).intValue()) {
					try {
						SessionFacade.getInstance().killSession(session, unit);
					} catch (ApplicationException ex) {
						log.log(Level.SEVERE, "Error killing process "
								+ session.getPid(), ex);
						super
								.addErrorMesssage(
										"form.sessions.active.error.unable.to.disconnect",
										ex);
						return;
					}
				}
			}
		}
	}

	public void populateCardImpl() {
		this.setCardId("sessionsActive");

		ControllerData cd = this.getControllerData();
		// The four columns are device, duration, user and session type, filled in that order at
		// the row add below.
		sessionTable = TableHelper.getTableHelperObject(tableKey,
				4, cd);
		sessionTable.initForm(cd);
		// Flushing drops rows from any earlier populate, so each call shows only the current
		// sessions.
		sessionTable.flush();

		// Three columns: the session IP and two empty cells.
		drilldownTable = TableHelper.getTableHelperObject("sessionsActiveTable.drilldown",
				3, cd);
		drilldownTable.flush();

		List sessionList = null;
		SessionUCTO session = null;
		String device = null;

		try {
			AcsUnitUCTO unit = new AcsUnitUCTO(super.getUnit());
			sessionList = SessionFacade.getInstance().getSessions(unit);
		} catch (ApplicationException ex) {
			log.log(Level.SEVERE, "Error getting the list of active sessions",
					ex);
			super.addErrorMesssage(
					"form.sessions.active.error.unable.to.populate", ex);
			return;
		}

		Iterator i = sessionList.iterator();

		while (i.hasNext()) {
			try {
				session = SessionFacade.getInstance().getSession(
						(SessionUCTO) i.next());
			} catch (ApplicationException ex) {
				log.log(Level.SEVERE, "Error getting port information", ex);
				cd.addError(null, "Error getting port information");
				return;
			}

			try {
				device = ConnectionFacade.getInstance()
						.findDSViewNameByPort(session.getPort(),
								cd.getControllerEntityMap());
				// A port with no device name gets an empty cell instead of null.
				if (device == null)
					device = "";
			} catch (ApplicationException ex) {
				log.log(Level.SEVERE,
						"Error getting target information", ex);
				super
						.addErrorMesssage(
								"form.sessions.active.error.unable.to.populate",
								ex);
				return;
			}

			// The pid is the row key, the same key executeDisconnect later reads back from the
			// selection.
			sessionTable.addRow(String.valueOf(session.getPid()), new String[] {
					device, session.getDuration(), session.getUser(),
					session.getSessionType() });

			drilldownTable
					.addRow(String.valueOf(session.getPid()), new String[] {
							session.getIp(), "", "" });
		}

		// Only the main table is drawn here; the drilldown rows are only added.
		sessionTable.drawTable();
	}
}
