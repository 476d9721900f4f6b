package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;

/**
 * J35-J37 and J39: tools, unit, port and outlet status (firmware 3.3.0 and an older one), status
 * from traps, through the add-on's interfaces against appliance stand-ins.
 */
public class AcsStatusTest {

    /**
     * Path prefix of the power unit chained on port 4; outlet n is the prefix plus
     * "n,avctPower,n", so outlet 8 is ...PM1|8,avctPower,8.
     */
    private static final String PORT4_OUTLET = "avctRoot|4,avctSpc,pmsInDaisyChain__SerialPort4__PM1|";

    private static NmmAddOnInterface addOn;
    private static ApplianceStandIn current;
    private static ApplianceStandIn older;
    private static Map unit;
    private static Map olderUnit;

    @BeforeAll
    public static void setUp() throws Exception {
        addOn = StandIns.addOn();
        current = StandIns.appliance("127.0.0.121");
        older = StandIns.appliance("127.0.0.122");
        Path bdinfo = new File(older.getRoot(), "proc/bdinfo").toPath();
        // The version is edited before discovery, so the second unit is discovered as the older
        // firmware.
        Files.writeString(bdinfo, Files.readString(bdinfo).replace("V_3.3.0-8", "V_3.2.0-5"));
        unit = AcsOperationsTest.discovered(addOn, "127.0.0.121");
        olderUnit = AcsOperationsTest.discovered(addOn, "127.0.0.122");
    }

    @AfterAll
    public static void tearDown() {
        current.stop();
        older.stop();
    }

