package com.valtarex.protocols.aidp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Replacement of the maker's appliance discovery protocol library class
 * com.valtarex.protocols.aidp.AidpSession (served by no registry): discovers appliances and sets their
 * IP configuration over UDP. The wire format below is the replacement's own; the appliance stand-in
 * (com.valtarex.alterpath.standin.appliance.AidpResponder) answers it.
 * <p>
 * Each request goes to the session's address: the address given (an IPv6 group, see Aidp, or any
 * address), or for an IPv4 session made of an address and a mask the broadcast address of that subnet,
 * (address &amp; mask) | ~mask. The UDP port is the system property com.valtarex.protocols.aidp.port
 * (default 13871), read when the session is made. A session collects the replies that arrive within the
 * read timeout (setReadTimeout, default 2000 ms) after its request.
 * <p>
 * Wire format: each request and each reply is one UDP datagram of ISO-8859-1 text in
 * java.util.Properties syntax, one key=value per line.
 * <pre>
 * request:  aidp=request
 *           op=discover | discover6 | set | test
 *           id=&lt;decimal&gt;           chosen by the session, echoed by each reply
 *           discover6, when limited to a subnet: subnet=&lt;IPv6&gt;, prefix=&lt;length; 0 for no limit&gt;
 *           set, test: mode=&lt;1 static IPv4, 2 dynamic IPv4, 4 static IPv6, 8 dynamic IPv6&gt;,
 *                      model=&lt;decimal model code&gt;, mac, ip, mask, gateway, prefix
 *                      (dynamic modes send 0.0.0.0 addresses; static IPv6 sends mask ::)
 * reply:    aidp=reply
 *           id=&lt;the request's id&gt;
 *           model=&lt;decimal model code&gt;, mac    of the appliance that answers
 *           discover, discover6: one reply from each appliance, or each one in the subnet:
 *                      ip, mask, gateway, prefix; for discover its IPv4 address, netmask and gateway
 *                      and prefix 0, for discover6 its IPv6 address, mask ::, IPv6 gateway and
 *                      prefix length; ip is 0.0.0.0 when it has no address of that family
 *           set, test: one reply from the appliance of that MAC: status=&lt;0 done, 6 invalid
 *                      request, 7 appliance error, 8 address already in use&gt;
 * </pre>
 * A set or test that is not answered within the read timeout returns 0x1000 (request timeout).
 */
public class AidpSession
{
    private static final int REQUEST_TIMEOUT = 0x1000;

    private final InetAddress address;
    private final int port = Integer.getInteger("com.valtarex.protocols.aidp.port", 13871).intValue();
    private int readTimeout = 2000;

    public AidpSession(InetAddress address)
    {
        this.address = address;
    }

    public AidpSession(long ipv4Address, long ipv4Mask)
    {
        long broadcast = (ipv4Address & ipv4Mask) | (~ipv4Mask & 0xffffffffL);
        try
        {
            address = InetAddress.getByAddress(new byte[] { (byte) (broadcast >> 24),
                    (byte) (broadcast >> 16), (byte) (broadcast >> 8), (byte) broadcast });
        } catch (UnknownHostException ex)
        {
            throw new IllegalStateException(ex); // four bytes are always an IPv4 address
        }
    }

    public void setReadTimeout(int ms)
    {
        readTimeout = ms;
    }

    /**
     * Discovers the appliances with their IPv4 configuration.
     */
    public AidpDiscoverInfo[] discover() throws IOException
    {
        return discover("discover", "");
    }

    /**
     * Discovers the appliances with their IPv6 configuration.
     */
    public AidpDiscoverInfo[] discoverIPV6() throws IOException
    {
        return discover("discover6", "");
    }

    /**
     * Discovers the appliances whose IPv6 address is in subnet/prefixLength; prefix 0 for all of them.
     */
    public AidpDiscoverInfo[] discoverIPV6(InetAddress subnet, int prefixLength) throws IOException
    {
        return discover("discover6", "subnet=" + subnet.getHostAddress() + "\nprefix=" + prefixLength
                + "\n");
    }

    /**
     * @return 0 when the appliance took the configuration, else its error code or 0x1000
     */
    public int setIpConfiguration(int mode, AidpDiscoverInfo info)
    {
        return configure("set", mode, info);
    }

    /**
     * Asks the appliance whether it would take the configuration, without changing it.
     * @return 0 when it would, else its error code or 0x1000
     */
    public int testIpConfiguration(int mode, AidpDiscoverInfo info)
    {
        return configure("test", mode, info);
    }

    private AidpDiscoverInfo[] discover(String op, String arguments) throws IOException
    {
        List<AidpDiscoverInfo> found = new ArrayList<AidpDiscoverInfo>();
        try (DatagramSocket socket = new DatagramSocket())
        {
            long deadline = System.currentTimeMillis() + readTimeout;
            String id = send(socket, op, arguments);
            Properties reply;
            while ((reply = receive(socket, id, deadline)) != null)
            {
                try
                {
                    found.add(new AidpDiscoverInfo(Integer.parseInt(reply.getProperty("model")),
                            new MacAddress(reply.getProperty("mac")),
                            new IpAddress(reply.getProperty("ip")),
                            new IpAddress(reply.getProperty("mask")),
                            new IpAddress(reply.getProperty("gateway")), null,
                            Integer.parseInt(reply.getProperty("prefix")), 0));
                } catch (ExceptionInvalidArgument | NumberFormatException ex)
                {
                    throw new IOException("malformed AIDP reply " + reply, ex);
                }
            }
        }
        return found.toArray(new AidpDiscoverInfo[found.size()]);
    }

    private int configure(String op, int mode, AidpDiscoverInfo info)
    {
        String arguments = "mode=" + mode + "\nmodel=" + info.getModel() + "\nmac="
                + info.getMacAddress() + "\nip=" + info.getIpAddress() + "\nmask=" + info.getMask()
                + "\ngateway=" + info.getGateway() + "\nprefix=" + info.getPrefixLength() + "\n";
        try (DatagramSocket socket = new DatagramSocket())
        {
            long deadline = System.currentTimeMillis() + readTimeout;
            Properties reply = receive(socket, send(socket, op, arguments), deadline);
            if (reply == null)
                return REQUEST_TIMEOUT;
            try
            {
                return Integer.parseInt(reply.getProperty("status"));
            } catch (NumberFormatException ex)
            {
                throw new IOException("malformed AIDP reply " + reply, ex);
            }
        } catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    // Sends a request and returns its id
    private String send(DatagramSocket socket, String op, String arguments) throws IOException
    {
        String id = String.valueOf(ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE));
        byte[] data = ("aidp=request\nop=" + op + "\nid=" + id + "\n" + arguments)
                .getBytes(StandardCharsets.ISO_8859_1);
        socket.setBroadcast(true);
        socket.send(new DatagramPacket(data, data.length, address, port));
        return id;
    }

    // The next reply to the request id, or null once the deadline has passed
    private Properties receive(DatagramSocket socket, String id, long deadline) throws IOException
    {
        byte[] buffer = new byte[4096];
        while (true)
        {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                return null;
            socket.setSoTimeout((int) left);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try
            {
                socket.receive(packet);
            } catch (SocketTimeoutException ex)
            {
                return null;
            }
            Properties reply = new Properties();
            try
            {
                reply.load(new StringReader(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.ISO_8859_1)));
            } catch (IllegalArgumentException ex)
            {
                continue; // not in Properties syntax, so not an AIDP reply
            }
            if ("reply".equals(reply.getProperty("aidp")) && id.equals(reply.getProperty("id")))
                return reply;
        }
    }
}
