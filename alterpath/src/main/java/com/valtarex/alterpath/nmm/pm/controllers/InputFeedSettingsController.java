/*
 * Shows and changes the minimum and maximum inlet load limits of one input feed on a power unit
 * reached through a serial port. populateCardImpl reads the unit's details through IpduFacade and
 * picks a branch by the type of the units in the cascade. It fills the form from the
 * PmdConfigurationFileTO and input feed map in the session map, and stores the section key under
 * "inputfeedName". executeSave downloads the unit's configuration over SSH, updates or creates the
 * section under that key, writes and uploads the file, then sets "cameFromSaveAction". The next
 * populateCardImpl restarts the daemon when that flag is set and then clears it.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.configfile.PmdConfigParser;
import com.valtarex.alterpath.common.configfile.PmdRemoteFileManager;
import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controlller for the card to configure the inputFeed settings for a PM
 */
public class InputFeedSettingsController extends BaseController {
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    private TableHelper table;

    public InputFeedSettingsController() { }


    /**
     * This become the target of an "Apply" or "Ok" button so should check for
     * any errors and if it okay it saves the values in the selected areas. The
     * method also does the necessary validation for the props.
     */
    @Override
    public void executeSave() {
        SSHUtils sshUtils = null;
        // The finally below disconnects the SSH session on every exit path, including the early
        // returns inside this block.
        try {
            // this is the proper logging type for advanced messages
            logger.finest("InputFeedSettingsController.executeSave");
            boolean uploadOk = false;
            ControllerData cd = getControllerData();

            // Do the default type of card validation
            cd.performDefaultCardValidation();
            // Get the nmmAddOnFactory and from that get the nmmContext
            NmmAddonContext nmmCtx = NmmAddonContextFactory
                    .getNmmAddonContextFactory().getNmmAddonContext();
            // The session map is a very important map for keeping info
            // across cards.
            Map sessionMap = nmmCtx.getSessionMap();
            // If there were any errors at all that were detected by the default
            // validation then can immediately return.
            if (cd.getErrorCount() != 0) {
                // Returning here happens before any SSH object exists, so the finally sees a null
                // sshUtils and does nothing.
                return;
            }
            // Get the FormData object for the card
            FormData fd = cd.getCardForm();
            // targetList contains the list of targets selected on the HGT.
            List targetResourceList = cd.getTargetResourceList();

            // parsing the targetID

            String []id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
            // Each target entry is a comma-separated string. Only the second field of the first
            // entry is used in this method, as the session key of the IpduTO.
            String []idInputFeed = Utils.stringParseByAnyChar((String)targetResourceList.get(1), ',');
            // populateCardImpl sets this IpduTO's address and controller map, and the SSH
            // connection below depends on them, so the card must have been populated first.
            IpduTO ipduTO = (IpduTO) sessionMap.get(id[1]);

            Map configurationFileMap = new HashMap();
            sshUtils = new SSHUtils(ipduTO.getIp(), ipduTO.getControllerMap());
            PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(
                    sshUtils);

            try {
                // Any failure while fetching the remote file becomes one generic error and ends
                // the save; the outer finally still disconnects.
                configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
            } catch (Exception e) {
                addErrorMesssage("controller.settings.executesave.error");
                return;
            }

            // The whole map, with any other entries it holds, is passed back to the writer below,
            // so only this entry is changed.
            PmdConfigurationFileTO pmdConfigurationFileTO =
                (PmdConfigurationFileTO) configurationFileMap.get("PmdConfigurationFileTO");

            Map ipdusMap = (HashMap) pmdConfigurationFileTO.getIpdu();
            // A file without sections gives null here; an empty map lets the first section be
            // added.
            if (ipdusMap == null) {
                ipdusMap = new HashMap();
            }

            // creating a PMD structure configuration
            IpduConfigurationSectionTO ipduConfigurationSectionTO;
            // Reusing an existing section keeps its other settings. The key has the form
            // name[feed], for example "PM1[2]", as built in populateCardImpl.
            if (ipdusMap.containsKey(sessionMap.get("inputfeedName"))) {
                ipduConfigurationSectionTO = (IpduConfigurationSectionTO) ipdusMap.get(sessionMap.get("inputfeedName"));
            } else {
                ipduConfigurationSectionTO = new IpduConfigurationSectionTO();
            }

            String inputfeedname = (String)sessionMap.get("inputfeedName");

            // Without a stored name, the section keeps whatever id it already had.
            if (inputfeedname != null) {
                ipduConfigurationSectionTO.setIpduId(inputfeedname);
            }

            // The min and max values are the option values chosen from the lists that the populate
            // methods fill.
            ipduConfigurationSectionTO.setInletLoadMin(
                    fd.getPropertyValue("detailsLoadMin"));

            ipduConfigurationSectionTO.setInletLoadMax(
                    fd.getPropertyValue("detailsLoadMax"));

            // put replaces any earlier section under the same key, so each feed keeps at most one
            // section in the file.
            ipdusMap.put(inputfeedname, ipduConfigurationSectionTO);
            pmdConfigurationFileTO.setIpdu(ipdusMap);
            configurationFileMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);

            PmdConfigParser pmdConfigParser = new PmdConfigParser();
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                // The configuration is serialized into memory first. setOutput must run before
                // uploadRemoteFile, which is given no data of its own.
                pmdConfigParser.fileWriter(output, configurationFileMap);
                pmdRemoteFileManager.setOutput(output);
                uploadOk = pmdRemoteFileManager.uploadRemoteFile(false);

                // A failed upload adds an error but does not return, so the session is still
                // updated below.
                if (!uploadOk) {
                    addErrorMesssage("controller.settings.executesave.error");
                }

                // The session copy now holds the edited values, so the next populate shows them.
                // The flag makes that populate restart the daemon.
                sessionMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);
                sessionMap.put("cameFromSaveAction", new Boolean(true));
            } catch (IOException e) {
                addErrorMesssage("controller.settings.executesave.error", e);
                return;
            } catch (ApplicationException e) {
                addErrorMesssage("controller.settings.executesave.error", e);
                return;
            }
       } catch (ApplicationException e) {
           // This catches ApplicationException raised outside the inner try blocks, such as while
           // the SSH helper or file manager is being set up.
           addErrorMesssage("controller.settings.executesave.error", e);
           return;
       } finally {
            // sshUtils is non-null only once construction succeeded, so only an opened helper is
            // disconnected.
            if (sshUtils != null) {
                sshUtils.disconnect();
            }
        }
    }

    /**
     * This is called generally when the card is invoked, however it might also
     * be called if there have been adds or removes. It reads the PM information
     * and fills the card with the input feed settings.
     *
     */
    @Override
    public void populateCardImpl() {
        // this is the proper logging type for advanced messages
        logger.finest("InputFeedSettingsController.populateCard");
        NmmAddonContext nmmCtx = NmmAddonContextFactory
            .getNmmAddonContextFactory().getNmmAddonContext();
        Map sessionMap = nmmCtx.getSessionMap();

        ControllerData cd = getControllerData();
        List targetResourceList = cd.getTargetResourceList();
        // parsing the targetID

        String []id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        // The first field of the second target entry is the feed index that goes between the
        // brackets of the section key.
        String []idInputFeed = Utils.stringParseByAnyChar((String)targetResourceList.get(1), ',');

        // This map holds an InputFeedTO per name[feed] key; the populate helpers read the current
        // load from it.
        Map inputFeedsMap = (HashMap) sessionMap.get("inputFeedsMap");
        IpduTO ipduTO = (IpduTO) sessionMap.get(id[1]);

        boolean cameFromSaveFlag = false;
        // executeSave sets this flag. When it is absent, no daemon restart happens.
        Boolean cameFromSaveAction = 
            (Boolean) sessionMap.get("cameFromSaveAction");

        if(cameFromSaveAction != null) {
            cameFromSaveFlag = cameFromSaveAction.booleanValue();
        }

        // The entity's "AvctAddress" becomes the address used for SSH, both here and in
        // executeSave. A non-numeric id[0] throws NumberFormatException on the next line, before
        // the try, so neither the restart nor the flag reset below runs.
        String ipAddress = (String)cd.getControllerEntityMap().get("AvctAddress");
        ipduTO.setIp(ipAddress);
        ipduTO.setPort(Integer.parseInt(id[0]));
        ipduTO.setControllerMap(cd.getControllerEntityMap());

        // populating our Ipdu Object
        try {
            // getIpduInformation fills ipduTO, including the cascade list that the loop below
            // walks.
            IpduFacade ipduFacade = IpduFactory.createIpdu();

            // this method fills in the ipduTO, or throws an exception if there was a problem
            ipduFacade.getIpduInformation(ipduTO);

            // now trying to discover the type of the PM
            IpduCascadeTO ipduCascadeTO =
                (IpduCascadeTO) ipduTO.getIpduCascadeList().get(Integer.parseInt(id[4]) - 1);
            // cardId is checked with startsWith in both branches and then reset to the plain
            // "inputFeedsSettings".
            String cardId = cd.getCardId();

                Iterator iterator = ipduTO.getIpduCascadeList().iterator();

                // The first unit whose type is Cyclades, SPC or ServerTech, in any letter case,
                // decides the outcome, and each of those branches returns. Units of any other type
                // are skipped. If none match, the form stays unfilled.
                while (iterator.hasNext()) {
                    // looking for the first PM of a known type in the cascade
                    ipduCascadeTO = (IpduCascadeTO) iterator.next();

                    // check if the PM is a cyclades
                    if ("Cyclades"
                            .equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
                        // A Cyclades unit only produces an error; the form is not filled.
                        addErrorMesssage("controller.input.feed.pm.error");
                        return;
                    }
                    // check if the PM is a SPC
                    else if ("SPC"
                            .equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
                        FormData fd = cd.getCardForm();
                        PmdConfigurationFileTO pmdConfigurationFileTO =
                            (PmdConfigurationFileTO) sessionMap
                                .get("PmdConfigurationFileTO");

                        // When the card id lacks this prefix, the branch returns without filling
                        // the form.
                        if((cardId.startsWith("inputFeedsSettings"))) {
                            setCardId("inputFeedsSettings");
                            // This is the unit at the target position, not the loop's matched
                            // unit. id[4] is 1-based, so position 3 reads index 2. Unit "PM1" with
                            // feed "2" gives key "PM1[2]", which executeSave later uses.
                            IpduCascadeTO tempipduCascadeTO =
                                (IpduCascadeTO) ipduTO.getIpduCascadeList().get(Integer.parseInt(id[4]) - 1);
                            if(tempipduCascadeTO != null) {
                                sessionMap.put("inputfeedName",
                                        tempipduCascadeTO.getIpduName() + 
                                        "[" + 
                                        idInputFeed[0] + 
                                        "]");
                            }

                            // The SPC helper fills name and limits only when the configuration
                            // already has a section for this key.
                            populateSPCInputFeedSettings(idInputFeed, fd, 
                                    pmdConfigurationFileTO, ipduTO, inputFeedsMap, id);
                        }
                        return;
                    }else if ("ServerTech"
                            .equalsIgnoreCase(ipduCascadeTO.getIpduType())) {
                        FormData fd = cd.getCardForm();
                        PmdConfigurationFileTO pmdConfigurationFileTO =
                            (PmdConfigurationFileTO) sessionMap
                                .get("PmdConfigurationFileTO");

                        if((cardId.startsWith("inputFeedsSettings"))) {
                            setCardId("inputFeedsSettings");
                            IpduCascadeTO tempipduCascadeTO =
                                (IpduCascadeTO) ipduTO.getIpduCascadeList().get(Integer.parseInt(id[4]) - 1);
                            if(tempipduCascadeTO != null) {
                                sessionMap.put("inputfeedName",
                                        tempipduCascadeTO.getIpduName() + 
                                        "[" + 
                                        idInputFeed[0] + 
                                        "]");
                            }

                            // The ServerTech helper always sets name and limits, using an empty
                            // section when none exists.
                            populateSentryInputFeedSettings(idInputFeed, fd, 
                                    pmdConfigurationFileTO, ipduTO, inputFeedsMap, id);
                        }
                        return;
                    }
                }

        } catch (ApplicationException e) {
            // The error is logged and shown, and the finally still runs.
            logger.log(Level.SEVERE, "unable to populate  Ipdu information", e);
            addErrorMesssage("controller.settings.populatecard.error", e);
        } finally {
            // Restarting the PMD daemon if in the card SAVE action
            if (cameFromSaveFlag) {
                SSHUtils sshUtils = null;
                try {
                    // A separate SSH session is opened for the restart and always closed in the
                    // inner finally.
                    sshUtils = new SSHUtils(ipduTO.getIp(), ipduTO.getControllerMap());
                    PmdRemoteFileManager pmdRemoteFileManager =
                        new PmdRemoteFileManager(sshUtils);
                    pmdRemoteFileManager.pmdDaemonRestart();
                } catch (ApplicationException e) {
                    logger.log(Level.SEVERE, "unable to restart PMD", e);
                    addErrorMesssage("controller.settings.populatecard.error", e);
                } finally {
                    if (sshUtils != null) {
                        sshUtils.disconnect();
                    }
                }
            }
            // The flag is cleared on every pass through here, so each save causes one restart.
            sessionMap.put(
                    "cameFromSaveAction",
                    new Boolean(false));
        }
    }

    /*
     * Poplating the SPC settings of the inputfeed
     */
    private void populateSPCInputFeedSettings(String []idInputFeed, 
            FormData fd, PmdConfigurationFileTO pmdConfigurationFileTO, IpduTO ipduTO,
            Map inputFeedsMap, String []id) {
        // Requires the session's PmdConfigurationFileTO and its section map to be non-null, since
        // neither is checked before use.
        Map ipduConfigurationSectionMap =
            (HashMap) pmdConfigurationFileTO.getIpdu();

        IpduCascadeTO ipduCascadeTO =
            (IpduCascadeTO) ipduTO.getIpduCascadeList().get(Integer.parseInt(id[4]) - 1);
        // The lookup key is built the same way as "inputfeedName", so it matches the section that
        // executeSave writes.
        IpduConfigurationSectionTO ipduConfigurationSectionTO =
            (IpduConfigurationSectionTO) ipduConfigurationSectionMap.get(ipduCascadeTO.getIpduName() +
                    "[" +
                    idInputFeed[0] +
                    "]");

        Map loadCurrentOption = new HashMap();

        InputFeedTO inputFeedTO = (InputFeedTO) inputFeedsMap.get(ipduCascadeTO.getIpduName() +
                "[" +
                idInputFeed[0] +
                "]");

        // With no reading for this feed, an empty InputFeedTO supplies its default current value.
        if (inputFeedTO == null) {
            inputFeedTO = new InputFeedTO();
        }

        // The same option set, loaded from this message key, is added to both the min and max
        // dropdowns.
        loadCurrentOption = getOptionValues(
                "form.power.port.input.feed.settings.load.option");

        fd.setPropertyValue(
                "detailsLoad",
                inputFeedTO.getCurrent());

        // The values of load in the overview card are using option messages
        fd.getPropertyOptionsMap("detailsLoadMin")
            .putAll(loadCurrentOption);

        fd.getPropertyOptionsMap("detailsLoadMax")
            .putAll(loadCurrentOption);

        // Without a section, the name and both limits are left as the form already had them.
        if (ipduConfigurationSectionTO != null) {
            fd.setPropertyValue(
                    "detailsName",
                    ipduCascadeTO.getIpduName() +
                    "[" +
                    idInputFeed[0] +
                    "]");

            fd.setPropertyValue(
                    "detailsLoadMin",
                    ipduConfigurationSectionTO.getInletLoadMin());

            fd.setPropertyValue(
                    "detailsLoadMax",
                    ipduConfigurationSectionTO.getInletLoadMax());
        }
    }

    /*
     * Poplating the Sentry Switched CDU settings of the inputfeed
     */
    private void populateSentryInputFeedSettings(String []idInputFeed, 
            FormData fd, PmdConfigurationFileTO pmdConfigurationFileTO, IpduTO ipduTO,
            Map inputFeedsMap, String []id) {
        Map ipduConfigurationSectionMap =
            (HashMap) pmdConfigurationFileTO.getIpdu();

        IpduCascadeTO ipduCascadeTO =
            (IpduCascadeTO) ipduTO.getIpduCascadeList().get(Integer.parseInt(id[4]) - 1);

        IpduConfigurationSectionTO ipduConfigurationSectionTO =
            (IpduConfigurationSectionTO) ipduConfigurationSectionMap.get(ipduCascadeTO.getIpduName() +
                    "[" +
                    idInputFeed[0] +
                    "]");

        // A blank section lets the name and limits always be set, even before the feed was ever
        // saved.
        if (ipduConfigurationSectionTO == null) {
            ipduConfigurationSectionTO = new IpduConfigurationSectionTO();
        }

        fd.setPropertyValue(
                "detailsName",
                ipduCascadeTO.getIpduName() +
                "["+
                idInputFeed[0] + "]");

        Map loadCurrentOption = new HashMap();
        InputFeedTO inputFeedTO = (InputFeedTO) inputFeedsMap.get(ipduCascadeTO.getIpduName() +
                "["+
                idInputFeed[0] +
                "]");

        if (inputFeedTO == null) {
            inputFeedTO = new InputFeedTO();
        }

        loadCurrentOption = getOptionValues(
                "form.power.port.input.feed.settings.load.option");

        fd.setPropertyValue(
                "detailsLoad",
                inputFeedTO.getCurrent());

        // The values of load in the overview card are using option messages
        fd.getPropertyOptionsMap("detailsLoadMin")
            .putAll(loadCurrentOption);

        fd.getPropertyOptionsMap("detailsLoadMax")
            .putAll(loadCurrentOption);

        fd.setPropertyValue(
                "detailsLoadMin",
                ipduConfigurationSectionTO.getInletLoadMin());

        fd.setPropertyValue(
                "detailsLoadMax",
                ipduConfigurationSectionTO.getInletLoadMax());
    }
}
