/*
 * Serves a settings card and an input feeds card for one power distribution unit in a cascade,
 * both when a card is shown and when it is saved. populateCardImpl splits the first target
 * resource on commas and takes the IpduTO cached in the session under id[1]. It refreshes that
 * unit through IpduFacade, then picks a card id from the unit's type string, temperature support
 * and phase count before filling the form. executeSave makes the same choice and sends form values
 * to the unit; most save paths also edit the remote PMD configuration file over SSH and cache the
 * edited file in the session. The session flag cameFromSaveAction links the two: a save sets it,
 * and the next populate restarts the PMD daemon and clears it.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.configfile.PmdConfigParser;
import com.valtarex.alterpath.common.configfile.PmdRemoteFileManager;
import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.acs.resource.AcsUnitDAO;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.to.InputFeedTO;
import com.valtarex.alterpath.nmm.pm.to.IpduConfigurationSectionTO;
import com.valtarex.alterpath.nmm.pm.to.PmdConfigurationFileTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps its working state in the addon context's session map rather than in fields, apart from the
 * input feeds table helper.
 */
public class PowerSettingsController extends BaseController {

	/**
	 * Named through Utils.getClassName(); finest-level entries mark entry into each card action.
	 */
	private static Logger logger = Logger.getLogger(Utils.getClassName());

	/**
	 * Holds the TableHelper most recently built by an input feeds populate method; each such call
	 * replaces it.
	 */
	private TableHelper table;

