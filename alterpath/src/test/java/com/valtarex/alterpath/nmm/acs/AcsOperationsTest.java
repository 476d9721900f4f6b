package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.nmm.acs.controllers.FlashUpdateController;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.pm.controllers.PowerWizardController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J31-J34: the operations the plug-in advertises, save to flash, reboot, back up and restore,
 * through the add-on's interfaces and FlashUpdateController, against an appliance stand-in.
 */
public class AcsOperationsTest {

    /**
     * Each test class uses its own address (120 here, 121 to 123 elsewhere), so their appliances
     * and repository units do not overlap.
     */
    private static final String IP = "127.0.0.120";

    private static NmmAddOnInterface addOn;
    private static ApplianceStandIn appliance;
    /**
     * The repository's copy of the discovered unit, shared by every test in the class.
     */
    private static Map unit;

    @BeforeAll
    public static void setUp() throws Exception {
        addOn = StandIns.addOn();
        appliance = StandIns.appliance(IP);
        // Discovery goes through the add-on's interfaces, so it needs the add-on started first.
        unit = discovered(addOn, IP);
    }

    @AfterAll
    public static void tearDown() {
        appliance.stop();
    }

    /** The unit as the host keeps it after discovering it: discovery, then updateTopology. */
    static Map discovered(NmmAddOnInterface addOn, String ip) throws Exception {
        // Only the first element discovery returns is stored with updateTopology; the unit is then
        // read back by address, so callers get the repository's copy, including the AvctOid later
        // queries use.
        Map entity = new HashMap();
        entity.put("AvctAddress", ip);
        entity.put("AvctClassification", "avctUnit");
        List found = addOn.getConfigManagementInterface().discovery(entity, new HashMap());
        StandIns.host().getRepositoryService().updateTopology((Map) found.get(0), new HashMap());
        Map attributes = new HashMap();
        attributes.put("AvctAddress", ip);
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", "avctUnit");
        query.put("AvctQueryAttributes", attributes);
        return StandIns.host().getRepositoryService().getElement(query);
    }

    private File file(String path) {
        // Paths are relative to the appliance's root: file("etc/hostname") is <root>/etc/hostname.
        return new File(appliance.getRoot(), path);
    }

    @Test
    public void advertisedOperationsFollowTheElementCategoryAndPduModel() throws Exception {
        OperationInterface oi = addOn.getOperationInterface();
        // isOperationSupported goes by the operation name alone; isOperationSupportedByElement
        // also weighs the element's AvctCategory and, for a PDU, its AvctType.
        assertTrue(oi.isOperationSupported("flashUpdateOperation"));
        assertFalse(oi.isOperationSupported("avctUpgrade"));

        Map appliance = new HashMap();
        appliance.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryAppliance")));
        assertTrue(oi.isOperationSupportedByElement("avctReboot", appliance));
        assertFalse(oi.isOperationSupportedByElement("avctDataMonitoring", appliance));

        Map pdu = new HashMap();
        pdu.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryPdu")));
        // A PDU of type avctPm1010 supports power monitoring but not power on.
        pdu.put("AvctType", "avctPm1010");
        assertTrue(oi.isOperationSupportedByElement("avctPowerMonitoring", pdu));
        assertFalse(oi.isOperationSupportedByElement("avctPowerOn", pdu));

        // a target is judged by the outlets of the PDUs that power it
        Map powered = new HashMap();
        // The target has no power type of its own; the type at the A end of its power connection,
        // avctPm8, decides: power lock yes, power monitoring no.
        powered.put("AvctType", "avctPower");
        powered.put("AvctAEnd", new HashMap(Map.of("AvctType", "avctPm8")));
        Map target = new HashMap();
        target.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryTargetDevice")));
        target.put("AvctAConnections", new ArrayList(Arrays.asList(powered)));
        assertTrue(oi.isOperationSupportedByElement("avctPowerLock", target));
        assertFalse(oi.isOperationSupportedByElement("avctPowerMonitoring", target));
        // An empty element has no category, so power on is refused.
        assertFalse(oi.isOperationSupportedByElement("avctPowerOn", new HashMap()));

        // Reboot through performOperationWithStatus throws DSViewException, although
        // performOperation accepts it in rebootBringsBackTheSavedConfiguration.
        assertThrows(DSViewException.class, () -> oi.performOperationWithStatus(unit, unit, new HashMap(), "avctReboot"));
    }

