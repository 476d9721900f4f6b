package com.valtarex.alterpath.nmm.pm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * What the power tests share: the appliance as a unit of the host's repository, the decks the
 * host builds for the power controllers, and the appliance's files.
 */
final class PowerDecks {

    private PowerDecks() {
    }

    /** The appliance's unit map, stored in the host's repository as an enrolled unit would be. */
    static Map unit(ApplianceStandIn appliance) throws Exception {
        return StandIns.unit(appliance.getAddress(), new HashMap());
    }

    /** The power screen of that deck as the host opens it on the unit, with the selected targets. */
    static DeckController open(String deckId, Map unit, String... targets) throws Exception {
        DeckController controller = (DeckController) StandIns.screen(deckId, unit);
        ControllerData cd = controller.getControllerData();
        cd.setTargetResourceList(new ArrayList(Arrays.asList(targets)));
        cd.beginRequest(null);
        return controller;
    }

    static String file(ApplianceStandIn appliance, String path) throws Exception {
        return new String(Files.readAllBytes(new File(appliance.getRoot(), path).toPath()));
    }

    static void write(ApplianceStandIn appliance, String path, String text) throws Exception {
        Files.write(new File(appliance.getRoot(), path).toPath(), text.getBytes());
    }

    /**
     * Makes the appliance one of firmware 3.2.0 (what /proc/bdinfo and set_nports 9 report), whose
     * power daemon reports its own units under the older vendor name.
     */
    static void olderFirmware(ApplianceStandIn appliance) throws Exception {
        write(appliance, "proc/bdinfo", file(appliance, "proc/bdinfo").replace("V_3.3.0-8", "V_3.2.0-1"));
        write(appliance, "var/run/standin/pdus", file(appliance, "var/run/standin/pdus")
                .replace("vendor=Valtarex", "vendor=" + PMConstants.IPDU_TYPE_PM));
    }

    /** The line of one outlet in the stand-in's outlet state, e.g. outlet("i4A 3"). */
    static String outlet(ApplianceStandIn appliance, String unitAndNumber) throws Exception {
        for (String line : file(appliance, "var/run/standin/outlets").split("\n")) {
            if (line.startsWith(unitAndNumber + " ")) {
                return line;
            }
        }
        return null;
    }
}