	/**
	 * Validates the card, resolves the unit and its cascade member from the target resource, then
	 * dispatches to one save method per type string. Validation errors stop the save before any
	 * device call. An ApplicationException from any save step is logged and reported as a card
	 * error instead of propagating.
	 */
	@Override
	public void executeSave() {
		logger.finest("PowerSettingsController.executeSave");
		ControllerData cd = getControllerData();
		cd.performDefaultCardValidation();
		// Do nothing if there are any validation error
		if (cd.getErrorCount() > 0)
			return;

		// The first target resource is a comma-separated key: id[0] is parsed as the port, id[1]
		// keys the cached IpduTO, and id[4] is the 1-based position of the unit in the cascade.
		List targetResourceList = cd.getTargetResourceList();
		String[] id = Utils.stringParseByAnyChar((String) targetResourceList.get(0), ',');
		String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
		NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
		Map sessionMap = nmmCtx.getSessionMap();
		// Kept as a string because the two PM save methods parse it again as the unit number
		// passed to setAlarm.
		String ipduId = id[4];
		sessionMap.put("id", id);
		// The IpduTO must already be cached under id[1]; without it the save reports an error and
		// touches nothing.
		IpduTO ipduTO = (IpduTO) sessionMap.get(id[1]);
		if (ipduTO == null) {
			addErrorMesssage("controller.settings.executesave.error");
			return;
		}
		// Address, port and controller map are refreshed on every save because the SSH connections
		// opened by the save methods are built from getIp and getControllerMap.
		ipduTO.setIp(ipAddress);
		ipduTO.setPort(Integer.parseInt(id[0]));
		ipduTO.setControllerMap(cd.getControllerEntityMap());
		// Set before any device call, so even a save that fails part way makes the next
		// populateCardImpl restart the PMD daemon.
		sessionMap.put("cameFromSaveAction", new Boolean(true));
		try {
			IpduFacade ipduFacade = IpduFactory.createIpdu();
			// The returned IpduTO is used from here on; its cascade list is indexed from zero, so
			// an id[4] of "2" selects element 1.
			ipduTO = ipduFacade.getIpduInformation(ipduTO);
			IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduTO.getIpduCascadeList().get(Integer.parseInt(id[4]) - 1);
			FormData fd = cd.getCardForm();
			String ipduType = ipduCascadeTO.getIpduType();
			// The three type checks are independent ifs compared without regard to case; a type
			// matching none of them saves nothing and raises no error.
			if (ipduType.equalsIgnoreCase("ServerTech")) {
				// fd is fetched again after each card id change so that its values are read from
				// the card just selected.
				this.setCardId("powerSettingsSentry");
				fd = cd.getCardForm();
				saveSentryParameters(ipduTO, ipduCascadeTO, fd, sessionMap, ipduFacade);
			}
			if (ipduType.equalsIgnoreCase("SPC")) {
				this.setCardId("powerSettingsSPC");
				fd = cd.getCardForm();
				saveSPCParameters(ipduTO, ipduCascadeTO, fd, sessionMap, ipduFacade);
			}
			if (ipduType.equalsIgnoreCase("Cyclades")) {
				// Temperature support and three-phase wiring together pick one of four card ids,
				// the same choice populateCardImpl makes, so the save reads the fields the user
				// was shown.
				if (ipduTO.isPMNG()) {
					if (ipduCascadeTO.hasTemperature()) {
						if (ipduCascadeTO.has3Phases()) {
							this.setCardId("powerSettingsPMNG3P");
						} else {
							this.setCardId("powerSettingsPMNG");
						}
					} else {
						if (ipduCascadeTO.has3Phases()) {
							this.setCardId("powerSettingsPMNG3PWithoutTemperature");
						} else {
							this.setCardId("powerSettingsPMNGWithoutTemperature");
						}
					}
					fd = cd.getCardForm();
					// Unlike the file-only save methods, both PM variants take ipduId for the
					// per-phase alarm calls.
					savePMNGParameters(ipduTO, ipduCascadeTO, fd, sessionMap, ipduFacade, ipduId);
				} else {
					if (ipduCascadeTO.hasTemperature()) {
						if (ipduCascadeTO.has3Phases()) {
							this.setCardId("powerSettings3P");
						} else {
							this.setCardId("powerSettings");
						}
					} else {
						if (ipduCascadeTO.has3Phases()) {
							this.setCardId("powerSettings3PWithoutTemperature");
						} else {
							this.setCardId("powerSettingsWithoutTemperature");
						}
					}
					fd = cd.getCardForm();
					savePMParameters(ipduTO, ipduCascadeTO, fd, sessionMap, ipduFacade, ipduId);
				}
			}
			sessionMap.put("cameFromSaveAction", new Boolean(true));
		} catch (ApplicationException e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "unable to configure Ipdu", e);
			addErrorMesssage("controller.settings.executesave.error", e);
		}
	}

	/**
	 * Applies the settings card through IpduFacade alone, with no configuration-file edit. The
	 * temperature reset is honored only when the unit has a sensor. Alarm thresholds go per phase
	 * X, Y and Z on three-phase units, or once with an empty phase label otherwise. Threshold
	 * fields must parse as doubles and the three ON/OFF fields must be non-null; any value other
	 * than "ON" turns that feature off.
	 */
	private void savePMParameters(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO, FormData fd, Map sessionMap,
			IpduFacade ipduFacade, String ipduId) throws ApplicationException {
		// The facade's reset and toggle calls take a collection, so the single IpduTO is wrapped.
		Collection ipduCollection = new ArrayList();
		ipduCollection.add(ipduTO);
		// Boolean.valueOf is true only for "true" in any case; an absent or other value skips the
		// reset.
		if (Boolean.valueOf(fd.getPropertyValue("powerResetCurrent")).booleanValue()) {
			ipduFacade.resetCurrent(ipduCollection);
		}
		if (ipduCascadeTO.hasTemperature()) {
			if (Boolean.valueOf(fd.getPropertyValue("powerResetTemperature")).booleanValue()) {
				ipduFacade.resetTemperature(ipduCollection);
			}
		}
		if (ipduCascadeTO.has3Phases()) {
			ipduFacade.setAlarm(ipduTO, Integer.parseInt(ipduId), Double.parseDouble(fd
					.getPropertyValue("powerCurrentAlarmThresholdX")), "X");
			ipduFacade.setAlarm(ipduTO, Integer.parseInt(ipduId), Double.parseDouble(fd
					.getPropertyValue("powerCurrentAlarmThresholdY")), "Y");
			ipduFacade.setAlarm(ipduTO, Integer.parseInt(ipduId), Double.parseDouble(fd
					.getPropertyValue("powerCurrentAlarmThresholdZ")), "Z");
		} else {
			ipduFacade.setAlarm(ipduTO, Integer.parseInt(ipduId), Double.parseDouble(fd
					.getPropertyValue("powerCurrentAlarmThreshold")), "");
		}
		if (fd.getPropertyValue("powerSyslog").equals("ON")) {
			ipduFacade.turnOnSyslog(ipduCollection);
		} else {
			ipduFacade.turnOffSyslog(ipduCollection);
		}
		if (fd.getPropertyValue("powerBuzzer").equals("ON")) {
			ipduFacade.turnOnBuzzer(ipduCollection);
		} else {
			ipduFacade.turnOffBuzzer(ipduCollection);
		}
		if (fd.getPropertyValue("powerCurrentProtection").equals("ON")) {
			ipduFacade.turnOnCurrentProtection(ipduCollection);
		} else {
			ipduFacade.turnOffCurrentProtection(ipduCollection);
		}
	}

	/**
	 * Does the same device calls as savePMParameters, adds the cycle interval on three-phase
	 * units, then rewrites this unit's section of the remote PMD configuration file with poll
	 * rate, default voltage and power factor. The file is read, changed in memory, serialized by
	 * PmdConfigParser and uploaded over one SSH connection, which the finally block closes on
	 * every path once it has opened.
	 */
	private void savePMNGParameters(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO, FormData fd, Map sessionMap,
			IpduFacade ipduFacade, String ipduId) throws ApplicationException {

		boolean uploadOk = false;
		// Form values are captured up front, before any device call.
		String pollrate = fd.getPropertyValue("pollrate");
		String powerFactor = fd.getPropertyValue("powerFactor");
		// Three-phase cards have no default voltage field, so an empty string is written to the
		// file for them.
		String defaultVoltage = "";

		if (!ipduCascadeTO.has3Phases()) {
			defaultVoltage = fd.getPropertyValue("defaultVoltage");
		}

		Collection ipduCollection = new ArrayList();
		ipduCollection.add(ipduTO);

		if (Boolean.valueOf(fd.getPropertyValue("powerResetCurrent")).booleanValue()) {
			ipduFacade.resetCurrent(ipduCollection);
		}
		if (ipduCascadeTO.hasTemperature()) {
			if (Boolean.valueOf(fd.getPropertyValue("powerResetTemperature")).booleanValue()) {
				ipduFacade.resetTemperature(ipduCollection);
			}
		}
		if (ipduCascadeTO.has3Phases()) {
			String rebootdelay = fd.getPropertyValue("rebootdelay");
			// setCycleInterval is handed the cascade object, so the new interval is put on it
			// first.
			ipduCascadeTO.setCycleInterval(rebootdelay);
			ipduFacade.setCycleInterval(ipduTO, ipduCascadeTO);
			ipduFacade.setAlarm(ipduTO, Integer.parseInt(ipduId), Double.parseDouble(fd
					.getPropertyValue("powerCurrentAlarmThresholdX")), "X");
			ipduFacade.setAlarm(ipduTO, Integer.parseInt(ipduId), Double.parseDouble(fd
					.getPropertyValue("powerCurrentAlarmThresholdY")), "Y");
			ipduFacade.setAlarm(ipduTO, Integer.parseInt(ipduId), Double.parseDouble(fd
					.getPropertyValue("powerCurrentAlarmThresholdZ")), "Z");
		} else {
			ipduFacade.setAlarm(ipduTO, Integer.parseInt(ipduId), Double.parseDouble(fd
					.getPropertyValue("powerCurrentAlarmThreshold")), "");
		}
		if (fd.getPropertyValue("powerSyslog").equals("ON")) {
			ipduFacade.turnOnSyslog(ipduCollection);
		} else {
			ipduFacade.turnOffSyslog(ipduCollection);
		}
		if (fd.getPropertyValue("powerBuzzer").equals("ON")) {
			ipduFacade.turnOnBuzzer(ipduCollection);
		} else {
			ipduFacade.turnOffBuzzer(ipduCollection);
		}
		if (fd.getPropertyValue("powerCurrentProtection").equals("ON")) {
			ipduFacade.turnOnCurrentProtection(ipduCollection);
		} else {
			ipduFacade.turnOffCurrentProtection(ipduCollection);
		}

		Map configurationFileMap = new HashMap();
		SSHUtils sshUtils = null;
		try {
			// If opening the connection throws, sshUtils stays null and the finally block skips
			// disconnect.
			sshUtils = new SSHUtils(ipduTO.getIp(), ipduTO.getControllerMap());
			PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);
			// A failed read records an error and stops the file update.
			try {
				configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
			} catch (Exception e) {
				addErrorMesssage("controller.settings.executesave.error", e);
				return;
			}
			// The retrieved map holds the parsed file under the key PmdConfigurationFileTO; the
			// whole map, with that entry replaced, is what fileWriter later serializes.
			PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) configurationFileMap
					.get("PmdConfigurationFileTO");

			Map ipdusMap = (HashMap) pmdConfigurationFileTO.getIpdu();
			// Sections are keyed by the cascade member's name; a unit with no section yet gets a
			// new one whose id is that name, so the upload adds it to the file.
			IpduConfigurationSectionTO ipduConfigurationSectionTO = (IpduConfigurationSectionTO) ipdusMap
					.get(ipduCascadeTO.getIpduName());
			if (ipduConfigurationSectionTO == null) {
				ipduConfigurationSectionTO = new IpduConfigurationSectionTO();
				ipduConfigurationSectionTO.setIpduId(ipduCascadeTO.getIpduName());
			}
			ipduConfigurationSectionTO.setPollrate(pollrate);
			ipduConfigurationSectionTO.setDefaultVoltage(defaultVoltage);
			ipduConfigurationSectionTO.setPowerFactor(powerFactor);
			// Putting the section back is what adds a new section; for an existing one it stores
			// the same object again.
			ipdusMap.put(ipduCascadeTO.getIpduName(), ipduConfigurationSectionTO);
			pmdConfigurationFileTO.setIpdu(ipdusMap);
			configurationFileMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);

			PmdConfigParser pmdConfigParser = new PmdConfigParser();
			// The file is built in memory and handed to the remote file manager before the upload.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				pmdConfigParser.fileWriter(output, configurationFileMap);
				pmdRemoteFileManager.setOutput(output);
				// A false result is reported as a card error, yet the edited configuration is
				// still cached in the session below, where populateCardImpl reads it to fill the
				// form.
				uploadOk = pmdRemoteFileManager.uploadRemoteFile(false);
				if (!uploadOk) {
					addErrorMesssage("controller.settings.executesave.error");
				}
				sessionMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);
			} catch (IOException e) {
				addErrorMesssage("controller.settings.executesave.error", e);
			} catch (ApplicationException e) {
				addErrorMesssage("controller.settings.executesave.error", e);
			}

		} finally {
			if (sshUtils != null) {
				sshUtils.disconnect();
			}
		}

	}

	/**
	 * Pushes the sequence and cycle intervals to the unit through IpduFacade. It then writes inlet
	 * load limits, poll rate, default voltage, power factor and phase count into this unit's
	 * section of the remote PMD configuration file, using the same read, edit, serialize and
	 * upload steps as savePMNGParameters.
	 */
	private void saveSentryParameters(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO, FormData fd, Map sessionMap,
			IpduFacade ipduFacade) throws ApplicationException {
		boolean uploadOk = false;

		String sequenceInterval = fd.getPropertyValue("sequence");
		String totalloadmin = fd.getPropertyValue("totalloadmin");
		String totalloadmax = fd.getPropertyValue("totalloadmax");
		String pollrate = fd.getPropertyValue("pollrate");
		String defaultVoltage = fd.getPropertyValue("defaultVoltage");
		String powerFactor = fd.getPropertyValue("powerFactor");
		String rebootdelay = fd.getPropertyValue("rebootdelay");
		String phase = fd.getPropertyValue("phase");

		// Both intervals go onto the cascade object first because the facade calls receive that
		// object.
		ipduCascadeTO.setSequenceInterval(sequenceInterval);
		ipduCascadeTO.setCycleInterval(rebootdelay);

		ipduFacade.setSequenceInterval(ipduTO, ipduCascadeTO);
		ipduFacade.setCycleInterval(ipduTO, ipduCascadeTO);

		Map configurationFileMap = new HashMap();
		SSHUtils sshUtils = null;
		try {
			sshUtils = new SSHUtils(ipduTO.getIp(), ipduTO.getControllerMap());
			PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);
			// Any failure reading the remote file aborts the save for this unit after recording an
			// error; the finally block still disconnects.
			try {
				configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
			} catch (Exception e) {
				addErrorMesssage("controller.settings.executesave.error", e);
				return;
			}
			PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) configurationFileMap
					.get("PmdConfigurationFileTO");

			Map ipdusMap = (HashMap) pmdConfigurationFileTO.getIpdu();
			IpduConfigurationSectionTO ipduConfigurationSectionTO = (IpduConfigurationSectionTO) ipdusMap
					.get(ipduCascadeTO.getIpduName());
			if (ipduConfigurationSectionTO == null) {
				ipduConfigurationSectionTO = new IpduConfigurationSectionTO();
				ipduConfigurationSectionTO.setIpduId(ipduCascadeTO.getIpduName());
			}
			ipduConfigurationSectionTO.setInletLoadMin(totalloadmin);
			ipduConfigurationSectionTO.setInletLoadMax(totalloadmax);
			ipduConfigurationSectionTO.setPollrate(pollrate);
			ipduConfigurationSectionTO.setDefaultVoltage(defaultVoltage);
			ipduConfigurationSectionTO.setPowerFactor(powerFactor);
			// Only "3" and "1" are kept as phase counts; any other form value is stored as an
			// empty string.
			if (phase.equals("3")) {
				ipduConfigurationSectionTO.setNumPhases("3");
			} else if (phase.equals("1")) {
				ipduConfigurationSectionTO.setNumPhases("1");
			} else {
				ipduConfigurationSectionTO.setNumPhases("");
			}
			// The infeed count overrides the form: a unit without exactly 3 infeeds always gets an
			// empty phase count, so phase "3" on a 2-infeed unit is saved as empty.
			if (ipduCascadeTO.getInfeeds() != 3)
				ipduConfigurationSectionTO.setNumPhases("");
			ipdusMap.put(ipduCascadeTO.getIpduName(), ipduConfigurationSectionTO);
			pmdConfigurationFileTO.setIpdu(ipdusMap);
			configurationFileMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);

			PmdConfigParser pmdConfigParser = new PmdConfigParser();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				pmdConfigParser.fileWriter(output, configurationFileMap);
				pmdRemoteFileManager.setOutput(output);
				uploadOk = pmdRemoteFileManager.uploadRemoteFile(false);
				if (!uploadOk) {
					addErrorMesssage("controller.settings.executesave.error");
				}
				sessionMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);
			} catch (IOException e) {
				addErrorMesssage("controller.settings.executesave.error", e);
			} catch (ApplicationException e) {
				addErrorMesssage("controller.settings.executesave.error", e);
			}

		} finally {
			if (sshUtils != null) {
				sshUtils.disconnect();
			}
		}

	}

	/**
	 * Updates only this unit's configuration file section with inlet load limits, poll rate,
	 * default voltage and power factor; no facade setter is called. The SSH read, edit, serialize
	 * and upload steps match those of the other two file-writing save methods.
	 */
	private void saveSPCParameters(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO, FormData fd, Map sessionMap,
			IpduFacade ipduFacade) throws ApplicationException {
		boolean uploadOk = false;

		String totalloadmin = fd.getPropertyValue("totalloadmin");
		String totalloadmax = fd.getPropertyValue("totalloadmax");
		String pollrate = fd.getPropertyValue("pollrate");
		String defaultVoltage = fd.getPropertyValue("defaultVoltage");
		String powerFactor = fd.getPropertyValue("powerFactor");

		Map configurationFileMap = new HashMap();
		SSHUtils sshUtils = null;
		try {
			sshUtils = new SSHUtils(ipduTO.getIp(), ipduTO.getControllerMap());
			PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);
			try {
				configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
			} catch (Exception e) {
				addErrorMesssage("controller.settings.executesave.error", e);
				return;
			}
			PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) configurationFileMap
					.get("PmdConfigurationFileTO");

			Map ipdusMap = (HashMap) pmdConfigurationFileTO.getIpdu();
			IpduConfigurationSectionTO ipduConfigurationSectionTO = (IpduConfigurationSectionTO) ipdusMap
					.get(ipduCascadeTO.getIpduName());
			if (ipduConfigurationSectionTO == null) {
				ipduConfigurationSectionTO = new IpduConfigurationSectionTO();
				ipduConfigurationSectionTO.setIpduId(ipduCascadeTO.getIpduName());
			}
			ipduConfigurationSectionTO.setInletLoadMin(totalloadmin);
			ipduConfigurationSectionTO.setInletLoadMax(totalloadmax);
			ipduConfigurationSectionTO.setPollrate(pollrate);
			ipduConfigurationSectionTO.setDefaultVoltage(defaultVoltage);
			ipduConfigurationSectionTO.setPowerFactor(powerFactor);
			ipdusMap.put(ipduCascadeTO.getIpduName(), ipduConfigurationSectionTO);
			pmdConfigurationFileTO.setIpdu(ipdusMap);
			configurationFileMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);

			PmdConfigParser pmdConfigParser = new PmdConfigParser();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				pmdConfigParser.fileWriter(output, configurationFileMap);
				pmdRemoteFileManager.setOutput(output);
				uploadOk = pmdRemoteFileManager.uploadRemoteFile(false);
				if (!uploadOk) {
					addErrorMesssage("controller.settings.executesave.error");
				}
				sessionMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);
			} catch (IOException e) {
				addErrorMesssage("controller.settings.executesave.error", e);
			} catch (ApplicationException e) {
				addErrorMesssage("controller.settings.executesave.error", e);
			}

		} finally {
			if (sshUtils != null) {
				sshUtils.disconnect();
			}
		}

	}

	/**
	 * Fills whichever card is being shown, the settings card or the input feeds card, for the unit
	 * named by the target resource. Unit and input feed data are reloaded from the device on every
	 * call, a specific card id is chosen from the requested card id's prefix and the unit's type,
	 * and filling is delegated to a populate method. The finally block restarts the PMD daemon if
	 * a save came just before, then clears that flag.
	 */
	@Override
	public void populateCardImpl() {

		logger.finest("PowerSettingsController.populateCard");

		NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
		Map sessionMap = nmmCtx.getSessionMap();
		ControllerData cd = getControllerData();
		List targetResourceList = cd.getTargetResourceList();
		String[] id = Utils.stringParseByAnyChar((String) targetResourceList.get(0), ',');

		// A key that did not split on commas is treated as an offline unit; the card is left
		// unfilled with no error message.
		if (id.length == 1) {
			logger.log(Level.INFO, "could not populate card because the power device is offline");
			return;
		}

		sessionMap.put("id", id);
		// As in executeSave, the unit must already be cached under id[1].
		IpduTO ipduTO = (IpduTO) sessionMap.get(id[1]);
		if (ipduTO == null) {
			addErrorMesssage("controller.settings.populatecard.error");
			return;
		}
		String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
		ipduTO.setIp(ipAddress);
		ipduTO.setPort(Integer.parseInt(id[0]));
		ipduTO.setControllerMap(cd.getControllerEntityMap());
		// The card id as requested is read before any setCardId call; only its prefix, inputFeeds
		// or powerSettings, is tested below, so any other prefix leaves the form unfilled.
		String cardId = cd.getCardId();
		boolean fromSaveAction = false;
		// A missing flag counts as false, so no restart happens on a view that did not follow a
		// save.
		Boolean cameFromSaveAction = (Boolean) sessionMap.get("cameFromSaveAction");
		if (cameFromSaveAction != null) {
			fromSaveAction = cameFromSaveAction.booleanValue();
		}
		try {
			IpduFacade ipduFacade = IpduFactory.createIpdu();
			ipduTO = ipduFacade.getIpduInformation(ipduTO);
			// Feed data and cascade details are fetched before the type is known, so an
			// ApplicationException from any of these calls skips all form filling.
			Map inputFeedsMap = ipduFacade.getInputFeedInformation(ipduTO, Integer.parseInt(id[4]));
			IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduTO.getIpduCascadeList().get(Integer.parseInt(id[4]) - 1);
			ipduFacade.getSequenceInterval(ipduTO, ipduCascadeTO);
			ipduFacade.getCycleInterval(ipduTO, ipduCascadeTO);
			if ("Cyclades".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
				// This type never gets the input feeds card, whatever the unit reports.
				if (cardId.startsWith("inputFeeds")) {
					this.setCardId("doesNotSupportInputFeeds");
				} else if (cardId.startsWith("powerSettings")) {
					if (ipduTO.isPMNG()) {
						if (ipduCascadeTO.hasTemperature()) {
							if (ipduCascadeTO.has3Phases()) {
								this.setCardId("powerSettingsPMNG3P");
							} else {
								this.setCardId("powerSettingsPMNG");
							}
						} else {
							if (ipduCascadeTO.has3Phases()) {
								this.setCardId("powerSettingsPMNG3PWithoutTemperature");
							} else {
								this.setCardId("powerSettingsPMNGWithoutTemperature");
							}
						}
						FormData fd = cd.getCardForm();
						// populatePMNG dereferences this session value, so it must be present; the
						// file-writing save methods store it there.
						PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) sessionMap
								.get("PmdConfigurationFileTO");
						populatePMNG(id, fd, ipduCascadeTO, pmdConfigurationFileTO);
					} else {
						if (ipduCascadeTO.hasTemperature()) {
							if (ipduCascadeTO.has3Phases()) {
								this.setCardId("powerSettings3P");
							} else {
								this.setCardId("powerSettings");
							}
						} else {
							if (ipduCascadeTO.has3Phases()) {
								this.setCardId("powerSettings3PWithoutTemperature");
							} else {
								this.setCardId("powerSettingsWithoutTemperature");
							}
						}
						FormData fd = cd.getCardForm();
						populatePM(id, fd, ipduCascadeTO);
					}
				}
			} else if ("SPC".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
				// This branch and the next read the cached configuration file once, before
				// checking which card was requested.
				PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) sessionMap
						.get("PmdConfigurationFileTO");
				if (cardId.startsWith("inputFeeds")) {
					this.setCardId("inputFeeds");
					// More than one feed in the whole map is needed to show the table; with one
					// feed or none the card switches to doesNotSupportInputFeeds.
					if (countInputFeeds(inputFeedsMap) > 1) {
						populateSPCInputFeeds(cd, inputFeedsMap);
						sessionMap.put("inputFeedsMap", inputFeedsMap);
					} else {
						this.setCardId("doesNotSupportInputFeeds");
					}

				} else if (cardId.startsWith("powerSettings")) {
					this.setCardId("powerSettingsSPC");
					FormData fd = cd.getCardForm();
					populateSPC(id, fd, ipduCascadeTO, pmdConfigurationFileTO, ipduTO, inputFeedsMap);
				}
			} else if ("ServerTech".equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
				PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) sessionMap
						.get("PmdConfigurationFileTO");
				if (cardId.startsWith("inputFeeds")) {
					this.setCardId("inputFeeds");
					if (countInputFeeds(inputFeedsMap) > 1) {
						populateSentryInputFeeds(cd, inputFeedsMap);
						sessionMap.put("inputFeedsMap", inputFeedsMap);
					} else {
						this.setCardId("doesNotSupportInputFeeds");
					}
				} else if (cardId.startsWith("powerSettings")) {
					this.setCardId("powerSettingsSentry");
					FormData fd = cd.getCardForm();
					populateSentry(id, fd, ipduCascadeTO, pmdConfigurationFileTO, ipduTO, inputFeedsMap);
				}
			}
		} catch (ApplicationException e) {
			logger.log(Level.SEVERE, "unable to populate  Ipdu information", e);
			addErrorMesssage("controller.settings.populatecard.error", e);
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "unable to populate  Ipdu information", e);
			addErrorMesssage("controller.settings.populatecard.error", e);
		} finally {
			// Runs even when the card was not filled, so a save is always followed by one restart
			// attempt on the next view.
			if (fromSaveAction) {
				SSHUtils sshUtils = null;
				try {
					// A separate SSH connection is opened only for the restart and closed in its
					// own finally block; connect and restart failures are logged and reported but
					// do not propagate.
					sshUtils = new SSHUtils(ipduTO.getIp(), ipduTO.getControllerMap());
					PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);
					try {
						pmdRemoteFileManager.pmdDaemonRestart();
					} catch (ApplicationException e) {
						logger.log(Level.SEVERE, "unable to restart PMD", e);
						addErrorMesssage("controller.settings.populatecard.error", e);
					}
				} catch (ApplicationException ex) {
					logger.log(Level.SEVERE, "unable to restart PMD", ex);
					addErrorMesssage("controller.settings.populatecard.error", ex);
				} finally {
					if (sshUtils != null) {
						sshUtils.disconnect();
					}
				}
			}
			// Clearing the flag after each view means one save triggers at most one restart
			// attempt.
			sessionMap.put("cameFromSaveAction", new Boolean(false));
		}
	}

	/**
	 * Fills a settings card from live cascade readings and from this unit's section of the cached
	 * configuration file. With no section, poll rate and power factor fall back to
	 * DEFAULT_SETTINGS_TABLE, and the default voltage is looked up by the unit's model, then under
	 * DEFAULT_VOLTAGE if the model has no entry. Single-phase units show one current, temperature
	 * and alarm value; three-phase units show X, Y and Z values and a reboot delay choice instead.
	 */
	private void populatePMNG(String[] id, FormData fd, IpduCascadeTO ipduCascadeTO,
			PmdConfigurationFileTO pmdConfigurationFileTO) throws UnsupportedEncodingException {
		Map ipduConfigurationMap = (HashMap) pmdConfigurationFileTO.getIpdu();
		IpduConfigurationSectionTO ipduConfigurationSectionTO = (IpduConfigurationSectionTO) ipduConfigurationMap
				.get(ipduCascadeTO.getIpduName());
		String pollrate = null;
		String defaultVoltage = null;
		String powerFactor = null;
		if (ipduConfigurationSectionTO != null) {
			pollrate = ipduConfigurationSectionTO.getPollrate();
			defaultVoltage = ipduConfigurationSectionTO.getDefaultVoltage();
			powerFactor = ipduConfigurationSectionTO.getPowerFactor();
		} else {
			String Model = ipduCascadeTO.getModel();
			pollrate = (String) PMConstants.DEFAULT_SETTINGS_TABLE.get("DEFAULT_POLLTIME");
			powerFactor = (String) PMConstants.DEFAULT_SETTINGS_TABLE.get("DEFAULT_PWRFACTOR");
			defaultVoltage = (String) PMConstants.DEFAULT_SETTINGS_TABLE.get(Model);
			if (defaultVoltage == null) {
				defaultVoltage = (String) PMConstants.DEFAULT_SETTINGS_TABLE.get("DEFAULT_VOLTAGE");
			}
		}

		// id[1] is shown as the appliance name and id[2], after the two name filters below, as the
		// port name.
		fd.setPropertyValue("powerAppliance", id[1]);

		fd.setPropertyValue("powerDSView", reformatDSViewName(getPMPortNameInDSView(id[2])));
		fd.setPropertyValue("powerFirmwareVersion", ipduCascadeTO.getSoftwareVer());
		fd.setPropertyValue("powerNumberPorts", ipduCascadeTO.getOutlets() + "");
		fd.setPropertyValue("powerModel", ipduCascadeTO.getModel());
		fd.setPropertyValue("vendor", "Cyclades");
		if (!ipduCascadeTO.has3Phases()) {
			fd.setPropertyValue("powerCurrent", ipduCascadeTO.getCurrent() + "A");
			fd.setPropertyValue("powerMaximumCurrent", ipduCascadeTO.getMaximumCurrent() + "A");
			if (ipduCascadeTO.hasTemperature()) {
				// The text goes through UTF-8 bytes and back, which yields the same string and is
				// where the declared UnsupportedEncodingException comes from; readings of 25 and
				// 77 show as "25 C / 77 F".
				fd.setPropertyValue("powerTemperature", new String(new String(ipduCascadeTO.getTemperature() + " C / "
						+ ipduCascadeTO.getTemperatureInF() + " F").getBytes("UTF-8"), "UTF-8"));
				fd.setPropertyValue("powerMaximumTemperature", new String(new String(ipduCascadeTO
						.getMaximumTemperature()
						+ " C / "
						+ ipduCascadeTO.getMaximumTemperatureInF() + " F").getBytes("UTF-8"), "UTF-8"));
			}
			fd.setPropertyValue("powerCurrentAlarmThreshold", ipduCascadeTO.getCurrentAlarm() + "");
		} else {
			// Phase pairs are labelled X Y, Y Z and X Z from the AB, BC and AC getters; voltages
			// of 208 show as "X Y=208 / Y Z=208 / X Z=208".
			fd.setPropertyValue("powerVoltage", "X Y=" + ipduCascadeTO.getVoltageAB() + " / Y Z="
					+ ipduCascadeTO.getVoltageBC() + " / X Z=" + ipduCascadeTO.getVoltageAC());
			fd.setPropertyValue("powerCurrent", "X=" + ipduCascadeTO.getCurrentA() + "A   /   " + "Y="
					+ ipduCascadeTO.getCurrentB() + "A   /   " + "Z=" + ipduCascadeTO.getCurrentC() + "A");
			fd.setPropertyValue("powerMaximumCurrent", "X=" + ipduCascadeTO.getMaximumCurrentA() + "A   /   " + "Y="
					+ ipduCascadeTO.getMaximumCurrentB() + "A   /   " + "Z=" + ipduCascadeTO.getMaximumCurrentC()
					+ "A");
			if (ipduCascadeTO.hasTemperature()) {
				fd.setPropertyValue("powerTemperature", new String(new String(ipduCascadeTO.getTemperature() + " C / "
						+ ipduCascadeTO.getTemperatureInF() + " F").getBytes("UTF-8"), "UTF-8"));
				fd.setPropertyValue("powerMaximumTemperature", new String(new String(ipduCascadeTO
						.getMaximumTemperature()
						+ " C / "
						+ ipduCascadeTO.getMaximumTemperatureInF() + " F").getBytes("UTF-8"), "UTF-8"));
			}
			fd.setPropertyValue("powerCurrentAlarmThresholdX", ipduCascadeTO.getCurrentAlarmA() + "");
			fd.setPropertyValue("powerCurrentAlarmThresholdY", ipduCascadeTO.getCurrentAlarmB() + "");
			fd.setPropertyValue("powerCurrentAlarmThresholdZ", ipduCascadeTO.getCurrentAlarmC() + "");

			Map loadCurrentOption = new HashMap();

			loadCurrentOption = getOptionValues("form.power.port.input.feed.settings.load.option");
			loadCurrentOption = getOptionValues("form.power.ipdu.settings.pm.cycleinterval.option");
			// The reboot delay choices come from the cycle interval property key, and the unit's
			// current interval is preselected.
			fd.getPropertyOptionsMap("rebootdelay").putAll(loadCurrentOption);
			fd.setPropertyValue("rebootdelay", ipduCascadeTO.getCycleInterval() + "");
		}
		fd.setPropertyValue("pollrate", pollrate);
		// The default voltage field is filled only on single-phase cards, matching
		// savePMNGParameters, which reads it only then.
		if (!ipduCascadeTO.has3Phases())
			fd.setPropertyValue("defaultVoltage", defaultVoltage);
		fd.setPropertyValue("powerFactor", powerFactor);
		fd.setPropertyValue("powerSyslog", ipduCascadeTO.getSyslog());
		fd.setPropertyValue("powerBuzzer", ipduCascadeTO.getBuzzer());
		fd.setPropertyValue("powerCurrentProtection", ipduCascadeTO.getCurrentProtection());

	}

	/**
	 * Shows the same identity, current, temperature, alarm and ON/OFF fields as populatePMNG, all
	 * read from the cascade object, without poll rate, default voltage, power factor or reboot
	 * delay.
	 */
	private void populatePM(String[] id, FormData fd, IpduCascadeTO ipduCascadeTO) throws UnsupportedEncodingException {
		fd.setPropertyValue("powerAppliance", id[1]);
		fd.setPropertyValue("powerDSView", reformatDSViewName(getPMPortNameInDSView(id[2])));
		fd.setPropertyValue("powerFirmwareVersion", ipduCascadeTO.getSoftwareVer());
		fd.setPropertyValue("powerNumberPorts", ipduCascadeTO.getOutlets() + "");
		fd.setPropertyValue("powerModel", ipduCascadeTO.getModel());
		fd.setPropertyValue("vendor", "Cyclades");
		if (!ipduCascadeTO.has3Phases()) {
			fd.setPropertyValue("powerCurrent", ipduCascadeTO.getCurrent() + "A");
			fd.setPropertyValue("powerMaximumCurrent", ipduCascadeTO.getMaximumCurrent() + "A");
			if (ipduCascadeTO.hasTemperature()) {
				fd.setPropertyValue("powerTemperature", new String(new String(ipduCascadeTO.getTemperature() + " C / "
						+ ipduCascadeTO.getTemperatureInF() + " F").getBytes("UTF-8"), "UTF-8"));
				fd.setPropertyValue("powerMaximumTemperature", new String(new String(ipduCascadeTO
						.getMaximumTemperature()
						+ " C / "
						+ ipduCascadeTO.getMaximumTemperatureInF() + " F").getBytes("UTF-8"), "UTF-8"));
			}
			fd.setPropertyValue("powerCurrentAlarmThreshold", ipduCascadeTO.getCurrentAlarm() + "");
		} else {
			fd.setPropertyValue("powerVoltage", "X Y=" + ipduCascadeTO.getVoltageAB() + " / Y Z="
					+ ipduCascadeTO.getVoltageBC() + " / X Z=" + ipduCascadeTO.getVoltageAC());
			fd.setPropertyValue("powerCurrent", "X=" + ipduCascadeTO.getCurrentA() + "A   /   " + "Y="
					+ ipduCascadeTO.getCurrentB() + "A   /   " + "Z=" + ipduCascadeTO.getCurrentC() + "A");
			fd.setPropertyValue("powerMaximumCurrent", "X=" + ipduCascadeTO.getMaximumCurrentA() + "A   /   " + "Y="
					+ ipduCascadeTO.getMaximumCurrentB() + "A   /   " + "Z=" + ipduCascadeTO.getMaximumCurrentC()
					+ "A");
			if (ipduCascadeTO.hasTemperature()) {
				fd.setPropertyValue("powerTemperature", new String(new String(ipduCascadeTO.getTemperature() + " C / "
						+ ipduCascadeTO.getTemperatureInF() + " F").getBytes("UTF-8"), "UTF-8"));
				fd.setPropertyValue("powerMaximumTemperature", new String(new String(ipduCascadeTO
						.getMaximumTemperature()
						+ " C / "
						+ ipduCascadeTO.getMaximumTemperatureInF() + " F").getBytes("UTF-8"), "UTF-8"));
			}
			fd.setPropertyValue("powerCurrentAlarmThresholdX", ipduCascadeTO.getCurrentAlarmA() + "");
			fd.setPropertyValue("powerCurrentAlarmThresholdY", ipduCascadeTO.getCurrentAlarmB() + "");
			fd.setPropertyValue("powerCurrentAlarmThresholdZ", ipduCascadeTO.getCurrentAlarmC() + "");
		}
		fd.setPropertyValue("powerSyslog", ipduCascadeTO.getSyslog());
		fd.setPropertyValue("powerBuzzer", ipduCascadeTO.getBuzzer());
		fd.setPropertyValue("powerCurrentProtection", ipduCascadeTO.getCurrentProtection());

	}

	/**
	 * Rebuilds the three-column input feeds table from the feed map, one row per feed keyed by its
	 * name. An already populated table is flushed first, so repeated views do not keep old rows.
	 * Every row shows the localized normal status label rather than a status read from the feed.
	 */
	private void populateSPCInputFeeds(ControllerData cd, Map inputFeedsMap) {
		table = TableHelper.getTableHelperObject("inputFeedsTable", 3, cd);
		if (table.isPopulated()) {
			table.flush();
		}
		String statusNormal = loadKeyFromNNMProperty("form.ports.power.status.normal");
		Iterator it = inputFeedsMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			InputFeedTO inputFeedTO = (InputFeedTO) inputFeedsMap.get(key);
			table.addRow(inputFeedTO.getInputFeedName(), new String[] { inputFeedTO.getInputFeedName(),
					statusNormal, inputFeedTO.getCurrent() });
		}

		table.initForm(cd);
		table.drawTable();

	}

	/**
	 * Builds the same table in the same way as populateSPCInputFeeds, storing the helper in the
	 * table field.
	 */
	private void populateSentryInputFeeds(ControllerData cd, Map inputFeedsMap) {
		table = TableHelper.getTableHelperObject("inputFeedsTable", 3, cd);
		if (table.isPopulated()) {
			table.flush();
		}
		String statusNormal = loadKeyFromNNMProperty("form.ports.power.status.normal");
		Iterator it = inputFeedsMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			InputFeedTO inputFeedTO = (InputFeedTO) inputFeedsMap.get(key);
			table.addRow(inputFeedTO.getInputFeedName(), new String[] { inputFeedTO.getInputFeedName(),
					statusNormal, inputFeedTO.getCurrent() });
		}

		table.initForm(cd);
		table.drawTable();
	}

	/**
	 * Fills the settings card for this type from cascade readings and the cached configuration
	 * section. Without a section the card shows load limits 0 and 30, poll rate 10000, power
	 * factor 1 and an empty default voltage. One property key supplies the load options for both
	 * the minimum and maximum selectors.
	 */
	private void populateSPC(String[] id, FormData fd, IpduCascadeTO ipduCascadeTO,
			PmdConfigurationFileTO pmdConfigurationFileTO, IpduTO ipduTO, Map inputFeedsMap)
			throws UnsupportedEncodingException {

		Map ipduConfigurationMap = (HashMap) pmdConfigurationFileTO.getIpdu();
		IpduConfigurationSectionTO ipduConfigurationSectionTO = (IpduConfigurationSectionTO) ipduConfigurationMap
				.get(ipduCascadeTO.getIpduName());
		String loadMin = "0";
		String loadMax = "30";
		String pollrate = "10000";
		String defaultVoltage = "";
		String powerFactor = "1";

		if (ipduConfigurationSectionTO != null) {
			loadMin = ipduConfigurationSectionTO.getInletLoadMin();
			loadMax = ipduConfigurationSectionTO.getInletLoadMax();
			pollrate = ipduConfigurationSectionTO.getPollrate();
			defaultVoltage = ipduConfigurationSectionTO.getDefaultVoltage();
			powerFactor = ipduConfigurationSectionTO.getPowerFactor();
		}

		fd.setPropertyValue("powerAppliance", id[1]);
		fd.setPropertyValue("powerDSView", reformatDSViewName(getPMPortNameInDSView(id[2])));
		fd.setPropertyValue("version", ipduCascadeTO.getSoftwareVer());
		fd.setPropertyValue("portsinstalled", ipduCascadeTO.getOutlets() + "");
		fd.setPropertyValue("model", ipduCascadeTO.getModel());
		// Status reflects whether the appliance's base port is enabled, shown with localized
		// labels.
		fd.setPropertyValue("status", retrievePortStatus(ipduTO.isBasePortEnable()));
		fd.setPropertyValue("totalload", setCurrent(ipduCascadeTO));
		Map loadCurrentOption = new HashMap();
		loadCurrentOption = getOptionValues("form.power.port.input.feed.settings.load.option");

		fd.getPropertyOptionsMap("totalloadmin").putAll(loadCurrentOption);
		fd.getPropertyOptionsMap("totalloadmax").putAll(loadCurrentOption);

		fd.setPropertyValue("totalloadmin", loadMin);
		fd.setPropertyValue("totalloadmax", loadMax);

		// Only feeds whose unit name is a prefix of this unit's name are counted, unlike the
		// whole-map count used to choose the feeds card.
		int feeds = countInputFeeds(inputFeedsMap, ipduCascadeTO.getIpduName());

		fd.setPropertyValue("pollrate", pollrate);
		fd.setPropertyValue("defaultVoltage", defaultVoltage);
		fd.setPropertyValue("powerFactor", powerFactor);
		fd.setPropertyValue("vendor", "Valtarex");
		fd.setPropertyValue("inputfeeds", feeds + "");

	}

	/**
	 * Fills the settings card like populateSPC, with the same fallback values plus an empty phase
	 * count when no section exists, and adds phase, sequence interval and reboot delay selectors.
	 */
	private void populateSentry(String[] id, FormData fd, IpduCascadeTO ipduCascadeTO,
			PmdConfigurationFileTO pmdConfigurationFileTO, IpduTO ipduTO, Map inputFeedsMap)
			throws UnsupportedEncodingException {

		Map ipduConfigurationMap = (HashMap) pmdConfigurationFileTO.getIpdu();
		IpduConfigurationSectionTO ipduConfigurationSectionTO = (IpduConfigurationSectionTO) ipduConfigurationMap
				.get(ipduCascadeTO.getIpduName());
		String loadMin = "0";
		String loadMax = "30";
		String pollrate = "10000";
		String defaultVoltage = "";
		String powerFactor = "1";
		String numPhases = "";

		if (ipduConfigurationSectionTO != null) {
			loadMin = ipduConfigurationSectionTO.getInletLoadMin();
			loadMax = ipduConfigurationSectionTO.getInletLoadMax();
			pollrate = ipduConfigurationSectionTO.getPollrate();
			defaultVoltage = ipduConfigurationSectionTO.getDefaultVoltage();
			powerFactor = ipduConfigurationSectionTO.getPowerFactor();
			numPhases = ipduConfigurationSectionTO.getNumPhases();
		}

		int feeds = countInputFeeds(inputFeedsMap, ipduCascadeTO.getIpduName());

		fd.setPropertyValue("powerAppliance", id[1]);
		fd.setPropertyValue("powerDSView", reformatDSViewName(getPMPortNameInDSView(id[2])));
		fd.setPropertyValue("status", retrievePortStatus(ipduTO.isBasePortEnable()));
		fd.setPropertyValue("version", ipduCascadeTO.getSoftwareVer());
		fd.setPropertyValue("model", ipduCascadeTO.getModel());
		fd.setPropertyValue("totalload", setCurrent(ipduCascadeTO));
		Map loadCurrentOption = new HashMap();
		loadCurrentOption = getOptionValues("form.power.port.input.feed.settings.load.option");
		fd.getPropertyOptionsMap("totalloadmin").putAll(loadCurrentOption);
		fd.getPropertyOptionsMap("totalloadmax").putAll(loadCurrentOption);

		fd.setPropertyValue("totalloadmin", loadMin);
		fd.setPropertyValue("totalloadmax", loadMax);

		fd.setPropertyValue("portsinstalled", ipduCascadeTO.getOutlets() + "");

		fd.setPropertyValue("pollrate", pollrate);
		fd.setPropertyValue("defaultVoltage", defaultVoltage);
		fd.setPropertyValue("powerFactor", powerFactor);
		fd.setPropertyValue("vendor", "ServerTech");
		fd.setPropertyValue("inputfeeds", feeds + "");

		loadCurrentOption = getOptionValues("form.power.ipdu.settings.phase.option");
		// Without exactly three feeds, options "0" and "3" are removed and phase "1" is forced.
		// With three feeds, a stored "3" or "1" is selected and option "0" removed; any other
		// stored value selects "0" and keeps every option. For example, 2 feeds and a stored "3"
		// show phase 1.
		if (feeds != 3) {
			loadCurrentOption.remove("0");
			loadCurrentOption.remove("3");
			fd.setPropertyValue("phase", "1");
		} else {
			if (numPhases.equals("3")) {
				fd.setPropertyValue("phase", "3");
				loadCurrentOption.remove("0");
			} else if (numPhases.equals("1")) {
				fd.setPropertyValue("phase", "1");
				loadCurrentOption.remove("0");
			} else {
				fd.setPropertyValue("phase", "0");
			}
		}
		fd.getPropertyOptionsMap("phase").putAll(loadCurrentOption);

		// The selected values are the intervals held on the cascade object, turned into text.
		loadCurrentOption = getOptionValues("form.power.ipdu.settings.sequenceinterval.option");
		fd.getPropertyOptionsMap("sequence").putAll(loadCurrentOption);
		fd.setPropertyValue("sequence", "" + ipduCascadeTO.getSequenceInterval());

		loadCurrentOption = getOptionValues("form.power.ipdu.settings.cycleinterval.option");
		fd.getPropertyOptionsMap("rebootdelay").putAll(loadCurrentOption);
		fd.setPropertyValue("rebootdelay", "" + ipduCascadeTO.getCycleInterval());
	}

	/**
	 * Counts feeds whose unit name is a prefix of ipduName: for "unitA2", feeds of "unitA2" and of
	 * "unitA" both count, while feeds of "unitB" do not.
	 */
	private int countInputFeeds(Map inputFeedsMap, String ipduName) {
		int result = 0;
		Iterator it = inputFeedsMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			InputFeedTO inputFeedTO = (InputFeedTO) inputFeedsMap.get(key);
			if (ipduName.startsWith(inputFeedTO.getIpduName())) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Returns the localized enabled or disabled label; both labels are loaded on each call.
	 */
	private String retrievePortStatus(boolean isPortEnabled) {
		String portEnableText = loadKeyFromNNMProperty("form.portsSerial.list.port.status.enabled.label");
		String portDisableText = loadKeyFromNNMProperty("form.portsSerial.list.port.status.disabled.label");
		return isPortEnabled ? portEnableText : portDisableText;
	}

	/**
	 * Maps null or the literal text "null" in any case to an empty string and passes any other
	 * name through, so "NULL" becomes "" and "rack1" stays.
	 */
	private String reformatDSViewName(String name) {
		String result = name;
		if (name == null || "null".equalsIgnoreCase(name)) {
			result = "";
		}
		return result;
	}

	/**
	 * Counts every key in the map regardless of unit; populateCardImpl needs more than one to show
	 * the feeds table.
	 */
	private int countInputFeeds(Map inputFeedsMap) {
		int result = 0;
		result = inputFeedsMap.keySet().size();
		return result;
	}

	/**
	 * Asks AcsUnitDAO for the firmware version of the unit at ipAddress, through a new AcsUnitUCTO
	 * that carries only the address.
	 */
	private String getFirmwareVersion(String ipAddress) throws ApplicationException {
		AcsUnitDAO acsDao = new AcsUnitDAO();
		AcsUnitUCTO unit = new AcsUnitUCTO();
		unit.setAddress(ipAddress);
		String version = acsDao.getFirmwareVersion(unit);

		return version;
	}

	/**
	 * Hides keys starting with "__PM" by returning an empty string: "__PM1" gives "" while "port7"
	 * is returned as is.
	 */
	private String getPMPortNameInDSView(String dsviewNameKey) {
		return dsviewNameKey.startsWith("__PM") ? "" : dsviewNameKey;
	}

	/* Builds the load current text shown for the IPDU */
	private String setCurrent(IpduCascadeTO ipduCascadeTO) {
		String current = null;
		// Single-phase text depends on the infeed count: 1 gives "5.0A", 2 gives "(A=2.0A,
		// B=3.0A)", 3 adds C, and any other count returns null; three-phase units label the same
		// A, B and C readings X, Y and Z.
		if (!ipduCascadeTO.has3Phases()) {
			if (ipduCascadeTO.getInfeeds() == 1)
				current = ipduCascadeTO.getCurrent() + "A";
			else if (ipduCascadeTO.getInfeeds() == 2)
				current = "(A=" + ipduCascadeTO.getCurrentA() + "A, " + "B=" + ipduCascadeTO.getCurrentB() + "A)";
			else if (ipduCascadeTO.getInfeeds() == 3)
				current = "(A=" + ipduCascadeTO.getCurrentA() + "A, " + "B=" + ipduCascadeTO.getCurrentB() + "A, "
						+ "C=" + ipduCascadeTO.getCurrentC() + "A)";
		} else
			current = "(X=" + ipduCascadeTO.getCurrentA() + "A, " + "Y=" + ipduCascadeTO.getCurrentB() + "A, " + "Z="
					+ ipduCascadeTO.getCurrentC() + "A)";
		return current;
	}

}