    @Test
    public void saveToFlashClearsTheChangedMark() throws Exception {
        CycUnitFacade facade = CycUnitFacade.getInstance();
        // The unit is converted for the facade on each call; marking the change creates the marker
        // file, and the flash operation both clears the mark and writes config.tgz.
        facade.setSaveToFlashRequired(NmmHelper.convertUnitEntityMapShallow(unit));
        assertTrue(file("tmp/.changedByDSView").exists());
        assertTrue(facade.isSaveToFlashRequired(NmmHelper.convertUnitEntityMapShallow(unit)));

        addOn.getOperationInterface().performOperation(unit, unit, "flashUpdateOperation");
        assertFalse(facade.isSaveToFlashRequired(NmmHelper.convertUnitEntityMapShallow(unit)));
        assertTrue(file("mnt/flash/config.tgz").exists());
    }

    @Test
    public void flashUpdateWizardSavesOnNext() throws Exception {
        // The marker is written directly rather than through the facade, so the wizard has to find
        // and clear it on its own.
        Files.writeString(file("tmp/.changedByDSView").toPath(), "\n");
        FlashUpdateController controller = (FlashUpdateController) StandIns.screen("flashUpdateTool", unit);
        ControllerData cd = controller.getControllerData();
        // The card is populated before the next request begins, as it would be shown before the
        // user presses next; execute then saves.
        controller.populateCard();
        cd.beginRequest("next");
        controller.execute();
        assertEquals(0, cd.getErrorCount());
        assertFalse(file("tmp/.changedByDSView").exists());
    }

    @Test
    public void deckCardsAskForASaveUntilSavedToFlash() throws Exception {
        BaseController controller = (BaseController) StandIns.screen("dnsConfiguration", unit);
        ControllerData cd = controller.getControllerData();
        // With the change marked, the DNS card is swapped for its save-to-flash card (the card id
        // plus SaveToFlash); after executeSaveToFlash the plain card returns and the marker is
        // gone. The assertion message prints the controller's errors if the save fails.
        controller.setSaveToFlashRequired();
        cd.beginRequest(null);
        controller.populateCard();
        assertEquals("dnsConfigurationSaveToFlash", cd.getCardId());
        cd.beginRequest("saveToFlash");
        controller.executeSaveToFlash();
        assertEquals(0, cd.getErrorCount(), String.valueOf(cd.getErrors(null)));
        cd.beginRequest(null);
        controller.populateCard();
        assertEquals("dnsConfiguration", cd.getCardId());
        assertFalse(file("tmp/.changedByDSView").exists());
    }

    @Test
    public void powerWizardSavesOrMarksTheChange() throws Exception {
        PowerWizardController wizard = (PowerWizardController) StandIns.screen("managePowerDevicesTool", unit);
        ControllerData cd = wizard.getControllerData();
        // The card id is set directly to reach the save step. saveToFlash "false" moves to
        // powerAddFinish and keeps the change marked; "TRUE" in capitals still counts as a save,
        // and the remove step then clears the marker.
        cd.setCardId("powerAddSaveToFlash");
        cd.beginRequest("next");
        cd.getCardForm().setPropertyValue("saveToFlash", "false");
        wizard.executeNextOnPowerAddSaveToFlash();
        assertEquals("powerAddFinish", cd.getCardId());
        assertTrue(file("tmp/.changedByDSView").exists());

        cd.setCardId("powerAddSaveToFlash");
        cd.getCardForm().setPropertyValue("saveToFlash", "TRUE");
        wizard.executeNextOnPowerRemoveSaveToFlash();
        assertFalse(file("tmp/.changedByDSView").exists());
    }

