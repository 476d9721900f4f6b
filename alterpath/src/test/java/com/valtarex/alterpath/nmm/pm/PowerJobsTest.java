/*
 * Runs the power features against one appliance whose PM8 unit i4A sits on serial port 4. It works
 * through the add-on's operation and config interfaces and through deck controllers opened with
 * PowerDecks.open. Card checks follow one order: open with the unit row as target, populateCard,
 * set form values, beginRequest naming the action, the controller's execute method, then
 * getErrorCount and the appliance's outlets, pdus or pmd.conf files. All tests share the
 * appliance, so outlet states and saved thresholds set in one test remain for the others.
 */
package com.valtarex.alterpath.nmm.pm;

import static com.valtarex.alterpath.nmm.pm.PowerDecks.open;
import static com.valtarex.alterpath.nmm.pm.PowerDecks.file;
import static com.valtarex.alterpath.nmm.pm.PowerDecks.outlet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.pm.controllers.CurrentControllerNg;
import com.valtarex.alterpath.nmm.pm.controllers.EnvironmentControllerNg;
import com.valtarex.alterpath.nmm.pm.controllers.PMMTestController;
import com.valtarex.alterpath.nmm.pm.controllers.PortsPowerController;
import com.valtarex.alterpath.nmm.pm.controllers.PowerConsumptionControllerNg;
import com.valtarex.alterpath.nmm.pm.controllers.PowerSettingsControllerNg;
import com.valtarex.alterpath.nmm.pm.controllers.PowerSocketsControllerNg;
import com.valtarex.alterpath.nmm.pm.controllers.VoltageControllerNg;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;

/**
 * J49-J54 and J56 on firmware 3.3.0 and later (pmSummary, pmCommand, pmd.conf), as the host calls
 * them: the add-on's interfaces and the power controllers, against the appliance stand-in with
 * its PM8 unit i4A on serial port 4.
 */
public class PowerJobsTest {

    /**
     * The unit's row key as listsPdusAndResetsOverCurrentProtection finds it in the port list;
     * cards receive it as their first target.
     */
    private static final String PDU_ROW = "i4A,4,1,online,Valtarex";

    private static NmmAddOnInterface addOn;
    private static ApplianceStandIn appliance;
    private static Map unit;

    @BeforeAll
    public static void startAppliance() throws Exception {
        // addOn supplies the operation and config interfaces, and unit is the appliance's map as
        // stored in the host's repository.
        addOn = StandIns.addOn();
        appliance = StandIns.appliance("127.0.0.150");
        unit = PowerDecks.unit(appliance);
    }

    @AfterAll
    public static void stopAppliance() {
        appliance.stop();
    }

    /** The target map of the whole unit: its connection from serial port 4, first of its chain. */
    private static Map pduTarget() {
        // A fresh map on each call, so a test can change the identifier without affecting others.
        Map connection = new HashMap();
        connection.put("AvctType", "avctPmd");
        connection.put("AvctIdentifier", "pmsInDaisyChain__SerialPort4__PM1");
        Map target = new HashMap();
        target.put("AvctAConnections", new ArrayList(Arrays.asList(connection)));
        return target;
    }

