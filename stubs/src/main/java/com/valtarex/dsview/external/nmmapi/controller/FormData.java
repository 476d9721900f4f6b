// Stands in for the host's API: the values and option lists of one form (a card or a whole
// wizard). All values are Strings; a property may hold several (multi-select, table rows).
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormData
{
    /** property name -> List of String values */
    private final Map values = new LinkedHashMap();
    /** property name -> options map (option key -> label, or row key -> List of columns) */
    private final Map options = new HashMap();
    /** the fields the page declares (null: a form that takes any property) */
    private Set declared;

    public FormData()
    {
    }

    /**
     * A form of the fields the page definitions declare for a card; a value set for another name
     * is dropped, as the host keeps no field that the page lacks.
     */
    public FormData(Collection propertyNames)
    {
        declared = new HashSet(propertyNames);
        for (Object name : propertyNames)
        {
            values.put(name, new ArrayList());
        }
    }

    /**
     * Returns the first value, or null when the property has none.
     */
    public String getPropertyValue(String name)
    {
        List list = (List) values.get(name);
        if (list == null || list.isEmpty())
        {
            return null;
        }
        return (String) list.get(0);
    }

    public void setPropertyValue(String name, String value)
    {
        if (declared != null && !declared.contains(name))
        {
            return;
        }
        List list = new ArrayList();
        if (value != null)
        {
            list.add(value);
        }
        values.put(name, list);
    }

    /**
     * Returns all values (an empty list when there are none).
     */
    public List getPropertyValues(String name)
    {
        List list = (List) values.get(name);
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    public void setPropertyValues(String name, List newValues)
    {
        if (declared != null && !declared.contains(name))
        {
            return;
        }
        values.put(name, newValues == null ? new ArrayList() : new ArrayList(newValues));
    }

    public Set getPropertyNames()
    {
        return new LinkedHashSet(values.keySet());
    }

    /**
     * The live options map of a select or table, which the host shows; made on first use.
     */
    public Map getPropertyOptionsMap(String name)
    {
        Map map = (Map) options.get(name);
        if (map == null)
        {
            map = new LinkedHashMap();
            options.put(name, map);
        }
        return map;
    }
}
