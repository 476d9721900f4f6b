/*
 * Drives the add-single-appliance wizard controller the way the host opens it, card by card, and
 * checks which card each next step lands on. Two appliances are started once for the class. One
 * already has an address and is reached over SSH from the ipAddress card. The other has none and
 * is found and configured through AIDP from the configureAppliance and selectAppliance cards. Each
 * step sets form values on the ControllerData, calls an execute method, then reads the new card id
 * or the errors. The appliances, the host and its repository are shared by all tests, so an
 * address or repository record that one test sets stays for the others.
 */
package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

/**
 * J7: the add-single-appliance wizard, as the host drives it: the SSH route to a unit that has an
 * address, and the AIDP route that gives an unconfigured unit one.
 */
public class AddSingleApplianceWizardTest {

    private static ApplianceStandIn configured;
    private static ApplianceStandIn unconfigured;

    @BeforeAll
    public static void start() throws Exception {
        // Sets up and starts the add-on first and waits until it leaves its initializing status,
        // so the wizard screens can be opened.
        StandIns.addOn();
        configured = StandIns.appliance("127.0.0.92");
        // a factory-new unit: AIDP finds it without an address, on the broadcast address of
        // 127.0.0.92/30 and on the link-local group (::1 in the tests)
        unconfigured = StandIns.appliance("127.0.0.93");
        unconfigured.answerAidp(InetAddress.getByName("127.0.0.95"), false);
        unconfigured.answerAidp(InetAddress.getByName("::1"), false);
    }

    @AfterAll
    public static void stop() {
        // Only the appliances are stopped; the host and add-on stay up for the rest of the run.
        configured.stop();
        unconfigured.stop();
    }

    /** The wizard as the host opens it (no unit yet), on the card given. */
    private static AddSingleApplianceWizardController wizard(String deck, String card) throws Exception {
        // A null unit map opens the wizard with no appliance chosen.
        AddSingleApplianceWizardController wizard = (AddSingleApplianceWizardController) StandIns.screen(deck, null);
        ControllerData cd = wizard.getControllerData();
        cd.setCardId(card);
        // The unit type goes into the aux data before populateCard, which fills the card from the
        // ControllerData as it stands at that call.
        cd.getAuxDataMap().put("AvctUnitType", "avctAcs48");
        wizard.populateCard();
        return wizard;
    }

    private static String nextOnIpAddress(String address) throws Exception {
        // A new wizard for each call, so no form value or card from an earlier call carries over.
        AddSingleApplianceWizardController wizard = wizard("avctAddUnitDiscoverExtension", "ipAddress");
        ControllerData cd = wizard.getControllerData();
        cd.getCardForm().setPropertyValue("AvctAddress", address);
        // A next request is begun before the handler runs, as the host does before a next step.
        cd.beginRequest("next");
        wizard.executeNextOnIpAddress();
        // The card id after the step is the result: ipAddress when every check passed, otherwise
        // the card of the check that stopped it.
        return cd.getCardId();
    }

    @Test
    public void sshRouteChecksShellVersionAndRepository() throws Exception {
        // all checks passed: the extension ends on its last step, for the host's next card
        assertEquals("ipAddress", nextOnIpAddress("127.0.0.92"));
        assertEquals("errorMessage", nextOnIpAddress("127.0.0.91"));

        // The version file lives in the appliance's own tree. 9.0.0 makes the check end on
        // versionWarning, and 1.0.0 is written back so the next call gets past it.
        File version = new File(configured.getRoot(), "proc/dsview-plug-in");
        Files.write(version.toPath(), "9.0.0\n".getBytes());
        assertEquals("versionWarning", nextOnIpAddress("127.0.0.92"));
        Files.write(version.toPath(), "1.0.0\n".getBytes());

        // A unit record with the same address in the host's repository makes the check end on
        // duplicateAddress; the record stays stored for later tests.
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctAddress", "127.0.0.92");
        StandIns.host().getRepositoryService().store(unit);
        assertEquals("duplicateAddress", nextOnIpAddress("127.0.0.92"));
    }

