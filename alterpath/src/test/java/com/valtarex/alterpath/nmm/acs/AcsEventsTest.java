/*
 * Delivers traps, syslog messages and server-property notices through the host's notification
 * service, and checks what the plug-in's listeners leave in the host repository or on the
 * appliance. start enrols the appliance at ADDRESS with its own keys and stores it as a unit; the
 * other tests create fresh units at addresses of their own, so their events do not mix. The unit,
 * events and query helpers build repository queries from a classification and one attribute.
 * pushPorts changes the host's ports, notifies the listeners and restores the ports in finally.
 * Two tests also call AcsEventHandler's argument builders directly.
 */
package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.alterpath.standin.host.HostNotificationService;
import com.valtarex.alterpath.standin.host.HostRepositoryService;
import com.valtarex.alterpath.standin.host.InMemoryHost;

/**
 * J40-J43: traps, syslog messages and changes of the host's ports, delivered by the host to the
 * listeners the plug-in registered at its start.
 */
public class AcsEventsTest {

    private static final String ADDRESS = "127.0.0.130";

    private static ApplianceStandIn appliance;

    @BeforeAll
    static void start() throws Exception {
        // The add-on starts first, so its listeners are registered with the host before any notice
        // is delivered.
        StandIns.addOn();
        appliance = StandIns.appliance(ADDRESS);
        // enrolled: the unit carries its own keys and certificate
        Map unit = new HashMap();
        DSViewHelperFactory.getInstance().prepareCertificates(ADDRESS, null, unit, StandIns.host(), true);
        // Connections pooled before the keys changed are closed, so the next session logs in with
        // the unit's own key.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctType", "avctAcs1");
        unit.put("AvctAddress", ADDRESS);
        repository().store(unit);
    }

    @AfterAll
    static void stop() {
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        appliance.stop();
    }

    @Test
    public void trapBecomesAnEventWithItsCodesAsText() throws Exception {
        // A unit with no device; an address of its own lets events() find only this test's events.
        Map unit = unit("127.0.0.131", null);
        Map bindings = new HashMap();
        bindings.put(AcsEventHandler.cyAcsTrapObjectUserName, "john");
        bindings.put(AcsEventHandler.cyAcsTrapObjectSerialPortName, "ttyS5");
        bindings.put(AcsEventHandler.cyAcsTrapObjectSerialPort, "5");
        // The session type code 2 is turned into the text CAS-Telnet in the event arguments.
        bindings.put(AcsEventHandler.cyAcsTrapObjectSerialSessionType, "2");
        Map trap = new HashMap();
        trap.put("AvctUnit", unit);
        trap.put("AvctSpecificId", Integer.valueOf(5));
        trap.put("AvctSnmpVarBindings", bindings);
        trap.put("AvctTimeStamp", Long.valueOf(1234L));
        trap.put("AvctEnterpriseId", ".1.3.6.1.4.1.2925.4");
        trap.put("AvctGenericId", Integer.valueOf(6));

        // deliver returns how many listeners took the notice; exactly one handles this trap.
        assertEquals(1, notifications().deliver("avctSnmpTrapFilter", trap));

        // The event name is acsEvent followed by the trap's specific id, here 5.
        List events = events(unit, "acsEvent5");
        assertEquals(1, events.size());
        Map event = (Map) events.get(0);
        // The arguments follow the handler's order for event 5: user, port name, port number, then
        // the session type as text.
        assertArrayEquals(new String[] {"john", "ttyS5", "5", "CAS-Telnet"}, (String[]) event.get("AvctEventArgs"));
        assertEquals(Long.valueOf(1234L), event.get("AvctTimeStamp"));
        assertEquals(Integer.valueOf(5), event.get("AvctSpecificId"));
    }

    @Test
    public void syslogMessageBecomesAnEvent() throws Exception {
        Map unit = unit("127.0.0.132", null);
        Map message = new HashMap();
        message.put("AvctUnit", unit);
        message.put("AvctEventId", Integer.valueOf(2));
        message.put("AvctTimeStamp", "Dec 17 05:00:00");
        // The text after the sender's "]: " splits on commas into john and 1, and 1 is turned into
        // SSH; the trailing CR LF does not end up in the last field.
        message.put("AvctMessage", "acs48 cy_ras[812]: john,1\r\n");

        assertEquals(1, notifications().deliver("avctSyslogFilter", message));

        List events = events(unit, "acsEvent2");
        assertEquals(1, events.size());
        assertArrayEquals(new String[] {"john", "SSH"}, (String[]) ((Map) events.get(0)).get("AvctEventArgs"));
    }

