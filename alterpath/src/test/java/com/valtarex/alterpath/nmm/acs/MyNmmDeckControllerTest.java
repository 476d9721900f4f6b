/*
 * Checks that deck values saved through MyNmmDeckController and DataEngine come back from
 * properties files in the store folder. There is one file per unit address, plus a default file
 * that gives starting values and options. The folder is created before the tests when it is
 * missing. Afterwards the per-address and default files are deleted, and the folders only if this
 * class made them. A last test checks that PortsGroupsController's wizard card needs a name
 * prompt.
 */
package com.valtarex.alterpath.nmm.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.controllers.PortsGroupsController;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

/**
 * J30: the generic deck data store (MyNmmDeckController through DataEngine's properties files in
 * the host's ../addon/nmms/) and PortsGroupsController's check of its wizard card.
 */
public class MyNmmDeckControllerTest {

    /**
     * Names the per-unit file, deckController_127.0.0.112.properties, that cleanup removes.
     */
    private static final String ADDRESS = "127.0.0.112";
    /** the host's add-on data folder, relative to its working directory */
    private static final File STORE = new File("../addon/nmms");
    private static boolean madeStore;

    @BeforeAll
    static void makeStore() {
        // mkdirs returns false when the folder already exists, so madeStore is true only when this
        // class created it.
        madeStore = STORE.mkdirs();
    }

    @AfterAll
    static void removeStore() {
        new File(STORE, "deckController_" + ADDRESS + ".properties").delete();
        new File(STORE, "deckController_default.properties").delete();
        if (madeStore) {
            STORE.delete();
            // File.delete removes a directory only when it is empty, so folders still holding
            // other files stay.
            STORE.getParentFile().delete();
        }
    }

    /** The port deck as the host opens it on a unit at ADDRESS. */
    private static MyNmmDeckController screen() throws Exception {
        // Only the address is set; it selects the per-unit file.
        Map unit = new HashMap();
        unit.put("AvctAddress", ADDRESS);
        MyNmmDeckController controller = (MyNmmDeckController) StandIns.screen("port", unit);
        controller.populateCard();
        return controller;
    }

    @Test
    public void savedSpeedComesBackWithTheDefaultsAndOptions() throws Exception {
        // An option without a label, like 1200, is shown with its value as the label, as the
        // options-map assertion checks.
        Files.write(new File(STORE, "deckController_default.properties").toPath(),
            "port.speed.values=9600\nport.speed.options=9600=Fast,1200\n".getBytes());
        MyNmmDeckController controller = screen();
        ControllerData cd = controller.getControllerData();
        FormData form = cd.getCardForm();
        assertEquals(List.of("9600"), form.getPropertyValues("speed"));
        assertEquals(Map.of("9600", "Fast", "1200", "1200"), form.getPropertyOptionsMap("speed"));
        form.setPropertyValue("speed", "1200");
        cd.beginRequest("save");
        controller.executeSave();
        assertEquals(0, cd.getErrorCount());
        // A freshly opened screen reads the saved value back from the per-unit file.
        assertEquals(List.of("1200"), screen().getControllerData().getCardForm().getPropertyValues("speed"));

        // a required value missing: nothing is stored
        form.setPropertyValue("speed", "");
        cd.beginRequest("save");
        controller.executeSave();
        assertEquals(1, cd.getErrors("speed").size());
        // Read from DataEngine directly: still 1200, so the refused save wrote nothing.
        assertEquals(List.of("1200"), DataEngine.getValues("deckController", ADDRESS, "port", Set.of("speed")).get("speed"));
    }

    @Test
    public void rowsAndMapsAreStoredAsText() throws Exception {
        Map values = new HashMap();
        values.put("rows", List.of(List.of("1", "a"), List.of("2", "b")));
        values.put("map", Map.of("k", "v"));
        // A list of rows and a map are written as text and must read back equal to what went in.
        DataEngine.setValues("deckController", ADDRESS, "table", values);
        Map read = DataEngine.getValues("deckController", ADDRESS, "table", Set.of("rows", "map", "none"));
        assertEquals(List.of(List.of("1", "a"), List.of("2", "b")), read.get("rows"));
        assertEquals(Map.of("k", "v"), read.get("map"));
        // A key never stored reads back as an empty list, not null.
        assertEquals(List.of(), read.get("none"));
    }

    @Test
    public void portsGroupsWizardNeedsANamePrompt() throws Exception {
        // An empty unit map; with no namePrompt on the deck form, the check sends the wizard to
        // failed.
        PortsGroupsController wizard = (PortsGroupsController) StandIns.screen("secondProperties", new HashMap());
        ControllerData cd = wizard.getControllerData();
        cd.beginRequest("next");
        wizard.executeNextOnSecondProperties();
        assertEquals("failed", cd.getCardId());

        // the wizard's last step: a name prompt ends it without an error
        cd.setCardId("secondProperties");
        cd.beginRequest("next");
        cd.getDeckForm().setPropertyValue("namePrompt", "Name:");
        wizard.executeNextOnSecondProperties();
        assertEquals(0, cd.getErrorCount());
        assertEquals("secondProperties", cd.getCardId());
    }
}
