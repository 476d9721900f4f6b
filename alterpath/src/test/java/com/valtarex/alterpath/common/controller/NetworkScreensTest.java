/*
 * Opens the IPv4, IPv6, DNS and network cards on one shared appliance and checks both the files
 * each save writes (pslave.conf, st_routes and resolv.conf) and what the card shows when it is
 * shown again. Values typed into a card stay in its form across requests, so a later save that
 * names only a few fields still writes the ones typed earlier. Several assertions rely on file
 * contents left by earlier steps in the same test.
 */
package com.valtarex.alterpath.common.controller;

import static com.valtarex.alterpath.common.controller.Cards.file;
import static com.valtarex.alterpath.common.controller.Cards.save;
import static com.valtarex.alterpath.common.controller.Cards.show;
import static com.valtarex.alterpath.common.controller.Cards.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J13: the IPv4, IPv6, DNS and network cards, against an appliance stand-in.
 */
public class NetworkScreensTest {

    private static final String IP = "127.0.0.100";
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

    /**
     * Unlike Cards.open, this helper lets a test mark the unit with ipv6Support "true". Without it
     * the map stays empty and the IPv6 screen shows its not-supported card.
     */
    private static BaseController open(String deckId, boolean ipv6Support) throws Exception {
        Map properties = new HashMap();
        if (ipv6Support) {
            properties.put("ipv6Support", "true");
        }
        return (BaseController) StandIns.screen(deckId, StandIns.unit(IP, properties));
    }

    @Test
    public void ipv4StaticSettingsGoToPslaveAndRoutes() throws Exception {
        BaseController ipv4 = open("ipv4Configuration", false);
        ControllerData cd = show(ipv4);
        // "0" is the static mode; the steps below show that "1" selects DHCP.
        assertEquals("0", value(cd, "ipv4Address"));
        assertEquals(IP, value(cd, "static4Address"));
        assertEquals("255.0.0.0", value(cd, "static4Subnet"));

        // Only the mask and the gateway are typed. The mask goes to conf.eth_mask in pslave.conf
        // and the gateway to a default route in st_routes.
        save(ipv4, "static4Subnet", "255.255.0.0", "static4Gateway", "127.0.0.2");
        assertEquals(0, cd.getErrorCount());
        assertTrue(file(appliance, "etc/portslave/pslave.conf").matches("(?s).*\nconf.eth_mask\\s+255.255.0.0\n.*"));
        assertTrue(file(appliance, "etc/network/st_routes").contains("route add default gw 127.0.0.2\n"));
        show(ipv4);
        // After a save the card switches to its SaveToFlash variant, which ServiceScreensTest
        // shows is cleared by saving to flash.
        assertEquals("ipv4ConfigurationSaveToFlash", cd.getCardId());
        assertEquals("255.255.0.0", value(cd, "static4Subnet"));
        assertEquals("127.0.0.2", value(cd, "static4Gateway"));

        // an address that is no IPv4 address is refused and nothing is written
        String pslave = file(appliance, "etc/portslave/pslave.conf");
        // An IPv6 address in the IPv4 field is a field error on static4Address, and pslave.conf is
        // checked to be unchanged.
        save(ipv4, "static4Address", "fd00::1");
        assertEquals(1, cd.getErrors("static4Address").size());
        assertEquals(pslave, file(appliance, "etc/portslave/pslave.conf"));

        // DHCP comments the static address out and shows the lease's; static again takes it back
        save(ipv4, "ipv4Address", "1");
        // The static line is kept in the file but commented out as "#conf.eth_ip".
        assertTrue(file(appliance, "etc/portslave/pslave.conf").contains("\n#conf.eth_ip "));
        show(ipv4);
        assertEquals("1", value(cd, "ipv4Address"));
        assertEquals(IP, value(cd, "dhcp4Address"));
        // All static fields are given again when switching back to mode "0".
        save(ipv4, "ipv4Address", "0", "static4Address", IP, "static4Subnet", "255.255.0.0", "static4Gateway", "127.0.0.2");
        assertEquals(IP, value(show(ipv4), "static4Address"));
        assertEquals("0", value(cd, "ipv4Address"));

        // no gateway: the commented-out placeholder route is written in its place
        save(ipv4, "static4Gateway", "");
        assertEquals(0, cd.getErrorCount());
        // With the gateway blank, st_routes starts with the commented placeholder instead of a
        // route line.
        assertTrue(file(appliance, "etc/network/st_routes").startsWith("#route add default gw (IPv4 address)\n"));
    }

