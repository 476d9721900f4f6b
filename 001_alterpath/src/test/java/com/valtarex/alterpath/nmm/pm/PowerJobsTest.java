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

/**
 * J49-J54 and J56 on firmware 3.3.0 and later (pmSummary, pmCommand, pmd.conf), as the host calls
 * them: the add-on's interfaces and the power controllers, against the appliance stand-in with
 * its PM8 unit i4A on serial port 4.
 */
public class PowerJobsTest {

    private static final String PDU_ROW = "i4A,4,1,online,Valtarex";

    private static NmmAddOnInterface addOn;
    private static ApplianceStandIn appliance;
    private static Map unit;

    @BeforeAll
    public static void startAppliance() throws Exception {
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
        Map connection = new HashMap();
        connection.put("AvctType", "avctPmd");
        connection.put("AvctIdentifier", "pmsInDaisyChain__SerialPort4__PM1");
        Map target = new HashMap();
        target.put("AvctAConnections", new ArrayList(Arrays.asList(connection)));
        return target;
    }

    @Test
    public void switchesWholeUnitsAndSelectedOutlets() throws Exception {
        addOn.getOperationInterface().performOperation(unit, pduTarget(), "avctPowerOff");
        assertTrue(outlet(appliance, "i4A 8").contains("status=OFF"));

        PowerSocketsControllerNg sockets = (PowerSocketsControllerNg) open("socketsNg", unit, PDU_ROW);
        ControllerData cd = sockets.getControllerData();
        sockets.populateCard();
        assertEquals(8, cd.getCardForm().getPropertyOptionsMap("socketsNgTable").size());
        cd.getCardForm().setPropertyValues("socketsNgTable", Arrays.asList("2,i4A_2", "3,i4A_3"));
        cd.beginRequest("powerOn");
        sockets.execute();
        cd.beginRequest("powerLock");
        sockets.execute();
        assertEquals(0, cd.getErrorCount());
        assertTrue(outlet(appliance, "i4A 3").contains("status=ON lock=locked"));
        assertTrue(outlet(appliance, "i4A 4").contains("status=OFF lock=unlocked"));

        // a locked outlet refuses to switch: the appliance's refusal comes back as the card's error
        cd.beginRequest("powerOff");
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
        assertTrue((e.getMessage() + e.getCause()).contains("no ipdu"), e.getMessage() + e.getCause());
    }

    @Test
    public void savesOutletSettingsAndPushedNames() throws Exception {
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
        assertTrue(outlet.contains("name=web5") && outlet.contains("postondelay=2") && outlet.contains("wakeup=off"), outlet);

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
        cd.getCardForm().setPropertyValue("powerBuzzer", "off");
        cd.getCardForm().setPropertyValue("sequence", "1.5");
        cd.beginRequest("save");
        settings.executeSave();
        assertEquals(0, cd.getErrorCount());
        String pdu = file(appliance, "var/run/standin/pdus");
        assertTrue(pdu.contains("buzzer=off") && pdu.contains("seqinterval=1.5"), pdu);
    }

    @Test
    public void showsAndResetsMeasurements() throws Exception {
        CurrentControllerNg current = (CurrentControllerNg) open("currentNg", unit, PDU_ROW);
        ControllerData cd = current.getControllerData();
        current.populateCard();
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

        // a unit without environment sensors has a card of its own; one with a sensor switches its scale
        EnvironmentControllerNg environment = (EnvironmentControllerNg) open("environmentNg", unit, PDU_ROW);
        cd = environment.getControllerData();
        environment.populateCard();
        assertEquals("environmentNgNoUnits", cd.getCardId());
        PowerDecks.write(appliance, "var/run/standin/pdus", file(appliance, "var/run/standin/pdus").replace("\n", " sensors=1\n"));
        environment = (EnvironmentControllerNg) open("environmentNg", unit, PDU_ROW);
        cd = environment.getControllerData();
        cd.beginRequest("displayF");
        environment.execute();
        environment.populateCard();
        assertEquals("environmentNg", cd.getCardId());
        List sensor = (List) cd.getCardForm().getPropertyOptionsMap("environmentNgTable").get("1");
        assertEquals("77.0F", sensor.get(3));
    }

    @Test
    public void listsPdusAndResetsOverCurrentProtection() throws Exception {
        PortsPowerController ports = (PortsPowerController) open("portsPower", unit);
        ControllerData cd = ports.getControllerData();
        ports.populateCard();
        assertEquals("portsPowerNg", cd.getCardId());
        Map rows = cd.getCardForm().getPropertyOptionsMap("portsPowerTableNg");
        assertEquals(Arrays.asList(PDU_ROW), new ArrayList(rows.keySet()));

        cd.getCardForm().setPropertyValues("portsPowerTableNg", Arrays.asList(PDU_ROW));
        cd.beginRequest("HwocpReset");
        ports.executeHwocpReset();
        assertEquals(0, cd.getErrorCount());

        // a unit the power daemon does not know: the appliance refuses, the card says so
        cd.getCardForm().setPropertyValues("portsPowerTableNg", Arrays.asList("i9Z,9,1,online,Valtarex"));
        ports.executeHwocpReset();
        assertEquals(1, cd.getErrorCount());
    }

    @Test
    public void givesPowerDataToTheHost() throws Exception {
        Map data = addOn.getConfigManagementInterface().getExtendedData(unit, pduTarget(), new HashMap());
        Map overall = (Map) ((Map) data.get("AvctPowerInfo")).get("avctPowerOverall");
        assertEquals("avctData", data.get("AvctClassification"));
        assertEquals("PM8", ((Map) data.get("AvctDataPropertyInfo")).get("AvctDataPropertyModel"));
        assertTrue(overall.get("avctPowerAmps") != null, overall.toString());

        PMMTestController test = (PMMTestController) open("pmmTest", unit, "4,i4A,__PM1,0,1,8");
        ControllerData cd = test.getControllerData();
        test.populateCard();
        assertTrue(cd.getCardForm().getPropertyValue("pmmTestData").contains("AvctDataPropertyModel=PM8"));
    }
}
