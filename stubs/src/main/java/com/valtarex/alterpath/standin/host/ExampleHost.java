/*
 * Stands in for the host: the one short example that plays DSView's part in loading the add-on.
 */
package com.valtarex.alterpath.standin.host;

import java.util.HashMap;
import java.util.Map;

import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;

/**
 * Starts an appliance stand-in on a loopback address (the first argument, 127.0.0.2 by default),
 * creates the in-memory host and installs its context factory, loads the add-on class by name as
 * the host does, calls setup and start, and prints the operational status as the start ends. Enter
 * stops the plug-in and the appliance.
 */
public class ExampleHost
{
    public static final String ADD_ON_CLASS = "com.valtarex.alterpath.nmm.acs.AcsNmmAddOn";

    public static void main(String[] args) throws Exception
    {
        String applianceAddress = args.length > 0 ? args[0] : "127.0.0.2";

        InMemoryHost host = new InMemoryHost();
        host.installContextFactory();
        ApplianceStandIn appliance = new ApplianceStandIn(applianceAddress, host.getGlobalCertificate(), host.getGlobalPrivateKey());
        appliance.start();
        System.out.println("appliance stand-in listening on " + applianceAddress);

        NmmAddOnInterface addOn = (NmmAddOnInterface) Class.forName(ADD_ON_CLASS).getDeclaredConstructor().newInstance();
        Map setupMap = new HashMap();
        setupMap.put("dsviewInterface", host);
        addOn.setup(setupMap);
        host.getDialupManagerService().setDialupManagementInterface(addOn.getDialupManagementInterface());

        NmmManagementInterface management = addOn.getNmmManagementInterface();
        printStatusUntil(management, (String) management.start().get("AvctNmmOperationalStatus"), "avctNmmActive");

        System.out.println("press Enter to stop the plug-in");
        System.in.read();
        printStatusUntil(management, (String) management.stop().get("AvctNmmOperationalStatus"), "avctNmmInactive");
        appliance.stop();
    }

    /**
     * Prints the status the call returned, waits until the status is the end state (the starter or
     * stopper thread may have reached it before the call returned) and then prints that, unless it
     * was the status returned.
     */
    private static void printStatusUntil(NmmManagementInterface management, String status, String end) throws InterruptedException
    {
        System.out.println("operational status: " + status);
        String now = status;
        while (!now.equals(end))
        {
            Thread.sleep(100);
            now = (String) management.getOperationalStatus().get("AvctNmmOperationalStatus");
        }
        if (!now.equals(status))
        {
            System.out.println("operational status: " + now);
        }
    }
}
