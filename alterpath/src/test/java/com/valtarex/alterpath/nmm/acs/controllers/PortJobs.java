package com.valtarex.alterpath.nmm.acs.controllers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

/**
 * The port screens' tests: an enrolled ACS48 in the host's repository, with a target on port 1,
 * and a deck as the host hands it to a controller.
 */
final class PortJobs {

    private PortJobs() {
    }

    /** Puts the unit at the appliance's address into the repository as discovery does, and returns it. */
    static Map enrolledUnit(String address, String name) throws Exception {
        Map target = new HashMap();
        target.put("AvctName", "target-one");
        Map connection = new HashMap();
        connection.put("AvctIdentifier", "ttyS1");
        connection.put("AvctType", "avctSerial");
        connection.put("AvctAEndPort", Integer.valueOf(1));
        connection.put("AvctAEndLabel", "1");
        connection.put("AvctZEndPort", Integer.valueOf(-1));
        connection.put("AvctStatus", "avctOnline");
        connection.put("AvctZEnd", target);
        Map extended = new HashMap();
        extended.put("maxPort", "48");
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctAddress", address);
        unit.put("AvctName", name);
        unit.put("AvctType", "avctAcs48");
        unit.put("AvctExtendedProperties", extended);
        unit.put("AvctZConnections", new ArrayList(List.of(connection)));
        StandIns.host().getRepositoryService().updateTopology(unit, new HashMap());
        return element("avctUnit", "AvctAddress", address);
    }

    static Map element(String classification, String attribute, Object value) throws Exception {
        Map attributes = new HashMap();
        attributes.put(attribute, value);
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", classification);
        query.put("AvctQueryAttributes", attributes);
        return StandIns.host().getRepositoryService().getElement(query);
    }

    /** The unit's portProtocols as the plug-in stored them in the repository. */
    static Map portProtocols(Map unit) throws Exception {
        Map stored = element("avctUnit", "AvctOid", unit.get("AvctOid"));
        return Utils.stringToMap((String) ((Map) stored.get("AvctExtendedProperties")).get("portProtocols"));
    }

    /** The deck's screen as the host opens it on the unit, for the ports clicked on. */
    static DeckController open(Map unit, String deckId, String... ports) throws Exception {
        DeckController controller = (DeckController) StandIns.screen(deckId, unit);
        controller.getControllerData().setTargetResourceList(new ArrayList(Arrays.asList(ports)));
        return controller;
    }

    /** Shows the card the screen is on. */
    static ControllerData populate(DeckController controller) {
        ControllerData cd = controller.getControllerData();
        cd.beginRequest(null);
        controller.populateCard();
        return cd;
    }

    static FormData form(ControllerData cd, String... namesAndValues) {
        FormData form = cd.getCardForm();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.setPropertyValue(namesAndValues[i], namesAndValues[i + 1]);
        }
        return form;
    }

    /** pslave.conf as "key value" lines; a key written twice keeps its last value. */
    static Map pslave(ApplianceStandIn appliance) throws Exception {
        Map conf = new HashMap();
        for (String line : Files.readAllLines(new File(appliance.getRoot(), "etc/portslave/pslave.conf").toPath())) {
            String[] kv = line.trim().split("\\s+", 2);
            if (!line.startsWith("#") && kv[0].length() > 0) {
                conf.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return conf;
    }
}