    @Test
    public void switchesWholeUnitsAndSelectedOutlets() throws Exception {
        // Switching the whole unit off first gives every outlet a known OFF state before the
        // selected ones are switched on.
        addOn.getOperationInterface().performOperation(unit, pduTarget(), "avctPowerOff");
        assertTrue(outlet(appliance, "i4A 8").contains("status=OFF"));

        PowerSocketsControllerNg sockets = (PowerSocketsControllerNg) open("socketsNg", unit, PDU_ROW);
        ControllerData cd = sockets.getControllerData();
        sockets.populateCard();
        assertEquals(8, cd.getCardForm().getPropertyOptionsMap("socketsNgTable").size());
        // Option keys are number,name pairs; only outlets 2 and 3 are selected, so outlet 4 stays
        // OFF and unlocked.
        cd.getCardForm().setPropertyValues("socketsNgTable", Arrays.asList("2,i4A_2", "3,i4A_3"));
        // The same ControllerData serves each action, with beginRequest naming the action before
        // execute.
        cd.beginRequest("powerOn");
        sockets.execute();
        cd.beginRequest("powerLock");
        sockets.execute();
        assertEquals(0, cd.getErrorCount());
        assertTrue(outlet(appliance, "i4A 3").contains("status=ON lock=locked"));
        assertTrue(outlet(appliance, "i4A 4").contains("status=OFF lock=unlocked"));

        // a locked outlet refuses to switch: the appliance's refusal comes back as the card's error
        cd.beginRequest("powerOff");
        // One error for this request, and none after the save request that follows.
        sockets.execute();
        assertEquals(1, cd.getErrorCount());
        assertTrue(outlet(appliance, "i4A 3").contains("status=ON"));

        cd.beginRequest("save");
        sockets.executePowerSaveSocketsStatus();
        assertEquals(0, cd.getErrorCount());
    }

    @Test
    public void aPortWithoutPduIsRefused() {
        Map target = pduTarget();
        ((Map) ((List) target.get("AvctAConnections")).get(0)).put("AvctIdentifier", "pmsInDaisyChain__SerialPort5__PM1");
        DSViewException e = assertThrows(DSViewException.class,
                () -> addOn.getOperationInterface().performOperation(unit, target, "avctPowerOn"));
        // The text may sit in the message or in the cause, so both are joined before searching.
        assertTrue((e.getMessage() + e.getCause()).contains("no ipdu"), e.getMessage() + e.getCause());
    }

    @Test
    public void savesOutletSettingsAndPushedNames() throws Exception {
        // The second target selects outlet 5 by its number,name key.
        PowerSocketsControllerNg sockets = (PowerSocketsControllerNg) open("socketSettingsNg", unit, PDU_ROW, "5,i4A_5");
        ControllerData cd = sockets.getControllerData();
        sockets.populateCard();
        assertEquals("i4A_5", cd.getCardForm().getPropertyValue("name"));
        cd.getCardForm().setPropertyValue("name", "web5");
        cd.getCardForm().setPropertyValue("postondelay", "2");
        cd.getCardForm().setPropertyValue("wakeupstate", "OFF");
        cd.beginRequest("save");
        sockets.executeSave();
        assertEquals(0, cd.getErrorCount());
        String outlet = outlet(appliance, "i4A 5");
        // The wakeup state entered as OFF is stored lower-case as wakeup=off.
        assertTrue(outlet.contains("name=web5") && outlet.contains("postondelay=2") && outlet.contains("wakeup=off"), outlet);

        // Keys are paths: the unit's path names the unit, and that path plus |avctPower,6 names
        // outlet 6.
        Map names = new HashMap();
        names.put("acs|4,avctPmd,pms", "i4A");
        names.put("acs|4,avctPmd,pms|avctPower,6", "db6");
        addOn.getConfigManagementInterface().pushNames(unit, names);
        assertTrue(outlet(appliance, "i4A 6").contains("name=db6"));
    }

    @Test
    public void savesPduSettings() throws Exception {
        PowerSettingsControllerNg settings = (PowerSettingsControllerNg) open("powerSettingsNg", unit, PDU_ROW);
        ControllerData cd = settings.getControllerData();
        settings.populateCard();
        assertEquals("PM8", cd.getCardForm().getPropertyValue("powerModel"));
        assertEquals("ON", cd.getCardForm().getPropertyValue("powerBuzzer"));
        assertEquals("15", cd.getCardForm().getPropertyValue("rebootdelay"));
        cd.getCardForm().setPropertyValue("powerBuzzer", "off");
        cd.getCardForm().setPropertyValue("sequence", "1.5");
        cd.getCardForm().setPropertyValue("rebootdelay", "30");
        cd.beginRequest("save");
        settings.executeSave();
        assertEquals(0, cd.getErrorCount());
        // The buzzer value is stored lower-case as entered, and the sequence interval is stored as
        // seqinterval.
        String pdu = file(appliance, "var/run/standin/pdus");
        assertTrue(pdu.contains("buzzer=off") && pdu.contains("seqinterval=1.5"), pdu);
        // the reboot delay saved (as the cycle interval) comes back on the card
        settings = (PowerSettingsControllerNg) open("powerSettingsNg", unit, PDU_ROW);
        cd = settings.getControllerData();
        settings.populateCard();
        assertEquals("30", cd.getCardForm().getPropertyValue("rebootdelay"));
    }