    @Test
    public void portAlertIsAlsoAnEventOfTheDeviceOnThatPort() throws Exception {
        // A unit with the device server-4 on port 4.
        Map unit = unit("127.0.0.133", "server-4");
        Map bindings = new HashMap();
        bindings.put(AcsEventHandler.cyAcsTrapObjectSerialPortName, "ttyS4");
        bindings.put(AcsEventHandler.cyAcsTrapObjectSerialPort, "4");
        bindings.put(AcsEventHandler.cyAcsTrapObjectAlertString, "panic");
        Map trap = new HashMap();
        trap.put("AvctUnit", unit);
        trap.put("AvctSpecificId", Integer.valueOf(8));
        trap.put("AvctSnmpVarBindings", bindings);

        notifications().deliver("avctSnmpTrapFilter", trap);

        assertEquals(1, events(unit, "acsEvent8").size());
        // The device is reached through the connection whose AEnd is the unit; its AvctZEnd is the
        // device map.
        Map device = (Map) ((Map) query("avctConnection", "AvctAEnd", unit).get(0)).get("AvctZEnd");
        // A port alert also yields a device event, here named acsEvent81 for trap 8.
        List deviceEvents = events(device, "acsEvent81");
        assertEquals(1, deviceEvents.size());
        // The device event carries the port name, the port number and the alert text.
        assertArrayEquals(new String[] {"ttyS4", "4", "panic"}, (String[]) ((Map) deviceEvents.get(0)).get("AvctEventArgs"));

        // no device on port 7: the alert stays the unit's alone
        bindings.put(AcsEventHandler.cyAcsTrapObjectSerialPort, "7");
        // The same trap map is sent again with only the port changed: the unit gets a second event
        // while the device count stays at 1.
        notifications().deliver("avctSnmpTrapFilter", trap);
        assertEquals(2, events(unit, "acsEvent8").size());
        assertEquals(1, events(device, "acsEvent81").size());
    }

    @Test
    public void trapCodesBecomeTextAndMissingBindingsAreLeftOut() throws Exception {
        // getArgsFromTraps takes the specific id, the bindings and a map; one binding set serves
        // several events, and each event picks its own bindings.
        AcsEventHandler handler = AcsEventHandler.getInstance();
        Map bindings = new HashMap();
        bindings.put(AcsEventHandler.cyAcsTrapFirmwareUpgradeResult, "2");
        bindings.put(AcsEventHandler.cyAcsTrapNewFirmwareVersion, "V_3.3.0-9");
        bindings.put(AcsEventHandler.cyAcsTrapObjectSerialPort, "4");
        bindings.put(AcsEventHandler.cyAcsTrapObjectPMNumber, "1");
        bindings.put(AcsEventHandler.cyAcsTrapObjectPMType, "3");
        bindings.put(AcsEventHandler.cyAcsTrapObjectUserName, "john");
        bindings.put(AcsEventHandler.cyAcsTrapObjectSessionType, "9");

        // For event 31, result code 2 becomes Internal Error, and the new version follows
        // unchanged.
        assertArrayEquals(new String[] {"Internal Error", "V_3.3.0-9"}, handler.getArgsFromTraps(31, bindings, new HashMap()));
        // no PM id bound: the type moves up
        assertArrayEquals(new String[] {"4", "1", "ServerTech"}, handler.getArgsFromTraps(23, bindings, new HashMap()));
        // an unknown code gives an empty text
        assertArrayEquals(new String[] {"john", ""}, handler.getArgsFromTraps(2, bindings, new HashMap()));
        // an event the handler has no bindings for has no arguments
        assertEquals(0, handler.getArgsFromTraps(20, bindings, new HashMap()).length);
        // A session type that is no number makes the conversion throw NumberFormatException, which
        // reaches the caller.
        bindings.put(AcsEventHandler.cyAcsTrapObjectSessionType, "ssh");
        assertThrows(NumberFormatException.class, () -> handler.getArgsFromTraps(2, bindings, new HashMap()));
    }

    @Test
    public void syslogFieldsAreSplitByTheEventsRules() throws Exception {
        // getArgsFromSyslog splits the text on commas up to the number of fields the event has.
        AcsEventHandler handler = AcsEventHandler.getInstance();
        // the last field of event 29 keeps its commas
        assertArrayEquals(new String[] {"john", "3", "panic", "disk full,sda1, sdb1"},
                handler.getArgsFromSyslog(29, "john,3,panic,disk full,sda1, sdb1", new HashMap()));
        // fewer fields than the event has: nothing is turned into text
        assertArrayEquals(new String[] {"john", "ttyS5", "2"}, handler.getArgsFromSyslog(5, "john,ttyS5,2", new HashMap()));
        // With four fields the fourth, 5, is turned into Dial-in, while the code 2 in the
        // three-field message above stayed as it was.
        assertArrayEquals(new String[] {"john", "ttyS5", "5", "Dial-in"}, handler.getArgsFromSyslog(5, "john,ttyS5,5,5", new HashMap()));

        // a message without the "]: " of its sender gives an event without arguments
        Map unit = unit("127.0.0.134", null);
        Map message = new HashMap();
        message.put("AvctUnit", unit);
        message.put("AvctEventId", Integer.valueOf(1));
        message.put("AvctMessage", "john");
        // Sent without a time stamp; the event is still stored, but with no AvctEventArgs key at
        // all rather than an empty array.
        notifications().deliver("avctSyslogFilter", message);
        List events = events(unit, "acsEvent1");
        assertEquals(1, events.size());
        assertFalse(((Map) events.get(0)).containsKey("AvctEventArgs"));
    }

