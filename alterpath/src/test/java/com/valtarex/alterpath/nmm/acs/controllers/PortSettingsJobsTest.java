/*
 * Drives the per-port and appliance-wide settings screens of an enrolled ACS48 from the form to
 * the appliance's files. Each test opens a deck on the unit with the clicked ports, populates its
 * card, fills the form, marks a request and runs the controller's save or action method. It then
 * checks the card's errors and the key/value lines read back from pslave.conf under the
 * appliance's root, and sometimes syslog-ng.conf or the syslog restart count. All tests share one
 * appliance and one repository unit, both set up once in start, so settings written by one test
 * are still there for the next.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import static com.valtarex.alterpath.nmm.acs.controllers.PortJobs.open;
import static com.valtarex.alterpath.nmm.acs.controllers.PortJobs.form;
import static com.valtarex.alterpath.nmm.acs.controllers.PortJobs.populate;
import static com.valtarex.alterpath.nmm.acs.controllers.PortJobs.pslave;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

/**
 * J24-J29: data buffering, data logging (both behind the data-logging licence, which the host
 * stand-in never grants), session settings, TCP base port, host-name discovery and alert strings.
 */
public class PortSettingsJobsTest {

    /**
     * Used both as the appliance's address and as the unit's AvctAddress in enrolledUnit, so the
     * screens opened on unit read and write this appliance's files.
     */
    private static final String ADDRESS = "127.0.0.111";
    private static ApplianceStandIn appliance;
    private static Map unit;

    @BeforeAll
    static void start() throws Exception {
        // Runs before the appliance starts and the unit is enrolled, so the enrollment below
        // happens with the add-on already in place.
        StandIns.addOn();
        appliance = StandIns.appliance(ADDRESS);
        // The returned map is the element read back from the repository, not the map enrolledUnit
        // built, so it carries the repository's AvctOid that later lookups rely on.
        unit = PortJobs.enrolledUnit(ADDRESS, "acs111");
    }

    @AfterAll
    static void stop() {
        // Runs once after every test of the class, since all of them share this appliance.
        appliance.stop();
    }

    /**
     * Fields not named keep whatever the card's form already held from the last populate or save,
     * so each call only states the fields it cares about. namesAndValues must have an even length:
     * form reads index i + 1 for each name and throws on an odd count.
     */
    private static ControllerData save(ControllerData cd, Runnable save, String... namesAndValues) {
        form(cd, namesAndValues);
        cd.beginRequest("save");
        save.run();
        return cd;
    }

    /** How many times the appliance's syslog was restarted (the stand-in logs each daemon.sh call). */
    private static int logRestarts() throws Exception {
        Path log = new File(appliance.getRoot(), "var/log/standin.log").toPath();
        // The limit -1 keeps trailing empty strings, so the count stays right when the log ends
        // with the marker: "a restart LOG\nb restart LOG" splits into three parts and gives 2,
        // where a plain split would drop the last part and give 1. A missing log counts as 0.
        return Files.exists(log) ? new String(Files.readAllBytes(log)).split("restart LOG", -1).length - 1 : 0;
    }

