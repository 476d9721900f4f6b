package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Replacement of the maker's utility library class com.valtarex.lib.net.IpAddress (served by no
 * registry): an IPv4 or IPv6 address read from its text form (never looked up by name). Two addresses
 * are equal when they are of the same family with the same bytes, so 0.0.0.0 and :: differ.
 */
public class IpAddress
{
    private final InetAddress address;

    /**
     * @param text dotted IPv4 text such as "192.168.1.5" or "0.0.0.0", or IPv6 text such as "fe80::1" or "::"
     */
    public IpAddress(String text) throws ExceptionInvalidArgument
    {
        if (text != null && text.indexOf(':') >= 0)
        {
            // only hexadecimal digits, ':' and '.' go to InetAddress, which reads them as an IPv6
            // literal and never looks a name up
            try
            {
                if (!text.matches("[0-9A-Fa-f:.]+"))
                    throw new UnknownHostException(text);
                address = InetAddress.getByName(text);
            } catch (UnknownHostException ex)
            {
                throw new ExceptionInvalidArgument("invalid IPv6 address: " + text);
            }
        } else
        {
            long value = getLong(text);
            try
            {
                address = InetAddress.getByAddress(new byte[] { (byte) (value >> 24),
                        (byte) (value >> 16), (byte) (value >> 8), (byte) value });
            } catch (UnknownHostException ex)
            {
                throw new IllegalStateException(ex); // four bytes are always an IPv4 address
            }
        }
    }

    /**
     * The value of a dotted IPv4 address (or netmask) text, e.g. 255.255.255.0 gives 0xffffff00.
     */
    public static long getLong(String text) throws ExceptionInvalidArgument
    {
        String[] parts = text == null ? new String[0] : text.trim().split("\\.", -1);
        if (parts.length != 4)
            throw new ExceptionInvalidArgument("invalid IPv4 address: " + text);
        long value = 0;
        for (int i = 0; i < 4; i++)
        {
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255)
                throw new ExceptionInvalidArgument("invalid IPv4 address: " + text);
            value = (value << 8) | Integer.parseInt(parts[i]);
        }
        return value;
    }

    public boolean equals(Object other)
    {
        return other instanceof IpAddress && address.equals(((IpAddress) other).address);
    }

    public int hashCode()
    {
        return address.hashCode();
    }

    /**
     * Dotted text for IPv4, colon separated hexadecimal text for IPv6.
     */
    public String toString()
    {
        return address.getHostAddress();
    }
}