    @Test
    public void ipv6StaticSettingsAndTheirChecks() throws Exception {
        assertTrue(show(open("ipv6Configuration", false)).getCardId().startsWith("IPv6IsNotSupported"));

        BaseController ipv6 = open("ipv6Configuration", true);
        ControllerData cd = show(ipv6);
        assertEquals("false", value(cd, "enableIPv6"));
        // 129 is past the 128 bits of an IPv6 address, so the prefix is refused and the address
        // never reaches pslave.conf.
        save(ipv6, "enableIPv6", "true", "ipv6Address", "1", "static6Address", "fd00::5", "static6Prefix", "129");
        assertEquals(1, cd.getErrors("static6Prefix").size());
        assertFalse(file(appliance, "etc/portslave/pslave.conf").contains("fd00::5"));
        // a prefix that is no number is a field error too, not an exception
        save(ipv6, "static6Prefix", "abc");
        assertEquals(1, cd.getErrors("static6Prefix").size());
        assertFalse(file(appliance, "etc/portslave/pslave.conf").contains("fd00::5"));

        // Only the prefix, gateway and DNS option are typed. fd00::5 and enableIPv6 still come
        // from the form as it was filled at the first save, as the pslave.conf check shows.
        save(ipv6, "static6Prefix", "64", "static6Gateway", "fd00::1", "dhcp6OptionsDNS", "true");
        assertEquals(0, cd.getErrorCount());
        String pslave = file(appliance, "etc/portslave/pslave.conf");
        // enableIPv6 "true" is written to the file as "yes".
        assertTrue(pslave.contains("\nconf.enableIPv6 yes\n") && pslave.contains("\nconf.eth_ip6 fd00::5\n"), pslave);
        assertTrue(file(appliance, "etc/network/st_routes").startsWith("route -A inet6 add default gw fd00::1\n"));
        show(ipv6);
        assertEquals("fd00::5", value(cd, "static6Address"));
        assertEquals("64", value(cd, "static6Prefix"));
        assertEquals("true", value(cd, "dhcp6OptionsDNS"));
        // dhcp6OptionsDomain was never set and reads "false".
        assertEquals("false", value(cd, "dhcp6OptionsDomain"));

        // no gateway: the commented-out IPv6 placeholder route is written in its place
        save(ipv6, "static6Gateway", "");
        assertEquals(0, cd.getErrorCount());
        assertTrue(file(appliance, "etc/network/st_routes").startsWith("#route -A inet6 add default gw (IPv6 local address) dev eth0\n"));
    }

    @Test
    public void dnsAndNetworkCards() throws Exception {
        BaseController dns = open("dnsConfiguration", false);
        ControllerData cd = show(dns);
        assertEquals("127.0.0.1", value(cd, "dnsServer1"));
        save(dns, "dnsServer1", "127.0.0.53", "dnsServer2", "127.0.0.54", "dnsDomain", "example.test");
        // The servers become nameserver lines in order and the domain a search line, with nothing
        // else in the file.
        assertEquals("nameserver 127.0.0.53\nnameserver 127.0.0.54\nsearch example.test\n", file(appliance, "etc/resolv.conf"));
        cd = save(dns, "dnsServer2", "127.0.0.53");
        assertEquals(1, cd.getErrors("dnsServer2").size());
        assertTrue(file(appliance, "etc/resolv.conf").contains("127.0.0.54"));

        BaseController network = open("network", false);
        cd = show(network);
        // The network card shows the first nameserver as "dns" and the unit's address as "ip".
        assertEquals("127.0.0.53", value(cd, "dns"));
        assertEquals(IP, value(cd, "ip"));
        save(network, "dns", "127.0.0.55", "defaultgateway", "127.0.0.3");
        assertEquals(0, cd.getErrorCount());
        // Only the first nameserver is replaced; the second server and the search line written by
        // the DNS card stay as they were.
        assertEquals("nameserver 127.0.0.55\nnameserver 127.0.0.54\nsearch example.test\n", file(appliance, "etc/resolv.conf"));
        assertTrue(file(appliance, "etc/network/st_routes").contains("route add default gw 127.0.0.3\n"));
    }
}