    @Test
    public void showsAndResetsMeasurements() throws Exception {
        CurrentControllerNg current = (CurrentControllerNg) open("currentNg", unit, PDU_ROW);
        ControllerData cd = current.getControllerData();
        current.populateCard();
        // The table has one row for the unit; selecting all its keys and requesting reset must
        // record no error.
        Map rows = cd.getCardForm().getPropertyOptionsMap("currentNgTable");
        assertEquals(1, rows.size());
        cd.getCardForm().setPropertyValues("currentNgTable", new ArrayList(rows.keySet()));
        cd.beginRequest("reset");
        current.execute();
        assertEquals(0, cd.getErrorCount());

        VoltageControllerNg voltage = (VoltageControllerNg) open("voltageNg", unit, PDU_ROW);
        cd = voltage.getControllerData();
        voltage.populateCard();
        // estimated voltages (no maximum or minimum) have a card of their own
        assertEquals("voltageNgSt", cd.getCardId());
        assertEquals(1, cd.getCardForm().getPropertyOptionsMap("voltageNgStTable").size());

        PowerConsumptionControllerNg power = (PowerConsumptionControllerNg) open("powerConsumptionNg", unit, PDU_ROW);
        cd = power.getControllerData();
        power.populateCard();
        assertEquals(1, cd.getCardForm().getPropertyOptionsMap("powerConsumptionNgTable").size());

        // a unit without environment sensors has a card of its own; one with two sensors switches their scale
        EnvironmentControllerNg environment = (EnvironmentControllerNg) open("environmentNg", unit, PDU_ROW);
        cd = environment.getControllerData();
        environment.populateCard();
        assertEquals("environmentNgNoUnits", cd.getCardId());
        // Every line of the pdus file gets sensors=2 appended, so each unit now reports two
        // sensors.
        PowerDecks.write(appliance, "var/run/standin/pdus", file(appliance, "var/run/standin/pdus").replace("\n", " sensors=2\n"));
        environment = (EnvironmentControllerNg) open("environmentNg", unit, PDU_ROW);
        cd = environment.getControllerData();
        // displayF runs before populateCard, so the table is built in Fahrenheit and sensor 1
        // reads 77.0F in its fourth column.
        cd.beginRequest("displayF");
        environment.execute();
        environment.populateCard();
        assertEquals("environmentNg", cd.getCardId());
        assertEquals(2, cd.getCardForm().getPropertyOptionsMap("environmentNgTable").size());
        List sensor = (List) cd.getCardForm().getPropertyOptionsMap("environmentNgTable").get("1");
        assertEquals("77.0F", sensor.get(3));

        // each sensor drills down to its own thresholds: sensor 2 keeps those saved (in Fahrenheit)
        environment = (EnvironmentControllerNg) open("environmentSettingsNg", unit, PDU_ROW, "2");
        cd = environment.getControllerData();
        environment.populateCard();
        assertEquals("environmentSettingsNg", cd.getCardId());
        cd.getCardForm().setPropertyValue("highcritical", "100.0");
        cd.getCardForm().setPropertyValue("highwarning", "95.0");
        cd.beginRequest("save");
        environment.executeSave();
        assertEquals(0, cd.getErrorCount());
        // Reopened cards must show the values saved for sensor 2, while sensor 1 keeps its own
        // 113.0.
        environment = (EnvironmentControllerNg) open("environmentSettingsNg", unit, PDU_ROW, "2");
        cd = environment.getControllerData();
        environment.populateCard();
        assertEquals("100.0", cd.getCardForm().getPropertyValue("highcritical"));
        assertEquals("95.0", cd.getCardForm().getPropertyValue("highwarning"));
        environment = (EnvironmentControllerNg) open("environmentSettingsNg", unit, PDU_ROW, "1");
        cd = environment.getControllerData();
        environment.populateCard();
        assertEquals("environmentSettingsNg", cd.getCardId());
        assertEquals("113.0", cd.getCardForm().getPropertyValue("highcritical"));
    }

