package com.valtarex.alterpath.nmm.acs;

import java.util.HashMap;
import java.util.Map;

import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.alterpath.standin.host.InMemoryHost;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;

/**
 * The plug-in as the host starts it, once per test run: the in-memory host with its context
 * factory installed, AcsNmmAddOn set up and started. Each test class starts its own appliance
 * stand-in on a loopback address of its own, so each works on a fresh appliance tree.
 */
public final class StandIns {

    private static InMemoryHost host;
    private static NmmAddOnInterface addOn;

    private StandIns() {
    }

    /** The one host of the run (the plug-in's DSViewHelper keeps the first host it meets). */
    public static synchronized InMemoryHost host() throws Exception {
        if (host == null) {
            host = new InMemoryHost();
            host.installContextFactory();
        }
        return host;
    }

    /** The add-on, set up and started by the host, once its start has ended. */
    public static synchronized NmmAddOnInterface addOn() throws Exception {
        if (addOn == null) {
            NmmAddOnInterface started = (NmmAddOnInterface) Class.forName("com.valtarex.alterpath.nmm.acs.AcsNmmAddOn")
                    .getDeclaredConstructor().newInstance();
            Map setupMap = new HashMap();
            setupMap.put("dsviewInterface", host());
            started.setup(setupMap);
            host().getDialupManagerService().setDialupManagementInterface(started.getDialupManagementInterface());
            started.getNmmManagementInterface().start();
            awaitStatusOtherThan(started, "avctNmmInitializing");
            addOn = started;
        }
        return addOn;
    }

    /** A factory-new appliance on the given loopback address, started. */
    public static ApplianceStandIn appliance(String loopbackIp) throws Exception {
        return appliance(loopbackIp, null);
    }

    /** The same, of the given kind ("ts", "kvm", "onsite"; null for the ACS48). */
    public static ApplianceStandIn appliance(String loopbackIp, String kind) throws Exception {
        ApplianceStandIn appliance = new ApplianceStandIn(loopbackIp, host().getGlobalCertificate(), host().getGlobalPrivateKey());
        appliance.setKind(kind);
        appliance.start();
        return appliance;
    }

    /** An ACS48 at that address, stored in the host's repository (not enrolled). */
    public static Map unit(String loopbackIp, Map extendedProperties) throws Exception {
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctAddress", loopbackIp);
        unit.put("AvctType", "avctAcs48");
        unit.put("AvctName", "acs-" + loopbackIp);
        unit.put("AvctExtendedProperties", extendedProperties);
        unit.put("AvctOid", host().getRepositoryService().store(unit));
        return unit;
    }

    /**
     * The screen of that deck as the host opens it from the add-on's page definitions on the
     * unit: its controller, holding the deck's data, on the deck's first card.
     */
    public static Object screen(String deckId, Map unit) throws Exception {
        return host().openScreen(addOn(), deckId, unit);
    }

    public static String status(NmmAddOnInterface addOn) {
        return (String) addOn.getNmmManagementInterface().getOperationalStatus().get("AvctNmmOperationalStatus");
    }

    public static String awaitStatusOtherThan(NmmAddOnInterface addOn, String status) throws InterruptedException {
        for (int i = 0; i < 300 && status.equals(status(addOn)); i++) {
            Thread.sleep(100);
        }
        return status(addOn);
    }
}
