/*
 * Tests the power jobs of a PDU on an appliance that reports firmware older than 3.3.0, driving
 * them through the card controllers and the host interfaces. The setup starts the add-on and the
 * appliance, sets the older firmware, builds the unit map and populates the PDU list card, which
 * later cards depend on finding in the session. Each card test opens its controller with the unit
 * and PDU_ROW, populates it, fills form values, calls beginRequest and then the matching execute
 * method, and checks the error count and the appliance's files. The appliance is shared by all
 * tests, but each test touches different outlets, so their order does not matter.
 */
package com.valtarex.alterpath.nmm.pm;

import static com.valtarex.alterpath.nmm.pm.PowerDecks.open;
import static com.valtarex.alterpath.nmm.pm.PowerDecks.file;
import static com.valtarex.alterpath.nmm.pm.PowerDecks.outlet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.pm.controllers.InputFeedSettingsController;
import com.valtarex.alterpath.nmm.pm.controllers.PortsPowerController;
import com.valtarex.alterpath.nmm.pm.controllers.PowerSettingsController;
import com.valtarex.alterpath.nmm.pm.controllers.PowerSocketSettingsController;
import com.valtarex.alterpath.nmm.pm.controllers.PowerSocketsController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J49-J52, J54 and J56 below firmware 3.3.0 (IpduFactory, CycladesIpduFacade,
 * CycladesIpduOperationDAO with pmCommand), as the host calls them, against an appliance stand-in
 * that reports firmware 3.2.0; its PM8 unit on serial port 4 is aliased pdu-04.
 */
public class PowerOlderFirmwareJobsTest {

    /** The row the PDU list shows for the unit: port, alias, name key, outlets before it, number, outlets. */
    private static final String PDU_ROW = "4,pdu-04,__PM1,0,1,8";

    /**
     * Shared add-on, used by the tests that enter through the host's operation and
     * config-management interfaces rather than through a card.
     */
    private static NmmAddOnInterface addOn;
    private static ApplianceStandIn appliance;
    private static Map unit;

    @BeforeAll
    public static void startAppliance() throws Exception {
        addOn = StandIns.addOn();
        appliance = StandIns.appliance("127.0.0.151");
        // The firmware is changed before any controller opens, so every card in the class runs
        // against the older-firmware paths.
        PowerDecks.olderFirmware(appliance);
        unit = PowerDecks.unit(appliance);
        // the PDU list keeps the units it found in the session, where the settings cards find them
        PortsPowerController ports = (PortsPowerController) open("portsPower", unit);
        ControllerData cd = ports.getControllerData();
        ports.populateCard();
        assertEquals("portsPower", cd.getCardId());
        // The table's option keys are the row strings; exactly one row must match PDU_ROW, or the
        // setup fails and so does every test.
        assertEquals(Arrays.asList(PDU_ROW), new ArrayList(cd.getCardForm().getPropertyOptionsMap("portsPowerTable").keySet()));
    }

    @AfterAll
    public static void stopAppliance() {
        appliance.stop();
    }

    @Test
    public void switchesSelectedOutletsAndSavesTheirState() throws Exception {
        PowerSocketsController sockets = (PowerSocketsController) open("powerSockets", unit, PDU_ROW);
        ControllerData cd = sockets.getControllerData();
        sockets.populateCard();
        // One table row per outlet: 8, matching the outlet count at the end of PDU_ROW.
        assertEquals(8, cd.getCardForm().getPropertyOptionsMap("powerSocketsTable").size());
        // Rows are chosen by their keys, the outlet number with a trailing comma, so "2," and "3,"
        // select outlets 2 and 3.
        cd.getCardForm().setPropertyValues("powerSocketsTable", Arrays.asList("2,", "3,"));
        cd.beginRequest("powerOff");
        sockets.executePowerOff();
        cd.beginRequest("powerLock");
        sockets.executePowerLock();
        // Checked only after both requests, so an error from either switching or locking fails
        // here.
        assertEquals(0, cd.getErrorCount());
        assertTrue(outlet(appliance, "i4A 2").contains("status=OFF lock=locked"));
        // Outlet 1 was not selected, so it stays on and unlocked, which shows that only the chosen
        // rows changed.
        assertTrue(outlet(appliance, "i4A 1").contains("status=ON lock=unlocked"));

        cd.beginRequest("save");
        sockets.executePowerSaveSocketsStatus();
        assertEquals(0, cd.getErrorCount());
    }

