/*
 * Runs the dial-up and modem jobs through the controllers and the add-on's dial-up interface. They
 * run against one enrolled appliance at ADDRESS and against units at other addresses that no
 * appliance answers. Each save is checked by reading the files it writes into the appliance's tree
 * and the dial configuration the host's dial-up service keeps per unit. The host's dial-up never
 * connects, so each dial ends in a failure notice or a needADialUpConnectionEvent, counted per
 * unit from the repository. The appliance files, the server settings and the dial configuration
 * are shared, so what one test saves stays for the next.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.alterpath.standin.host.HostDialupManagerService;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

/**
 * J44-J48: dial-up and modem, through the controllers and the add-on's dial-up interface as the
 * host calls them, against an appliance stand-in (enrolled) and an address where none answers.
 * The host's dial-up never connects.
 */
public class DialUpJobsTest {

    /**
     * The one address with a running appliance; each unreachable unit uses its own address in the
     * same range.
     */
    private static final String ADDRESS = "127.0.0.140";
    private static ApplianceStandIn appliance;
    private static Map unit;
    /**
     * The host side holding the server dial-back number and each unit's dial configuration.
     */
    private static HostDialupManagerService dialService;
    /**
     * The add-on's interface the host calls back on: network checks, dial-back changes, dial
     * completions.
     */
    private static DialupManagementInterface dmi;

    @BeforeAll
    static void start() throws Exception {
        // addOn() starts the add-on and links its dial-up interface to the host's dial-up service
        // before the appliance starts.
        dmi = StandIns.addOn().getDialupManagementInterface();
        dialService = StandIns.host().getDialupManagerService();
        appliance = StandIns.appliance(ADDRESS);
        unit = unit(ADDRESS);
        // The certificates are added to the unit map before it is stored, so the stored record
        // carries them.
        DSViewHelperFactory.getInstance().prepareCertificates(ADDRESS, null, unit, StandIns.host(), true);
        unit.put("AvctOid", StandIns.host().getRepositoryService().store(unit));
        // No SSH connection to ADDRESS is left pooled when the tests begin.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        Map server = new HashMap();
        // The dial-back number that the callback lines on the appliance are built from.
        server.put("AvctServerDialbackAnalogNumber", "5550001");
        dialService.setServerSettings(server);
    }

    @AfterAll
    static void stop() {
        // Pooled sessions are closed before the appliance behind them stops.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        appliance.stop();
    }

    /** An ACS48 as discovery puts it into the repository. */
    private static Map unit(String address) {
        Map map = new HashMap();
        map.put("AvctClassification", "avctUnit");
        map.put("AvctAddress", address);
        map.put("AvctType", "avctAcs48");
        map.put("AvctName", "acs-" + address);
        // A mutable copy, since Map.of gives an immutable map.
        map.put("AvctExtendedProperties", new HashMap(Map.of("maxPort", "48")));
        return map;
    }

    /** A unit that no appliance answers for, enrolled, with dial-up on. */
    private static Map unreachableUnit(String address) throws Exception {
        Map map = unit(address);
        // Carrying the host's certificate makes the unit count as enrolled, although nothing
        // answers at its address.
        map.put("AvctUnitCertificate", StandIns.host().getCertificate());
        // Stored first, so the unit has an AvctOid that the dial configuration and the events
        // refer to.
        map.put("AvctOid", StandIns.host().getRepositoryService().store(map));
        Map config = new HashMap();
        config.put("AvctUnitModemMode", "1");
        config.put("AvctUnitModemNumber1", "5557777");
        config.put("AvctUnitModemDialbackEnable", "true");
        // as the dial-up card's save stores a switch that is off
        config.put("AvctUnitModemOtpEnable", "false");
        // The host keeps this as the unit's dial configuration, which the unreachable-unit tests
        // read back.
        dialService.setDialConfiguration(map, config);
        return map;
    }

