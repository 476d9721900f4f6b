/*
 * Exercises the serial-port screens of an enrolled unit and the add-on's pushNames against an
 * appliance's files and the host's repository. Each test opens a deck for one or more ports,
 * populates and edits the card, marks a request and runs the controller's action. It then reads
 * back pslave.conf or pmd.conf, the unit's portProtocols, or the connection and target stored in
 * the repository. The appliance and unit are shared by all tests, so changes made by one test can
 * be seen by another; two tests restore the files they edit in finally blocks.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import static com.valtarex.alterpath.nmm.acs.controllers.PortJobs.open;
import static com.valtarex.alterpath.nmm.acs.controllers.PortJobs.form;
import static com.valtarex.alterpath.nmm.acs.controllers.PortJobs.populate;
import static com.valtarex.alterpath.nmm.acs.controllers.PortJobs.pslave;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J21-J23: the serial-port screens (SerialPortsController) and the host's pushNames, against an
 * appliance stand-in.
 */
public class SerialPortsJobsTest {

    /**
     * Used both as the appliance's address and as the unit's AvctAddress, tying the screens on
     * unit to this appliance.
     */
    private static final String ADDRESS = "127.0.0.110";
    private static ApplianceStandIn appliance;
    private static Map unit;

    @BeforeAll
    static void start() throws Exception {
        StandIns.addOn();
        appliance = StandIns.appliance(ADDRESS);
        // The returned element is the repository's copy, with the AvctOid that portProtocols looks
        // the unit up by.
        unit = PortJobs.enrolledUnit(ADDRESS, "acs110");
    }

    @AfterAll
    static void stop() {
        // Runs once after every test, since all of them share this appliance.
        appliance.stop();
    }

    @Test
    public void generalCardSavesThePortAndItsProtocolInTheRepository() throws Exception {
        // Port 1 is the port enrolledUnit connected to target-one via ttyS1.
        SerialPortsController controller = (SerialPortsController) open(unit, "portGeneral", "1");
        ControllerData cd = populate(controller);
        // The appliance's alias for the port, while nameInDsview comes from the repository's
        // target name.
        assertEquals("server-01", cd.getCardForm().getPropertyValue("nameInAppliance"));
        assertEquals("target-one", cd.getCardForm().getPropertyValue("nameInDsview"));
        assertEquals("socket_ssh", cd.getCardForm().getPropertyValue("protocol"));
        assertEquals("vt100", cd.getCardForm().getPropertyValue("termType"));

        // The padded " 15 " is expected back as "15", and ems "true" as "1" in s1.web_WinEMS.
        form(cd, "nameInAppliance", "web-01", "protocol", "socket_server", "termType", "vt220", "ems", "true", "timeout", " 15 ");
        cd.beginRequest("save");
        controller.executeSave();
        assertEquals(0, cd.getErrorCount());
        Map conf = pslave(appliance);
        assertEquals("web-01", conf.get("s1.alias"));
        assertEquals("socket_server", conf.get("s1.protocol"));
        assertEquals("vt220", conf.get("s1.term"));
        assertEquals("1", conf.get("s1.web_WinEMS"));
        assertEquals("15", conf.get("s1.idletimeout"));
        // The save also updates the protocol kept in the repository, keyed by the tty name.
        assertEquals("socket_server", PortJobs.portProtocols(unit).get("ttyS1"));

        // a later save of another card keeps the EMS monitor setting
        controller = (SerialPortsController) open(unit, "portCommunication", "1");
        cd = populate(controller);
        // Saved without changing any field, so the check below sees whether this card keeps
        // s1.xml_monitor as "1".
        cd.beginRequest("save");
        controller.executeSave();
        assertEquals("1", pslave(appliance).get("s1.xml_monitor"));

        // a non-ASCII name is written as the parser reads it (UTF-8): it comes back unchanged
        controller = (SerialPortsController) open(unit, "portGeneral", "1");
        cd = populate(controller);
        form(cd, "nameInAppliance", "B\u00fcro-01");
        cd.beginRequest("save");
        controller.executeSave();
        // Both a freshly opened screen and the file give back the same non-ASCII name.
        assertEquals("B\u00fcro-01", populate(open(unit, "portGeneral", "1")).getCardForm().getPropertyValue("nameInAppliance"));
        assertEquals("B\u00fcro-01", pslave(appliance).get("s1.alias"));
    }

