/*
 * Checks that TS, KVM, OnSite and ACS units, each served by its own appliance on a loopback
 * address, are handled by the code that picks facades and transfer objects from the unit type. The
 * four appliances are static, started once in start and stopped in stop, so the tests share them,
 * the SSH sessions and the host's repository. Results are read back in two places: each
 * appliance's pslave.conf on disk, through pslave and lastValue, and the connections held in the
 * host's repository, through ports. The wizard tests call wizard, which fills the controller's
 * form and begins the "next" request, and only then call the execute method for the card.
 */
package com.valtarex.alterpath.nmm.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.business.ConnectionFacadeFactory;
import com.valtarex.alterpath.common.business.CycUnitFacadeFactory;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.CycUnitUCTOFactory;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.session.SessionUCTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.kvm.business.KvmConnectionFacade;
import com.valtarex.alterpath.nmm.kvm.business.KvmFacade;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.business.OnSiteFacade;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.to.SensorsTO;
import com.valtarex.alterpath.nmm.ts.business.TsFacade;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;
import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.pm.controllers.PowerWizardController;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J59, J60: TS, KVM and OnSite units (appliance stand-ins of each kind) through the shared code
 * that picks their facades by unit type: the power wizard's add and remove, and each kind's own
 * jobs through CycUnitFacadeFactory.
 */
public class UnitKindsTest {

    /**
     * Each unit has its own address because ports() filters the shared repository by the A end's
     * address, and the exact-match assertions on ports(KVM) hold only if no other test's
     * connections carry that address.
     */
    private static final String TS = "127.0.0.170";
    private static final String KVM = "127.0.0.171";
    private static final String ONSITE = "127.0.0.172";
    private static final String ACS = "127.0.0.173";

    private static ApplianceStandIn ts;
    private static ApplianceStandIn kvm;
    private static ApplianceStandIn onsite;
    private static ApplianceStandIn acs;

    @BeforeAll
    static void start() throws Exception {
        StandIns.addOn();
        ts = StandIns.appliance(TS, "ts");
        kvm = StandIns.appliance(KVM, "kvm");
        onsite = StandIns.appliance(ONSITE, "onsite");
        acs = StandIns.appliance(ACS, null);
    }