    @Test
    public void rebootBringsBackTheSavedConfiguration() throws Exception {
        // Saving first puts the current hostname in config.tgz; the unsaved hostname written next
        // is gone after reboot, which restores "CAS" and logs the /sbin/reboot command.
        addOn.getOperationInterface().performOperation(unit, unit, "flashUpdateOperation");
        Files.writeString(file("etc/hostname").toPath(), "unsaved\n");
        addOn.getOperationInterface().performOperation(unit, unit, "avctReboot");
        assertEquals("CAS", Files.readString(file("etc/hostname").toPath()).trim());
        assertTrue(Files.readString(file("var/log/standin.log").toPath()).contains("/sbin/reboot"));
    }

    @Test
    public void restoreOfABackupPutsTheFilesBackAndRediscoversTheUnit() throws Exception {
        ConfigManagementInterface cmi = addOn.getConfigManagementInterface();
        Path hostname = file("etc/hostname").toPath();
        Path passwd = file("etc/passwd").toPath();
        String names = Files.readString(hostname);
        String users = Files.readString(passwd);
        // Both backups are pulled before anything changes, each checked for the file type its
        // category gives.
        byte[] config = pull(cmi, "avctConfig", "AcsConfig");
        byte[] userConfig = pull(cmi, "avctUserConfig", "AcsUserConfig");

        // Hostname, user list and the unit's repository name are all changed, so the restore has
        // something to undo in each place.
        Files.writeString(hostname, "other\n");
        Files.writeString(passwd, users + "guest:x:500:500::/home/guest:/bin/sh\n");
        Map rename = new HashMap();
        rename.put("AvctClassification", "avctUnit");
        rename.put("AvctOid", unit.get("AvctOid"));
        rename.put("AvctName", "renamed");
        StandIns.host().getRepositoryService().updateElement(rename);

        // AvctReboot false means the configuration was restored without a reboot; the rename is
        // undone because the unit is rediscovered.
        Map reply = push(cmi, "avctConfig", config);
        assertEquals(Boolean.FALSE, reply.get("AvctReboot"));
        assertEquals(names, Files.readString(hostname));
        // the restore is rediscovered and the topology updated with it
        assertEquals(unit.get("AvctName"), discoveredName());

        // The guest line is written again so the user-config restore is judged against a known
        // changed passwd, whatever the earlier restore did to it.
        Files.writeString(passwd, users + "guest:x:500:500::/home/guest:/bin/sh\n");
        push(cmi, "avctUserConfig", userConfig);
        assertEquals(users, Files.readString(passwd));
    }

    @Test
    public void aBrokenBackupIsRefusedAndAnUnknownCategoryIgnored() throws Exception {
        ConfigManagementInterface cmi = addOn.getConfigManagementInterface();
        // Bytes that are no archive are refused; the unknown category avctLog is ignored and
        // answered with only the classification.
        assertThrows(DSViewException.class, () -> push(cmi, "avctConfig", "not an archive".getBytes()));
        assertEquals(Map.of("AvctClassification", "avctFileOperation"), push(cmi, "avctLog", new byte[0]));
    }

    private byte[] pull(ConfigManagementInterface cmi, String category, String type) throws Exception {
        // Copies of the unit and category map are passed, so any change the interface makes to its
        // arguments stays out of the shared unit.
        Map reply = cmi.pullFile(unit, new HashMap(unit), new HashMap(Map.of("AvctFileCategory", category)));
        assertEquals(type, reply.get("AvctFileType"));
        // try-with-resources closes the returned stream once it has been read.
        try (InputStream in = (InputStream) reply.get("AvctFileDataInputstream")) {
            return in.readAllBytes();
        }
    }

    private Map push(ConfigManagementInterface cmi, String category, byte[] data) throws Exception {
        Map fileMap = new HashMap();
        fileMap.put("AvctFileCategory", category);
        fileMap.put("AvctFileDataInputstream", new ByteArrayInputStream(data));
        // The target copy is forced to classification avctUnit.
        Map target = new HashMap(unit);
        target.put("AvctClassification", "avctUnit");
        return cmi.pushFile(unit, target, fileMap);
    }

    private Object discoveredName() throws Exception {
        // The unit is looked up by AvctOid, not by address, so the name returned is the
        // repository's after the restore.
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", "avctUnit");
        query.put("AvctQueryAttributes", new HashMap(Map.of("AvctOid", unit.get("AvctOid"))));
        return StandIns.host().getRepositoryService().getElement(query).get("AvctName");
    }
}
