/*
 * Keeps per-unit settings in flat properties files under a relative addon directory, one file per
 * category and name, such as "units_abc.properties". setValues turns lists, lists of lists and
 * maps into text stored under "subId.property.values" keys and rewrites the whole file. getValues
 * parses that text back into lists, lists of rows or maps, and getOptions reads
 * "subId.property.options" keys into option maps. Both readers fall back to the category's
 * "default" file for keys the unit's file lacks. All public methods are static and synchronized on
 * the class, so one read-modify-write of a file is not interleaved with another in the same JVM.
 */
package com.valtarex.alterpath.nmm.acs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class DataEngine
{
    public static final String DECK_CONTROLLER = "deckController";
    public static final String TOPOLOGY = "topology";
    public static final String UNITS = "units";

    /**
     * The path is relative, so it resolves against the process's working directory.
     */
    private static final String NMM_ADDON_FILE_PATH = "../addon/nmms/";

    public static synchronized void setValues(String szCategory, String szAddress,
        String szSubId, Map values) throws IOException
    {
        // Loads the existing file first so keys not in values are kept when the file is rewritten.
        Properties unitProps = getProperties(szCategory, szAddress);
        Iterator iter = values.entrySet().iterator();

        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String szProperty = (String) entry.getKey();
            String text = null;

            // A value that is neither a List nor a Map, such as a String, leaves text null and is
            // stored as an empty string.
            if (entry.getValue() instanceof List)
            {
                List valueList = (List) entry.getValue();
                Iterator valueIterator = valueList.iterator();

                while (valueIterator.hasNext())
                {
                    Object val = valueIterator.next();
                    String szVal = "";

                    if (val != null)
                    {
                        // A nested list becomes a bracketed row, so [[a,b],[c]] is stored as
                        // "[a,b],[c]".
                        if (val instanceof List)
                        {
                            szVal = "[";
                            Iterator elementIterator = ((List) val).iterator();

                            while (elementIterator.hasNext())
                            {
                                szVal += elementIterator.next();

                                if (elementIterator.hasNext())
                                {
                                    szVal += ",";
                                }
                            }

                            szVal += "]";
                        }
                        else
                        {
                            szVal = val.toString();
                        }
                    }
                    // Elements are trimmed and joined by commas; a null element becomes empty, so
                    // [a,null,b] is stored as "a,,b".
                    if (text == null)
                    {
                        text = (szVal).trim();
                    }
                    else
                    {
                        text += ',' + (szVal).trim();
                    }
                }
            }
            else if (entry.getValue() instanceof Map)
            {
                Map valueMap = (Map) entry.getValue();
                // Uses Map.toString, giving text such as "{k=v, k2=v2}", which getValues splits on
                // ", " and "=".
                text = valueMap.toString();
            }

            // An empty list or an unsupported value is stored as an empty string, which getValues
            // reads back as an empty list.
            unitProps.setProperty(szSubId + "." + szProperty + ".values", (text == null ? ""
                : text));
        }
        setProperties(szCategory, szAddress, unitProps);
        return;
    }

    public static synchronized Map getValues(String szCategory, String szAddress,
        String szSubId, Set properties) throws IOException
    {
        Properties unitProps = getProperties(szCategory, szAddress);
        Properties defaultProps = getProperties(szCategory, "default");
        Map ret = new HashMap();
        Iterator iter = properties.iterator();

        while (iter.hasNext())
        {
            String szProperty = (String) iter.next();

            // The unit's own value wins; the default file's value is used only when the unit's key
            // is absent.
            String vals =
                unitProps.getProperty(szSubId + "." + szProperty + ".values", defaultProps
                    .getProperty(szSubId + "." + szProperty + ".values"));

            if (vals == null || vals.trim().length() <= 0)
            {
                // Missing or blank text yields the shared immutable empty list.
                ret.put(szProperty, Collections.EMPTY_LIST);
            }
            else if (vals.charAt(0) == '[' && vals.charAt(vals.length() - 1) == ']')
            {
                List rowList = new ArrayList();
                int nIdx = vals.indexOf('[');

                while (nIdx != -1)
                {
                    int nIdx2 = vals.indexOf(']', nIdx);

                    if (nIdx2 == -1)
                    {
                        break;
                    }

                    String szRow = vals.substring(nIdx + 1, nIdx2);
                    String[] aszRow = szRow.split(",");

                    for (int nIdx4 = 0; nIdx4 < aszRow.length; nIdx4++)
                    {
                        aszRow[nIdx4] = aszRow[nIdx4].trim();
                    }

                    rowList.add(Arrays.asList(aszRow));
                    int nIdx3 = vals.indexOf(',', nIdx);

                    if (nIdx3 == -1)
                    {
                        break;
                    }

                    vals = vals.substring(nIdx3 + 1);
                    nIdx = vals.indexOf('[');
                }
                ret.put(szProperty, rowList);
            }
            else if (vals.charAt(0) == '{' && vals.charAt(vals.length() - 1) == '}')
            {
                String szData = vals.substring(1, vals.length() - 1);
                Map mapData = new HashMap();
                // Entries without exactly one "=" after splitting are dropped, so "a=b=c" is
                // skipped while "a=b" becomes a to b.
                String[] asz = szData.split(", ");

                for (int nIdx = 0; nIdx < asz.length; nIdx++)
                {
                    String[] asz2 = asz[nIdx].trim().split("=");

                    if (asz2.length == 2)
                    {
                        mapData.put(asz2[0].trim(), asz2[1].trim());
                    }
                }

                ret.put(szProperty, mapData);
            }
            else
            {
                // Plain text is split on commas and trimmed: "a, b" becomes [a, b]; the list from
                // Arrays.asList is fixed-size.
                String[] asz = vals.split(",");

                for (int nIdx = 0; nIdx < asz.length; nIdx++)
                {
                    asz[nIdx] = asz[nIdx].trim();
                }

                ret.put(szProperty, Arrays.asList(asz));
            }
        }
        return ret;
    }

    public static synchronized Map getOptions(String szCategory, String szAddress,
        String szSubId, Set properties) throws IOException
    {
        Properties unitProps = getProperties(szCategory, szAddress);
        Properties defaultProps = getProperties(szCategory, "default");
        Map ret = new HashMap();
        Iterator iter = properties.iterator();

        while (iter.hasNext())
        {
            String szProperty = (String) iter.next();
            // Looks up the ".options" key, again preferring the unit's file over the default file.
            String opts =
                unitProps.getProperty(szSubId + "." + szProperty + ".options",
                    defaultProps.getProperty(szSubId + "." + szProperty + ".options"));

            // A property with no options in either file is left out of the result map entirely.
            if (opts != null)
            {
                Map optMap = new HashMap();
                String[] pairs = opts.split(",");

                for (int nIdx = 0; nIdx < pairs.length; nIdx++)
                {
                    // Each pair splits at its first "=", so "k=Label" maps k to Label, and a bare
                    // "v" maps v to itself.
                    int nOff = pairs[nIdx].indexOf('=');

                    if (nOff == -1)
                    {
                        optMap.put(pairs[nIdx], pairs[nIdx]);
                    }
                    else
                    {
                        optMap.put(pairs[nIdx].substring(0, nOff), pairs[nIdx]
                            .substring(nOff + 1));
                    }
                }

                ret.put(szProperty, optMap);
            }
        }
        return ret;
    }

    private static void setProperties(String szCategory, String szName, Properties props)
        throws IOException
    {
        // The TreeMap orders keys, so the file is written sorted by key.
        TreeMap sorted = new TreeMap(props);
        PrintWriter pw = null;

        try
        {
            // The whole file is overwritten with every key the Properties object holds.
            pw =
                new PrintWriter(new FileOutputStream(NMM_ADDON_FILE_PATH + szCategory + "_"
                    + szName + ".properties"));

            Iterator<Map.Entry> iter = sorted.entrySet().iterator();

            while (iter.hasNext())
            {
                Map.Entry entry = iter.next();

                pw.print(entry.getKey());
                pw.print('=');
                pw.println(entry.getValue());
            }
        }
        finally
        {
            try
            {
                // If the writer was never created, close throws and the exception is swallowed, so
                // the original IOException still propagates.
                pw.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static Properties getProperties(String szCategory, String szName)
        throws IOException
    {
        Properties props = new Properties();
        FileInputStream fis = null;

        try
        {
            fis =
                new FileInputStream(NMM_ADDON_FILE_PATH + szCategory + "_" + szName
                    + ".properties");
            props.load(fis);
        }
        catch (FileNotFoundException fnfe)
        {
        }
        finally
        {
            try
            {
                // fis is still null when the file was not found; the resulting exception from
                // close is swallowed.
                fis.close();
            }
            catch (Exception e)
            {
            }
        }

        return props;
    }
}
