package com.valtarex.alterpath.common.controller;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * The host's requests to a screen's controller: open its deck, show a card, or press save with
 * values typed in.
 */
final class Cards {

    private Cards() {
    }

    /** Opens the deck's screen on the unit at that address, as the host does. */
    static BaseController open(String deckId, String address) throws Exception {
        return (BaseController) StandIns.screen(deckId, StandIns.unit(address, new HashMap()));
    }

    static ControllerData show(BaseController controller) {
        ControllerData cd = controller.getControllerData();
        cd.beginRequest(null);
        controller.populateCard();
        return cd;
    }

    /** Types the name/value pairs into the card shown, then presses save. */
    static ControllerData save(BaseController controller, String... values) {
        ControllerData cd = controller.getControllerData();
        cd.beginRequest("save");
        for (int i = 0; i < values.length; i += 2) {
            cd.getCardForm().setPropertyValue(values[i], values[i + 1]);
        }
        controller.executeSave();
        return cd;
    }

    static String value(ControllerData cd, String property) {
        return cd.getCardForm().getPropertyValue(property);
    }

    static String file(ApplianceStandIn appliance, String path) throws Exception {
        return new String(Files.readAllBytes(new File(appliance.getRoot(), path).toPath()), "ISO-8859-1");
    }
}