    @Test
    public void unitPortAndOutletStatusOnBothFirmwarePaths() throws Exception {
        for (Map polled : Arrays.asList(unit, olderUnit)) {
            Map status = addOn.getFaultManagementInterface().getStatusInformation(polled);
            assertEquals("avctResponding", state(status, "avctRoot", "AvctOperationalStatus"));
            // ttyS1 has a session, ttyS3 none, ttyS5 is not configured
            assertEquals(Map.of("avctSerial", "avctActive"), state(status, "avctRoot|1,avctSerial,ttyS1", "avctSessionStatus"));
            assertEquals(Map.of("avctSerial", "avctIdle"), state(status, "avctRoot|3,avctSerial,ttyS3", "avctSessionStatus"));
            assertEquals("avctNotResponding", state(status, "avctRoot|5,avctSerial,ttyS5", "AvctOperationalStatus"));
            assertEquals("avctOn", state(status, PORT4_OUTLET + "8,avctPower,8", "AvctPowerStatus"));
        }
        // the port protocols reach the repository on a thread of their own
        Map stored = null;
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            stored = unitInRepository(unit);
            // portProtocols is a string that Utils.stringToMap parses into port to protocol.
            String protocols = (String) ((Map) stored.get("AvctExtendedProperties")).get("portProtocols");
            if (protocols != null && "ipdu".equals(Utils.stringToMap(protocols).get("ttyS4")))
                break;
        }
        Map protocols = Utils.stringToMap((String) ((Map) stored.get("AvctExtendedProperties")).get("portProtocols"));
        assertEquals("ipdu", protocols.get("ttyS4"));
        assertEquals("socket_ssh", protocols.get("ttyS1"));
    }

    @Test
    public void outletPowerOfGivenConnectionsOnBothFirmwarePaths() throws Exception {
        for (ApplianceStandIn appliance : Arrays.asList(current, older)) {
            Path outlets = new File(appliance.getRoot(), "var/run/standin/outlets").toPath();
            // In multiline mode, only lines starting "i4A 5 " have status=ON turned to OFF, on
            // both appliances: outlet 5 off, outlet 3 still on.
            Files.writeString(outlets, Files.readString(outlets).replaceAll("(?m)^(i4A 5 .*)status=ON", "$1status=OFF"));
        }
        List connections = Arrays.asList(PORT4_OUTLET + "3,avctPower,3", PORT4_OUTLET + "5,avctPower,5");
        for (Map polled : Arrays.asList(unit, olderUnit)) {
            // Given a list of connections, the reply holds just those two paths.
            Map status = addOn.getFaultManagementInterface().getStatusInformation(polled, connections);
            assertEquals(2, status.size());
            assertEquals("avctOn", state(status, PORT4_OUTLET + "3,avctPower,3", "AvctPowerStatus"));
            assertEquals("avctOff", state(status, PORT4_OUTLET + "5,avctPower,5", "AvctPowerStatus"));
        }
    }

    @Test
    public void aWizardOnTheUnitGetsTheLastStatusPolled() throws Exception {
        FaultManagementInterface fmi = addOn.getFaultManagementInterface();
        String outlet7 = PORT4_OUTLET + "7,avctPower,7";
        assertEquals("avctOn", state(fmi.getStatusInformation(unit), outlet7, "AvctPowerStatus"));
        Path outlets = new File(current.getRoot(), "var/run/standin/outlets").toPath();
        // Outlet 7 is switched off after a first poll read it on; while the address is registered
        // as inside a wizard, the poll still answers on, the last status polled.
        Files.writeString(outlets, Files.readString(outlets).replaceAll("(?m)^(i4A 7 .*)status=ON", "$1status=OFF"));
        Environment.addInsideWizardProcess("127.0.0.121");
        try {
            assertEquals("avctOn", state(fmi.getStatusInformation(unit), outlet7, "AvctPowerStatus"));
        }
        finally {
            // finally removes the registration even on failure, so later polls of this unit are
            // not left on the old status.
            Environment.removeInsideWizardProcess("127.0.0.121");
        }
        // Outside the wizard a fresh poll sees the outlet off.
        assertEquals("avctOff", state(fmi.getStatusInformation(unit), outlet7, "AvctPowerStatus"));
    }

    @Test
    public void statusFromTraps() throws Exception {
        FaultManagementInterface fmi = addOn.getFaultManagementInterface();
        // Bindings and maxPort stay the same; only AvctSpecificId changes between calls, through
        // withId.
        Map bindings = new HashMap();
        bindings.put(".1.3.6.1.4.1.2925.4.6.3", "4");
        bindings.put(".1.3.6.1.4.1.2925.4.6.10", "1");
        bindings.put(".1.3.6.1.4.1.2925.4.6.11", "3");
        Map trap = new HashMap();
        trap.put("AvctClassification", "avctTrap");
        trap.put("AvctUnit", unit);
        trap.put("AvctSnmpVarBindings", bindings);
        trap.put("AvctExtendedProperties", new HashMap(Map.of("maxPort", "2")));

        // Event 1 gives the unit not responding and ports 1 and 2, up to maxPort, not available:
        // three entries in all.
        Map status = fmi.getStatusInformation(withId(trap, 1));
        assertEquals("avctNotResponding", state(status, "avctRoot", "AvctOperationalStatus"));
        assertEquals("avctNotAvailable", state(status, "avctRoot|1,avctSerial,ttyS1", "AvctOperationalStatus"));
        assertEquals("avctNotAvailable", state(status, "avctRoot|2,avctSerial,ttyS2", "AvctOperationalStatus"));
        assertEquals(3, status.size());
        // sessions active (2) and idle (3) reach the unit's entry
        assertEquals(Map.of("avctSerial", "avctActive"), state(fmi.getStatusInformation(withId(trap, 2)), "avctRoot", "avctSessionStatus"));
        assertEquals(Map.of("avctSerial", "avctIdle"), state(fmi.getStatusInformation(withId(trap, 3)), "avctRoot", "avctSessionStatus"));

        // Event 5 gives ttyS4 an active session, and event 10 marks it not responding.
        status = fmi.getStatusInformation(withId(trap, 5));
        assertEquals(Map.of("avctSerial", "avctActive"), state(status, "avctRoot|4,avctSerial,ttyS4", "avctSessionStatus"));
        assertEquals("avctNotResponding", state(fmi.getStatusInformation(withId(trap, 10)), "avctRoot|4,avctSerial,ttyS4", "AvctOperationalStatus"));
        // an outlet's path comes from the connections in the repository
        assertEquals("avctOff", state(fmi.getStatusInformation(withId(trap, 37)), PORT4_OUTLET + "3,avctPower,3", "AvctPowerStatus"));
        // an event without status only reports the unit
        status = fmi.getStatusInformation(withId(trap, 23));
        // Event 23 leaves only the unit's entry, with power on.
        assertEquals(1, status.size());
        assertEquals("avctOn", state(status, "avctRoot", "AvctPowerStatus"));

        assertTrue(fmi.getConfigurableTraps(unit).isEmpty());
    }

    @Test
    public void toolsOfTheApplianceAndOfASerialTarget() throws Exception {
        ToolInterface ti = addOn.getToolInterface();
        List tools = new ArrayList();
        for (Iterator i = ti.getToolList(unit, unit).iterator(); i.hasNext();)
            tools.add(((Map) i.next()).get("avctTool"));
        // The unit's tools come in this order: managePowerDevicesTool, flashUpdateTool, then SSH.
        assertEquals(Arrays.asList("managePowerDevicesTool", "flashUpdateTool", "SSH"), tools);

        Map port1 = connection(unit, "ttyS1");
        Map target = targetOf(port1);
        // The target on ttyS1 gets avctSerial as its first tool.
        List serial = ti.getToolList(unit, target);
        assertEquals("avctSerial", ((Map) serial.get(0)).get("avctTool"));
        // a power unit's port has no viewer
        assertTrue(ti.getToolList(unit, targetOf(connection(unit, "pmsInDaisyChain__SerialPort4__PM1"))).isEmpty());

        Map controller = new HashMap(unit);
        // The controller copy carries ttyS1 as its Z connection, which pre-authorisation for user
        // joe needs; the reply gives no error, serial channel port 22, a certificate for CN=joe,
        // OU=ttyS1, and a key pair.
        controller.put("AvctZConnections", new ArrayList(Arrays.asList(port1)));
        Map properties = new HashMap();
        properties.put("AvctClassification", "avctToolSetup");
        properties.put("avctToolSetup", "avctToolSetupPreAuth");
        properties.put("avctToolSetupUser", "joe");
        Map reply = ti.performToolSetup(controller, target, properties);
        assertEquals("avctNoError", reply.get("avctSessionStatus"));
        assertEquals(Integer.valueOf(22), ((Map) ((Map) reply.get("avctSessionChannel")).get("avctSessionChannelSerial")).get("avctSessionChannelPort"));
        X509Certificate cert = (X509Certificate) reply.get("avctToolSetupReplyCert");
        assertEquals("CN=joe, OU=ttyS1", cert.getSubjectX500Principal().getName("RFC1779"));
        // verify throws unless the certificate was signed with the host certificate's key, so no
        // assertion is needed.
        cert.verify(StandIns.host().getCertificate().getPublicKey());
        KeyPair keys = (KeyPair) reply.get("avctToolSetupReplyKeyPair");
        // Signing bytes {1, 2} with the private key and verifying with the public one shows the
        // two keys form a pair.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(new byte[] { 1, 2 });
        byte[] signature = signer.sign();
        signer.initVerify(keys.getPublic());
        signer.update(new byte[] { 1, 2 });
        assertTrue(signer.verify(signature));

        // without the port of the session there is nothing to pre-authorise
        controller.put("AvctZConnections", new ArrayList());
        assertEquals("avctUnavailable", ti.performToolSetup(controller, target, properties).get("avctSessionStatus"));
        assertNull(ti.performToolSetup(controller, target, new HashMap()).get("avctSessionStatus"));
    }

    private static Map withId(Map trap, int id) {
        // The trap map is changed in place and returned, so every call shares one map.
        trap.put("AvctSpecificId", Integer.valueOf(id));
        return trap;
    }

    private static Object state(Map status, String path, String key) {
        // A path missing from the reply fails with NullPointerException rather than an assertion
        // message.
        return ((Map) status.get(path)).get(key);
    }

    private static Map unitInRepository(Map unit) throws Exception {
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", "avctUnit");
        query.put("AvctQueryAttributes", new HashMap(Map.of("AvctOid", unit.get("AvctOid"))));
        return StandIns.host().getRepositoryService().getElement(query);
    }

    /** The unit's connection with that identifier, from the repository. */
    static Map connection(Map unit, String identifier) throws Exception {
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", "avctConnection");
        // The connection is matched on its A end, the unit, and its identifier, such as ttyS1.
        query.put("AvctQueryAttributes", new HashMap(Map.of("AvctAEnd", unit, "AvctIdentifier", identifier)));
        return StandIns.host().getRepositoryService().getElement(query);
    }

    /** The target at the connection's Z end, with its A-side connections as the host gives them. */
    static Map targetOf(Map connection) {
        // The Z end is copied, so adding AvctAConnections leaves the connection's own Z-end map
        // unchanged.
        Map target = new HashMap((Map) connection.get("AvctZEnd"));
        target.put("AvctAConnections", new ArrayList(Arrays.asList(connection)));
        return target;
    }
}
