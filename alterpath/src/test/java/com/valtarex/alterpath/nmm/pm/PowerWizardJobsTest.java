package com.valtarex.alterpath.nmm.pm;

import static com.valtarex.alterpath.nmm.pm.PowerDecks.file;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.controllers.PowerWizardController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J55: the power wizard adds a PDU on a serial port and removes it again, as the host steps
 * through its cards; the PM10 cabled to port 6 of the appliance stand-in is found once the port
 * is a power port. A ServerTech PDU needs the power licence, which the host's licence service
 * refuses.
 */
public class PowerWizardJobsTest {

    private static ApplianceStandIn appliance;
    private static Map unit;

    @BeforeAll
    public static void startAppliance() throws Exception {
        StandIns.addOn();
        appliance = StandIns.appliance("127.0.0.152");
        unit = PowerDecks.unit(appliance);
    }

    @AfterAll
    public static void stopAppliance() {
        appliance.stop();
    }

    /** The wizard as the host opens it on the unit, on the card that adds or removes, with the choices of its earlier cards. */
    private static PowerWizardController wizard(String card, String type) throws Exception {
        return wizard(card, type, unit);
    }

    private static PowerWizardController wizard(String card, String type, Map unit) throws Exception {
        PowerWizardController wizard = (PowerWizardController) StandIns.screen("managePowerDevicesTool", unit);
        ControllerData cd = wizard.getControllerData();
        cd.setCardId(card);
        cd.getDeckForm().setPropertyValue("portsAdd", "6");
        cd.getDeckForm().setPropertyValue("portsRemove", "6");
        cd.getDeckForm().setPropertyValue("types", type);
        cd.getDeckForm().setPropertyValue("pollrate", "30");
        cd.getCardForm().setPropertyValue("single", "true");
        cd.beginRequest("next");
        return wizard;
    }

    /** The card the add ends on: the host shows its finish card, which checks the type on the port. */
    static String finish(PowerWizardController wizard) {
        wizard.getControllerData().setCardId("powerAddFinish");
        wizard.populateCard();
        return wizard.getControllerData().getCardId();
    }

    private static String port6() throws Exception {
        return file(appliance, "etc/portslave/pslave.conf").replaceAll("(?s).*\\ns6\\.protocol +(\\S+).*", "$1");
    }

    private static List pduConnections() throws Exception {
        return pduConnections(unit);
    }

    /** The unit's connections to the first PDU on port 6. */
    private static List pduConnections(Map unit) throws Exception {
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", "avctConnection");
        Map attributes = new HashMap();
        attributes.put("AvctIdentifier", "pmsInDaisyChain__SerialPort6__PM1");
        attributes.put("AvctAEnd", unit);
        query.put("AvctQueryAttributes", attributes);
        return StandIns.host().getRepositoryService().getElements(query);
    }

    @Test
    public void addsAndRemovesAPdu() throws Exception {
        PowerWizardController wizard = wizard("powerAddOptions", PMConstants.IPDU_TYPE_PM);
        ControllerData cd = wizard.getControllerData();
        wizard.executeOnPowerAddOptions();
        assertEquals(0, cd.getErrorCount(), String.valueOf(cd.getErrors(null)));
        assertEquals("powerAddSaveToFlash", cd.getCardId());
        assertEquals("pm_ng", port6());
        assertTrue(file(appliance, "etc/pmd.conf").contains("ttyS6:9600:8:none:1:none:auto:30"));
        assertEquals(1, pduConnections().size());
        assertEquals("powerAddFinish", finish(wizard));

        wizard = wizard("powerRemove", PMConstants.IPDU_TYPE_PM);
        cd = wizard.getControllerData();
        wizard.executeOnPowerRemove();
        assertEquals(0, cd.getErrorCount(), String.valueOf(cd.getErrors(null)));
        assertEquals("socket_ssh", port6());
        assertFalse(file(appliance, "etc/pmd.conf").contains("ttyS6"));
        assertEquals(0, pduConnections().size());

        // the removal is saved to flash from its save-to-flash card
        assertEquals("powerRemoveSaveToFlash", cd.getCardId());
        cd.getCardForm().setPropertyValue("saveToFlash", "true");
        wizard.executeNextOnPowerRemoveSaveToFlash();
        assertEquals("powerRemoveFinish", cd.getCardId());
        assertEquals(file(appliance, "etc/pmd.conf"), flashed("etc/pmd.conf"));
    }

    /** A file as the configuration that saveconf packed into the appliance's flash holds it. */
    private static String flashed(String path) throws Exception {
        Process tar = new ProcessBuilder("tar", "xzOf",
                new File(appliance.getRoot(), "mnt/flash/config.tgz").getPath(), path).start();
        return new String(tar.getInputStream().readAllBytes());
    }

    @Test
    public void addsAPduBelowFirmware330WithoutPollRate() throws Exception {
        ApplianceStandIn older = StandIns.appliance("127.0.0.154");
        try {
            PowerDecks.olderFirmware(older);
            Map olderUnit = PowerDecks.unit(older);
            PowerWizardController wizard = wizard("powerAddOptions", PMConstants.IPDU_TYPE_PM, olderUnit);
            ControllerData cd = wizard.getControllerData();
            wizard.executeOnPowerAddOptions();
            assertEquals(0, cd.getErrorCount(), String.valueOf(cd.getErrors(null)));
            assertTrue(file(older, "etc/pmd.conf").contains("ttyS6:9600:8:none:1:none:auto\n"));
            assertEquals(1, pduConnections(olderUnit).size());
            assertEquals("powerAddFinish", finish(wizard));
        }
        finally {
            older.stop();
        }
    }

    @Test
    public void aServerTechPduWithoutLicenceIsRefused() throws Exception {
        PowerWizardController wizard = wizard("powerAddOptions", "ServerTech");
        ControllerData cd = wizard.getControllerData();
        wizard.executeOnPowerAddOptions();
        assertEquals("powerFinishFailed", cd.getCardId());
        assertTrue(String.valueOf(cd.getErrors(null)).contains("licence"), String.valueOf(cd.getErrors(null)));
        assertFalse(file(appliance, "etc/pmd.conf").contains("ttyS6"));
        assertFalse("pm_ng".equals(port6()));
    }
}