    /** The dial-up card shown, then filled in by the user and saved. */
    private static ControllerData saveDialUp(Map values) throws Exception {
        // Opens the unit's dialup deck and fills its card from the appliance, as the host shows it
        // before the user types.
        DeckController controller = PortJobs.open(unit, "dialup");
        ControllerData cd = PortJobs.populate(controller);
        FormData form = cd.getCardForm();
        // The base values of a plain analog PPP dial-up with dial-back and OTP off; the caller's
        // map may override any of them.
        form.setPropertyValue("enableDialUp", "true");
        form.setPropertyValue("pppPhoneNumber", "5551234");
        form.setPropertyValue("pppUser", "pppuser");
        form.setPropertyValue("changePppPassword", "true");
        form.setPropertyValue("pppPassword", "secret12");
        form.setPropertyValue("pppPasswordConfirm", "secret12");
        form.setPropertyValue("pppPamAuth", "local");
        form.setPropertyValue("setIpAddresses", "true");
        form.setPropertyValue("ipAddressMode", "0");
        form.setPropertyValue("enableDialback", "false");
        form.setPropertyValue("enableOTP", "false");
        form.setPropertyValue("changeOtpPassphrase", "false");
        // Set after the base values, so a caller's key wins; every value must be a String.
        for (Object key : values.keySet()) {
            form.setPropertyValue((String) key, (String) values.get(key));
        }
        cd.beginRequest("save");
        controller.executeSave();
        return cd;
    }

    /**
     * Reads a file of the appliance's tree as text, to see what a save wrote there.
     */
    private static String file(String path) throws Exception {
        return Files.readString(new File(appliance.getRoot(), path).toPath());
    }

    @Test
    void j45ConfiguresAnalogDialUpWithOtpAndDisablesIt() throws Exception {
        // An analog modem with PAP and OTP on, with a user, an automatic sequence and a pass
        // phrase set.
        Map otp = Map.of("modemType", "0", "pppAuth", "pap", "enableOTP", "true",
                "otpUser", "otpuser", "otpSequenceMode", "auto", "passPhraseMode", "setPassPhrase",
                "changeOtpPassphrase", "true", "otpPassphrase", "a pass phrase", "pppPassphraseConfirm", "a pass phrase");
        ControllerData cd = saveDialUp(otp);
        assertEquals(0, cd.getErrorCount(), cd.getErrors(null).toString());
        // (?s) lets . cross newlines, so the pattern finds an otpuser line in sudoers that allows
        // pppd.
        assertTrue(file("etc/sudoers").matches("(?s).*\notpuser ALL=[^\n]*pppd.*"));
        // another OTP user, OTP staying on, replaces the first one
        Map otherUser = new HashMap(otp);
        otherUser.put("otpUser", "otpnext");
        cd = saveDialUp(otherUser);
        assertEquals(0, cd.getErrorCount(), cd.getErrors(null).toString());
        assertNoOtpUser();
        assertTrue(file("etc/passwd").contains("\notpnext:") && file("etc/opiekeys").contains("otpnext ")
                && file("etc/sudoers").contains("\notpnext ALL="));
        // switching OTP off removes the OTP user; then it is switched on again
        assertEquals(0, saveDialUp(Map.of("modemType", "0", "pppAuth", "pap")).getErrorCount());
        assertNoOtpUser();
        cd = saveDialUp(otp);
        assertEquals(0, cd.getErrorCount(), cd.getErrors(null).toString());
        Map config = dialService.getDialConfiguration(unit);
        // Mode 1 stored on the host after the save, read back as the number 1.
        assertEquals(1, config.get("AvctUnitModemMode"));
        assertTrue(((String) config.get("AvctUnitModemSessionRemoteIp")).startsWith("127.0.2."));
        // The PPP user gets a passwd line with home /tmp/dsviewppp_analog and shell /bin/false, so
        // it cannot log in interactively.
        assertTrue(file("etc/passwd").matches("(?s).*\npppuser:x:\\d+:\\d+::/tmp/dsviewppp_analog:/bin/false\n.*"));
        assertTrue(file("etc/passwd").matches("(?s).*\notpuser:x:\\d+:\\d+::/tmp/dsviewppp_otpUser:.*"));
        assertTrue(file("etc/opiekeys").startsWith("otpuser 499 "));
        assertTrue(file("etc/ppp/options").contains("+pap\n-chap\n"));
        assertTrue(file("etc/mgetty/login.config").contains("/usr/local/bin/opielogin @"));

        // read back from the appliance: a PCMCIA modem with OTP; dial-back stays off
        DialUpController controller = (DialUpController) PortJobs.open(unit, "dialup");
        cd = PortJobs.populate(controller);
        // The card chosen for the analog modem type saved above.
        assertEquals("dialup_pcmciaSaveToFlash", cd.getCardId());
        assertEquals("otpuser", cd.getCardForm().getPropertyValue("applianceotpUser"));
        // The remote IP the host stored is the one the appliance reports.
        assertEquals(config.get("AvctUnitModemSessionRemoteIp"), cd.getCardForm().getPropertyValue("applianceIp"));
        assertEquals("false", cd.getCardForm().getPropertyValue("enableDialback"));
        assertEquals("true", cd.getCardForm().getPropertyValue("enableOTP"));

        // Turning dial-up off removes the PPP user, the PAP option and the OTP user, and sets the
        // host's mode to 0.
        cd.getCardForm().setPropertyValue("enableDialUp", "false");
        cd.beginRequest("save");
        controller.executeSave();
        assertEquals(0, cd.getErrorCount(), cd.getErrors(null).toString());
        assertFalse(file("etc/passwd").contains("pppuser"));
        assertFalse(file("etc/ppp/options").contains("+pap"));
        assertNoOtpUser();
        assertEquals(0, dialService.getDialConfiguration(unit).get("AvctUnitModemMode"));

        // Disabling afterwards also drops the PPP user name from the host's dial configuration.
        controller.executeDisable();
        assertFalse(dialService.getDialConfiguration(unit).containsKey("AvctUnitModemPPPUsername"));
    }

