/*
 * Feeds fixed text to three configuration handlers through parse, each into a fresh UnitUCTO, and
 * checks the values the unit carries afterwards as well as the inputs each handler refuses. The
 * parse helper turns a string into the byte stream the handlers read. The logpipe test also keeps
 * the parsed map so it can hand it to merge after changing the unit, because merge checks the
 * unit's values before they go into the map.
 */
package com.valtarex.alterpath.common.configfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.dls.DLSCommunicationTO;

/**
 * The parsers of snmpd.conf, event_notif.conf and logpipe.conf that J14, J15 and J20 rest on.
 */
public class ConfigFileHandlersTest {

    /**
     * Encodes the text as ISO-8859-1, so each character becomes exactly one byte, and returns the
     * handler's raw parsed map; callers keep that map only when they go on to merge.
     */
    private static Map parse(ConfigFileHandlerIntf handler, String text, UnitUCTO unit) throws Exception {
        return handler.parse(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), unit);
    }

    @Test
    public void snmpdManagersComeFromTheFirstCommunitysLines() throws Exception {
        UnitUCTO unit = new UnitUCTO();
        parse(new SnmpdConfigFileHandler(), "# agent\nsysname CAS\nrocommunity public default\n"
                + "rocommunity other 127.0.0.9/32\nrwcommunity private 127.0.0.1/32\nrwcommunity private 127.0.0.2\n", unit);
        assertEquals("CAS", unit.getSnmp().getSystemName());
        assertEquals("public", unit.getSnmp().getReadCommunity());
        assertEquals("private", unit.getSnmp().getReadWriteCommunity());
        // "default" is the empty manager; a source without a mask is not a manager
        assertEquals(Arrays.asList("", "127.0.0.1"), unit.getSnmp().getManagers());
    }

    @Test
    public void eventLinesWithoutAValueAreRefused() throws Exception {
        UnitUCTO unit = new UnitUCTO();
        parse(new EventConfigFileHandler(), "# events\ndestination = 127.0.0.9\ntrapCommunity=tr\n2=3\n1=0\n", unit);
        assertEquals(Arrays.asList("127.0.0.9"), unit.getSnmp().getTrapDestination());
        assertEquals("tr", unit.getSnmp().getTrapCommunity());
        assertEquals(1, ((com.valtarex.alterpath.common.to.base.event.EventTO) unit.getEventList().get(0)).getApplianceEventId());
        // A line with no "=" makes the whole parse fail rather than being skipped.
        assertThrows(ParseException.class, () -> parse(new EventConfigFileHandler(), "1=0\nSYSLOG_MSG_ENABLE\n", new UnitUCTO()));
    }

    @Test
    public void logpipeTunnelIsReadAndATunnelArgumentLikeAnOptionIsRefused() throws Exception {
        String logpipe = "global {\n interval: 60\n}\npipe {\n count: 1\n tunnel {\n"
                + "  tunnel_cmd: ssh -N -p 4122 -L 5140:127.0.0.1:4514 -i /etc/CA/ssh_appliance_key -b 127.0.0.5 @127.0.0.1\n"
                + "  tunnel_timeout: 30\n  max_buf: 512\n }\n}\n";
        UnitUCTO unit = new UnitUCTO();
        LogpipeConfigFileHandler handler = new LogpipeConfigFileHandler();
        Map parsed = parse(handler, logpipe, unit);
        DLSCommunicationTO dls = unit.getDlsCommConfiguration();
        assertEquals(4122, dls.getRemoteServerSSHDport());
        assertEquals(5140, dls.getUnitLocalPort());
        assertEquals(4514, dls.getRemoteServerSyslogPort());
        assertEquals("127.0.0.1", dls.getSyslogServerIP());
        assertEquals(30, dls.getTunnelTimeout());

        // merge needs the unit's address for the -b argument. A syslog host that begins with "-"
        // would be read by ssh as an option, so merge must throw before that value reaches the
        // map.
        unit.setAddress("127.0.0.5");
        dls.setSyslogServerIP("-oProxyCommand=x");
        assertThrows(IllegalArgumentException.class, () -> handler.merge(unit, parsed));
        // A port that is not a number, as in "-p x", fails at parse time.
        assertThrows(ParseException.class, () -> parse(handler, "pipe {\n tunnel {\n  tunnel_cmd: ssh -p x -L 5140:127.0.0.1:4514 @h\n", new UnitUCTO()));
    }
}
