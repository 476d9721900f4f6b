package com.valtarex.alterpath.standin.appliance;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stands in for the discovery agent of appliances: answers the requests of the AIDP replacement
 * (com.valtarex.protocols.aidp.AidpSession, whose header gives the wire format) for the appliances it
 * is given, over UDP on a loopback address of this machine.
 * <p>
 * Use: {@code new AidpResponder(address, port, listener, appliance...)} answers at once, on a daemon
 * thread, until {@link #close()}. The port is the one the sessions use, the system property
 * com.valtarex.protocols.aidp.port (default 13871). The address is the one the sessions send to: for an
 * IPv4 session of an address and a mask the broadcast address of that subnet (127.255.255.255 for
 * 127.x.x.x/255.0.0.0, 127.0.0.255 for 127.0.0.x/255.255.255.0), for IPv6 the address that the group
 * settings name (e.g. ::1, see com.valtarex.protocols.aidp.Aidp). To answer both, make two responders
 * with the same Appliance records.
 * <p>
 * A discovery is answered by every appliance (discover6 limited to a subnet: those whose IPv6 address is
 * in it). A set or test is answered by the appliance of its MAC with status 6 (invalid request) when the
 * model, mode or addresses are wrong, 8 when another of the responder's appliances has the static address
 * asked for, else 0; a set first applies the configuration to the record (a dynamic mode clears the
 * addresses of that family) and calls the listener, and answers 7 (appliance error) if the listener
 * throws.
 */
public class AidpResponder implements Closeable
{
    private static final Logger logger = Logger.getLogger(AidpResponder.class.getName());

    private static final int OK = 0;
    private static final int INVALID_REQUEST = 6;
    private static final int APPLIANCE_ERROR = 7;
    private static final int IP_ADDRESS_ALREADY_EXISTS = 8;

    /**
     * Called after a set request was applied to an appliance's record, before the answer is sent, so
     * that the appliance stand-in can move to the new address. For a dynamic mode it plays the DHCP
     * server: it sets the leased address (setIpv4 / setIpv6), or leaves the record unconfigured.
     */
    public interface Listener
    {
        /**
         * @param mode 1 static IPv4, 2 dynamic IPv4, 4 static IPv6, 8 dynamic IPv6
         * @throws Exception the set is answered with status 7 (appliance error)
         */
        void configured(Appliance appliance, int mode) throws Exception;
    }

    /**
     * One appliance's discovery record. A new record has no address: IPv4 0.0.0.0 and no IPv6 address.
     * Addresses are kept in the text form of com.valtarex.lib.net.IpAddress.
     */
    public static class Appliance
    {
        private final int model;
        private final String mac;
        private String ip = "0.0.0.0", mask = "0.0.0.0", gateway = "0.0.0.0";
        private String ip6 = null, gateway6 = "::";
        private int prefixLength = 0;

        /**
         * @param model the model code (e.g. 0x57 for an ACS48, see AidpHelper)
         * @param mac six hexadecimal bytes, e.g. "00:60:2E:01:02:03"
         */
        public Appliance(int model, String mac) throws ExceptionInvalidArgument
        {
            this.model = model;
            this.mac = new MacAddress(mac).getString();
        }

        /** Sets the IPv4 configuration; "0.0.0.0" for none */
        public synchronized void setIpv4(String ip, String mask, String gateway)
                throws ExceptionInvalidArgument
        {
            this.ip = new IpAddress(ip).toString();
            this.mask = new IpAddress(mask).toString();
            this.gateway = new IpAddress(gateway).toString();
        }

        /** Sets the IPv6 configuration; a null ip for none */
        public synchronized void setIpv6(String ip, int prefixLength, String gateway)
                throws ExceptionInvalidArgument
        {
            this.ip6 = ip == null ? null : new IpAddress(ip).toString();
            this.prefixLength = prefixLength;
            this.gateway6 = new IpAddress(gateway).toString();
        }

        public synchronized String getIp()
        {
            return ip;
        }

        /** The IPv6 address, or null for none */
        public synchronized String getIp6()
        {
            return ip6;
        }
    }

    private final List<Appliance> appliances;
    private final Listener listener;
    private final DatagramSocket socket;
    private final DatagramSocket replySocket;

    /**
     * Starts answering.
     * @param address a loopback address (127.0.0.0/8 or ::1) to listen on
     * @param listener called on each applied set; may be null
     */
    public AidpResponder(InetAddress address, int port, Listener listener, Appliance... appliances)
            throws IOException
    {
        if (!address.isLoopbackAddress())
            throw new IllegalArgumentException("not a loopback address: " + address);
        this.appliances = Arrays.asList(appliances);
        this.listener = listener;
        socket = new DatagramSocket(new InetSocketAddress(address, port));
        // answers go out from a loopback unicast address, as a broadcast address cannot send
        replySocket = new DatagramSocket(new InetSocketAddress(
                InetAddress.getByName(address instanceof Inet6Address ? "::1" : "127.0.0.1"), 0));
        Thread thread = new Thread(this::serve, "AIDP responder " + address.getHostAddress());
        thread.setDaemon(true);
        thread.start();
    }

    public void close()
    {
        socket.close();
        replySocket.close();
    }

    private void serve()
    {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed())
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            Properties request = new Properties();
            try
            {
                socket.receive(packet);
                request.load(new StringReader(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.ISO_8859_1)));
                if ("request".equals(request.getProperty("aidp")))
                    answer(request, packet.getSocketAddress());
            } catch (IOException | RuntimeException ex)
            {
                if (!socket.isClosed())
                    logger.log(Level.WARNING, "AIDP request not answered: " + request, ex);
            }
        }
    }

    private void answer(Properties request, SocketAddress to) throws IOException
    {
        String op = request.getProperty("op");
        for (Appliance a : appliances)
        {
            String reply = null;
            if ("discover".equals(op))
            {
                synchronized (a)
                {
                    reply = "ip=" + a.ip + "\nmask=" + a.mask + "\ngateway=" + a.gateway + "\nprefix=0\n";
                }
            } else if ("discover6".equals(op))
            {
                synchronized (a)
                {
                    if (inSubnet(a.ip6, request.getProperty("subnet"), request.getProperty("prefix")))
                        reply = "ip=" + (a.ip6 == null ? "0.0.0.0" : a.ip6) + "\nmask=::\ngateway="
                                + a.gateway6 + "\nprefix=" + a.prefixLength + "\n";
                }
            } else if (("set".equals(op) || "test".equals(op)) && isMac(a, request.getProperty("mac")))
            {
                reply = "status=" + configure(a, request, "set".equals(op)) + "\n";
            }
            if (reply != null)
            {
                byte[] data = ("aidp=reply\nid=" + request.getProperty("id") + "\nmodel=" + a.model
                        + "\nmac=" + a.mac + "\n" + reply).getBytes(StandardCharsets.ISO_8859_1);
                replySocket.send(new DatagramPacket(data, data.length, to));
            }
        }
    }

    private static boolean isMac(Appliance a, String mac)
    {
        try
        {
            return a.mac.equals(new MacAddress(mac).getString());
        } catch (ExceptionInvalidArgument ex)
        {
            return false;
        }
    }

    // Whether ip6 is in subnet/prefix; any appliance when no subnet or prefix 0 is asked for
    private static boolean inSubnet(String ip6, String subnet, String prefix) throws IOException
    {
        int bits = prefix == null ? 0 : Integer.parseInt(prefix);
        if (bits == 0)
            return true;
        if (ip6 == null)
            return false;
        byte[] a = mapped(literal(ip6).getAddress());
        byte[] s = mapped(literal(subnet).getAddress());
        if (a.length != s.length || bits > 8 * a.length)
            return false;
        for (int i = 0; i < bits; i++)
        {
            int bit = 0x80 >> (i % 8);
            if ((a[i / 8] & bit) != (s[i / 8] & bit))
                return false;
        }
        return true;
    }

    // An IPv4 address as its IPv4-mapped IPv6 address ::ffff:a.b.c.d, which InetAddress reads as IPv4
    private static byte[] mapped(byte[] address)
    {
        if (address.length == 16)
            return address;
        byte[] m = new byte[16];
        m[10] = m[11] = (byte) 0xff;
        System.arraycopy(address, 0, m, 12, 4);
        return m;
    }

    // An address text read by IpAddress (so never looked up by name)
    private static InetAddress literal(String text) throws IOException
    {
        try
        {
            return InetAddress.getByName(new IpAddress(text).toString());
        } catch (ExceptionInvalidArgument ex)
        {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private int configure(Appliance a, Properties request, boolean apply)
    {
        int mode;
        String ip, mask, gateway;
        int prefix;
        try
        {
            mode = Integer.parseInt(request.getProperty("mode"));
            prefix = Integer.parseInt(request.getProperty("prefix"));
            if (Integer.parseInt(request.getProperty("model")) != a.model)
                return INVALID_REQUEST;
            ip = new IpAddress(request.getProperty("ip")).toString();
            mask = new IpAddress(request.getProperty("mask")).toString();
            gateway = new IpAddress(request.getProperty("gateway")).toString();
        } catch (ExceptionInvalidArgument | NumberFormatException ex)
        {
            return INVALID_REQUEST;
        }
        boolean ipv6 = ip.indexOf(':') >= 0;
        if (mode != 1 && mode != 2 && mode != 4 && mode != 8)
            return INVALID_REQUEST;
        if (mode == 1 && (ipv6 || ip.equals("0.0.0.0") || mask.indexOf(':') >= 0
                || gateway.indexOf(':') >= 0)
                || mode == 4 && (!ipv6 || prefix < 1 || prefix > 128 || gateway.indexOf(':') < 0))
            return INVALID_REQUEST;
        if (mode == 1 || mode == 4)
            for (Appliance other : appliances)
                if (other != a && (ip.equals(other.getIp()) || ip.equals(other.getIp6())))
                    return IP_ADDRESS_ALREADY_EXISTS;
        if (!apply)
            return OK;
        try
        {
            if (mode == 1)
                a.setIpv4(ip, mask, gateway);
            else if (mode == 2)
                a.setIpv4("0.0.0.0", "0.0.0.0", "0.0.0.0");
            else if (mode == 4)
                a.setIpv6(ip, prefix, gateway);
            else
                a.setIpv6(null, 0, "::");
            if (listener != null)
                listener.configured(a, mode);
        } catch (Exception ex)
        {
            logger.log(Level.WARNING, "AIDP set of " + a.mac + " failed", ex);
            return APPLIANCE_ERROR;
        }
        return OK;
    }
}
