/*
 * Drives the shared add-on through stop, start and upgrade on its management interface, checking
 * the status StandIns reports, the plug-in version and whether the host's notification service
 * still takes a trap for the trap filter. Stop and upgrade both leave the add-on inactive, so each
 * of those tests ends with start and leaves the add-on active for later tests. The last test
 * builds its own AcsNmmAddOn, so it never touches the shared one.
 */
package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.standin.host.HostNotificationService;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;

/**
 * J1-J4: the plug-in's life cycle, through AcsNmmAddOn as the host calls it.
 */
public class AcsNmmLifecycleTest {

    @Test
    public void startRegistersListenersAndStopReleasesThem() throws Exception {
        NmmAddOnInterface addOn = StandIns.addOn();
        NmmManagementInterface management = addOn.getNmmManagementInterface();
        HostNotificationService notifications = StandIns.host().getNotificationService();

        assertEquals("avctNmmActive", StandIns.status(addOn));
        assertEquals("1.0.0", DSViewHelperFactory.getInstance().getDSPluginVersion());
        // The count deliver returns tracks registration: 1 while started, 0 after stop, 1 again
        // after the second start.
        assertEquals(1, notifications.deliver("avctSnmpTrapFilter", trap()));

        management.stop();
        // The status is read past the transitional shutting-down value, so the assertion sees
        // where stop ends up and not a state in between.
        assertEquals("avctNmmInactive", StandIns.awaitStatusOtherThan(addOn, "avctNmmShuttingDown"));
        assertEquals(0, notifications.deliver("avctSnmpTrapFilter", trap()));
        // the session factory is dropped: a new one has no key provider until the next start
        assertThrows(IllegalStateException.class, () -> SSHSessionFactory.getInstance().createSession("127.0.0.9"));

        // a second start brings it all back for the other tests
        management.start();
        assertEquals("avctNmmActive", StandIns.awaitStatusOtherThan(addOn, "avctNmmInitializing"));
        assertEquals(1, notifications.deliver("avctSnmpTrapFilter", trap()));
    }

    /** A trap with an event id the handler has no bindings for. */
    private static Map trap() {
        // Only the event id, bindings and unit are set; with id 20 unbound, a delivery tests the
        // listener's presence and nothing about trap handling.
        Map trap = new HashMap();
        trap.put("AvctSpecificId", Integer.valueOf(20));
        trap.put("AvctSnmpVarBindings", new HashMap());
        trap.put("AvctUnit", new HashMap());
        return trap;
    }

    @Test
    public void upgradeMarksInactiveAndConsolidateIsRefused() throws Exception {
        NmmAddOnInterface addOn = StandIns.addOn();
        NmmManagementInterface management = addOn.getNmmManagementInterface();
        // An empty upgrade map is enough to end in the inactive status, and consolidate is then
        // refused with a RuntimeException.
        management.upgrade(new HashMap());
        assertEquals("avctNmmInactive", StandIns.awaitStatusOtherThan(addOn, "avctNmmUpgrading"));
        assertThrows(RuntimeException.class, () -> management.consolidate(new HashMap()));

        // Without this start the add-on would stay inactive for the rest of the run.
        management.start();
        assertEquals("avctNmmActive", StandIns.awaitStatusOtherThan(addOn, "avctNmmInitializing"));
    }

    @Test
    public void setupWithoutTheDSViewInterfaceIsRefused() {
        Map setupMap = new HashMap();
        // The setup map lacks the DSView interface, so setup throws DSViewException before the
        // add-on does anything else.
        assertThrows(DSViewException.class, () -> new AcsNmmAddOn().setup(setupMap));
    }
}