    @Test
    public void dataBufferingModesAndTheLicenceRefusal() throws Exception {
        // Port 2 is the clicked port, so every per-port key this save writes carries the s2.
        // prefix.
        LocalHistoryDataBufferModeController controller = (LocalHistoryDataBufferModeController) open(unit, "portHistoryFile", "2");
        ControllerData cd = populate(controller);
        // Taken after populate and before the first save, so the later checks compare a difference
        // and do not depend on restarts made by earlier tests.
        int restarts = logRestarts();
        assertEquals("disabled", cd.getCardForm().getPropertyValue("dbMode"));
        // The padded " 2048 " is expected back as "2048" and hostnameDiscovery "true" as "1", so
        // values are trimmed and booleans turned into 1 or 0 on the way to pslave.conf.
        save(cd, controller::executeSave, "dbMode", "local", "localDBMode", "Buffer", "bufferSize", " 2048 ",
            "hostnameDiscovery", "true", "timeout", "9", "syslogBuffering", "true", "syslogBufferSize", "500",
            "syslogServer", "127.0.0.1", "syslogFacility", "5", "syslogSession", "true");
        assertEquals(0, cd.getErrorCount());
        Map conf = pslave(appliance);
        assertEquals("2048", conf.get("s2.data_buffering"));
        assertEquals("500", conf.get("s2.syslog_buffering"));
        assertEquals("1", conf.get("s2.autodiscovery"));
        assertEquals("5", conf.get("conf.DB_facility"));
        String syslog = new String(Files.readAllBytes(new File(appliance.getRoot(), "etc/syslog-ng/syslog-ng.conf").toPath()));
        // The file's text is passed as the message, so a failing check shows what was written.
        assertTrue(syslog.contains("facility(local5)") && syslog.contains("\"127.0.0.1\""), syslog);
        // A new controller reads the settings back from the appliance, so the checks below prove
        // the save persisted and not merely that the old form still holds them.
        controller = (LocalHistoryDataBufferModeController) open(unit, "portHistoryFile", "2");
        cd = populate(controller);
        FormData form = cd.getCardForm();
        assertEquals(List.of("local", "Buffer", "2048", "9", "127.0.0.1", "true"), List.of(form.getPropertyValue("dbMode"),
            form.getPropertyValue("localDBMode"), form.getPropertyValue("bufferSize"), form.getPropertyValue("timeout"),
            form.getPropertyValue("syslogServer"), form.getPropertyValue("syslogSession")));
        // Exactly one restart for the one save that changed the syslog server and facility.
        assertEquals(restarts + 1, logRestarts());
        // saving the same syslog server and facility again leaves syslog-ng.conf alone: no second restart
        save(cd, controller::executeSave);
        assertEquals(0, cd.getErrorCount());
        assertEquals(restarts + 1, logRestarts());

        // DLS needs a licence for the port: the licence server refuses, the port stays as it was
        save(cd, controller::executeSave, "dbMode", "dls", "hostnameDiscovery", "false");
        assertTrue(cd.getErrors(null).get(0).toString().contains("Possible limit of licenses exceeded"));
        // The refused save writes nothing: the size from the earlier local save is still in place.
        assertEquals("2048", pslave(appliance).get("s2.data_buffering"));

        // Switching back to disabled and turning syslog buffering off writes "0" for both sizes
        // rather than removing the keys.
        save(cd, controller::executeSave, "dbMode", "disabled", "syslogBuffering", "false");
        assertEquals(0, cd.getErrorCount());
        conf = pslave(appliance);
        assertEquals("0", conf.get("s2.data_buffering"));
        assertEquals("0", conf.get("s2.syslog_buffering"));
    }

