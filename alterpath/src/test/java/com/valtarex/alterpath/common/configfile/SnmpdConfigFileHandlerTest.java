/*
 * Parses a small snmpd.conf, replaces the unit's manager list, merges the unit back into the
 * parsed map and renders that map with fileWriter, then checks the text produced. The map returned
 * by parse carries the state from parse through merge to fileWriter, so the three calls must run
 * in that order on the same map.
 */
package com.valtarex.alterpath.common.configfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.to.UnitUCTO;

/**
 * Saving the SNMP managers: snmpd.conf is read, the managers replaced and the file written back,
 * an IPv6 manager with the IPv6 directive and a /128 mask.
 */
public class SnmpdConfigFileHandlerTest {

    @Test
    public void writesEachManagerWithItsFamily() throws Exception {
        String file = "# snmpd.conf\nsysname acs\nrocommunity public 192.0.2.1/32\n";
        SnmpdConfigFileHandler handler = new SnmpdConfigFileHandler();
        UnitUCTO unit = new UnitUCTO();
        Map parsed = handler.parse(new ByteArrayInputStream(file.getBytes()), unit);
        assertEquals(Arrays.asList("192.0.2.1"), unit.getSnmp().getManagers());

        // One IPv4 and one IPv6 manager, so both address families must be written.
        unit.getSnmp().setManagers(Arrays.asList("192.0.2.7", "2001:db8::7"));
        handler.merge(unit, parsed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.fileWriter(out, parsed);
        String written = out.toString();
        assertTrue(written.contains("rocommunity public 192.0.2.7/32\n"), written);
        assertTrue(written.contains("rocommunity6 public 2001:db8::7/128\n"), written);
        // The manager read from the file is dropped rather than kept next to the new ones.
        assertTrue(!written.contains("192.0.2.1/32"), written);
    }
}
