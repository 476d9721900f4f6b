/*
 * Fills the SNMP system, community, manager and destination cards in turn and checks the
 * snmpd.conf and event_notif.conf they produce. All the cards write to those shared files, and
 * later cards reuse what earlier ones set. The managers tests check that faulty lists are refused
 * field by field and leave snmpd.conf unchanged. The traps test selects event rows and calls one
 * mode method per selection, then checks the status written for each event and the labels shown.
 */
package com.valtarex.alterpath.common.controller;

import static com.valtarex.alterpath.common.controller.Cards.file;
import static com.valtarex.alterpath.common.controller.Cards.open;
import static com.valtarex.alterpath.common.controller.Cards.save;
import static com.valtarex.alterpath.common.controller.Cards.show;
import static com.valtarex.alterpath.common.controller.Cards.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.acs.controllers.AcsTrapsAlarmsController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J14 the SNMP agent's cards and J15 the event notification modes, against an appliance stand-in.
 */
public class SnmpAndEventScreensTest {

    private static final String IP = "127.0.0.101";
    private static ApplianceStandIn appliance;

    @BeforeAll
    static void start() throws Exception {
        StandIns.addOn();
        appliance = StandIns.appliance(IP);
    }

    @AfterAll
    static void stop() {
        appliance.stop();
    }

    @Test
    public void snmpCardsWriteSnmpdAndEventConfiguration() throws Exception {
        BaseController system = open("snmpSystem", IP);
        ControllerData cd = show(system);
        assertEquals("CAS", value(cd, "name"));
        assertEquals("true", value(cd, "enable"));
        // The name "acs-lab" replaces the "CAS" shown before, and the contact becomes a syscontact
        // line.
        save(system, "contact", "ops@example.test", "name", "acs-lab");

        BaseController community = open("snmpCommunity", IP);
        cd = show(community);
        assertEquals("private", value(cd, "commWrite"));
        // commTrap does not go into snmpd.conf; it reappears later as trapCommunity in
        // event_notif.conf.
        save(community, "commRead", "rd", "commWrite", "wr", "commTrap", "tr");

        BaseController managers = open("snmpManagers", IP);
        // IP02 is left blank, so the two managers are written one after the other.
        save(managers, "IP01", "127.0.0.7", "IP03", "127.0.0.8");
        assertEquals(0, managers.getControllerData().getErrorCount());
        // replaceFirst with a greedy (?s).* drops everything up to the last line starting with
        // syscontact, leaving only the lines these saves produce. Each manager gets a rocommunity
        // and an rwcommunity line with a /32 mask.
        assertEquals("syscontact ops@example.test\nsysdescr ACS48 console server (stand-in)\nsysname acs-lab\n"
                + "rocommunity rd 127.0.0.7/32\nrwcommunity wr 127.0.0.7/32\n"
                + "rocommunity rd 127.0.0.8/32\nrwcommunity wr 127.0.0.8/32\n",
                file(appliance, "etc/snmp/snmpd.conf").replaceFirst("(?s)^.*\n(syscontact)", "$1"));
        cd = show(open("snmpManagers", IP));
        assertEquals("127.0.0.8", value(cd, "IP02"));

        BaseController destinations = open("snmpDestinations", IP);
        // The blank dest03 and dest04 are dropped, and the two destinations are numbered from 1.
        save(destinations, "dest01", "127.0.0.9", "dest02", "127.0.0.10", "dest03", "", "dest04", "");
        String events = file(appliance, "etc/event_notif.conf");
        assertTrue(events.contains("\ndestination1=127.0.0.9\ndestination2=127.0.0.10\n") && events.contains("\ntrapCommunity=tr\n"), events);
        cd = show(open("snmpDestinations", IP));
        assertEquals("snmpDestinationsSaveToFlash", cd.getCardId());
        assertEquals("127.0.0.10", value(cd, "dest02"));

        // the agent off: its start setting says so and it no longer runs
        save(system, "enable", "false");
        assertTrue(file(appliance, "etc/daemon.d/snmpd.sh").contains("ENABLE=NO"));
        // The agent no longer appears in the daemons list.
        assertTrue(!file(appliance, "var/run/standin/daemons").contains("snmpd"));
    }

    @Test
    public void managersGivenTwiceAreRefused() throws Exception {
        BaseController managers = open("snmpManagers", IP);
        String snmpd = file(appliance, "etc/snmp/snmpd.conf");
        ControllerData cd = save(managers, "IP01", "127.0.0.7", "IP02", "127.0.0.6", "IP03", "127.0.0.7");
        assertEquals(1, cd.getErrors("IP01").size());
        assertEquals(1, cd.getErrors("IP03").size());
        assertEquals(snmpd, file(appliance, "etc/snmp/snmpd.conf"));
    }

    @Test
    public void aBadManagerAfterABlankIsMarkedOnItsOwnField() throws Exception {
        String snmpd = file(appliance, "etc/snmp/snmpd.conf");
        ControllerData cd = save(open("snmpManagers", IP), "IP01", "", "IP02", "300.1.1.1");
        assertEquals(1, cd.getErrors("IP02").size());
        assertEquals(1, cd.getErrorCount());
        assertEquals(snmpd, file(appliance, "etc/snmp/snmpd.conf"));
    }

    @Test
    public void eventModesWriteEachEventsStatus() throws Exception {
        // Cast to reach the executeEnable...Mode and executeDisableEvent methods.
        AcsTrapsAlarmsController traps = (AcsTrapsAlarmsController) open("snmpTraps", IP);
        ControllerData cd = show(traps);
        Map rows = cd.getCardForm().getPropertyOptionsMap("applianceEventList");
        // rows maps an event id to a list whose first item is that event's mode label.
        assertEquals(58, rows.size());
        assertEquals("Disabled", ((List) rows.get("4")).get(0));

        // Each select starts a new request and replaces the selection, so a mode method applies
        // only to the ids chosen just before it.
        select(cd, "1", "2", "5");
        traps.executeEnableSnmpTrapMode();
        select(cd, "2", "3");
        traps.executeEnableSyslogEventMode();
        select(cd, "4");
        traps.executeEnableBothMode();
        select(cd, "5");
        traps.executeDisableEvent();
        assertEquals(0, cd.getErrorCount());
        // Trace: 1, 2 and 5 take 1 (SNMP trap). 2 and 3 then take 2 (Syslog), overriding event 2.
        // 4 takes 3 (both), 5 is then set to 0, and the untouched 6 stays at 0.
        assertTrue(file(appliance, "etc/event_notif.conf").contains("\n1=1\n2=2\n3=2\n4=3\n5=0\n6=0\n"));

        show(traps);
        // rows is the map fetched before the saves, read again after show.
        assertEquals("SNMP trap and syslog", ((List) rows.get("4")).get(0));
        assertEquals("Syslog", ((List) rows.get("2")).get(0));
    }

    /**
     * Starts a "save" request without calling executeSave, so only the mode method called next
     * acts on the selection.
     */
    private static void select(ControllerData cd, String... eventIds) {
        cd.beginRequest("save");
        cd.getCardForm().setPropertyValues("applianceEventList", Arrays.asList(eventIds));
    }
}
