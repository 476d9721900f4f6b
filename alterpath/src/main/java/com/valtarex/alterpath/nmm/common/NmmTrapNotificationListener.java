/*
 * Receives SNMP trap notifications from the DSView notification service and republishes each one
 * as an event element in the repository. notification reads the trap's unit, specific id, variable
 * bindings, timestamp, enterprise id and generic id. It asks the event handler held by
 * ListenerHelper for argument strings, then builds an event map and adds it through the repository
 * service. The event name and the DSView interface come from the constructor and are shared by
 * every notification this listener handles.
 */
package com.valtarex.alterpath.nmm.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DSViewListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NmmTrapNotificationListener implements DSViewListener
{

    private static Logger logger = LoggerUtil.getLogger();

    // Unique name of registered plugin
    private String m_szName;

    private DSViewInterface m_dsviewInterface;

    /**
     * Used in registering Listeners to receive specific notifications. Register
     * SNMP traps and Syslog is currently supported.
     * 
     * @param szNameInput
     *            Unique name of registered plugin.
     * @param dsviewInterface
     *            NMM Interface that handles the notification.
     */
    public NmmTrapNotificationListener(String szNameInput,
            DSViewInterface dsviewInterface)
    {
        m_szName = szNameInput;
        m_dsviewInterface = dsviewInterface;
    }

    /**
     * Handle a traps received and forward to Nodal as event.
     * 
     * @param notificationMap
     *            Map of SNMP Trap properties
     * 
     */
    public void notification(Map notificationMap)
    {
        logger.log(Level.FINE, "Trap listener for " + m_szName + " received "
                + notificationMap);

        // Values are cast straight from the raw map, so a property of another type throws
        // ClassCastException before any event is added; a missing property just yields null.
        Map unitMap = (Map) notificationMap.get("AvctUnit");
        Integer evtId = (Integer) notificationMap.get("AvctSpecificId");
        Map varBindings = (Map) notificationMap.get("AvctSnmpVarBindings");
        Long timeStamp = (Long) notificationMap.get("AvctTimeStamp");
        String enterpriseTrap = (String)notificationMap.get("AvctEnterpriseId");
        Integer genericId = (Integer)notificationMap.get("AvctGenericId");
        Iterator<Map.Entry<Integer, Map>> i;
        // Starts with one entry mapping the specific id to the unit map; it is passed to
        // getArgsFromTraps and then drives the loop, one repository element per entry.
        Map<Integer, Map> eventIdsMap = new HashMap<Integer, Map> ();
        eventIdsMap.put(evtId, unitMap);

        String[] args = ListenerHelper.getInstance().getNmmEventHandler()
                .getArgsFromTraps(evtId, varBindings, eventIdsMap);
        // Forward Snmp traps to Nodal
        Map eventMap = new HashMap();
        eventMap.put("AvctClassification", "avctEvent");
        // With null arguments the event is added without an AvctEventArgs key.
        if (args != null)
        {
            eventMap.put("AvctEventArgs", args);
        }
        i = eventIdsMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Integer, Map> entry = i.next();
            // One eventMap is reused for every entry, so each put overwrites the previous value;
            // the name joins the listener name and the id, e.g. "Trap" and 12 give "Trap12".
            eventMap.put("AvctEventName", m_szName + entry.getKey());
            eventMap.put("AvctEventUnit", entry.getValue());
            eventMap.put("AvctTimeStamp", timeStamp);
            eventMap.put("AvctEnterpriseId", enterpriseTrap);
            eventMap.put("AvctGenericId", genericId);
            eventMap.put("AvctSpecificId", evtId);
            try
            {
                m_dsviewInterface.getRepositoryService().addElement(eventMap);
            }
            catch (DSViewException dsviewException)
            {
                // A failed add is logged and the loop goes on, so the exception never reaches the
                // notification service.
                logger.log(Level.SEVERE,
                        "Encountered problem adding event", dsviewException);
            }
        }
        return;
    }

}