    @Test
    public void aidpRouteSetsAStaticIpv4Address() throws Exception {
        AddSingleApplianceWizardController wizard = wizard("avctAddUnitDiscoverExtension", "ipAddress");
        ControllerData cd = wizard.getControllerData();
        // With addressMode off, the next step leaves the SSH route for configureAppliance.
        cd.getCardForm().setPropertyValue("addressMode", "off");
        wizard.executeNextOnIpAddress();
        assertEquals("configureAppliance", cd.getCardId());
        wizard.populateCard();
        FormData form = cd.getCardForm();
        // The card opens on dynamic IPv4; the test switches it to a static address.
        assertEquals("dynamic4", form.getPropertyValue("mode4"));
        form.setPropertyValue("mode4", "static4");
        form.setPropertyValue("AvctSubnetMask", "255.255.255.252");

        // an address in use is refused before any AIDP request
        form.setPropertyValue("AvctAddress", "127.0.0.92");
        wizard.executeNextOnConfigureAppliance();
        assertEquals("addressAlreadyInUse", cd.getCardId());

        // The card is reset by hand because the refusal moved it.
        cd.setCardId("configureAppliance");
        form.setPropertyValue("AvctAddress", "127.0.0.94");
        wizard.executeNextOnConfigureAppliance();
        assertEquals("selectAppliance", cd.getCardId());
        // Only the unconfigured unit's MAC is offered; the configured appliance gives no AIDP
        // answer.
        assertEquals(Arrays.asList(unconfigured.getMacAddress()),
                Arrays.asList(cd.getDeckForm().getPropertyOptionsMap("macAddressList").keySet().toArray()));

        form.setPropertyValue("macAddressList", unconfigured.getMacAddress());
        // No errors and an unchanged card mean the address was applied on the wizard's last AIDP
        // card.
        wizard.executeNextOnSelectAppliance();
        assertEquals(0, cd.getErrorCount());
        assertEquals("selectAppliance", cd.getCardId());
        // The appliance now reports the new address, and the SSH route reaches it there.
        assertEquals("127.0.0.94", unconfigured.getAddress());
        assertEquals("ipAddress", nextOnIpAddress("127.0.0.94"));

        // configured now: AIDP no longer finds it
        cd.setCardId("configureAppliance");
        // The old address: the AIDP search now finds no unit, since the appliance has an address.
        form.setPropertyValue("AvctAddress", "127.0.0.93");
        wizard.executeNextOnConfigureAppliance();
        assertEquals("noApplianceFound", cd.getCardId());
    }

    @Test
    public void aidpRouteLetsDhcpGiveAnIpv6Address() throws Exception {
        // Opened straight on configureAppliance, with no address entered.
        AddSingleApplianceWizardController wizard = wizard("avctAddUnitDiscoverExtension", "configureAppliance");
        ControllerData cd = wizard.getControllerData();
        cd.getCardForm().setPropertyValue("protocol", "ipv6");
        wizard.executeNextOnConfigureAppliance();
        assertEquals("selectAppliance", cd.getCardId());

        // Picking the unit by MAC applies the IPv6 setting; with no errors, the card stays where
        // it is.
        cd.getCardForm().setPropertyValue("macAddressList", unconfigured.getMacAddress());
        wizard.executeNextOnSelectAppliance();
        assertEquals(0, cd.getErrorCount());
        assertEquals("selectAppliance", cd.getCardId());
        // the address the DHCP server leased, found again through AIDP
        assertEquals(unconfigured.getAddress(), cd.getDeckForm().getPropertyValue("AvctAddress"));
    }

    @Test
    public void portConfigurationOffersTheEnrolmentDefaults() throws Exception {
        // The enrolment extension deck, opened on its port card, shows these defaults before any
        // input.
        AddSingleApplianceWizardController wizard = wizard("avctAddUnitEnrollExtension", "portConfiguration");
        ControllerData cd = wizard.getControllerData();
        FormData form = cd.getCardForm();
        assertEquals("DSView/local", form.getPropertyValue("authtype"));
        assertEquals("ssh", form.getPropertyValue("portProtocol"));
        assertEquals("on", form.getPropertyValue("enableAllPorts"));

        // An empty authentication type is refused, and the step goes to errorMessage.
        form.setPropertyValue("authtype", "");
        wizard.executeNextOnPortConfiguration();
        assertEquals("errorMessage", cd.getCardId());
    }
}
