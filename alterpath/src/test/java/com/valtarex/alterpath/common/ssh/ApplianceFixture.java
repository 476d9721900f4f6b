package com.valtarex.alterpath.common.ssh;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.common.NmmCertificateAndKeyProvider;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;

/**
 * Test helper: the SSH session factory as the plug-in initialises it, and a factory-new appliance
 * stand-in carrying the host's global pair.
 */
public class ApplianceFixture
{
    public static synchronized ApplianceStandIn start(String address) throws Exception
    {
        StandIns.host();
        SSHSessionFactory.getInstance().initialize(NmmCertificateAndKeyProvider.class.getName());
        return StandIns.appliance(address);
    }
}
