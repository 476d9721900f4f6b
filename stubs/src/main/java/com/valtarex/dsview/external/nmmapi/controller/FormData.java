// Stands in for the host's API: the values and option lists of one form (a card or a whole
// wizard). All values are Strings; a property may hold several (multi-select, table rows).
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.ArrayList;
import java.util.Arrays;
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
    private final Set required = new HashSet();

    public FormData()
    {
    }

    /**
     * A form with the properties the host defines for it; requiredNames must have a value when the
     * card is validated.
     */
    public FormData(String[] propertyNames, String[] requiredNames)
    {
        for (int i = 0; i < propertyNames.length; i++)
        {
            values.put(propertyNames[i], new ArrayList());
        }
        required.addAll(Arrays.asList(requiredNames));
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

    /**
     * The required properties that have no value (or only an empty one).
     */
    List getMissingRequiredProperties()
    {
        List missing = new ArrayList();
        for (Object name : required)
        {
            String value = getPropertyValue((String) name);
            if (value == null || value.trim().length() == 0)
            {
                missing.add(name);
            }
        }
        return missing;
    }
}