    /**
     * The OTP user must be gone from all three files where a save adds it.
     */
    private static void assertNoOtpUser() throws Exception {
        assertFalse(file("etc/passwd").contains("otpuser"));
        assertFalse(file("etc/opiekeys").contains("otpuser"));
        assertFalse(file("etc/sudoers").contains("otpuser"));
    }

    @Test
    void j45IsdnWithoutAnIsdnCardIsRefusedAndNothingIsStored() throws Exception {
        // The host's dial configuration before the save, to show that the refusal stores nothing
        // there.
        Map before = dialService.getDialConfiguration(unit);
        ControllerData cd = saveDialUp(Map.of("modemType", "1", "pppAuth", "chap", "isdnSecureDialIn", "true",
                "isdnSecureNumbers", "5556000, 5556001"));
        assertEquals(List.of("The appliance has no ISDN card."), cd.getErrors(null));
        // The ISDN numbers still reach the appliance file: "5556000, 5556001" is written
        // space-separated, each followed by a space.
        assertTrue(file("etc/pcmcia/isdn.opts").contains("DIALIN_REMOTENUMBER=\"5556000 5556001 \""));
        // The refused save leaves the host's configuration as it was.
        assertEquals(before, dialService.getDialConfiguration(unit));
    }

    @Test
    void j47DialBackNumberFollowsTheServer() throws Exception {
        // Dial-back with prefix 9 and fixed local and remote addresses (ipAddressMode 1).
        ControllerData cd = saveDialUp(Map.of("modemType", "0", "pppAuth", "chap", "enableDialback", "true",
                "dialbackPrefix", "9", "ipAddressMode", "1", "localAddress", "127.0.2.50", "remoteAddress", "127.0.2.51"));
        assertEquals(0, cd.getErrorCount(), cd.getErrors(null).toString());
        // The callback number is the prefix followed by the server number: 9 + 5550001 gives
        // 95550001.
        assertTrue(file("etc/mgetty/login.config").contains("pppuser\tN\t-\t-\t/sbin/callback -S 95550001\n"));
        assertTrue(file("etc/portslave/pslave.conf").contains("conf.pppauthtype         local"));

        Map server = new HashMap();
        // A new server number, so the callback line should become 9 + 5550099 = 95550099.
        server.put("AvctServerDialbackAnalogNumber", "5550099");
        dialService.setServerSettings(server);
        Map unreachable = unreachableUnit("127.0.0.148");
        // Both units get the change; the reachable one has its file rewritten.
        dmi.dialbackNumberChanged(server, List.of(unit, unreachable));
        assertTrue(file("etc/mgetty/login.config").contains("/sbin/callback -S 95550099\n"));
        // the unit the primary network does not reach gets the event instead
        List<Map> events = events("unableToUpdateDialBackNumberEvent");
        assertEquals(1, events.size());
        // The event belongs to the unreachable unit, matched by AvctOid.
        assertEquals(unreachable.get("AvctOid"), ((Map) events.get(0).get("AvctEventUnit")).get("AvctOid"));
    }

