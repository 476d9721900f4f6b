// Stands in for the host: its repository, held in memory. Every element is a map with an
// AvctClassification and an AvctOid (Long) the repository gives it. Connections keep their A and Z
// ends as unit oids and are answered with copies of those units, so a unit changed once is seen
// the same from every connection. Answers are copies: a caller changes the repository only
// through addElement, updateElement and updateTopology.
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HostRepositoryService implements RepositoryService
{
    private final List elements = new ArrayList();
    private long lastOid = 0;
    /** oid of the host's own element (classification avctDSView), the server of the units here */
    private Long serverOid;

    /**
     * Adds a copy of the element under a new oid and returns that oid. A unit gets this host as
     * its server (AvctServerOid) unless it names one.
     */
    public synchronized Long store(Map element)
    {
        Map stored = new HashMap();
        Long oid = Long.valueOf(++lastOid);
        stored.put("AvctOid", oid);
        putAttributes(stored, element);
        if ("avctDSView".equals(stored.get("AvctClassification")) && serverOid == null)
        {
            serverOid = oid;
        }
        if ("avctUnit".equals(stored.get("AvctClassification")) && !stored.containsKey("AvctServerOid"))
        {
            stored.put("AvctServerOid", serverOid);
        }
        elements.add(stored);
        return oid;
    }

    public synchronized Map getElement(Map query) throws DSViewException
    {
        List list = getElements(query);
        return list.isEmpty() ? null : (Map) list.get(0);
    }

    /**
     * The query map: AvctClassification "avctQueryFilter", AvctQueryClassification (the
     * classification wanted) and AvctQueryAttributes (optional; every attribute must match). A map
     * given as an attribute (AvctAEnd, AvctZEnd) stands for the element with its AvctOid. For
     * avctDSView, AvctOid may also name a unit: it then matches the server of that unit.
     */
    public synchronized List getElements(Map query) throws DSViewException
    {
        if (!"avctQueryFilter".equals(query.get("AvctClassification")))
        {
            throw new DSViewException("not a query: " + query.get("AvctClassification"));
        }
        Object classification = query.get("AvctQueryClassification");
        Map attributes = (Map) query.get("AvctQueryAttributes");
        List result = new ArrayList();
        for (Iterator i = elements.iterator(); i.hasNext();)
        {
            Map element = (Map) i.next();
            if (classification != null && classification.equals(element.get("AvctClassification"))
                && matches(element, attributes))
            {
                result.add(copyOut(element));
            }
        }
        return result;
    }

    public void addElement(Map element) throws DSViewException
    {
        store(element);
    }

    /**
     * Finds the element by its AvctOid and replaces the attributes the map gives; of
     * AvctExtendedProperties, only the properties the map gives.
     */
    public synchronized void updateElement(Map element) throws DSViewException
    {
        Map stored = find(oidOf(element.get("AvctOid")));
        if (stored == null)
        {
            throw new DSViewException("no element with oid " + element.get("AvctOid"));
        }
        // an update names only the extended properties it changes; the others stay
        Map extended = (Map) stored.get("AvctExtendedProperties");
        putAttributes(stored, element);
        if (extended != null && element.get("AvctExtendedProperties") instanceof Map)
        {
            extended.putAll((Map) element.get("AvctExtendedProperties"));
            stored.put("AvctExtendedProperties", extended);
        }
    }

    /**
     * Merges a discovered unit with its connections (AvctZConnections), their targets (AvctZEnd)
     * and the targets' own connections, all the way down. The unit is found by its oid or its
     * address; a connection by its A end and AvctIdentifier; a target by the connection it hangs
     * on, or with AvctMergeUnitsByName by its name among the targets of the same unit. With
     * AvctRemoveOfflineConnections the connections the discovery no longer reports are removed,
     * and with AvctDeleteUnitsNoConnections so are the targets they leave unconnected.
     */
    public synchronized void updateTopology(Map entity, Map properties) throws DSViewException
    {
        boolean byName = Boolean.TRUE.equals(properties.get("AvctMergeUnitsByName"));
        boolean removeOld = Boolean.TRUE.equals(properties.get("AvctRemoveOfflineConnections"));
        boolean deleteUnits = Boolean.TRUE.equals(properties.get("AvctDeleteUnitsNoConnections"));

        Map unit = find(oidOf(entity.get("AvctOid")));
        if (unit == null && entity.get("AvctAddress") != null)
        {
            for (Iterator i = elements.iterator(); i.hasNext() && unit == null;)
            {
                Map element = (Map) i.next();
                if ("avctUnit".equals(element.get("AvctClassification"))
                    && entity.get("AvctAddress").equals(element.get("AvctAddress")))
                {
                    unit = element;
                }
            }
        }
        Long unitOid;
        if (unit == null)
        {
            unitOid = store(withoutTopology(entity));
        }
        else
        {
            unitOid = (Long) unit.get("AvctOid");
            putAttributes(unit, withoutTopology(entity));
        }
        mergeConnections(unitOid, (List) entity.get("AvctZConnections"), byName, removeOld, deleteUnits);
    }

    private void mergeConnections(Long aOid, List newConnections, boolean byName, boolean removeOld,
        boolean deleteUnits)
    {
        List old = connections("AvctAEnd", aOid);
        List kept = new ArrayList();
        for (Iterator i = (newConnections == null ? new ArrayList() : newConnections).iterator(); i.hasNext();)
        {
            Map connection = (Map) i.next();
            Map existing = null;
            for (Iterator j = old.iterator(); j.hasNext() && existing == null;)
            {
                Map o = (Map) j.next();
                if (valueEquals(o.get("AvctIdentifier"), connection.get("AvctIdentifier")) && !kept.contains(o))
                {
                    existing = o;
                }
            }
            Long zOid = null;
            Map target = (Map) connection.get("AvctZEnd");
            if (target != null)
            {
                Map zUnit = null;
                for (Iterator j = old.iterator(); byName && j.hasNext() && zUnit == null;)
                {
                    Map z = find((Long) ((Map) j.next()).get("AvctZEnd"));
                    if (z != null && target.get("AvctName") != null && target.get("AvctName").equals(z.get("AvctName")))
                    {
                        zUnit = z;
                    }
                }
                if (zUnit == null && existing != null)
                {
                    zUnit = find((Long) existing.get("AvctZEnd"));
                }
                Map attributes = withoutTopology(target);
                if (!attributes.containsKey("AvctClassification"))
                {
                    attributes.put("AvctClassification", "avctUnit");
                }
                if (zUnit == null)
                {
                    zOid = store(attributes);
                }
                else
                {
                    zOid = (Long) zUnit.get("AvctOid");
                    putAttributes(zUnit, attributes);
                }
                mergeConnections(zOid, (List) target.get("AvctZConnections"), byName, removeOld, deleteUnits);
            }
            Map attributes = withoutTopology(connection);
            attributes.put("AvctClassification", "avctConnection");
            attributes.put("AvctAEnd", aOid);
            attributes.put("AvctZEnd", zOid);
            if (existing == null)
            {
                existing = find(store(attributes));
            }
            else
            {
                putAttributes(existing, attributes);
            }
            kept.add(existing);
        }
        if (removeOld)
        {
            old.removeAll(kept);
            for (Iterator i = old.iterator(); i.hasNext();)
            {
                removeConnection((Map) i.next(), deleteUnits);
            }
        }
    }

    /**
     * With deleteUnits, a target no connection leads to any more goes too, with its own
     * connections.
     */
    private void removeConnection(Map connection, boolean deleteUnits)
    {
        elements.remove(connection);
        Long zOid = (Long) connection.get("AvctZEnd");
        if (!deleteUnits || zOid == null || !connections("AvctZEnd", zOid).isEmpty())
        {
            return;
        }
        for (Iterator i = connections("AvctAEnd", zOid).iterator(); i.hasNext();)
        {
            removeConnection((Map) i.next(), deleteUnits);
        }
        elements.remove(find(zOid));
    }

    /**
     * The stored connections whose end (AvctAEnd or AvctZEnd) is the unit.
     */
    private List connections(String end, Long unitOid)
    {
        List list = new ArrayList();
        for (Iterator i = elements.iterator(); i.hasNext();)
        {
            Map element = (Map) i.next();
            if ("avctConnection".equals(element.get("AvctClassification")) && unitOid.equals(element.get(end)))
            {
                list.add(element);
            }
        }
        return list;
    }

    private boolean matches(Map element, Map attributes)
    {
        if (attributes == null)
        {
            return true;
        }
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            Object wanted = entry.getValue();
            Object have = element.get(entry.getKey());
            if ("avctDSView".equals(element.get("AvctClassification")) && "AvctOid".equals(entry.getKey()))
            {
                Map unit = find(oidOf(wanted));
                if (!valueEquals(wanted, have) && (unit == null || !valueEquals(unit.get("AvctServerOid"), have)))
                {
                    return false;
                }
            }
            else if (wanted instanceof Map)
            {
                Long oid = oidOf(((Map) wanted).get("AvctOid"));
                if (oid == null || !oid.equals(have))
                {
                    return false;
                }
            }
            else if (!valueEquals(wanted, have))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the attributes into the stored element, all but its oid and its place in the topology.
     * The ends of a connection are kept as oids.
     */
    private void putAttributes(Map stored, Map attributes)
    {
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if ("AvctOid".equals(key))
            {
                continue;
            }
            if ("AvctAEnd".equals(key) || "AvctZEnd".equals(key))
            {
                value = value instanceof Map ? oidOf(((Map) value).get("AvctOid")) : oidOf(value);
            }
            stored.put(key, copyValue(value));
        }
    }

    private Map copyOut(Map stored)
    {
        Map copy = new HashMap();
        for (Iterator i = stored.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            Object value = entry.getValue();
            if ("avctConnection".equals(stored.get("AvctClassification"))
                && ("AvctAEnd".equals(entry.getKey()) || "AvctZEnd".equals(entry.getKey())))
            {
                Map unit = find((Long) value);
                value = unit == null ? null : copyOut(unit);
            }
            copy.put(entry.getKey(), copyValue(value));
        }
        return copy;
    }

    private static Map withoutTopology(Map map)
    {
        Map copy = new HashMap(map);
        copy.remove("AvctOid");
        copy.remove("AvctZConnections");
        copy.remove("AvctZEnd");
        return copy;
    }

    private static Object copyValue(Object value)
    {
        if (value instanceof Map)
        {
            return new HashMap((Map) value);
        }
        if (value instanceof List)
        {
            return new ArrayList((List) value);
        }
        return value;
    }

    private Map find(Long oid)
    {
        for (Iterator i = elements.iterator(); oid != null && i.hasNext();)
        {
            Map element = (Map) i.next();
            if (oid.equals(element.get("AvctOid")))
            {
                return element;
            }
        }
        return null;
    }

    private static Long oidOf(Object value)
    {
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    /**
     * Numbers are equal by value, so an Integer port matches a Long one.
     */
    private static boolean valueEquals(Object a, Object b)
    {
        if (a instanceof Number && b instanceof Number)
        {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