    @Test
    public void newPortsOfTheHostArePushedToItsAppliances() throws Exception {
        // logpipe.conf is saved and written back in finally, because pushPorts makes the listener
        // rewrite it.
        String seed = logpipe();
        try {
            // Exactly one listener takes the server-properties notice.
            assertEquals(1, pushPorts("avctServerProperties"));

            // The rewritten line carries the new ports 4222 and 4614, the appliance key and
            // ADDRESS after -b; on failure the message shows the whole file.
            assertTrue(logpipe().contains("-p 4222 -L 5140:127.0.0.1:4614 -i /etc/CA/ssh_appliance_key -b " + ADDRESS + " "), logpipe());
        } finally {
            Files.write(logpipeFile().toPath(), seed.getBytes());
        }
    }

    @Test
    public void portsStayWhereTheLogPipeLeadsToAnotherServerOrTheNoticeIsTheServerObjects() throws Exception {
        String seed = logpipe();
        try {
            // A notice classified AvctServerProperties, differing only in case from
            // avctServerProperties, leaves the file untouched.
            pushPorts("AvctServerProperties");
            assertEquals(seed, logpipe());

            String elsewhere = seed.replace("@127.0.0.1\n", "@127.0.0.139\n");
            Files.write(logpipeFile().toPath(), elsewhere.getBytes());
            pushPorts("avctServerProperties");
            assertEquals(elsewhere, logpipe());
        } finally {
            Files.write(logpipeFile().toPath(), seed.getBytes());
        }
    }

    /**
     * Changes the host's SSH and syslog ports to 4222 and 4614, tells the listeners with a notice
     * of that classification, and puts the ports back. Returns how many listeners were told.
     */
    private static int pushPorts(String classification) throws Exception {
        Map ports = new HashMap();
        // The one-argument query finds the host's avctDSView element, whose AvctOid is all that
        // updateElement needs besides the new values.
        ports.put("AvctOid", repository().getElement(query("avctDSView")).get("AvctOid"));
        ports.put("AvctSshPort", "4222");
        ports.put("AvctSyslogPort", "4614");
        repository().updateElement(ports);
        // The notice is a copy, so setting its classification leaves untouched the update map that
        // finally reuses.
        Map notice = new HashMap(ports);
        notice.put("AvctClassification", classification);
        try {
            return notifications().deliver("avctServerPropertiesFilter", notice);
        } finally {
            // Restored in finally, so a failing listener cannot leave the host on the test ports
            // for later tests.
            ports.put("AvctSshPort", InMemoryHost.SSH_PORT);
            ports.put("AvctSyslogPort", InMemoryHost.SYSLOG_PORT);
            repository().updateElement(ports);
        }
    }

    private static String logpipe() throws Exception {
        return new String(Files.readAllBytes(logpipeFile().toPath()));
    }

    private static File logpipeFile() {
        return new File(appliance.getRoot(), "etc/logpipe/logpipe.conf");
    }

    /** A unit of the host's repository, with a device on its port 4 when a name is given. */
    private static Map unit(String address, String deviceName) throws Exception {
        // updateTopology stores the unit with its connections, and the stored map is then read
        // back by address so that it carries its AvctOid.
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctType", "avctAcs48");
        unit.put("AvctAddress", address);
        List connections = new ArrayList();
        if (deviceName != null) {
            Map device = new HashMap();
            device.put("AvctName", deviceName);
            Map connection = new HashMap();
            // The identifier and AEnd port 4 tie the device to serial port 4, which the port-alert
            // test relies on.
            connection.put("AvctIdentifier", "4");
            connection.put("AvctAEndPort", Integer.valueOf(4));
            connection.put("AvctZEnd", device);
            connections.add(connection);
        }
        unit.put("AvctZConnections", connections);
        Map properties = new HashMap();
        properties.put("AvctClassification", "avctTopologyUpdateProperties");
        repository().updateTopology(unit, properties);
        return (Map) query("avctUnit", "AvctAddress", address).get(0);
    }

    /** The events of that name whose unit is the given one. */
    private static List events(Map unit, String name) throws Exception {
        List events = new ArrayList();
        // Events are queried by name and then filtered on the AvctOid of their AvctEventUnit,
        // since the same name occurs for several units.
        for (Object event : query("avctEvent", "AvctEventName", name)) {
            if (unit.get("AvctOid").equals(((Map) ((Map) event).get("AvctEventUnit")).get("AvctOid"))) {
                events.add(event);
            }
        }
        return events;
    }

    private static List query(String classification, String attribute, Object value) throws Exception {
        // Starts from the classification-only filter and narrows it to elements whose one
        // attribute equals value.
        Map query = query(classification);
        Map attributes = new HashMap();
        attributes.put(attribute, value);
        query.put("AvctQueryAttributes", attributes);
        return repository().getElements(query);
    }

    private static Map query(String classification) {
        // The base filter selects every element of the classification; the overload above adds the
        // attribute.
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", classification);
        return query;
    }

    private static HostRepositoryService repository() throws Exception {
        return StandIns.host().getRepositoryService();
    }

    private static HostNotificationService notifications() throws Exception {
        return StandIns.host().getNotificationService();
    }
}
