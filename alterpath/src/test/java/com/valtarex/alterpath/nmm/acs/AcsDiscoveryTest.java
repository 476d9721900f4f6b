package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;

/**
 * J5 and J6: discovery of an ACS at an address, and of the ACS units on an IPv6 range through
 * AIDP, through the add-on's ConfigManagementInterface.
 */
public class AcsDiscoveryTest {

    private static ApplianceStandIn appliance;
    private static ConfigManagementInterface cmi;

    @BeforeAll
    public static void start() throws Exception {
        appliance = StandIns.appliance("127.0.0.90");
        // the appliance answers AIDP requests to the link-local group (::1 in the tests)
        appliance.answerAidp(InetAddress.getByName("::1"), true);
        cmi = StandIns.addOn().getConfigManagementInterface();
    }

    @AfterAll
    public static void stop() {
        appliance.stop();
    }

    private static Map unit(String classification, String address) {
        Map unit = new HashMap();
        unit.put("AvctClassification", classification);
        unit.put("AvctAddress", address);
        return unit;
    }

    @Test
    public void discoversTheUnitAndWritesItsPortsToTheRepository() throws Exception {
        Map unit = unit("avctUnit", "127.0.0.90");
        // The unit is stored first so it carries an AvctOid, and discovery writes its results back
        // to that repository element, which the query below reads.
        unit.put("AvctOid", StandIns.host().getRepositoryService().store(unit));
        // The second map collects probe results, as the closed-port case shows.
        List list = cmi.discovery(unit, new HashMap());

        assertEquals(1, list.size());
        Map found = (Map) list.get(0);
        assertEquals("avctAcs48", found.get("AvctType"));
        assertEquals("ACS48 00-00-5A", found.get("AvctName")); // the model and the end of the MAC
        // portProtocols is text that Utils.stringToMap turns into a map from tty name to protocol.
        Map ports = Utils.stringToMap((String) ((Map) found.get("AvctExtendedProperties")).get("portProtocols"));
        assertEquals("socket_ssh", ports.get("ttyS1"));

        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", "avctUnit");
        // The query matches avctUnit elements on the attributes of a fresh unit map, that is, on
        // classification and address.
        query.put("AvctQueryAttributes", unit("avctUnit", "127.0.0.90"));
        Map stored = (Map) StandIns.host().getRepositoryService().getElement(query).get("AvctExtendedProperties");
        assertEquals("true", stored.get("ipv6Support"));
        assertEquals(ports, Utils.stringToMap((String) stored.get("portProtocols")));
    }

    @Test
    public void skipsForeignOidsAndClosedPorts() throws Exception {
        Map info = new HashMap();
        // An AvctSysObjectId that the ACS discovery does not accept makes it return an empty list
        // without using the address.
        info.put("AvctSysObjectId", ".1.3.6.1.4.1.2925.8.1");
        assertTrue(cmi.discovery(unit("avctConfiguredDiscovery", "127.0.0.90"), info).isEmpty());

        // nothing listens on 127.0.0.91: both ports are probed and found closed
        info = new HashMap();
        assertTrue(cmi.discovery(unit("avctConfiguredDiscovery", "127.0.0.91"), info).isEmpty());
        // Each probe result is stored in the info map under "AvctTcp/" plus the port number, with
        // FALSE for a closed port.
        assertEquals(Boolean.FALSE, info.get("AvctTcp/3871"));
        assertEquals(Boolean.FALSE, info.get("AvctTcp/22"));
    }

    @Test
    public void discoversByIpv6RangeOnTheScopesGroup() throws Exception {
        Map range = new HashMap();
        range.put("AvctClassification", "avctRangeDiscovery");
        range.put("AvctDiscoverIpv6Level", "AvctDiscoverIpv6LinkLocal");
        // the stand-in's IPv6 address is the IPv4-mapped ::ffff:127.0.0.90
        range.put("AvctDiscoverIpv6Network", "::ffff:127.0.0.0");
        range.put("AvctDiscoverIpv6Bits", "120");
        List list = cmi.discoveryByRange(range, new HashMap());
        assertEquals(1, list.size());
        // The answering unit is reported under its IPv4 address.
        assertEquals("127.0.0.90", ((Map) list.get(0)).get("AvctAddress"));
        assertEquals("avctAcs48", ((Map) list.get(0)).get("AvctType"));

        range.put("AvctDiscoverIpv6Network", "::ffff:127.0.1.0");
        assertTrue(cmi.discoveryByRange(range, new HashMap()).isEmpty());
        // no appliance answers on the unique-local group (127.0.0.98 in the tests)
        range.put("AvctDiscoverIpv6Network", "::ffff:127.0.0.0");
        range.put("AvctDiscoverIpv6Level", "AvctDiscoverIpv6UniqueLocal");
        assertTrue(cmi.discoveryByRange(range, new HashMap()).isEmpty());
    }
}
