package com.valtarex.alterpath.common.utils;

/**
 * An address as text, parsed and normalised, so that one address written in two ways compares
 * equal. IPv4 is normalised to four decimal parts without leading zeros ("010.1.1.001" gives
 * "10.1.1.1"). IPv6 is normalised to the RFC 5952 text: lower case, no leading zeros, the longest
 * run of zero groups shortened to "::", an IPv4-mapped address with its IPv4 tail
 * ("0:0:0:0:0:0:0:1" gives "::1"). Surrounding brackets ("[fe80::1]") are dropped and a zone
 * ("fe80::1%eth0") is kept. No name is ever looked up.
 * <p>
 * Text that is not an IP address gives the address null, and neither isIpv4 nor isIpv6; blank text
 * gives "".
 */
public class IPAddressValidation
{
    private String address;
    private boolean ipv4;
    private boolean ipv6;
    /**
     * The 4 or 16 bytes of a parsed address, null otherwise.
     */
    private byte[] bytes;

    public IPAddressValidation(String address)
    {
        this(address, false);
    }

    /**
     * @param acceptHostName true for a unit address as DSView holds it: text that is not an IP
     *            address (a host name) is then kept, trimmed, as the address instead of giving
     *            null
     */
    public IPAddressValidation(String address, boolean acceptHostName)
    {
        if (address == null)
        {
            return;
        }
        String text = address.trim();
        if (text.length() == 0)
        {
            this.address = "";
            return;
        }
        parse(text);
        if (this.bytes == null && acceptHostName)
        {
            this.address = text;
        }
    }

    /**
     * The normalised address (see the class comment).
     */
    public String getAddress()
    {
        return address;
    }

    public boolean isIpv4()
    {
        return ipv4;
    }

    public boolean isIpv6()
    {
        return ipv6;
    }

    /**
     * True for 0.0.0.0 and ::, the addresses that stand for "no address".
     */
    boolean isUnspecified()
    {
        if (bytes == null)
        {
            return false;
        }
        for (int i = 0; i < bytes.length; i++)
        {
            if (bytes[i] != 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True for 224.0.0.0/4 and ff00::/8.
     */
    boolean isMulticast()
    {
        if (ipv4)
        {
            return (bytes[0] & 0xf0) == 0xe0;
        }
        return ipv6 && (bytes[0] & 0xff) == 0xff;
    }

    /**
     * True for fe80::/10 and 169.254.0.0/16.
     */
    boolean isLinkLocal()
    {
        if (ipv4)
        {
            return (bytes[0] & 0xff) == 169 && (bytes[1] & 0xff) == 254;
        }
        return ipv6 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xc0) == 0x80;
    }

    private void parse(String text)
    {
        if (text.startsWith("[") && text.endsWith("]"))
        {
            text = text.substring(1, text.length() - 1);
        }
        if (text.indexOf(':') < 0)
        {
            byte[] b = parseIpv4(text);
            if (b != null)
            {
                bytes = b;
                ipv4 = true;
                address = ipv4Text(b, 0);
            }
            return;
        }
        String zone = null;
        int percent = text.indexOf('%');
        if (percent >= 0)
        {
            zone = text.substring(percent + 1);
            text = text.substring(0, percent);
            if (zone.length() == 0)
            {
                return;
            }
        }
        byte[] b = parseIpv6(text);
        if (b != null)
        {
            bytes = b;
            ipv6 = true;
            address = ipv6Text(b) + (zone == null ? "" : "%" + zone);
        }
    }

    /**
     * Four decimal parts of one to three digits, each at most 255; null for anything else.
     */
    private static byte[] parseIpv4(String text)
    {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4)
        {
            return null;
        }
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            if (!parts[i].matches("[0-9]{1,3}"))
            {
                return null;
            }
            int value = Integer.parseInt(parts[i]);
            if (value > 255)
            {
                return null;
            }
            b[i] = (byte) value;
        }
        return b;
    }

