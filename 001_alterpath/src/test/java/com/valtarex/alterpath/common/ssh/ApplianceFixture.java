package com.valtarex.alterpath.common.ssh;

import com.valtarex.alterpath.nmm.common.DSViewHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.NmmCertificateAndKeyProvider;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.alterpath.standin.host.InMemoryHost;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;

/**
 * Test helper: the in-memory host (one per run, as the plug-in's helper keeps the first it meets), the
 * SSH session factory as the plug-in initialises it, and a factory-new appliance stand-in carrying the
 * host's global pair.
 */
public class ApplianceFixture
{
    public static synchronized ApplianceStandIn start(String address) throws Exception
    {
        if (NmmAddonContextFactory.getNmmAddonContextFactory() == null)
            new InMemoryHost().installContextFactory();
        SSHSessionFactory factory = SSHSessionFactory.getInstance();
        factory.initialize(NmmCertificateAndKeyProvider.class.getName());

        DSViewHelper helper = DSViewHelperFactory.getInstance();
        ApplianceStandIn appliance = new ApplianceStandIn(address, helper.getDSViewGlobalCertificate(null),
                helper.getDSViewGlobalPrivateKey(null));
        appliance.start();
        return appliance;
    }
}
