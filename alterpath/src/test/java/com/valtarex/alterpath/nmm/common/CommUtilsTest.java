/*
 * Checks AcsUnitDAO's naming of a unit and CommUtils' command execution against an appliance
 * started by ApplianceFixture at a fixed loopback address.
 */
package com.valtarex.alterpath.nmm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.ApplianceFixture;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.acs.resource.AcsUnitDAO;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CommUtils against an appliance stand-in, through the DAO that names a unit.
 */
public class CommUtilsTest
{
    private static final String ADDRESS = "127.0.0.64";

    private static ApplianceStandIn appliance;

    @BeforeAll
    static void start() throws Exception
    {
        appliance = ApplianceFixture.start(ADDRESS);
    }

    @AfterAll
    static void stop()
    {
        // Closes the cached SSH connections to the address before the appliance stops.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        appliance.stop();
    }

    @Test
    void namesTheUnitByModelAndMacAndRefusesAFailedCommand() throws Exception
    {
        UnitUCTO unit = new UnitUCTO();
        unit.setAddress(ADDRESS);

        // the default host name "CAS" gives way to the model and the end of the MAC address
        assertEquals("ACS48 00-00-40", new AcsUnitDAO().getName(unit));
        // With the command first, a failing command returns its exit status, here 1; with the unit
        // first, a failing command throws ApplicationException instead.
        assertEquals(1, CommUtils.execute("false", unit));
        assertThrows(ApplicationException.class, () -> CommUtils.execute(unit, "cat /etc/missing"));
    }
}