    @AfterAll
    static void stop() {
        // SSHSessionFactory.getInstance() outlives this class, so the sessions to each address are
        // closed before the appliance behind that address is stopped.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(TS);
        ts.stop();
        SSHSessionFactory.getInstance().closeAllConnectionsTo(KVM);
        kvm.stop();
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ONSITE);
        onsite.stop();
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ACS);
        acs.stop();
    }

    /**
     * A raw repository record for the unit. AvctType is the value the factories choose by, and
     * AvctAddress ties the unit to its appliance.
     */
    private static Map unit(String address, String type) {
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctType", type);
        unit.put("AvctAddress", address);
        return unit;
    }

    /** The power wizard as the host opens it on the unit, on the card that removes or adds. */
    private static PowerWizardController wizard(Map unit, String card, String port, String type) throws Exception {
        // The card id and the deck form values must be set before beginRequest("next"), so that
        // the request sees them. Both portsRemove and portsAdd get the same port, which lets one
        // helper open either card.
        PowerWizardController wizard = (PowerWizardController) StandIns.screen("managePowerDevicesTool", unit);
        ControllerData cd = wizard.getControllerData();
        cd.setCardId(card);
        cd.getDeckForm().setPropertyValue("portsRemove", port);
        cd.getDeckForm().setPropertyValue("portsAdd", port);
        cd.getDeckForm().setPropertyValue("types", type);
        cd.beginRequest("next");
        return wizard;
    }

    @Test
    public void tsPduRemovedAndAddedThroughThePowerWizard() throws Exception {
        Map unit = unit(TS, "avctTs1000");
        StandIns.host().getRepositoryService().store(unit);
        wizard(unit, "powerRemove", "4", "Cyclades").executeOnPowerRemove();
        // Removing the PDU switches s4 back to socket_ssh. The repository then shows port 4 as a
        // plain serial connection named after the address plus "P4".
        assertEquals("socket_ssh", lastValue(pslave(ts), "s4.protocol"));
        assertTrue((" " + ports(TS) + " ").contains(" 4:avctSerial:127.0.0.170P4 "), ports(TS));

        PowerWizardController c = wizard(unit, "powerAddOptions", "4", "Cyclades");

        c.executeOnPowerAddOptions();
        assertEquals("ipdu", lastValue(pslave(ts), "s4.protocol"));
        // Adding the PDU again turns the connection's type to avctSpc and appends "-PM1" to the
        // name it had after the removal.
        assertTrue((" " + ports(TS) + " ").contains(" 4:avctSpc:127.0.0.170P4-PM1 "), ports(TS));
        assertEquals("powerAddFinish", PowerWizardJobsTest.finish(c));
    }

    @Test
    public void kvmPduRemovedAndAddedThroughThePowerWizard() throws Exception {
        Map unit = unit(KVM, "avctKvmNet16");
        StandIns.host().getRepositoryService().store(unit);
        // the port's own parity, which the rewrites of pslave.conf keep
        Files.write(new File(kvm.getRoot(), "etc/portslave/pslave.conf").toPath(), "s1.parity even\n".getBytes(), StandardOpenOption.APPEND);
        wizard(unit, "powerRemove", "1", "Cyclades").executeOnPowerRemove();
        assertEquals("even", lastValue(pslave(kvm), "s1.parity"));
        // a KVM unit keeps the ipdu protocol and disables the port (no tty line)
        assertEquals("ipdu", lastValue(pslave(kvm), "s1.protocol"));
        // lastValue gives null only when no line starts with the key, so this asserts that the
        // s1.tty line is gone, not that it is empty.
        assertEquals(null, lastValue(pslave(kvm), "s1.tty"));
        // Exact equality in the order getElements returns. The KVM port 1 and the PDU on serial
        // port 1 share port number 1 and differ only by type. The PDU keeps the name aux-01,
        // unlike the TS, whose removed PDU was renamed to address plus "P4".
        assertEquals("3:avctKvm:127.0.0.171K3 2:avctKvm:127.0.0.171K2 1:avctKvm:web-01 1:avctSpc:aux-01", ports(KVM));

        PowerWizardController c = wizard(unit, "powerAddOptions", "1", "Cyclades");

        c.executeOnPowerAddOptions();
        assertEquals("ttyS1", lastValue(pslave(kvm), "s1.tty"));
        assertEquals("even", lastValue(pslave(kvm), "s1.parity"));
        assertEquals("3:avctKvm:127.0.0.171K3 2:avctKvm:127.0.0.171K2 1:avctKvm:web-01 1:avctSpc:aux-01-PM1", ports(KVM));
        assertEquals("powerAddFinish", PowerWizardJobsTest.finish(c));
    }

    @Test
    public void onSitePduRemovedAndAddedThroughThePowerWizard() throws Exception {
        Map unit = unit(ONSITE, "avctOnSite441");
        StandIns.host().getRepositoryService().store(unit);
        wizard(unit, "powerRemove", "4", "Cyclades").executeOnPowerRemove();
        assertTrue((" " + ports(ONSITE) + " ").contains(" 4:avctSerial:pdu-04 "), ports(ONSITE));
        assertTrue((" " + ports(ONSITE) + " ").contains(" 1:avctKvm:web-01 "), ports(ONSITE));

        PowerWizardController c = wizard(unit, "powerAddOptions", "4", "Cyclades");

        c.executeOnPowerAddOptions();
        // The trailing space in the pattern pins the name to exactly "pdu-04-PM", with no number
        // after it, unlike the TS and KVM names ending in "-PM1".
        assertTrue((" " + ports(ONSITE) + " ").contains(" 4:avctSpc:pdu-04-PM "), ports(ONSITE));
        assertEquals("powerAddFinish", PowerWizardJobsTest.finish(c));
    }

    @Test
    public void tsJobsThroughTheFactories() throws Exception {
        // The UCTO is built directly because CycUnitUCTOFactory gives null for avctTs1000, as
        // factoriesPickByTypeSubstring asserts.
        TsUnitUCTO unit = new TsUnitUCTO();
        unit.setAddress(TS);
        unit.setType("avctTs1000");
        TsFacade facade = (TsFacade) CycUnitFacadeFactory.getInstance("avctTs1000");
        assertEquals("TS HWTS1000 SWV_2.3.1 (stand-in)", facade.getUnitInformation(unit).getDescription().trim());
        // getUnitInformation also fills the connection list of the unit that is passed in, so this
        // count is taken before getStatus runs.
        assertEquals(16, unit.getConnectionList().size());
        assertEquals("V_2.3.1 (stand-in)", facade.getVersionInfo(unit).getFirmwareVersion().trim());
        assertEquals(16, facade.getStatus(unit).getConnectionList().size());
    }

    @Test
    public void kvmJobsThroughTheFactories() throws Exception {
        // Built directly for the same reason as the TS unit: CycUnitUCTOFactory gives null for
        // avctKvmNet16.
        KvmUnitUCTO unit = new KvmUnitUCTO();
        unit.setAddress(KVM);
        unit.setType("avctKvmNet16");
        KvmFacade facade = (KvmFacade) CycUnitFacadeFactory.getInstance("avctKvmNet16");
        assertEquals("KVM/NET HWKVMNET16 SWV_1.2.0 (stand-in)", facade.getUnitInformation(unit).getDescription().trim());
        // the KVM ports of kvmd.conf and the serial port of pslave.conf, read once each
        facade.getPortsInformation((AbstractUnitUCTO) unit);
        assertEquals(4, unit.getConnectionList().size());
        assertEquals(10, facade.getStatus(unit).getOperationalStatus());
        // the session that the unit's "kvm w" lists
        Files.write(new File(kvm.getRoot(), "var/run/standin/kvmsessions").toPath(), "operator 127.0.0.1 web-01\n".getBytes());
        // The sessions file is written after the earlier facade calls, so only this call can see
        // the session. The joined user, ip and device must equal the line written, split at its
        // spaces.
        List sessions = facade.getActiveSessions(unit);
        assertEquals(1, sessions.size());
        SessionUCTO session = (SessionUCTO) sessions.get(0);
        assertEquals("operator 127.0.0.1 web-01", session.getUser() + " " + session.getIp() + " " + session.getDevice());
    }

    @Test
    public void onSiteJobsThroughTheFactories() throws Exception {
        // OnSite is the kind the UCTO factory does build, unlike TS and KVM, so the cast depends
        // on the type string.
        OnSiteUnitUCTO unit = (OnSiteUnitUCTO) CycUnitUCTOFactory.getInstance("avctOnSite441");
        unit.setAddress(ONSITE);
        unit.setType("avctOnSite441");
        OnSiteFacade facade = (OnSiteFacade) CycUnitFacadeFactory.getInstance("avctOnSite441");
        assertEquals("OnSite HWONS441 SWV_2.0.0 (stand-in)", facade.getUnitInformation(unit).getDescription().trim());
        assertEquals("V_2.0.0 (stand-in)", facade.getVersionInfo(unit).getFirmwareVersion().trim());
        SensorsTO sensors = facade.readSensors(unit);
        // assertEquals on floats compares exactly. 41.5 and 44.5 are exact binary fractions, so
        // any parse of "41.5" gives the same float.
        assertEquals(41.5f, sensors.getFpgaSensorValueCelsius());
        assertEquals(44.5f, sensors.getCpuSensorValueCelsius());
    }

    @Test
    public void deenrolmentTakesUnlicensedServerTechPdusOffTheirPorts() throws Exception {
        // the PDU on port 4 is a ServerTech one, which needs a licence the host never grants
        Files.write(new File(acs.getRoot(), "proc/standin/pdus").toPath(), "4 ServerTech CW-8 8 1.9.2\n".getBytes());
        // The runtime pdus file is emptied and PMD is restarted, so the daemon starts from the
        // ServerTech entry written above.
        Files.write(new File(acs.getRoot(), "var/run/standin/pdus").toPath(), new byte[0]);
        SSHSessionFactory.getInstance().createSession(ACS).execute("sudo /bin/daemon.sh restart PMD", 30000);
        // The session opened for the restart is closed, so the certificate step starts with no
        // open connection to ACS, and it is closed again after that step.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ACS);
        Map unit = unit(ACS, "avctAcs48");
        DSViewHelperFactory.getInstance().prepareCertificates(ACS, null, unit, StandIns.host(), true);
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ACS);
        // store's result is put into the record as AvctOid, so deenroll gets the unit as the
        // repository knows it.
        unit.put("AvctOid", StandIns.host().getRepositoryService().store(unit));

        StandIns.addOn().getConfigManagementInterface().deenroll(unit);

        assertEquals("socket_ssh", lastValue(pslave(acs), "s4.protocol"));
        // File.length() is 0 both for an empty file and for one that does not exist, so this
        // accepts either.
        assertEquals(0, new File(acs.getRoot(), "etc/.servertech").length());
    }

    @Test
    public void factoriesPickByTypeSubstring() {
        // The TS, ACS and KVM connection types each give their facade, while avctPm8 gives null
        // from the unit facade factory.
        assertTrue(CycUnitFacadeFactory.getInstance("avctTs400") instanceof TsFacade);
        assertTrue(CycUnitFacadeFactory.getInstance("avctAcs48") instanceof AcsFacade);
        assertEquals(null, CycUnitFacadeFactory.getInstance("avctPm8"));
        assertTrue(ConnectionFacadeFactory.getInstanceConnection("avctKvmNetPlus32") instanceof KvmConnectionFacade);
        assertEquals(null, CycUnitUCTOFactory.getInstance("avctKvmNet16"));
        assertEquals(null, CycUnitUCTOFactory.getInstance("avctTs1000"));
    }

    /**
     * A query filter record; getElements with it returns every element of the named
     * classification, and the caller filters the result further.
     */
    private static Map query(String classification) {
        Map q = new HashMap();
        q.put("AvctClassification", "avctQueryFilter");
        q.put("AvctQueryClassification", classification);
        return q;
    }

    /** The value of the last "key value" line of the key. */
    private static String lastValue(String text, String key) {
        // Stays null when no line has the key. A key with no value gives "". A split limit of 2
        // keeps any spaces inside the value, and later lines overwrite earlier ones; for example
        // two "s1.parity" lines, "odd" then "even", give "even".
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
        // Entries are in the order the repository returns them. Each is port, type and the Z end's
        // name joined by ':'. With no match the trimmed result is "".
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
        // Decoded with the platform default charset, which is enough for the ASCII keys and values
        // compared here.
        return new String(Files.readAllBytes(new File(a.getRoot(), "etc/portslave/pslave.conf").toPath()));
    }
}