    /**
     * Eight groups of one to four hex digits, where one "::" stands for one or more zero groups
     * and the last two groups may be written as an IPv4 address; null for anything else.
     */
    private static byte[] parseIpv6(String text)
    {
        int doubleColon = text.indexOf("::");
        if (doubleColon >= 0 && text.indexOf("::", doubleColon + 1) >= 0)
        {
            return null;
        }
        int[] head;
        int[] tail;
        if (doubleColon >= 0)
        {
            head = parseGroups(text.substring(0, doubleColon), false);
            tail = parseGroups(text.substring(doubleColon + 2), true);
            if (head == null || tail == null || head.length + tail.length > 7)
            {
                return null;
            }
        }
        else
        {
            head = parseGroups(text, true);
            tail = new int[0];
            if (head == null || head.length != 8)
            {
                return null;
            }
        }
        int[] groups = new int[8];
        System.arraycopy(head, 0, groups, 0, head.length);
        System.arraycopy(tail, 0, groups, 8 - tail.length, tail.length);
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++)
        {
            b[2 * i] = (byte) (groups[i] >> 8);
            b[2 * i + 1] = (byte) groups[i];
        }
        return b;
    }

    /**
     * The colon-separated groups of one side of "::" ("" gives none); an IPv4 tail, allowed only
     * at the end, gives two groups.
     */
    private static int[] parseGroups(String text, boolean ipv4TailAllowed)
    {
        if (text.length() == 0)
        {
            return new int[0];
        }
        String[] parts = text.split(":", -1);
        int count = parts.length;
        byte[] ipv4Tail = null;
        if (ipv4TailAllowed && parts[count - 1].indexOf('.') >= 0)
        {
            ipv4Tail = parseIpv4(parts[count - 1]);
            if (ipv4Tail == null)
            {
                return null;
            }
            count--;
        }
        int[] groups = new int[count + (ipv4Tail == null ? 0 : 2)];
        for (int i = 0; i < count; i++)
        {
            if (!parts[i].matches("[0-9a-fA-F]{1,4}"))
            {
                return null;
            }
            groups[i] = Integer.parseInt(parts[i], 16);
        }
        if (ipv4Tail != null)
        {
            groups[count] = ((ipv4Tail[0] & 0xff) << 8) | (ipv4Tail[1] & 0xff);
            groups[count + 1] = ((ipv4Tail[2] & 0xff) << 8) | (ipv4Tail[3] & 0xff);
        }
        return groups;
    }

    private static String ipv4Text(byte[] b, int offset)
    {
        return (b[offset] & 0xff) + "." + (b[offset + 1] & 0xff) + "."
            + (b[offset + 2] & 0xff) + "." + (b[offset + 3] & 0xff);
    }

    /**
     * RFC 5952 text of 16 bytes.
     */
    private static String ipv6Text(byte[] b)
    {
        int[] groups = new int[8];
        for (int i = 0; i < 8; i++)
        {
            groups[i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);
        }
        boolean ipv4Mapped = groups[5] == 0xffff;
        for (int i = 0; i < 5; i++)
        {
            ipv4Mapped = ipv4Mapped && groups[i] == 0;
        }
        if (ipv4Mapped)
        {
            return "::ffff:" + ipv4Text(b, 12);
        }
        // the longest run of at least two zero groups, the first one when two are as long
        int bestStart = -1;
        int bestLength = 1;
        for (int i = 0; i < 8; i++)
        {
            int length = 0;
            while (i + length < 8 && groups[i + length] == 0)
            {
                length++;
            }
            if (length > bestLength)
            {
                bestStart = i;
                bestLength = length;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++)
        {
            if (i == bestStart)
            {
                sb.append("::");
                i += bestLength - 1;
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':')
            {
                sb.append(':');
            }
            sb.append(Integer.toHexString(groups[i]));
        }
        return sb.toString();
    }
}