    @Test
    void j45ShowsTheStoredSettingsWhenTheApplianceIsUnreachable() throws Exception {
        // With no appliance answering, the card falls back to the host's stored dial
        // configuration.
        ControllerData cd = PortJobs.populate(PortJobs.open(unreachableUnit("127.0.0.145"), "dialup"));
        assertEquals("dialup_applianceCommunicationDown", cd.getCardId());
        // Stored true and false are shown as Enabled and Disabled; the phone number comes from
        // AvctUnitModemNumber1.
        assertEquals("Enabled", cd.getCardForm().getPropertyValue("enableDialback"));
        assertEquals("Disabled", cd.getCardForm().getPropertyValue("enableOTP"));
        assertEquals("5557777", cd.getCardForm().getPropertyValue("pppPhoneNumber"));
    }

    @Test
    void j48ExternalModemPortAndDialUpTest() throws Exception {
        // modemType 2 is an external modem, here on serial port 5.
        ControllerData cd = saveDialUp(Map.of("modemType", "2", "modemPort", "5", "pppAuth", "pap"));
        assertEquals(0, cd.getErrorCount(), cd.getErrors(null).toString());
        String pslave = file("etc/portslave/pslave.conf");
        // pslave.conf marks port 5 as the modem port and switches it to PPP.
        assertTrue(pslave.contains("#DSVIEW MODEM PORT       5\n"));
        assertTrue(pslave.contains("s5.protocol              ppp\n"));

        DeckController controller = PortJobs.open(unit, "externalModem");
        ControllerData ed = PortJobs.populate(controller);
        // The speed value has the form port:speed, so 5:9600 is port 5 at 9600.
        assertEquals("5:9600", ed.getCardForm().getPropertyValue("speed"));
        assertEquals("5", ed.getCardForm().getPropertyValue("modemPort"));
        // Raising port 5 to 38400 with hardware flow control rewrites its speed and flow lines.
        ed.getCardForm().setPropertyValue("speed", "5:38400");
        ed.getCardForm().setPropertyValue("flow", "hard");
        ed.beginRequest("save");
        controller.executeSave();
        assertEquals(0, ed.getErrorCount(), ed.getErrors(null).toString());
        pslave = file("etc/portslave/pslave.conf");
        assertTrue(pslave.contains("s5.speed                 38400\n") && pslave.contains("s5.flow                  hard\n"));

        // The test wizard dials the unit; the host's dial never connects.
        DialUpTestController test = (DialUpTestController) StandIns.screen("testDialUpConnectionWelcome", unit);
        ControllerData td = test.getControllerData();
        td.beginRequest("next");
        test.executeNextOnTestDialUpConnectionWelcome();
        assertEquals("testDialUpConnectionError", td.getCardId());
        // The notice names the unit and the PPP phone number saved earlier, 5551234.
        assertEquals("Unable to reach acs-127.0.0.140 by dial-up at 5551234.", td.getCardForm().getPropertyValue("failNotice"));
    }

