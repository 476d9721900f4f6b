package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/**
 * Replacement of the maker's utility library class com.valtarex.lib.net.MacAddress (served by no
 * registry): an Ethernet address read from six hexadecimal bytes separated by ':' or '-'.
 */
public class MacAddress
{
    private final String text;

    public MacAddress(String mac) throws ExceptionInvalidArgument
    {
        if (mac == null || !mac.trim().matches("[0-9A-Fa-f]{1,2}([:-][0-9A-Fa-f]{1,2}){5}"))
            throw new ExceptionInvalidArgument("invalid MAC address: " + mac);
        StringBuilder sb = new StringBuilder();
        for (String part : mac.trim().split("[:-]"))
        {
            if (sb.length() > 0)
                sb.append(':');
            sb.append(String.format("%02X", Integer.parseInt(part, 16)));
        }
        text = sb.toString();
    }

    /**
     * The address as six upper case hexadecimal bytes separated by ':', e.g. "00:60:2E:01:AB:CD".
     */
    public String getString()
    {
        return text;
    }

    public String toString()
    {
        return text;
    }
}