    @Test
    public void showsBackTheCurrentThresholdsSaved() throws Exception {
        // Target 1,pdu selects the unit's own row; its high critical threshold starts at 16.0.
        CurrentControllerNg current = (CurrentControllerNg) open("currentSettingsNg", unit, PDU_ROW, "1,pdu");
        ControllerData cd = current.getControllerData();
        current.populateCard();
        assertEquals("16.0", cd.getCardForm().getPropertyValue("highcritical"));
        cd.getCardForm().setPropertyValue("highcritical", "20.0");
        cd.getCardForm().setPropertyValue("highwarning", "18.0");
        cd.beginRequest("save");
        current.executeSave();
        assertEquals(0, cd.getErrorCount());
        current = (CurrentControllerNg) open("currentSettingsNg", unit, PDU_ROW, "1,pdu");
        cd = current.getControllerData();
        current.populateCard();
        assertEquals("20.0", cd.getCardForm().getPropertyValue("highcritical"));
        assertEquals("18.0", cd.getCardForm().getPropertyValue("highwarning"));
    }

    @Test
    public void resetsTheMaximumAndMinimumSeenSinceTheLastReset() throws Exception {
        // outlets 7 and 8 on, then a reset: the maximum and minimum start over from the present reading
        switchOutlets7And8("powerOn");
        resetCurrentAndPower();
        // As the assertions use them, the current row holds the reading at index 3 with maximum
        // and minimum at 4 and 5. The power row holds them at 2, 3 and 4.
        List amps = shown("currentNg", "currentNgTable");
        List watts = shown("powerConsumptionNg", "powerConsumptionNgTable");
        assertEquals(Arrays.asList(amps.get(3), amps.get(3)), amps.subList(4, 6));
        assertEquals(Arrays.asList(watts.get(2), watts.get(2)), watts.subList(3, 5));

        // switched off they draw 1.0 A less: the maximum stays where it was, the minimum follows
        switchOutlets7And8("powerOff");
        List ampsOff = shown("currentNg", "currentNgTable");
        List wattsOff = shown("powerConsumptionNg", "powerConsumptionNgTable");
        // Within 0.01 of the earlier reading less 1.0, the draw of outlets 7 and 8 together.
        assertEquals(Double.parseDouble((String) amps.get(3)) - 1.0, Double.parseDouble((String) ampsOff.get(3)), 0.01);
        assertEquals(Arrays.asList(amps.get(3), ampsOff.get(3)), ampsOff.subList(4, 6));
        assertEquals(Arrays.asList(watts.get(2), wattsOff.get(2)), wattsOff.subList(3, 5));

        // after another reset both are the present reading
        resetCurrentAndPower();
        amps = shown("currentNg", "currentNgTable");
        watts = shown("powerConsumptionNg", "powerConsumptionNgTable");
        assertEquals(Arrays.asList(ampsOff.get(3), ampsOff.get(3)), amps.subList(4, 6));
        assertEquals(Arrays.asList(wattsOff.get(2), wattsOff.get(2)), watts.subList(3, 5));
    }

    /**
     * Opens a fresh sockets card, applies the action to outlets 7 and 8, and requires no error.
     */
    private static void switchOutlets7And8(String action) throws Exception {
        PowerSocketsControllerNg sockets = (PowerSocketsControllerNg) open("socketsNg", unit, PDU_ROW);
        ControllerData cd = sockets.getControllerData();
        sockets.populateCard();
        cd.getCardForm().setPropertyValues("socketsNgTable", Arrays.asList("7,i4A_7", "8,i4A_8"));
        cd.beginRequest(action);
        sockets.execute();
        assertEquals(0, cd.getErrorCount());
    }

