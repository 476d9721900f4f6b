// Stands in for the host: its notification service. Listeners are kept with their filter; the
// host hands a notification (an SNMP trap, a syslog message, a change of its server properties)
// to deliver, which calls every listener whose filter has the given classification.
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.DSViewListener;
import com.valtarex.dsview.external.nmmapi.NotificationService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostNotificationService implements NotificationService
{
    /** filter id -> Object[] { filter map, listener } */
    private final Map registrations = new LinkedHashMap();
    private int lastId = 0;

    public synchronized String register(Map filter, DSViewListener listener)
    {
        String id = "filter-" + (++lastId);
        registrations.put(id, new Object[] { filter, listener });
        return id;
    }

    public synchronized void unregister(String filterId)
    {
        registrations.remove(filterId);
    }

    /**
     * Calls each listener registered with a filter of this classification (e.g. "avctSnmpTrapFilter",
     * "avctSyslogFilter", "avctServerPropertiesFilter") on the calling thread, and returns how many
     * were called.
     */
    public int deliver(String filterClassification, Map notification)
    {
        List listeners = new ArrayList();
        synchronized (this)
        {
            for (Iterator i = registrations.values().iterator(); i.hasNext();)
            {
                Object[] registration = (Object[]) i.next();
                if (filterClassification.equals(((Map) registration[0]).get("AvctClassification")))
                {
                    listeners.add(registration[1]);
                }
            }
        }
        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            ((DSViewListener) i.next()).notification(notification);
        }
        return listeners.size();
    }
}