    @Test
    public void dataBufferingChecksAndNfsMode() throws Exception {
        // Port 3, so its per-port keys do not collide with the s2. keys of the other buffering
        // test on the shared appliance.
        LocalHistoryDataBufferModeController controller = (LocalHistoryDataBufferModeController) open(unit, "portHistoryFile", "3");
        ControllerData cd = populate(controller);
        // Each refused save also sets hostnameDiscovery, so that only the field under test fails;
        // the next call shows discovery is refused while buffering is disabled.
        save(cd, controller::executeSave, "dbMode", "local", "bufferSize", "0", "hostnameDiscovery", "false");
        assertEquals(1, cd.getErrors("bufferSize").size());
        save(cd, controller::executeSave, "dbMode", "disabled", "hostnameDiscovery", "true");
        assertEquals(1, cd.getErrors("hostnameDiscovery").size());
        // NFS mode is refused here because pslave.conf has no NFS destination yet; it is appended
        // further down.
        save(cd, controller::executeSave, "dbMode", "nfs", "hostnameDiscovery", "false");
        assertEquals(1, cd.getErrors("dbMode").size());
        save(cd, controller::executeSave, "dbMode", "local", "syslogBuffering", "true", "syslogBufferSize", "", "syslogServer", "",
            "bufferSize", "100");
        // Syslog buffering turned on with an empty size and an empty server gives two errors,
        // while a bufferSize of 100 is accepted.
        assertEquals(2, cd.getErrorCount());

        // with an NFS destination (J20) NFS mode takes a fixed size and local mode is refused
        Path conf = new File(appliance.getRoot(), "etc/portslave/pslave.conf").toPath();
        // Appended straight to the file; the same line is stripped again before the test ends, so
        // the other tests see no NFS destination.
        Files.write(conf, "conf.nfs_data_buffering 127.0.0.1:/var/nfs\n".getBytes(), StandardOpenOption.APPEND);
        save(cd, controller::executeSave, "dbMode", "nfs", "syslogBuffering", "false");
        assertEquals(0, cd.getErrorCount());
        // The form's last bufferSize was 100, yet NFS mode writes 1024: the size in this mode is
        // fixed.
        assertEquals("1024", pslave(appliance).get("s3.data_buffering"));
        controller = (LocalHistoryDataBufferModeController) open(unit, "portHistoryFile", "3");
        cd = populate(controller);
        assertEquals("nfs", cd.getCardForm().getPropertyValue("dbMode"));
        save(cd, controller::executeSave, "dbMode", "local", "bufferSize", "100");
        // With the destination present, switching back to local mode is refused on dbMode.
        assertEquals(1, cd.getErrors("dbMode").size());
        Files.write(conf, new String(Files.readAllBytes(conf)).replaceAll("conf.nfs_data_buffering.*\n", "").getBytes());

        // the power port's protocol has no data buffering
        cd = populate(open(unit, "portHistoryFile", "4"));
        // A port whose protocol has no data buffering gets the error card instead of the form.
        assertEquals("portHistoryFileError", cd.getCardId());
    }

    @Test
    public void dataLoggingIsRefusedWithoutALicence() throws Exception {
        // No port is passed; the logging table's rows are keyed id0, id1 and so on, not by port
        // number.
        PortsLoggingConfigureController controller = (PortsLoggingConfigureController) open(unit, "portsLoggingConfigure");
        ControllerData cd = populate(controller);
        Map rows = cd.getCardForm().getPropertyOptionsMap("portsLoggingConfigureTable");
        // The port row's label joins the unit name, the connection's AEnd label in parentheses and
        // the target's name after an arrow: acs111, "1" and target-one.
        assertEquals("acs111(1)\u2192target-one", ((List) rows.get("id0")).get(0));
        assertEquals("acs111", ((List) rows.get("id1")).get(0));

        // Selects rows by their keys before the action runs.
        cd.getCardForm().setPropertyValues("portsLoggingConfigureTable", List.of("id0"));
        cd.beginRequest("enableLogging");
        controller.executeEnableLogging();
        assertEquals(List.of("The data logging licence limit is reached."), cd.getErrors(null));

        // the appliance's own data logging (DLA) takes no port licence
        cd.getCardForm().setPropertyValues("portsLoggingConfigureTable", List.of("id1"));
        cd.beginRequest("enableLogging");
        controller.executeEnableLogging();
        assertEquals(0, cd.getErrorCount());
        // Enabling the appliance's own row succeeds and writes conf.dla as 1024.
        assertEquals("1024", pslave(appliance).get("conf.dla"));
        // Both rows are disabled together, including the port row that was never enabled, and no
        // error results.
        cd.getCardForm().setPropertyValues("portsLoggingConfigureTable", List.of("id0", "id1"));
        cd.beginRequest("disableLogging");
        controller.executeDisableLogging();
        assertEquals(0, cd.getErrorCount());
        assertEquals("0", pslave(appliance).get("conf.dla"));
    }

    @Test
    public void sessionSettingsApplyToAllPorts() throws Exception {
        // Opened with no port; the save's effect is read through port 7's keys.
        SessionSettingsController controller = (SessionSettingsController) open(unit, "sessionsSettings");
        ControllerData cd = populate(controller);
        assertEquals("0", cd.getCardForm().getPropertyValue("idleTimeout"));
        save(cd, controller::executeSave, "idleTimeout", "30", "lineFeedSupress", "1");
        Map conf = pslave(appliance);
        assertEquals("30", conf.get("s7.idletimeout"));
        assertEquals("1", conf.get("s7.lf_suppress"));

        // The same controller class serves a second deck, sessionsMultipleSessions.
        controller = (SessionSettingsController) open(unit, "sessionsMultipleSessions");
        cd = populate(controller);
        save(cd, controller::executeSave, "enableMultiSession", "true", "multiSession", "RW_session", "privilegedUsers",
            "root", "menuHotKey", "^Z", "notifyUsers", "false", "sniffMode", "in");
        conf = pslave(appliance);
        assertEquals("RW_session", conf.get("s7.multiple_sessions"));
        assertEquals("in", conf.get("s7.sniff_mode"));
        // notifyUsers "false" is stored as "off".
        assertEquals("off", conf.get("s7.multiuser_notif"));
    }

