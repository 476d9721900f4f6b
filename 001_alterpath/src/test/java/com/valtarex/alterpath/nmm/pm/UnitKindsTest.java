package com.valtarex.alterpath.nmm.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.pm.controllers.PowerWizardController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J59, J60: TS, KVM and OnSite units (appliance stand-ins of each kind) through the shared code
 * that picks their facades by unit type.
 */
public class UnitKindsTest {

    private static final String TS = "127.0.0.170";
    private static final String KVM = "127.0.0.171";
    private static final String ONSITE = "127.0.0.172";

    private static ApplianceStandIn ts;
    private static ApplianceStandIn kvm;
    private static ApplianceStandIn onsite;

    @BeforeAll
    static void start() throws Exception {
        StandIns.addOn();
        ts = appliance(TS, "ts");
        kvm = appliance(KVM, "kvm");
        onsite = appliance(ONSITE, "onsite");
    }

    @AfterAll
    static void stop() {
        SSHSessionFactory.getInstance().closeAllConnectionsTo(TS);
        ts.stop();
        SSHSessionFactory.getInstance().closeAllConnectionsTo(KVM);
        kvm.stop();
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ONSITE);
        onsite.stop();
    }

    private static ApplianceStandIn appliance(String address, String kind) throws Exception {
        ApplianceStandIn a = new ApplianceStandIn(address, StandIns.host().getGlobalCertificate(), StandIns.host().getGlobalPrivateKey());
        a.setKind(kind);
        a.start();
        return a;
    }

    private static Map unit(String address, String type) {
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctType", type);
        unit.put("AvctAddress", address);
        return unit;
    }

    private static ControllerData wizard(Map unit, String port, String type) {
        ControllerData cd = new ControllerData("powerWizard", "Power", Arrays.asList("powerAction", "powerAddOptions", "powerRemove"));
        cd.setControllerEntityMap(unit);
        cd.getDeckForm().setPropertyValue("portsRemove", port);
        cd.getDeckForm().setPropertyValue("portsAdd", port);
        cd.getDeckForm().setPropertyValue("types", type);
        cd.beginRequest("next");
        return cd;
    }

    @Test
    public void tsPduRemovedAndAddedThroughThePowerWizard() throws Exception {
        Map unit = unit(TS, "avctTs1000");
        StandIns.host().getRepositoryService().store(unit);
        PowerWizardController c = new PowerWizardController();
        c.setControllerData(wizard(unit, "4", "Cyclades"));
        c.executeOnPowerRemove();
        assertEquals("socket_ssh", lastValue(pslave(ts), "s4.protocol"));
        assertTrue((" " + ports(TS) + " ").contains(" 4:avctSerial:127.0.0.170P4 "), ports(TS));

        c.setControllerData(wizard(unit, "4", "Cyclades"));
        c.executeOnPowerAddOptions();
        assertEquals("ipdu", lastValue(pslave(ts), "s4.protocol"));
        assertTrue((" " + ports(TS) + " ").contains(" 4:avctSpc:127.0.0.170P4-PM1 "), ports(TS));
    }

    @Test
    public void kvmPduRemovedAndAddedThroughThePowerWizard() throws Exception {
        Map unit = unit(KVM, "avctKvmNet16");
        StandIns.host().getRepositoryService().store(unit);
        PowerWizardController c = new PowerWizardController();
        c.setControllerData(wizard(unit, "1", "Cyclades"));
        c.executeOnPowerRemove();
        // a KVM unit keeps the ipdu protocol and disables the port (no tty line)
        assertEquals("ipdu", lastValue(pslave(kvm), "s1.protocol"));
        assertEquals(null, lastValue(pslave(kvm), "s1.tty"));
        assertEquals("3:avctKvm:127.0.0.171K3 2:avctKvm:127.0.0.171K2 1:avctKvm:web-01 1:avctSpc:aux-01", ports(KVM));

        c.setControllerData(wizard(unit, "1", "Cyclades"));
        c.executeOnPowerAddOptions();
        assertEquals("ttyS1", lastValue(pslave(kvm), "s1.tty"));
        assertEquals("3:avctKvm:127.0.0.171K3 2:avctKvm:127.0.0.171K2 1:avctKvm:web-01 1:avctSpc:aux-01", ports(KVM));
    }

    @Test
    public void onSitePduRemovedAndAddedThroughThePowerWizard() throws Exception {
        Map unit = unit(ONSITE, "avctOnSite441");
        StandIns.host().getRepositoryService().store(unit);
        PowerWizardController c = new PowerWizardController();
        c.setControllerData(wizard(unit, "4", "Cyclades"));
        c.executeOnPowerRemove();
        assertTrue((" " + ports(ONSITE) + " ").contains(" 4:avctSerial:00-00-ACS04 "), ports(ONSITE));
        assertTrue((" " + ports(ONSITE) + " ").contains(" 1:avctKvm:web-01 "), ports(ONSITE));

        c.setControllerData(wizard(unit, "4", "Cyclades"));
        c.executeOnPowerAddOptions();
        assertTrue((" " + ports(ONSITE) + " ").contains(" 4:avctSpc:00-00-ACS04-PM "), ports(ONSITE));
    }

    private static Map query(String classification) {
        Map q = new HashMap();
        q.put("AvctClassification", "avctQueryFilter");
        q.put("AvctQueryClassification", classification);
        return q;
    }

    /** The value of the last "key value" line of the key. */
    private static String lastValue(String text, String key) {
        String value = null;
        for (String line : text.split("\n")) {
            String[] kv = line.trim().split("\\s+", 2);
            if (kv[0].equals(key)) {
                value = kv.length > 1 ? kv[1] : "";
            }
        }
        return value;
    }

    /** port:type:name of the connections of the unit at the address, from the host's repository. */
    private static String ports(String address) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object o : StandIns.host().getRepositoryService().getElements(query("avctConnection"))) {
            Map c = (Map) o;
            if (address.equals(((Map) c.get("AvctAEnd")).get("AvctAddress"))) {
                b.append(c.get("AvctAEndPort")).append(':').append(c.get("AvctType")).append(':').append(((Map) c.get("AvctZEnd")).get("AvctName")).append(' ');
            }
        }
        return b.toString().trim();
    }

    private static String pslave(ApplianceStandIn a) throws Exception {
        return new String(Files.readAllBytes(new File(a.getRoot(), "etc/portslave/pslave.conf").toPath()));
    }
}