    @Test
    public void powerPortKeepsItsPollRateInThePowerDaemonsFile() throws Exception {
        Path pslave = new File(appliance.getRoot(), "etc/portslave/pslave.conf").toPath();
        Path pmd = new File(appliance.getRoot(), "etc/pmd.conf").toPath();
        // Both files are kept byte for byte, so the finally block restores them even when an
        // assertion fails.
        byte[] pslaveBefore = Files.readAllBytes(pslave);
        byte[] pmdBefore = Files.readAllBytes(pmd);
        // Adds port 8 as an ipdu port by appending to the file.
        Files.write(pslave, "s8.tty ttyS8\ns8.protocol ipdu\n".getBytes(), StandardOpenOption.APPEND);
        try {
            SerialPortsController controller = (SerialPortsController) open(unit, "portGeneral", "8");
            ControllerData cd = populate(controller);
            // none configured yet: the default rate
            assertEquals("20", cd.getCardForm().getPropertyValue("pollrate"));
            form(cd, "pollrate", "45", "nameInAppliance", "pdu-08");
            cd.beginRequest("save");
            controller.executeSave();
            // Saving this card rewrites the port's protocol as pm_ng.
            assertEquals("pm_ng", pslave(appliance).get("s8.protocol"));
            // The pmd.conf entry for ttyS8 ends with the new poll rate 45.
            assertTrue(new String(Files.readAllBytes(pmd)).contains("ttyS8:9600:8:none:1:none:auto:45"));
            cd = populate(open(unit, "portGeneral", "8"));
            assertEquals("45", cd.getCardForm().getPropertyValue("pollrate"));
            assertEquals("pdu-08", cd.getCardForm().getPropertyValue("nameInAppliance"));
        } finally {
            Files.write(pslave, pslaveBefore);
            Files.write(pmd, pmdBefore);
        }
    }

    @Test
    public void communicationAlertAndMultiUserCardsRoundTrip() throws Exception {
        // alarm 3 (bit 2, the DSView alarm, set): the port alert is on and stays on through saves
        Files.write(new File(appliance.getRoot(), "etc/portslave/pslave.conf").toPath(), "s3.alarm 3\n".getBytes(),
            StandardOpenOption.APPEND);
        SerialPortsController controller = (SerialPortsController) open(unit, "portCommunication", "3");
        ControllerData cd = populate(controller);
        // DCD starts off; setting it on below is stored as "1".
        assertEquals("off", cd.getCardForm().getPropertyValue("dcd"));
        form(cd, "baud", "115200", "parity", "even", "dcd", "on");
        cd.beginRequest("save");
        controller.executeSave();
        Map conf = pslave(appliance);
        assertEquals("115200", conf.get("s3.speed"));
        assertEquals("even", conf.get("s3.parity"));
        assertEquals("1", conf.get("s3.dcd"));
        // The alarm value appended above survives the save unchanged.
        assertEquals("3", conf.get("s3.alarm"));

        controller = (SerialPortsController) open(unit, "portAlerts", "3");
        cd = populate(controller);
        // The port alert reads as on from the alarm value 3.
        assertEquals("true", cd.getCardForm().getPropertyValue("enablePortAlert"));
        form(cd, "enablePortAlert", "true", "alertString1", "panic", "alertString2", "oops");
        cd.beginRequest("save");
        controller.executeSave();
        // Several alert strings are stored quoted and comma-separated.
        assertEquals("\"panic\",\"oops\"", pslave(appliance).get("s3.port_alert_strings"));
        controller = (SerialPortsController) open(unit, "portAlerts", "3");
        cd = populate(controller);
        assertEquals("oops", cd.getCardForm().getPropertyValue("alertString2"));
        assertEquals("true", cd.getCardForm().getPropertyValue("enablePortAlert"));

        controller = (SerialPortsController) open(unit, "portMultiUser", "3");
        cd = populate(controller);
        // The sniff mode before any save on port 3.
        assertEquals("no", cd.getCardForm().getPropertyValue("sniffMode"));
        form(cd, "enableMultiSession", "true", "multiSession", "yes", "privilegedUsers", "root", "menuHotKey", "^X",
            "notifyUsers", "true", "sniffMode", "out");
        cd.beginRequest("save");
        controller.executeSave();
        conf = pslave(appliance);
        assertEquals("yes", conf.get("s3.multiple_sessions"));
        // privilegedUsers is stored as s3.admin_users, and notifyUsers "true" as "on".
        assertEquals("root", conf.get("s3.admin_users"));
        assertEquals("on", conf.get("s3.multiuser_notif"));
    }

