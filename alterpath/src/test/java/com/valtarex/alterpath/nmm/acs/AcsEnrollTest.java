/*
 * Runs enrol, de-enrol, indicator and version reads through the add-on's ConfigManagementInterface
 * against one appliance at ADDRESS, whose files the tests read and rewrite directly under its root
 * directory. start stores one avctUnit in the host repository, and every test passes a copy of
 * that map so the calls cannot change the shared one. Tests that rewrite appliance files put them
 * back, in finally where a failure could intervene, because the other tests read the same files
 * and none may rely on another having run first.
 */
package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.nmm.acs.controllers.VersionInformationController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J8-J11: enrolment and de-enrolment, the configuration-change indicators and the versions,
 * through the add-on's ConfigManagementInterface (and the versions card) on a unit in the
 * host's repository.
 */
public class AcsEnrollTest {

    private static final String ADDRESS = "127.0.0.96";

    private static ApplianceStandIn appliance;
    private static ConfigManagementInterface cmi;
    private static Map unit;

    @BeforeAll
    public static void start() throws Exception {
        appliance = StandIns.appliance(ADDRESS);
        cmi = StandIns.addOn().getConfigManagementInterface();
        unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctAddress", ADDRESS);
        unit.put("AvctName", "acs-enroll");
        unit.put("AvctType", "avctAcs48");
        // store returns the new element's AvctOid; keeping it in the map means every copy of the
        // map names the stored element.
        unit.put("AvctOid", StandIns.host().getRepositoryService().store(unit));
    }

    @AfterAll
    public static void stop() {
        appliance.stop();
    }

    private static String read(String path) throws IOException {
        // Paths are relative to the appliance root, for example etc/hostname, and bytes are
        // decoded with the platform's default charset.
        return new String(Files.readAllBytes(new File(appliance.getRoot(), path).toPath()));
    }

    private static void write(String path, String text) throws IOException {
        Files.write(new File(appliance.getRoot(), path).toPath(), text.getBytes());
    }

    private static X509Certificate applianceCertificate() throws Exception {
        // Parses the PEM held in etc/CA/cert.pem, so the tests compare certificates rather than
        // text.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(read("etc/CA/cert.pem").getBytes()));
    }

    /**
     * The avctEnroll form turns on every port with ssh as the protocol and port authentication,
     * and sets the authtype that ends up on each port's authtype line.
     */
    private static Map enrolConfiguration() {
        Map config = new HashMap();
        config.put("AvctClassification", "avctEnroll");
        config.put("enableAllPorts", "on");
        config.put("portProtocol", "ssh");
        config.put("portAuthentication", "on");
        config.put("authtype", "DSView/local");
        return config;
    }

    @Test
    public void enrolPushesTheConfigurationAndDeenrolTakesItBack() throws Exception {
        // enroll returns the attributes to merge into the unit: its new certificate and its
        // extended properties.
        Map enrolled = cmi.enroll(new HashMap(unit), enrolConfiguration());

        X509Certificate unitCertificate = (X509Certificate) enrolled.get("AvctUnitCertificate");
        // The returned certificate is the one now installed on the appliance, so the global one
        // was replaced there.
        assertEquals(unitCertificate, applianceCertificate());
        assertTrue(read("etc/CA/trusted.pem").length() > 0);
        assertEquals("true", ((Map) enrolled.get("AvctExtendedProperties")).get("avctSecureMode"));
        // this host's address as the appliance sees it, its SSH and syslog ports
        assertTrue(read("etc/adsap2.conf").contains("authserver 127.0.0.1"));
        assertTrue(read("etc/logpipe/logpipe.conf").contains("-p 4122 -L 5140:127.0.0.1:4514"));
        assertTrue(read("etc/daemon.d/logpipe.sh").contains("ENABLE=YES"));
        assertTrue(read("etc/event_notif.conf").contains("destination1=127.0.0.1"));
        String pslave = read("etc/portslave/pslave.conf");
        // all ports enabled: s5 had no line before
        assertTrue(pslave.matches("(?s).*s5\\.tty\\s+ttyS5.*s5\\.protocol\\s+socket_ssh.*"));
        assertTrue(pslave.matches("(?s).*s1\\.authtype\\s+DSView/local.*"));
        // The command log must end with saveconf, which runs after all the file edits above.
        assertTrue(read("var/log/standin.log").endsWith("/bin/saveconf \n"));

        // deenroll gets the unit merged with the enrol result, so it sees the unit's own
        // certificate.
        Map entity = new HashMap(unit);
        entity.putAll(enrolled);
        cmi.deenroll(entity);
        // After de-enrol the appliance holds the host's global certificate again, the authserver
        // and event destination lines are gone, and the port default is back to local.
        assertEquals(StandIns.host().getGlobalCertificate(), applianceCertificate());
        assertFalse(read("etc/adsap2.conf").contains("authserver 127.0.0.1"));
        assertFalse(read("etc/event_notif.conf").contains("destination1"));
        assertTrue(read("etc/portslave/pslave.conf").matches("(?s).*conf\\.authtype\\s+local.*"));
    }

