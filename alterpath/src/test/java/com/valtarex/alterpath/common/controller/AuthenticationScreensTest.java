/*
 * Drives three authentication screens through the Cards helpers against one appliance started for
 * the class, and checks what each save writes into the appliance's files and what the card shows
 * when it is opened again. Before each refused save a test reads the file, and afterwards it
 * compares the file against that copy, so a failing save must leave it unchanged byte for byte.
 * The RADIUS test rewrites proc/bdinfo for a moment and restores it in a finally block, so later
 * tests see the original version.
 */
package com.valtarex.alterpath.common.controller;

import static com.valtarex.alterpath.common.controller.Cards.file;
import static com.valtarex.alterpath.common.controller.Cards.open;
import static com.valtarex.alterpath.common.controller.Cards.save;
import static com.valtarex.alterpath.common.controller.Cards.show;
import static com.valtarex.alterpath.common.controller.Cards.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J16 the authentication servers, J17 the RADIUS servers and J18 the authentication type, against
 * an appliance stand-in.
 */
public class AuthenticationScreensTest {

    /**
     * Each screen test class in this package uses its own address and so gets its own appliance.
     */
    private static final String IP = "127.0.0.102";
    private static ApplianceStandIn appliance;

    @BeforeAll
    static void start() throws Exception {
        // Runs before the appliance is created and before any screen is opened.
        StandIns.addOn();
        appliance = StandIns.appliance(IP);
    }

    @AfterAll
    static void stop() {
        appliance.stop();
    }

    @Test
    public void authenticationServersGoToAdsap2() throws Exception {
        BaseController servers = open("authenticationDSView", IP);
        ControllerData cd = save(servers, "ipaddress0", "127.0.0.21", "ipaddress1", "", "ipaddress2", "127.0.0.22");
        assertEquals(0, cd.getErrorCount());
        assertTrue(file(appliance, "etc/adsap2.conf").endsWith("\nauthserver 127.0.0.21,127.0.0.22,\n"));
        cd = show(open("authenticationDSView", IP));
        // The blank slot is closed up when the file is read back, so the second server now shows
        // in ipaddress1.
        assertEquals("127.0.0.22", value(cd, "ipaddress1"));

        // an address given twice and one that is none are refused, and nothing is written
        String adsap2 = file(appliance, "etc/adsap2.conf");
        cd = save(servers, "ipaddress0", "127.0.0.21", "ipaddress1", "127.0.0.21", "ipaddress2", "127.0.0.300");
        // There are three errors and one of them is on ipaddress2, where 300 is past 255, so two
        // fall on other fields.
        assertEquals(3, cd.getErrorCount());
        assertEquals(1, cd.getErrors("ipaddress2").size());
        assertEquals(adsap2, file(appliance, "etc/adsap2.conf"));
    }

    @Test
    public void radiusServersGoToRaddbAndOlderFirmwareHasNoCard() throws Exception {
        BaseController radius = open("authenticationRadius", IP);
        ControllerData cd = show(radius);
        assertEquals("", value(cd, "firstAuthServer"));
        // secondAccServer is not given, so only one acct line is expected.
        save(radius, "firstAuthServer", "127.0.0.31", "secondAuthServer", "fd00::32", "firstAccServer", "127.0.0.33",
                "secret", "s3cr", "timeout", "5", "retries", "2", "serviceType", "true");
        assertEquals(0, cd.getErrorCount());
        // Each line holds name, address, secret, timeout and retries. The auth lines carry a
        // trailing 1 for serviceType "true" and the acct line does not, and the IPv6 address is
        // written in brackets.
        assertTrue(file(appliance, "etc/raddb/server").endsWith(
                "\nauth1 127.0.0.31 s3cr 5 2 1\nauth2 [fd00::32] s3cr 5 2 1\nacct1 127.0.0.33 s3cr 5 2\n"));
        // an address that is none and a timeout that is no number are refused, and nothing is written
        String server = file(appliance, "etc/raddb/server");
        // Both faults are reported in one pass, each on its own field.
        cd = save(radius, "firstAuthServer", "127.0.0.300", "timeout", "seven");
        assertEquals(1, cd.getErrors("firstAuthServer").size());
        assertEquals(1, cd.getErrors("timeout").size());
        assertEquals(server, file(appliance, "etc/raddb/server"));
        // a server without a secret is refused, and nothing is written
        cd = save(radius, "firstAuthServer", "127.0.0.31", "timeout", "5", "secret", "");
        assertEquals(1, cd.getErrors("secret").size());
        assertEquals(server, file(appliance, "etc/raddb/server"));
        cd = show(open("authenticationRadius", IP));
        assertEquals("fd00::32", value(cd, "secondAuthServer"));
        assertEquals("true", value(cd, "serviceType"));

        File bdinfo = new File(appliance.getRoot(), "proc/bdinfo");
        String version = file(appliance, "proc/bdinfo");
        try {
            // Only the version token in bdinfo changes. With the lower version the screen shows a
            // not-supported card instead of the RADIUS form.
            Files.write(bdinfo.toPath(), version.replace("V_3.3.0-8", "V_3.2.0-1").getBytes("ISO-8859-1"));
            assertTrue(show(open("authenticationRadius", IP)).getCardId()
                    .startsWith("radiusConfigurationIsNotSupported"));
        } finally {
            // Restores the file whether or not the assertion passed, because every test in the
            // class shares the appliance.
            Files.write(bdinfo.toPath(), version.getBytes("ISO-8859-1"));
        }
    }

    @Test
    public void authenticationTypeGoesToPslave() throws Exception {
        BaseController type = open("authenticationType", IP);
        ControllerData cd = show(type);
        // "local" is the type read from the appliance before any save.
        assertEquals("local", value(cd, "enable"));
        assertTrue(cd.getCardForm().getPropertyOptionsMap("enable").containsKey("radius"));
        save(type, "enable", "radius");
        assertEquals(0, cd.getErrorCount());
        // The (?s) flag lets .* cross line ends, so the setting may sit anywhere in pslave.conf as
        // long as it is on a line of its own.
        assertTrue(file(appliance, "etc/portslave/pslave.conf").matches("(?s).*\nconf.authtype\\s+radius\n.*"));
        assertEquals("radius", value(show(open("authenticationType", IP)), "enable"));
    }
}
