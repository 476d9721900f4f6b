package com.valtarex.alterpath.nmm.acs;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores each deck card's form values through DataEngine, keyed by "deckController", the target's
 * AvctAddress and the deck id.
 */
public class MyNmmDeckController extends DeckController
{
    public void executeSave()
    {
        /* don't save if you don't pass default validation rules */
        ControllerData cd = getControllerData();
        // Validation must run first; any error leaves the card unsaved.
        cd.performDefaultCardValidation();

        if (cd.getErrorCount() == 0)
        {
            /*
             * Just get all the values and put them in a map and then save.
             */
            Map values = new HashMap();
            FormData fd = cd.getCardForm();
            Iterator iter = fd.getPropertyNames().iterator();
            while (iter.hasNext())
            {
                String szProperty = (String) iter.next();
                // All values of each property are stored, so multi-valued fields keep every entry.
                values.put(szProperty, fd.getPropertyValues(szProperty));
            }

            try
            {
                DataEngine.setValues("deckController", (String) cd
                        .getTargetEntityMap().get(
                                "AvctAddress"),
                                cd.getDeckId(), values);
            }
            catch (IOException ioe)
            {
                // A write failure becomes a card error rather than an exception.
                cd.addError(null, "Could Not Save Data To File");
            }
        }
    }

    public void populateCard()
    {
        /*
         * Get each existing property value, and if not already set (such as on
         * submit), set from datastore. If this is the first load, properties
         * will not be set so load from datastore. Copy options for each
         * property as well.
         */

        ControllerData cd = getControllerData();

        FormData fd = cd.getCardForm();
        // Empty defaults let the loop below run even when loading fails, filling nothing.
        Map values = Collections.EMPTY_MAP;
        Map options = Collections.EMPTY_MAP;

        try
        {
            values = DataEngine.getValues("deckController", (String) cd
                    .getTargetEntityMap().get("AvctAddress"),
                    cd.getDeckId(), fd.getPropertyNames());
            options = DataEngine.getOptions("deckController",
                    (String) cd.getTargetEntityMap().get(
                           "AvctAddress"), cd.getDeckId(), fd
                            .getPropertyNames());
        }
        catch (IOException ioe)
        {
            cd.addError(null, "Could Not Retrieve Data From File");
        }

        Iterator iter = fd.getPropertyNames().iterator();
        while (iter.hasNext())
        {
            String szPropertyName = (String) iter.next();

            // Only unset values are loaded, so values just submitted are not replaced by stored
            // ones.
            if (fd.getPropertyValue(szPropertyName) == null)
            {
                // if the value is already set, ignore
                List valueList = (List) values.get(szPropertyName);
                if (valueList != null)
                {
                    fd.setPropertyValues(szPropertyName, valueList);
                }
            }

            /*
             * Get the options map and add it to the list of options.
             */
            Map optionMap = (Map) options.get(szPropertyName);
            if (optionMap != null)
            {
                // Options are merged into the existing map; a stored key replaces an entry with
                // the same key.
                fd.getPropertyOptionsMap(szPropertyName).putAll(optionMap);
            }
        }
    }

}
