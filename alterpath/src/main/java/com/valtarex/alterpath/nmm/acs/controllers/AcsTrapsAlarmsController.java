package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.AbsTrapsAndEventsController;
import com.valtarex.alterpath.common.to.base.event.EventTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

/**
 * This class is used for fetching traps and alarms information from 
 * the NNM properties, which map appliance event id to 
 * alarms acs  descriptive name.
 */

public class AcsTrapsAlarmsController extends AbsTrapsAndEventsController {

    private static final Logger logger = LoggerUtil.getLogger();

    /**
     * Fetch the description name mapping to the eventId.
     * 
     * @param events A list of <code>EventTO</code> objects
     */
    public void loadEventNames(List events) {
        // Calling size() here means a null list throws before any event is changed.
        logger.entering(this.getClass().getName(), "loadEventNames(eventSize="
                + events.size() + ")");
        // The key is prefix + event id + postfix. For example, id 12 gives
        // "event.category.appliance.acsEvent12.label.name".
        String prefix = "event.category.appliance.acsEvent";
        String postfix = ".label.name";
        ListIterator iter = events.listIterator();
        while (iter.hasNext()) {
            EventTO to = (EventTO) iter.next();
            if (to != null) {
                String name =
                    loadKeyFromNNMProperty(prefix + to.getApplianceEventId()
                            + postfix);
                // A missing key gives an empty name, so every non-null event ends with a non-null
                // name. Null entries are skipped.
                if (name == null) {
                    name = "";
                }
                to.setEventName(name);
            }
        }
    }

}
