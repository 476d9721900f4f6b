/*
 * Two session cards share this controller, and the deck id decides which one a save or populate
 * acts on. The "sessionsSettings" deck edits the idle timeout and the line-feed suppression
 * option. The "sessionsMultipleSessions" deck edits multi-session, privileged user, hot key,
 * notification and sniff settings. Each populate first fills drop-down option maps with localized
 * labels, then reads the unit's port information through AcsFacade and copies profile values into
 * the form, but only while the inherited populate flag is set. Each save clears that flag, runs
 * default card validation and hands the form values with the current unit to AcsConnectionFacade;
 * failures are logged and become localized form errors.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.forms.MultiUserForm;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionSettingsController extends BaseController{

	private static Logger logger = LoggerUtil.getLogger();

	/**
	 * Save Methods of different session cards
	 */
	public void executeSave() {
		String deckId = super.getControllerData().getDeckId();

		// The two checks are independent, and a deck id matching neither saves nothing. Calling
		// equals on the literal keeps a null deck id from throwing.
		if ("sessionsSettings".equals(deckId) )
			executeSaveOnSessionSettings();
		if ("sessionsMultipleSessions".equals(deckId))
			executeSaveOnMultiUser();
	}
			
	/**
	 * The method is used to save Serial Session
	 */
	public void executeSaveOnSessionSettings() {
		// Cleared before validation runs, so it stays false whether or not the save goes ahead.
		// The populate methods check this flag before reloading values from the unit.
		this.populate = false;
		ControllerData cd = this.getControllerData();
		cd.performDefaultCardValidation();
		logger.info("network controller save()...");
		// Validation errors collect on the controller data, and the unit is written only when none
		// were recorded.
		if( cd.getErrorCount() == 0 ){
			FormData fd = cd.getCardForm();
			try {
				AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();
				// Both values are passed on as raw strings; the line-feed value is one of the keys
				// "0", "1" or "2" set up in prePopulateCard.
				String timeOut = fd.getPropertyValue("idleTimeout");
				String sessionLinefeedOption = fd.getPropertyValue("lineFeedSupress");
				connFacade.saveSessionSettings(timeOut, sessionLinefeedOption,getUnit());
				logger.info("Session Settings populateCard done");
			} catch (ApplicationException ex) {
				logger.log(Level.SEVERE, "Unable to save the session idle timeout to pslave.conf",ex);
				super.addErrorMesssage("form.sessions.settings.error.unable.to.save",ex);
			}
		}
	}

	/**
	 * The method is used to save MultiUser Session
	 */
	public void executeSaveOnMultiUser() {
		// Cleared for the same reason as in the serial session save.
		this.populate = false;
		ControllerData cd = this.getControllerData();
		cd.performDefaultCardValidation();
		if( cd.getErrorCount() == 0 ){
			FormData fd = cd.getCardForm();
			try {
				AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();
				ProfileUCTO profile = new ProfileUCTO();

				// Only the exact string "true" counts as enabled; any other value takes the branch
				// that clears the multi-user fields.
				if(fd.getPropertyValue("enableMultiSession").equals("true"))  {
					MultiUserForm mForm = new MultiUserForm(cd);
					// The form adds its errors to the same controller data, so a non-zero count
					// here stops before anything is saved.
					mForm.validate();
					if(cd.getErrorCount() !=0) {
						this.populate = false;
						return;
					}
					profile.setMultipleSessions(fd.getPropertyValue("multiSession"));
					profile.setAdminUsers(fd.getPropertyValue("privilegedUsers"));
					profile.setEscapeChar(fd.getPropertyValue("menuHotKey"));

					// The checkbox value is mapped to the profile's "on"/"off" words, and
					// populateCardMultiUserImpl maps "on" back to "true".
					if(fd.getPropertyValue("notifyUsers").equals("true"))
						profile.setMultiuserNotif("on");
					else
						profile.setMultiuserNotif("off");

					profile.setSniffMode(fd.getPropertyValue("sniffMode"));
				} else {
					// With multi-session disabled the four multi-user fields are sent as null.
					// populateCardMultiUserImpl reads a null multi-session value as disabled.
					profile.setMultipleSessions(null);
					profile.setAdminUsers(null);
					profile.setEscapeChar(null);
					profile.setMultiuserNotif(null);

					// A sniff mode of "no" is stored as null, the reverse of populate, which shows
					// null as "no"; "i/o", for example, is stored unchanged.
					if(fd.getPropertyValue("sniffMode").equals("no"))
						profile.setSniffMode(null);
					else
						profile.setSniffMode(fd.getPropertyValue("sniffMode"));
				}

				connFacade.saveSessionMultiUserSettings(profile,getUnit());
			} catch (ApplicationException ex) {
				logger.log(Level.SEVERE, "Unable to save the session idle timeout to pslave.conf",ex);
				super.addErrorMesssage("form.sessions.settings.error.unable.to.save",ex);
			}
		}
	}

	/**
	 * Populate methods of different session cards
	 */
	public void populateCardImpl() {
		String deckId = super.getControllerData().getDeckId();

		// Same deck id dispatch as executeSave; an unknown deck id fills nothing.
		if ("sessionsSettings".equals(deckId) )
			populateCardSerialSessionImpl();
		if ("sessionsMultipleSessions".equals(deckId))
			populateCardMultiUserImpl();
	}

	/**
	 * The method is used to populate MultiUser Permissions
	 */
	public void populateCardMultiUserImpl() {
		logger.info("MultiUser populateCardImpl()...");
		this.setCardId("portMultiUser");
		// Option labels are filled before the populate check, so the drop-downs still have entries
		// when values are not reloaded after a save.
		prePopulateMultiUserCard();

		if (this.populate) {
			ControllerData cd = getControllerData();
			FormData fd = cd.getCardForm();

			try {
				AcsFacade acsFacade = AcsFacade.getInstanceAcs();
				AcsUnitUCTO unit = new AcsUnitUCTO(getUnit());

				// The main profile is read from the unit only after this call, so the call has to
				// come first.
				acsFacade.getPortsInformation(unit);

				ProfileUCTO profile = unit.getAcsMainProfile();

				// The checkbox is set only when a value exists; a null leaves the form's current
				// value for both properties.
				if(profile.getMultipleSessions()!=null) {
					fd.setPropertyValue("enableMultiSession", "true");
					fd.setPropertyValue("multiSession", profile.getMultipleSessions());
				}
				
				if(profile.getSniffMode() == null)
					fd.setPropertyValue("sniffMode", "no");
				else 
					fd.setPropertyValue("sniffMode", profile.getSniffMode());

				if(profile.getAdminUser() !=null)
					fd.setPropertyValue("privilegedUsers", profile.getAdminUser());
				// A missing escape character is shown as "^Z".
				if(profile.getEscapeChar()!=null)
					fd.setPropertyValue("menuHotKey", profile.getEscapeChar());
				else
					fd.setPropertyValue("menuHotKey", "^Z");
					
				// Null shows as "false" and "on" as "true"; any other value, such as "off", leaves
				// notifyUsers as it was.
				if(profile.getMultiuserNotif()==null)
					fd.setPropertyValue("notifyUsers", "false");
				else if(profile.getMultiuserNotif().equals("on"))
					fd.setPropertyValue("notifyUsers", "true");
					
			} catch (ApplicationException ex) {
				logger.log(Level.SEVERE, "Unable to get the session idle timeout from pslave.conf",ex);
				super.addErrorMesssage("form.sessions.settings.error.unable.to.populate",ex);
			}
		}
	}

	/**
	 * The method is used to populate idle timeout
	 */
	public void populateCardSerialSessionImpl() {
		logger.info("Session Settings populateCardImpl()...");
		this.setCardId("sessionsSettings");
		// Fills the line-feed option labels before any value is selected.
		prePopulateCard();
		if (this.populate) {
			ControllerData cd = getControllerData();
			FormData fd = cd.getCardForm();
			try {
				AcsFacade acsFacade = AcsFacade.getInstanceAcs();
				AcsUnitUCTO unit = new AcsUnitUCTO(getUnit());
				acsFacade.getPortsInformation(unit);
				// The idle timeout is turned into text with String.valueOf; the line-feed option
				// is written as stored, so it has to match one of the option keys.
				fd.setPropertyValue("idleTimeout", String.valueOf(unit.getIdleTimeout()));
				fd.setPropertyValue("lineFeedSupress", unit.getAcsMainProfile().getLinefeedOption());
			} catch (ApplicationException ex) {
				logger.log(Level.SEVERE, "Unable to get the session idle timeout from pslave.conf",ex);
				super.addErrorMesssage("form.sessions.settings.error.unable.to.populate",ex);
			}
		}
	}
	
	/**
	 * Method used to prefill the form with the strings that are translated in our NNM plugin properties
	 */
	public void prePopulateCard() {
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		
		Map options = fd.getPropertyOptionsMap("lineFeedSupress");
		// Clearing first means repeated populates do not pile up entries. The keys "0", "1" and
		// "2" are what gets saved, and the values are only display labels.
		options.clear();
		options.put("0",loadKeyFromNNMProperty("form.port.general.linefeedSuppression.none"));
		options.put("1",loadKeyFromNNMProperty("form.port.general.linefeedSuppression.afterCR"));
		options.put("2",loadKeyFromNNMProperty("form.port.general.linefeedSuppression.null"));
	}
	
	/**
	 * Method used to prefill the form with the strings that are translated
	 * in our NMM plugin properties
	 */
	public void prePopulateMultiUserCard() {
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		
		Map sniffModeOptions = getOptionsTable("sniffModeOptions");
		Map multiSessionOptions = getOptionsTable("multiSessionOptions");
		
		// putAll does not clear the maps first, so the same keys are overwritten on repeat calls
		// while entries with other keys stay.
		fd.getPropertyOptionsMap("multiSession").putAll(multiSessionOptions);
		fd.getPropertyOptionsMap("sniffMode").putAll(sniffModeOptions);
	}
	
	/**
	 * This method is used to create different options type
	 * @param name (type of options)
	 * @return Map
	 */
	private Map getOptionsTable(String name) {
		
		// A name matching neither branch returns this empty map, which adds nothing to the form.
		// In both tables the keys are the values written to the profile and the values are
		// localized labels.
		Map table = new HashMap();
		
		if(name.equals("multiSessionOptions")) {
			table.put("yes",loadKeyFromNNMProperty("form.port.multiUser.multiSession.option1"));
			table.put("RW_session",loadKeyFromNNMProperty("form.port.multiUser.multiSession.option2"));
			table.put("sniff_session",loadKeyFromNNMProperty("form.port.multiUser.multiSession.option3"));
			table.put("no",loadKeyFromNNMProperty("form.port.multiUser.multiSession.option4"));
		}
		else if (name.equals("sniffModeOptions")) {
			table.put("out",loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option1"));
			table.put("in",loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option2"));
			table.put("i/o",loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option3"));
			table.put("no",loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option4"));
		}
		
		return table;
	}
}