    @Test
    void j44DialsUpWhenTheNetworkIsDownAndShowsTheFailure() throws Exception {
        Map down = unreachableUnit("127.0.0.149");
        // No network route and no modem: opening a session fails and orders one dial-up.
        CommunicationException ex = assertThrows(CommunicationException.class,
                () -> SSHSessionFactory.getInstance().createSessionWithMap("127.0.0.149", down));
        assertEquals("the host has no modem", ex.getMessage());
        // One event for this unit so far, counted by its AvctOid.
        assertEquals(1, unitEvents("needADialUpConnectionEvent", down));

        DeckController controller = PortJobs.open(down, "versions");
        ControllerData cd = PortJobs.populate(controller);
        // On the first fill the label reads "Dialing up" and the redirection names the versions
        // deck.
        assertEquals("Dialing up", cd.getDeckLabel());
        assertEquals("versions", cd.getRedirection().getDeckId());
        // A second request on the same controller swaps them: the label becomes versions, the
        // redirection dialingUp, and a second event is stored.
        cd.beginRequest(null);
        controller.populateCard();
        assertEquals("versions", cd.getDeckLabel());
        assertEquals("dialingUp", cd.getRedirection().getDeckId());
        assertEquals(2, unitEvents("needADialUpConnectionEvent", down));

        // The dialingUp deck shows the failure notice with the unit's name and its stored number,
        // 5557777.
        ControllerData dd = PortJobs.populate(PortJobs.open(down, "dialingUp"));
        assertEquals("Unable to reach acs-127.0.0.149 by dial-up at 5557777.", dd.getCardForm().getPropertyValue("failNotice"));
        // The notice appears on the card, but no session entry under dialingUpFailed.failNotice
        // remains.
        assertFalse(NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getSessionMap().containsKey("dialingUpFailed.failNotice"));
    }

    @Test
    void j46HostCallbacks() throws Exception {
        assertTrue(dmi.isNetworkUp(unit));
        assertFalse(dmi.isNetworkUp(unit("127.0.0.147")));

        // a pooled session to the dial-up address is closed
        SSHSession session = SSHSessionFactory.getInstance().createSessionWithMap(ADDRESS, unit);
        session.disconnect();
        // Giving ADDRESS as the modem session's remote IP makes the add-on close the pooled
        // session to it.
        dmi.disconnectModemSession(unit, unit, Map.of("AvctUnitModemSessionRemoteIp", ADDRESS));
        assertFalse(session.testConnection());

        // a completion nobody waited for makes the next dial re-check and order once more
        Map down = unreachableUnit("127.0.0.146");
        Map failed = new HashMap();
        failed.put("avctDialupStatusFailed", Boolean.TRUE);
        // A failed completion arrives for a dial that no session was waiting on.
        dmi.dialRequestComplete(down, down, failed);
        CommunicationException ex = assertThrows(CommunicationException.class,
                () -> SSHSessionFactory.getInstance().createSessionWithMap("127.0.0.146", down));
        assertEquals("the host has no modem", ex.getMessage());
        // Two events: the dial ordered by the session attempt, plus one more that the completion
        // leads to.
        assertEquals(2, unitEvents("needADialUpConnectionEvent", down));
    }

    /**
     * Queries the host's repository for events with the given name.
     */
    private static List<Map> events(String name) throws Exception {
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", "avctEvent");
        query.put("AvctQueryAttributes", Map.of("AvctEventName", name));
        return StandIns.host().getRepositoryService().getElements(query);
    }

    private static long unitEvents(String name, Map unit) throws Exception {
        // Counts only the events whose AvctEventUnit has the unit's AvctOid.
        return events(name).stream().filter(e -> unit.get("AvctOid").equals(((Map) e.get("AvctEventUnit")).get("AvctOid"))).count();
    }
}
