package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.controllers.SessionInfoController;
import com.valtarex.alterpath.nmm.acs.controllers.SessionsController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J38: the serial sessions of a unit and of a target, shown and disconnected through the fault
 * management interface and the sessions screens.
 */
public class AcsSessionsTest {

    private static NmmAddOnInterface addOn;
    private static ApplianceStandIn appliance;
    private static Map unit;

    @BeforeAll
    public static void setUp() throws Exception {
        addOn = StandIns.addOn();
        appliance = StandIns.appliance("127.0.0.123");
        unit = AcsOperationsTest.discovered(addOn, "127.0.0.123");
    }

    @AfterAll
    public static void tearDown() {
        appliance.stop();
    }

    private String sessions() throws Exception {
        // The file is read afresh on each call, so assertions see it as it stands after the last
        // disconnect.
        return Files.readString(new File(appliance.getRoot(), "var/run/standin/sessions").toPath());
    }

    @Test
    public void sessionsAreListedAndDisconnected() throws Exception {
        FaultManagementInterface fmi = addOn.getFaultManagementInterface();
        // AvctList holds one map per session: avctId is the port's topology path, and the
        // attributes carry type, client address, user and the pid as AvctId.
        List all = (List) fmi.getSessionInformation(unit, unit).get("AvctList");
        assertEquals(2, all.size());
        Map first = (Map) all.get(0);
        Map attributes = (Map) first.get("AvctAttributes");
        assertEquals("avctRoot|1,avctSerial,ttyS1", first.get("avctId"));
        assertEquals("avctSerial", attributes.get("AvctType"));
        assertEquals("127.0.0.1", attributes.get("AvctIpAddress"));
        assertEquals("operator", attributes.get("AvctUser"));
        assertEquals("1201", attributes.get("AvctId"));

        // a target sees the sessions of its own port only
        Map target = AcsStatusTest.targetOf(AcsStatusTest.connection(unit, "ttyS2"));
        // The target of ttyS2 sees only the session with pid 1202.
        List ofTarget = (List) fmi.getSessionInformation(unit, target).get("AvctList");
        assertEquals(1, ofTarget.size());
        assertEquals("1202", ((Map) ((Map) ofTarget.get(0)).get("AvctAttributes")).get("AvctId"));

        // an id that is no pid is left alone
        fmi.disconnectSession(unit, target, new HashMap(Map.of("AvctId", "ttyS1")));
        assertTrue(sessions().contains(" 1201"));
        fmi.disconnectSession(unit, unit, new HashMap(Map.of("AvctId", "1201")));
        assertFalse(sessions().contains(" 1201"));
        assertTrue(sessions().contains(" 1202"));
    }

    @Test
    public void sessionScreensShowTheDetailAndDisconnectTheSelection() throws Exception {
        // The appended line follows the order the assertions read: user, port, client address and
        // port, then type Serial and, last, the pid 1303.
        Files.writeString(new File(appliance.getRoot(), "var/run/standin/sessions").toPath(),
                "guest ttyS3 127.0.0.5:50001 0 Serial RW 1303\n", java.nio.file.StandardOpenOption.APPEND);
        SessionsController sessions = (SessionsController) StandIns.screen("sessionsActive", unit);
        ControllerData cd = sessions.getControllerData();
        cd.beginRequest(null);
        sessions.populateCard();
        assertEquals(0, cd.getErrorCount());
        // Table options are keyed by pid; in a row, index 0 is the device, 2 the user and 3 the
        // type.
        List row = (List) cd.getCardForm().getPropertyOptionsMap("sessionsActiveTable").get("1303");
        assertEquals(Arrays.asList("router-03", "guest", "Serial"), Arrays.asList(row.get(0), row.get(2), row.get(3)));

        SessionInfoController detail = (SessionInfoController) StandIns.screen("sessionInfo", unit);
        ControllerData info = detail.getControllerData();
        // sessionInfo takes the pid from the target resource list; the client is shown without its
        // port.
        info.setTargetResourceList(Arrays.asList("1303"));
        info.beginRequest(null);
        detail.populateCard();
        assertEquals("guest", info.getCardForm().getPropertyValue("user"));
        assertEquals("127.0.0.5", info.getCardForm().getPropertyValue("client"));
        assertEquals("router-03", info.getCardForm().getPropertyValue("device"));

        detail = (SessionInfoController) StandIns.screen("sessionInfo", unit);
        info = detail.getControllerData();
        // An unknown pid leaves the user empty instead of failing populateCard.
        info.setTargetResourceList(Arrays.asList("4242"));
        detail.populateCard();
        assertNull(info.getCardForm().getPropertyValue("user"));

        cd.beginRequest("disconnect");
        // Disconnect acts on the pids selected in the table property.
        cd.getCardForm().setPropertyValues("sessionsActiveTable", Arrays.asList("1303"));
        sessions.executeDisconnect();
        assertEquals(0, cd.getErrorCount());
        assertFalse(sessions().contains(" 1303"));
    }
}