    /**
     * Resets row 1,pdu on both the current and the power card without populating them first; each
     * must record no error.
     */
    private static void resetCurrentAndPower() throws Exception {
        CurrentControllerNg current = (CurrentControllerNg) open("currentNg", unit, PDU_ROW);
        ControllerData cd = current.getControllerData();
        cd.getCardForm().setPropertyValues("currentNgTable", Arrays.asList("1,pdu"));
        cd.beginRequest("reset");
        current.execute();
        assertEquals(0, cd.getErrorCount());
        PowerConsumptionControllerNg power = (PowerConsumptionControllerNg) open("powerConsumptionNg", unit, PDU_ROW);
        cd = power.getControllerData();
        cd.getCardForm().setPropertyValues("powerConsumptionNgTable", Arrays.asList("1,pdu"));
        cd.beginRequest("reset");
        power.execute();
        assertEquals(0, cd.getErrorCount());
    }

    /** The unit's row (1,pdu) of a measurement table as its card shows it. */
    private static List shown(String deckId, String table) throws Exception {
        // A new controller on each call, so the row reflects the appliance's present readings.
        DeckController controller = open(deckId, unit, PDU_ROW);
        controller.populateCard();
        return (List) controller.getControllerData().getCardForm().getPropertyOptionsMap(table).get("1,pdu");
    }

    @Test
    public void listsPdusAndResetsOverCurrentProtection() throws Exception {
        PortsPowerController ports = (PortsPowerController) open("portsPower", unit);
        ControllerData cd = ports.getControllerData();
        ports.populateCard();
        // On this firmware the port list opens as the portsPowerNg card with exactly one row,
        // PDU_ROW.
        assertEquals("portsPowerNg", cd.getCardId());
        Map rows = cd.getCardForm().getPropertyOptionsMap("portsPowerTableNg");
        assertEquals(Arrays.asList(PDU_ROW), new ArrayList(rows.keySet()));

        cd.getCardForm().setPropertyValues("portsPowerTableNg", Arrays.asList(PDU_ROW));
        cd.beginRequest("HwocpReset");
        ports.executeHwocpReset();
        assertEquals(0, cd.getErrorCount());

        // a unit the power daemon does not know: the appliance refuses, the card says so
        cd.getCardForm().setPropertyValues("portsPowerTableNg", Arrays.asList("i9Z,9,1,online,Valtarex"));
        // No new beginRequest: the same HwocpReset request, now for unit i9Z, records the one
        // error.
        ports.executeHwocpReset();
        assertEquals(1, cd.getErrorCount());
    }

    @Test
    public void givesPowerDataToTheHost() throws Exception {
        // getExtendedData returns an avctData map, with the model under AvctDataPropertyInfo and
        // the overall figures under AvctPowerInfo.avctPowerOverall.
        Map data = addOn.getConfigManagementInterface().getExtendedData(unit, pduTarget(), new HashMap());
        Map overall = (Map) ((Map) data.get("AvctPowerInfo")).get("avctPowerOverall");
        assertEquals("avctData", data.get("AvctClassification"));
        assertEquals("PM8", ((Map) data.get("AvctDataPropertyInfo")).get("AvctDataPropertyModel"));
        assertTrue(overall.get("avctPowerAmps") != null, overall.toString());

        // The pmmTest card takes a row in another form than PDU_ROW and shows the same extended
        // data as key=value text.
        PMMTestController test = (PMMTestController) open("pmmTest", unit, "4,i4A,__PM1,0,1,8");
        ControllerData cd = test.getControllerData();
        test.populateCard();
        assertTrue(cd.getCardForm().getPropertyValue("pmmTestData").contains("AvctDataPropertyModel=PM8"));
    }
}