    @Test
    public void cardChecksRefuseBadInputAndOtherProtocols() throws Exception {
        // alert strings of 3 to 32 characters; none left valid switches the alert off
        Object alerts = pslave(appliance).get("s2.port_alert_strings");
        // The value read before, which may be null, is what the file must still hold after the
        // refused save.
        SerialPortsController controller = (SerialPortsController) open(unit, "portAlerts", "2");
        ControllerData cd = populate(controller);
        form(cd, "enablePortAlert", "true", "alertString1", "ab");
        cd.beginRequest("save");
        controller.executeSave();
        assertEquals(1, cd.getErrors("alertString1").size());
        // With the only string refused, the form itself switches the alert off.
        assertEquals("false", cd.getCardForm().getPropertyValue("enablePortAlert"));
        assertEquals(alerts, pslave(appliance).get("s2.port_alert_strings"));

        // multiple sessions need privileged users and a hot key
        controller = (SerialPortsController) open(unit, "portMultiUser", "2");
        cd = populate(controller);
        // A single space counts as no privileged users.
        form(cd, "enableMultiSession", "true", "multiSession", "yes", "privilegedUsers", " ", "menuHotKey", "");
        cd.beginRequest("save");
        controller.executeSave();
        assertEquals(1, cd.getErrors("privilegedUsers").size());
        assertEquals(1, cd.getErrors("menuHotKey").size());
        // Nothing is written for the refused card: the key is absent.
        assertNull(pslave(appliance).get("s2.multiple_sessions"));

        // an appliance whose port configuration cannot be read: the list reports it
        File conf = new File(appliance.getRoot(), "etc/portslave/pslave.conf");
        File moved = new File(conf.getPath() + ".moved");
        // The file is renamed rather than deleted so the finally block can put it back; the
        // assertion makes sure the rename happened.
        assertTrue(conf.renameTo(moved));
        try {
            cd = populate(open(unit, "portsSerial"));
            // One error and an empty table.
            assertEquals(1, cd.getErrors(null).size());
            assertTrue(cd.getCardForm().getPropertyOptionsMap("serialportstable").isEmpty());
        } finally {
            assertTrue(moved.renameTo(conf));
        }

        // the power port's protocol has no multi-user settings
        cd = populate(open(unit, "portMultiUser", "4"));
        // A port whose protocol has no multi-user settings gets the error card.
        assertEquals("multiUserError", cd.getCardId());
    }

    @Test
    public void portsAreDisabledAndEnabled() throws Exception {
        SerialPortsController controller = (SerialPortsController) open(unit, "portsSerial");
        ControllerData cd = populate(controller);
        // The table's rows are keyed by port number; column 3 holds the port's state, and port 5
        // starts disabled.
        assertEquals("Disabled", ((List) cd.getCardForm().getPropertyOptionsMap("serialportstable").get("5")).get(3));

        cd.getCardForm().setPropertyValues("serialportstable", List.of("2"));
        cd.beginRequest("disable");
        controller.executeDisablePorts();
        // Disabling removes the port's tty line from the file and its entry from the repository's
        // portProtocols.
        assertNull(pslave(appliance).get("s2.tty"));
        assertFalse(PortJobs.portProtocols(unit).containsKey("ttyS2"));

        // Ports 2 and 5 are enabled in one action.
        cd.getCardForm().setPropertyValues("serialportstable", List.of("2", "5"));
        cd.beginRequest("enable");
        controller.executeEnablePorts();
        Map conf = pslave(appliance);
        assertEquals("ttyS2", conf.get("s2.tty"));
        assertEquals("ttyS5", conf.get("s5.tty"));
        assertTrue(PortJobs.portProtocols(unit).containsKey("ttyS5"));
    }

    @Test
    public void namesArePulledIntoTheRepositoryAndPushedToTheAppliance() throws Exception {
        SerialPortsController controller = (SerialPortsController) open(unit, "portsSerial");
        ControllerData cd = populate(controller);
        // Whatever alias port 1 has when this test runs, as earlier tests may have renamed it.
        String applianceName = (String) pslave(appliance).get("s1.alias");
        cd.getCardForm().setPropertyValues("serialportstable", List.of("1"));
        cd.beginRequest("pullName");
        controller.executePullName();
        assertEquals(0, cd.getErrorCount());
        // Finds the connection whose AEnd is the unit; its AvctZEnd is the target that pullName
        // renames.
        Map connection = PortJobs.element("avctConnection", "AvctAEnd", unit);
        Map target = (Map) connection.get("AvctZEnd");
        assertEquals(applianceName, target.get("AvctName"));

        Map rename = new HashMap();
        rename.put("AvctClassification", "avctUnit");
        rename.put("AvctOid", target.get("AvctOid"));
        rename.put("AvctName", "mail-01");
        // Renames the target in the repository directly, so pushName has a name that differs from
        // the appliance's.
        StandIns.host().getRepositoryService().updateElement(rename);
        // Populated again before the next action, on the same controller.
        populate(controller);
        cd.getCardForm().setPropertyValues("serialportstable", List.of("1"));
        cd.beginRequest("pushName");
        controller.executePushName();
        // pushName writes the repository's target name as the port's alias.
        assertEquals("mail-01", pslave(appliance).get("s1.alias"));
    }

    @Test
    public void hostPushesOnlyValidNames() throws Exception {
        Map names = new HashMap();
        // Keys join the unit name, the port number and the tty name; the results come back under
        // the same keys.
        names.put("acs110|6,ttyS6", "db-06");
        names.put("acs110|7,ttyS7", "bad name");
        Map results = StandIns.addOn().getConfigManagementInterface().pushNames(unit, names);
        assertEquals("avctSuccess", results.get("acs110|6,ttyS6"));
        assertEquals("avctFailed", results.get("acs110|7,ttyS7"));
        Map conf = pslave(appliance);
        assertEquals("db-06", conf.get("s6.alias"));
        // The name with a space is refused and port 7 keeps its alias.
        assertEquals("acs110P07", conf.get("s7.alias"));
    }
}
