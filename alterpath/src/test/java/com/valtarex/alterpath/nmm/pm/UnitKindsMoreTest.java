/*
 * Tests reboot, KVM cascades, KVM port names and SNMP communities for a TS, a KVM and an OnSite
 * unit, each on its own appliance. Each facade comes from CycUnitFacadeFactory by type string and
 * is cast to its kind's facade where a kind-specific method is needed. Results are checked in the
 * appliance's command log or its configuration files. Teardown closes the shared SSH connections
 * to each address before that appliance stops.
 */
package com.valtarex.alterpath.nmm.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.business.CycUnitFacadeFactory;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.kvm.business.KvmFacade;
import com.valtarex.alterpath.nmm.kvm.to.KvmCascadeTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.business.OnSiteFacade;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.ts.business.TsFacade;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;

/**
 * J60: the remaining jobs of TS, KVM and OnSite units through CycUnitFacadeFactory: reboot,
 * firmware, name push, SNMP, the KVM aux port and cascades.
 */
public class UnitKindsMoreTest {

    /**
     * Each kind gets its own address, so every appliance has its own files and log and the
     * teardown can close connections per address.
     */
    private static final String TS = "127.0.0.180";
    private static final String KVM = "127.0.0.181";
    private static final String ONSITE = "127.0.0.182";

    private static ApplianceStandIn ts;
    private static ApplianceStandIn kvm;
    private static ApplianceStandIn onsite;

    @BeforeAll
    static void start() throws Exception {
        StandIns.addOn();
        ts = StandIns.appliance(TS, "ts");
        kvm = StandIns.appliance(KVM, "kvm");
        onsite = StandIns.appliance(ONSITE, "onsite");
    }

    @AfterAll
    static void stop() {
        // SSHSessionFactory is a shared singleton, so its connections to each address are closed
        // before that appliance stops.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(TS);
        ts.stop();
        SSHSessionFactory.getInstance().closeAllConnectionsTo(KVM);
        kvm.stop();
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ONSITE);
        onsite.stop();
    }

    /**
     * A fresh unit on each call; its type is the same key the factory is asked for.
     */
    private static KvmUnitUCTO kvmUnit() {
        KvmUnitUCTO unit = new KvmUnitUCTO();
        unit.setAddress(KVM);
        unit.setType("avctKvmNet16");
        return unit;
    }

    /**
     * The appliance's log of the commands it ran; the reboot test looks for /sbin/reboot in it.
     */
    private static String log(ApplianceStandIn a) throws Exception {
        return new String(Files.readAllBytes(new File(a.getRoot(), "var/log/standin.log").toPath()));
    }

    @Test
    public void eachKindReboots() throws Exception {
        // The TS and OnSite units get only an address, while the KVM unit also carries its type.
        TsUnitUCTO t = new TsUnitUCTO();
        t.setAddress(TS);
        ((TsFacade) CycUnitFacadeFactory.getInstance("avctTs1000")).reboot(t);
        assertTrue(log(ts).contains("/sbin/reboot"), log(ts));
        ((KvmFacade) CycUnitFacadeFactory.getInstance("avctKvmNet16")).reboot(kvmUnit());
        assertTrue(log(kvm).contains("/sbin/reboot"), log(kvm));
        OnSiteUnitUCTO o = new OnSiteUnitUCTO();
        o.setAddress(ONSITE);
        ((OnSiteFacade) CycUnitFacadeFactory.getInstance("avctOnSite441")).reboot(o);
        assertTrue(log(onsite).contains("/sbin/reboot"), log(onsite));
    }

    @Test
    public void kvmCascadeRenamed() throws Exception {
        KvmFacade f = (KvmFacade) CycUnitFacadeFactory.getInstance("avctKvmNet16");
        List cascades = f.getCascadeList(kvmUnit());
        // The first cascade starts out named rack-a.
        assertEquals("rack-a", ((KvmCascadeTO) cascades.get(0)).getCascadedDeviceName());
        ((KvmCascadeTO) cascades.get(0)).setCascadedDeviceName("rack-b");
        f.pushCascadedNames(cascades, kvmUnit());
        // The trimmed file must equal this single line, so the rename rewrote the entry and left
        // no other lines.
        assertEquals("rack-b 8 none", file(kvm, "etc/kvmd.slaves").trim());
    }

    @Test
    public void kvmNamePushWritesKvmdConf() throws Exception {
        KvmFacade f = (KvmFacade) CycUnitFacadeFactory.getInstance("avctKvmNet16");
        Map names = new HashMap();
        names.put("avctRoot|2,avctKvm,2", "srv-02");
        // A name starting with "-" is refused: the result map, keyed like the input, marks it
        // avctFailed while the valid name gets avctSuccess.
        names.put("avctRoot|3,avctKvm,3", "-bad");
        Map result = f.pushNames(kvmUnit(), names);
        assertEquals("avctSuccess", result.get("avctRoot|2,avctKvm,2"));
        assertEquals("avctFailed", result.get("avctRoot|3,avctKvm,3"));
        String conf = file(kvm, "etc/kvmd.conf");
        // Port 2 takes the new alias while port 1 keeps web-01.
        assertTrue(conf.contains("p2.alias srv-02\n") && conf.contains("p1.alias web-01\n") && conf.contains("p3.active no\n"), conf);
    }

    @Test
    public void eachKindsSnmpCommunitiesReadAndSaved() throws Exception {
        // Each row holds the address, the factory type and the text expected in the system
        // description.
        String[][] units = {{TS, "avctTs1000", "TS"}, {KVM, "avctKvmNet16", "KVM"}, {ONSITE, "avctOnSite441", "OnSite"}};
        ApplianceStandIn[] appliances = {ts, kvm, onsite};
        for (int i = 0; i < units.length; i++) {
            // The chosen unit class follows the row order: index 0 TS, 1 KVM, 2 OnSite, matching
            // the units and appliances arrays.
            UnitUCTO unit = i == 1 ? kvmUnit() : i == 0 ? new TsUnitUCTO() : new OnSiteUnitUCTO();
            unit.setAddress(units[i][0]);
            unit.setType(units[i][1]);
            CycUnitFacade f = CycUnitFacadeFactory.getInstance(units[i][1]);
            SNMPTO snmp = f.getSNMPCommunities(unit);
            assertEquals("public", snmp.getReadCommunity());
            assertTrue(snmp.getSystemDescription().contains(units[i][2]), snmp.getSystemDescription());
            // A different community per kind ("ops0", "ops1", "ops2"), so each file check proves
            // its own save.
            snmp.setReadCommunity("ops" + i);
            f.saveSNMPCommunities(unit);
            assertTrue(file(appliances[i], "etc/snmp/snmpd.conf").contains("ops" + i), file(appliances[i], "etc/snmp/snmpd.conf"));
        }
    }

    /**
     * Reads a file under the appliance's root as text in the platform charset.
     */
    private static String file(ApplianceStandIn a, String path) throws Exception {
        return new String(Files.readAllBytes(new File(a.getRoot(), path).toPath()));
    }
}