    @Test
    public void tcpBasePortStaysBelowThePortRange() throws Exception {
        TcpPortController controller = (TcpPortController) open(unit, "portsTcpPort");
        ControllerData cd = populate(controller);
        // The base port read before any save on this appliance.
        assertEquals("7001", cd.getCardForm().getPropertyValue("tcpport"));
        save(cd, controller::executeSave, "tcpport", "8001");
        // The base is written with a trailing "+".
        assertEquals("8001+", pslave(appliance).get("all.socket_port"));
        // 48 ports: the base must stay below 65535 - 48
        save(cd, controller::executeSave, "tcpport", "65487");
        // 65535 - 48 = 65487, so a base equal to the bound is refused: the check is strict.
        assertEquals(1, cd.getErrors("tcpport").size());
        // The refused save keeps the earlier base.
        assertEquals("8001+", pslave(appliance).get("all.socket_port"));
    }

    @Test
    public void hostnameDiscoveryStringsAreQuotedLists() throws Exception {
        HostnameDiscoveryControler controller = (HostnameDiscoveryControler) open(unit, "portsDiscovery");
        ControllerData cd = populate(controller);
        // Probe strings are a space-separated list of double-quoted strings; the backslash
        // sequence is stored as typed, without being turned into a control character.
        save(cd, controller::executeSave, "probeStrings", "\"\\r\" \"hello\"", "ansStrings", "\"login:\"");
        assertEquals("\"\\r\" \"hello\"", pslave(appliance).get("conf.autodiscovery_probe_str"));
        controller = (HostnameDiscoveryControler) open(unit, "portsDiscovery");
        cd = populate(controller);
        // The answer string comes back through a freshly opened screen.
        assertEquals("\"login:\"", cd.getCardForm().getPropertyValue("ansStrings"));

        // An unquoted string and quoted strings separated by two spaces are each refused on their
        // own field.
        save(cd, controller::executeSave, "probeStrings", "hello", "ansStrings", "\"a\"  \"b\"");
        assertEquals(1, cd.getErrors("probeStrings").size());
        assertEquals(1, cd.getErrors("ansStrings").size());
        // The refused save leaves the earlier answer string in the file.
        assertEquals("\"login:\"", pslave(appliance).get("conf.autodiscovery_answer_str"));
    }

    @Test
    public void applianceAlertStrings() throws Exception {
        AlertsController controller = (AlertsController) open(unit, "alerts");
        ControllerData cd = populate(controller);
        // The appliance alert is off before any save on this appliance.
        assertEquals("false", cd.getCardForm().getPropertyValue("enableApplianceAlert"));
        save(cd, controller::executeSave, "enableApplianceAlert", "true", "alertString1", "kernel panic");
        Map conf = pslave(appliance);
        // A single alert string is stored in double quotes, and enabling the alert writes
        // conf.alert as "1".
        assertEquals("\"kernel panic\"", conf.get("conf.alert_strings"));
        assertEquals("1", conf.get("conf.alert"));

        // A string with an embedded double quote and one with non-ASCII characters are each
        // refused.
        save(cd, controller::executeSave, "alertString1", "say \"hi\"", "alertString2", "\u00e9t\u00e9 chaud");
        assertEquals(1, cd.getErrors("alertString1").size());
        assertEquals(1, cd.getErrors("alertString2").size());
        // Neither refused string reached the file.
        assertEquals("\"kernel panic\"", pslave(appliance).get("conf.alert_strings"));
    }
}