    @Test
    public void aFailedSaveconfClearsTheCertificatesAgain() throws Exception {
        // The working script is kept so finally can put it back; otherwise every later enrol on
        // this appliance would fail.
        String saveconf = read("bin/saveconf");
        // The replacement writes to stderr and exits 1, so the final save fails after the
        // certificates were already pushed.
        write("bin/saveconf", "#!/bin/sh\necho no flash >&2\nexit 1\n");
        try {
            assertThrows(DSViewException.class, () -> cmi.enroll(new HashMap(unit), enrolConfiguration()));
            // Enrol must roll back: the appliance holds the global certificate again instead of a
            // unit certificate.
            assertEquals(StandIns.host().getGlobalCertificate(), applianceCertificate());
        }
        finally {
            write("bin/saveconf", saveconf);
        }
    }

    /**
     * Reads AvctNameChange from the avctRoot entry of the indicators, the value compared between
     * calls to detect a change.
     */
    private static String indicator() throws DSViewException {
        return (String) ((Map) cmi.getIndicators(new HashMap(unit)).get("avctRoot")).get("AvctNameChange");
    }

    @Test
    public void indicatorsChangeWithTheHostnameAndThePortConfiguration() throws Exception {
        String first = indicator();
        // An unchanged configuration gives the same value on a second call.
        assertEquals(first, indicator());
        String hostname = read("etc/hostname");
        write("etc/hostname", "renamed\n");
        // while a wizard runs on the unit, the last value is kept
        Environment.addInsideWizardProcess(ADDRESS);
        try {
            assertEquals(first, indicator());
        }
        finally {
            // Removed in finally; otherwise the address would stay marked and later reads would
            // keep returning the old value.
            Environment.removeInsideWizardProcess(ADDRESS);
        }
        // Outside the wizard the new hostname changes the value, and restoring the file gives back
        // the first value, so the value follows the content and not the time of the call.
        assertNotEquals(first, indicator());
        write("etc/hostname", hostname);
        assertEquals(first, indicator());

        String pslave = read("etc/portslave/pslave.conf");
        // Renaming a port alias in pslave.conf changes the value too.
        write("etc/portslave/pslave.conf", pslave.replace("server-01", "renamed-01"));
        assertNotEquals(first, indicator());
        // no protocol, alias or tty line at all is refused
        write("etc/portslave/pslave.conf", "conf.eth_ip " + ADDRESS + "\n");
        assertThrows(DSViewException.class, AcsEnrollTest::indicator);
        write("etc/portslave/pslave.conf", pslave);

        // A trap entity has no indicators: getIndicators returns an empty map.
        Map trap = new HashMap();
        trap.put("AvctClassification", "avctTrap");
        trap.put("AvctSpecificId", Integer.valueOf(1));
        assertTrue(cmi.getIndicators(trap).isEmpty());
    }

    @Test
    public void versionsOfFirmwareAndBootCode() throws Exception {
        // The result maps each requested group name to its data; only AvctVersions, with the
        // application and boot versions, is checked.
        Map versions = (Map) cmi.getData(new HashMap(unit), null, Arrays.asList("AvctVersions", "AvctOther")).get("AvctVersions");
        assertEquals("V_3.3.0-8 (stand-in)", versions.get("AvctVersionApp"));
        assertEquals("1.3.0 (stand-in)", versions.get("AvctVersionBoot"));

        // cd is taken before populateCard and read after it, so the card fills that same
        // ControllerData.
        VersionInformationController controller = (VersionInformationController) StandIns.screen("versions", new HashMap(unit));
        ControllerData cd = controller.getControllerData();
        controller.populateCard();
        Map rows = cd.getCardForm().getPropertyOptionsMap("versionsList");
        assertEquals("Bootcode", ((List) rows.get("index0")).get(0));
        // The cell values are trimmed before comparison; row index0 is the boot code and index1
        // the firmware.
        assertEquals("1.3.0 (stand-in)", ((String) ((List) rows.get("index0")).get(1)).trim());
        assertEquals("V_3.3.0-8 (stand-in)", ((String) ((List) rows.get("index1")).get(1)).trim());
    }
}