    @Test
    public void switchesTheOutletOfATargetThroughTheHost() throws Exception {
        // Builds the host's object graph: a PDU reached through port 4 of the controller, and a
        // target whose power connection names outlet 7.
        Map pdu = new HashMap();
        pdu.put("AvctClassification", "avctUnit");
        pdu.put("AvctOid", Long.valueOf(-1));
        Map port = new HashMap();
        port.put("AvctOid", Long.valueOf(-2));
        port.put("AvctAEndPort", Integer.valueOf(4));
        port.put("AvctZEndPort", Integer.valueOf(-1));
        port.put("AvctZEnd", pdu);
        // A copy, so the shared unit map that the other tests use never gains AvctZConnections.
        Map controller = new HashMap(unit);
        controller.put("AvctZConnections", new ArrayList(Arrays.asList(port)));
        Map outlet = new HashMap();
        outlet.put("AvctType", "avctPower");
        outlet.put("AvctAEndPort", Integer.valueOf(7));
        Map target = new HashMap();
        target.put("AvctAConnections", new ArrayList(Arrays.asList(outlet)));
        addOn.getOperationInterface().performOperation(controller, target, "avctPowerOff");
        assertTrue(outlet(appliance, "i4A 7").contains("status=OFF"));
        // Neighbour outlet 8 stays on, so only the outlet named by the target's connection was
        // switched.
        assertTrue(outlet(appliance, "i4A 8").contains("status=ON"));
    }

    @Test
    public void savesOutletSettings() throws Exception {
        PowerSocketSettingsController settings = (PowerSocketSettingsController) open("socketSettings", unit, PDU_ROW, "5,");
        ControllerData cd = settings.getControllerData();
        settings.populateCard();
        assertTrue(cd.getCardId().startsWith("socketSettings"), cd.getCardId());
        assertEquals("i4A_5", cd.getCardForm().getPropertyValue("socketName"));
        cd.getCardForm().setPropertyValue("socketName", "web5");
        // The interval is written to the outlet as postondelay, e.g. "2.5" becomes
        // postondelay=2.5.
        cd.getCardForm().setPropertyValue("socketInterval", "2.5");
        cd.beginRequest("save");
        settings.executeSave();
        assertEquals(0, cd.getErrorCount());
        String outlet = outlet(appliance, "i4A 5");
        assertTrue(outlet.contains("name=web5") && outlet.contains("postondelay=2.5"), outlet);
    }

    @Test
    public void savesPduSettings() throws Exception {
        PowerSettingsController settings = (PowerSettingsController) open("powerSettings", unit, PDU_ROW);
        ControllerData cd = settings.getControllerData();
        settings.populateCard();
        assertEquals("PM8", cd.getCardForm().getPropertyValue("powerModel"));
        assertEquals("ON", cd.getCardForm().getPropertyValue("powerSyslog"));
        // a maximum seen earlier: the current reset starts it over
        PowerDecks.write(appliance, "var/run/standin/pdus",
                file(appliance, "var/run/standin/pdus").replaceFirst("(?m)^(i4A .*)$", "$1 maxcurrent=9.5"));
        cd.getCardForm().setPropertyValue("powerSyslog", "off");
        cd.getCardForm().setPropertyValue("powerResetCurrent", "true");
        cd.beginRequest("save");
        settings.executeSave();
        assertEquals(0, cd.getErrorCount(), String.valueOf(cd.getErrors(null)));
        String pdus = file(appliance, "var/run/standin/pdus");
        assertTrue(pdus.contains("syslog=off") && !pdus.contains("maxcurrent=9.5"), pdus);
    }

    @Test
    public void inputFeedsOfAPmUnitAreRefused() throws Exception {
        InputFeedSettingsController feeds = (InputFeedSettingsController) open("inputFeedsSettings", unit, PDU_ROW, "A");
        ControllerData cd = feeds.getControllerData();
        feeds.populateCard();
        // The card refuses input feeds for this PM unit with exactly one error, raised while
        // populating.
        assertEquals(1, cd.getErrorCount());
    }

    @Test
    public void givesPowerDataToTheHostWithoutPmSummary() throws Exception {
        Map connection = new HashMap();
        // The identifier names serial port 4 and PM1, the same port and name key as PDU_ROW.
        connection.put("AvctIdentifier", "pmsInDaisyChain__SerialPort4__PM1");
        Map target = new HashMap();
        target.put("AvctAConnections", new ArrayList(Arrays.asList(connection)));
        Map info = new HashMap();
        // The empty maps name which sections of data the host asks for; both come back filled.
        info.put("AvctPowerInfo", new HashMap());
        info.put("AvctDataPropertyInfo", new HashMap());
        Map data = addOn.getConfigManagementInterface().getExtendedData(unit, target, info);
        assertEquals("PM8", ((Map) data.get("AvctDataPropertyInfo")).get("AvctDataPropertyModel"));
        assertTrue(data.get("AvctPowerInfo") != null, data.toString());
    }
}
