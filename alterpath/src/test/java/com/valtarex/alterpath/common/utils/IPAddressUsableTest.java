/*
 * Pins down how IPAddressValidation parses and normalises address text and how IPAddressUsable
 * decides, on top of it, whether an address may be used. getAddress returns a canonical form, or
 * null for text that is no address. isUsable accepts host addresses of either family and blank
 * input but rejects the unspecified and multicast addresses tried here. The static helpers check
 * one family at a time.
 */
package com.valtarex.alterpath.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The address rules the forms (SNMP, DNS, IPv4/IPv6, authentication, the add-appliance wizard)
 * and CycUnitBO rely on.
 */
public class IPAddressUsableTest {

    @Test
    public void normalisesOneAddressWrittenInTwoWays() {
        assertEquals("10.1.0.1", new IPAddressValidation(" 010.001.0.1 ").getAddress());
        // IPv6 is lower-cased with the zero run compressed to ::. Brackets are removed, a zone
        // after % is kept, and an IPv4-mapped address prints its last 32 bits dotted, so c000:0201
        // becomes 192.0.2.1.
        assertEquals("2001:db8::1", new IPAddressValidation("2001:0DB8:0:0:0:0:0:1").getAddress());
        assertEquals("2001:db8:0:1::", new IPAddressValidation("2001:db8:0:1:0:0:0:0").getAddress());
        assertEquals("fe80::1%eth0", new IPAddressValidation("[fe80::0001%eth0]").getAddress());
        assertEquals("::ffff:192.0.2.1", new IPAddressValidation("::FFFF:c000:0201").getAddress());
        assertTrue(IPAddressUsable.equals("2001:db8::7", "2001:0db8:0000::0007"));
        assertFalse(IPAddressUsable.equals("192.0.2.7", "192.0.2.8"));
    }

    @Test
    public void textThatIsNoAddressHasNoAddress() {
        // Each entry breaks a different rule: three or five IPv4 parts, an octet over 255, two ::,
        // a group over four hex digits, nine groups, or a host name.
        String[] bad = { "1.2.3", "256.1.1.1", "1.2.3.4.5", "1::2::3", "12345::1", "1:2:3:4:5:6:7:8:9", "host.example" };
        for (int i = 0; i < bad.length; i++) {
            IPAddressValidation v = new IPAddressValidation(bad[i]);
            assertNull(v.getAddress(), bad[i]);
            assertFalse(v.isIpv4() || v.isIpv6(), bad[i]);
            assertFalse(new IPAddressUsable(bad[i], null).isUsable(), bad[i]);
        }
        // a unit address from DSView may be a host name, which is then kept
        assertEquals("host.example", new IPAddressValidation(" host.example ", true).getAddress());
    }

    @Test
    public void usableMeansAHostAddressOrABlankField() {
        assertTrue(new IPAddressUsable("192.0.2.7", null).getIpAddressValidation().isIpv4());
        assertTrue(new IPAddressUsable("fe80::1", null).getIpAddressValidation().isIpv6());
        assertTrue(new IPAddressUsable("fe80::1", null).isUsable());
        // an empty slot of the SNMP destinations or authentication servers is no error
        IPAddressUsable blank = new IPAddressUsable("", null);
        // Blank is usable yet belongs to neither family, so callers must check the family before
        // using the value as an address.
        assertTrue(blank.isUsable());
        assertFalse(blank.getIpAddressValidation().isIpv4() || blank.getIpAddressValidation().isIpv6());
        // The unspecified addresses and multicast groups of both families parse as addresses but
        // are rejected as hosts.
        String[] notHosts = { "0.0.0.0", "::", "224.0.0.1", "ff02::1" };
        for (int i = 0; i < notHosts.length; i++) {
            assertFalse(new IPAddressUsable(notHosts[i], null).isUsable(), notHosts[i]);
        }
    }

    @Test
    public void wizardChecksAnAddressOfOneFamily() {
        assertTrue(IPAddressUsable.isIPAddressUsable("192.0.2.7", false));
        assertTrue(IPAddressUsable.isIPAddressUsable("255.255.255.0", false));
        assertFalse(IPAddressUsable.isIPAddressUsable("2001:db8::7", false));
        assertFalse(IPAddressUsable.isIPAddressUsable("", false));
        assertTrue(IPAddressUsable.isIPv6AddressUsable("2001:db8::7"));
        assertFalse(IPAddressUsable.isIPv6AddressUsable("192.0.2.7"));
        assertTrue(IPAddressUsable.isLinkLocal("fe80::20c:29ff:fe00:1"));
        assertFalse(IPAddressUsable.isLinkLocal("2001:db8::7"));
    }
}
