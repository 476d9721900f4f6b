/*
 * Turns one appliance into an older-firmware SPC unit with two feeds and walks the power screens
 * the host opens on it: the port list, the feeds card, and the settings card of feed A. The test
 * adds a key of its own to etc/pmd.conf before the save. That key must survive alongside the new
 * load limits.
 */
package com.valtarex.alterpath.nmm.pm;

import static com.valtarex.alterpath.nmm.pm.PowerDecks.open;
import static com.valtarex.alterpath.nmm.pm.PowerDecks.file;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.pm.controllers.InputFeedSettingsController;
import com.valtarex.alterpath.nmm.pm.controllers.PortsPowerController;
import com.valtarex.alterpath.nmm.pm.controllers.PowerSettingsController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J52: the input feeds of an SPC unit with two feeds, below firmware 3.3.0: the PDU list, the
 * settings card that reads the feeds, and the feed card that keeps its load limits in
 * /etc/pmd.conf.
 */
public class PowerInputFeedsJobsTest {

    /**
     * The SPC unit's row key in this firmware's port list, given as the selected target to both
     * feed cards.
     */
    private static final String PDU_ROW = "4,pdu-04,__PM1,0,1,8";

    private static ApplianceStandIn appliance;
    private static Map unit;

    @BeforeAll
    public static void startAppliance() throws Exception {
        StandIns.addOn();
        appliance = StandIns.appliance("127.0.0.153");
        PowerDecks.olderFirmware(appliance);
        // Every vendor entry becomes SPC with two feeds and a current of 4.0; with that, the feed
        // card reads a load of 2.0 for feed A.
        PowerDecks.write(appliance, "var/run/standin/pdus", file(appliance, "var/run/standin/pdus")
                .replaceAll("vendor=\\S+", "vendor=SPC infeeds=2 current=4.0"));
        unit = PowerDecks.unit(appliance);
    }

    @AfterAll
    public static void stopAppliance() {
        appliance.stop();
    }

    @Test
    public void keepsTheLoadLimitsOfAFeed() throws Exception {
        PortsPowerController ports = (PortsPowerController) open("portsPower", unit);
        ports.populateCard();
        PowerSettingsController settings = (PowerSettingsController) open("inputFeeds", unit, PDU_ROW);
        ControllerData cd = settings.getControllerData();
        settings.populateCard();
        assertEquals("inputFeeds", cd.getCardId());

        // A key of the feed's section that this card does not edit must survive its save.
        PowerDecks.write(appliance, "etc/pmd.conf", file(appliance, "etc/pmd.conf") + "i4A[A].pollrate 5000\n");
        // The second target, A, selects the feed whose section is edited.
        InputFeedSettingsController feeds = (InputFeedSettingsController) open("inputFeedsSettings", unit, PDU_ROW, "A");
        cd = feeds.getControllerData();
        feeds.populateCard();
        assertEquals("2.0", cd.getCardForm().getPropertyValue("detailsLoad"));
        cd.getCardForm().setPropertyValue("detailsLoadMin", "1");
        cd.getCardForm().setPropertyValue("detailsLoadMax", "12");
        // Save is requested with load limits 1 and 12; no error may be recorded, and both must
        // appear as i4A[A] keys in pmd.conf.
        cd.beginRequest("save");
        feeds.executeSave();
        assertEquals(0, cd.getErrorCount());
        String conf = file(appliance, "etc/pmd.conf");
        assertTrue(conf.contains("i4A[A].loadmin 1") && conf.contains("i4A[A].loadmax 12"), conf);
        assertTrue(conf.contains("i4A[A].pollrate 5000"), conf);
    }
}
