package com.valtarex.alterpath.nmm.common;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.aidp.Aidp;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;
import com.valtarex.protocols.aidp.AidpSession;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AidpHelper {
    public enum Mode { STATIC, DYNAMIC };

    /**
     * "local" or the IPv6 link-local name gives the link-local group, and "organization" or the
     * unique-local name gives the organization group. Every other scope, "site" included, falls
     * through to the global group. A null scope throws NullPointerException at the first equals
     * call.
     */
    public static String getAIDPMulticastAddress(String scope) {
        if (scope.equals("local") || scope.equals("AvctDiscoverIpv6LinkLocal"))
            return Aidp.AIDP_MULTICAST_GROUP_LL;
        if (scope.equals("site"));
        if (scope.equals("organization") || scope.equals("AvctDiscoverIpv6UniqueLocal"))
            return Aidp.AIDP_MULTICAST_GROUP_OL;
        else 
            return Aidp.AIDP_MULTICAST_GROUP_GL;
    }

    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Numeric model codes, compared with AidpDiscoverInfo.getModel() when filtering and passed
     * unchanged as the model argument of the configuration methods. They are not final. Several
     * codes have no name in modelCodes, so name-based discovery cannot reach them.
     */
    public static int APP_ACS1  =     0x52;
    public static int APP_ACS4  =     0x53;
    public static int APP_ACS8  =     0x54;
    public static int APP_ACS16 =      0x55;
    public static int APP_ACS32 =      0x56;
    public static int APP_ACS48 =      0x57;
    public static int APP_ACS5004 =    0x71;
    public static int APP_ACS5008 =    0x72;
    public static int APP_ACS5016 =    0x73;
    public static int APP_ACS5032 =    0x74;
    public static int APP_ACS5048 =    0x75;
    public static int APP_KVMNET16 =   0x58;
    public static int APP_KVMNET32 =   0x59;
    public static int APP_KVMNETPLUS16   =  0x5a;
    public static int APP_KVMNETPLUS32  =   0x5b;
    public static int APP_TS100  =  0x5c;
    public static int APP_TS400  =  0x5d;
    public static int APP_TS800  =  0x5e;
    public static int APP_TS1000  =  0x5f;
    public static int APP_TS2000  =  0x60;
    public static int APP_TS3000  =  0x61;
    public static int APP_TS110   =  0x62;
    public static int APP_ONBOARD24  = 0x6b;
    public static int APP_ONBOARD40  = 0x6c;
    public static int APP_ONS441 = 0x63;
    public static int APP_ONS481 = 0x64;
    public static int APP_ONS841 = 0x65;
    public static int APP_ONS881 = 0x66;
    public static int APP_ONS442 = 0x67;
    public static int APP_ONS482 = 0x68;
    public static int APP_ONS842 = 0x69;
    public static int APP_ONS882 = 0x6a;

    /**
     * Result codes from session.setIpConfiguration and testIpConfiguration. setIpConfigurationImpl
     * maps each one to an AidpException carrying the same code, and any other nonzero value
     * becomes a generic "unexpected error code" exception.
     */
    public static final int NOERROR = 0;
    public static final int IP_ADDRESS_ALREADY_EXISTS = 8;
    public static final int INVALID_REQUEST = 6;
    public static final int APPLIANCE_ERROR = 7;
    public static final int REQUEST_TIMEOUT = 0x1000;

    /**
     * Maps the model names callers pass to discovery onto the codes above. A name missing here
     * makes filterByModel throw IllegalArgumentException.
     */
    private static Map<String, Integer> modelCodes = new HashMap<String, Integer>();
    static {
        modelCodes.put("avctAcs1", new Integer((APP_ACS1)));
        modelCodes.put("avctAcs4", new Integer((APP_ACS4)));
        modelCodes.put("avctAcs8", new Integer((APP_ACS8)));
        modelCodes.put("avctAcs16", new Integer((APP_ACS16)));
        modelCodes.put("avctAcs32", new Integer((APP_ACS32)));
        modelCodes.put("avctAcs48", new Integer((APP_ACS48)));
        modelCodes.put("avctAcs5004", new Integer((APP_ACS5004)));
        modelCodes.put("avctAcs5008", new Integer((APP_ACS5008)));
        modelCodes.put("avctAcs5016", new Integer((APP_ACS5016)));
        modelCodes.put("avctAcs5032", new Integer((APP_ACS5032)));
        modelCodes.put("avctAcs5048", new Integer((APP_ACS5048)));
        modelCodes.put("avctTs100", new Integer((APP_TS100)));
        modelCodes.put("avctTs110", new Integer((APP_TS110)));
        modelCodes.put("avctTs400", new Integer((APP_TS400)));
        modelCodes.put("avctTs800", new Integer((APP_TS800)));
        modelCodes.put("avctTs1000", new Integer((APP_TS1000)));
        modelCodes.put("avctTs2000", new Integer((APP_TS2000)));
        modelCodes.put("avctTs3000", new Integer((APP_TS3000)));
        modelCodes.put("avctKvmNet16", new Integer((APP_KVMNET16)));
        modelCodes.put("avctKvmNet32", new Integer((APP_KVMNET32)));
        modelCodes.put("avctKvmNetPlus16", new Integer((APP_KVMNETPLUS16)));
        modelCodes.put("avctKvmNetPlus32", new Integer((APP_KVMNETPLUS32)));
        modelCodes.put("avctOnBoard24", new Integer((APP_ONBOARD24)));
        modelCodes.put("avctOnBoard40", new Integer((APP_ONBOARD40)));
        modelCodes.put("avctOnSite441", new Integer((APP_ONS441)));
        modelCodes.put("avctOnSite841", new Integer((APP_ONS841)));
        modelCodes.put("avctOnSite881", new Integer((APP_ONS881)));
        modelCodes.put("avctOnSite882", new Integer((APP_ONS882)));
    }

    // Discovers configured appliances of the given models on an IPv6 subnet.
    public static List<AidpDiscoverInfo> discoverConfiguredIPv6(String ipAddress,
            String subNet,
            int prefixLength,
            String models[])
    throws AidpException
    {
        AidpSession session;
        AidpDiscoverInfo[] di;

        // ipAddress is used only to build the session. A name that does not resolve is logged and
        // rethrown as an unchecked IllegalArgumentException, with the UnknownHostException kept as
        // its cause.
        try {
            InetAddress addr = InetAddress.getByName(ipAddress);
            session = new AidpSession(addr);
            di = null;
        } catch (UnknownHostException ex) {
            logger.log(Level.SEVERE, "invalid address " + ipAddress, ex);
            IllegalArgumentException newEx = new IllegalArgumentException(
                    "error converting addresses");
            newEx.initCause(ex);
            throw newEx;
        }

        try {
            // Unlike discover(), this asks for appliances inside the given subnet and prefix
            // length, so the subnet string must also resolve.
            di = session.discoverIPV6 (InetAddress.getByName (subNet), prefixLength);
        } catch (IOException ex) {
            throw new AidpException("discover error", ex);
        }
        List<AidpDiscoverInfo> list = new LinkedList<AidpDiscoverInfo>();
        // One filter pass per model, appended in the order of the models array. An empty array
        // yields an empty list, a repeated model adds its matches twice, and an unknown name
        // throws before anything is returned.
        for (String model : models)
            list.addAll(filterByModel(di, model, true));
        return list;
    }


    public static List discover(String ipAddress, String mask, String model) throws AidpException {
        return discover(ipAddress, mask, model, false);
    }

    public static List<AidpDiscoverInfo> discoverConfiguredIPv4(String ipAddress, String mask, String model)
    throws AidpException
    {
        return discover(ipAddress, mask, model, true);
    }

    /**
     * The kind of the parsed ipAddress decides the protocol. For IPv6 the mask is ignored and an
     * unscoped discoverIPV6() is used. For IPv4 both strings go through IpAddress.getLong, and
     * ExceptionInvalidArgument is rethrown as IllegalArgumentException.
     */
    public static List discover(String ipAddress, String mask, String model, boolean configured)
    throws AidpException
    {
        AidpSession session;
        boolean ipv6;
        try {
            InetAddress addr = InetAddress.getByName(ipAddress);
            if (addr instanceof Inet6Address) {
                ipv6 = true;
                session = new AidpSession(addr);
            } else {
                ipv6 = false;
                session = new AidpSession(IpAddress.getLong(ipAddress), IpAddress
                        .getLong(mask));
            }
        } catch (ExceptionInvalidArgument ex) {
            logger.log(Level.SEVERE, "illegal argument", ex);
            IllegalArgumentException nex = new IllegalArgumentException(ex
                    .getMessage());
            nex.initCause(ex);
            throw nex;
        } catch (UnknownHostException ex) {
            logger.log(Level.SEVERE, "invalid address " + ipAddress, ex);
            IllegalArgumentException newEx = new IllegalArgumentException(
                    "error converting addresses");
            newEx.initCause(ex);
            throw newEx;
        }

        AidpDiscoverInfo[] di = null;
        try {
            if (ipv6) {
                di = session.discoverIPV6();
            } else {

                di = session.discover();
            }
        } catch (IOException ex) {
            throw new AidpException("discover error", ex);
        }

        // configured=true keeps appliances that already have an address, and false keeps
        // unconfigured ones.
        return filterByModel(di, model, configured);
    }

    private static List<AidpDiscoverInfo> filterByModel(AidpDiscoverInfo[] di, String model, boolean configured)
    throws IllegalArgumentException
    {
        Integer obj = modelCodes.get(model);
        if (obj == null)
            throw new IllegalArgumentException("unknown model " + model);
        return filterByModel(di, obj.intValue(), configured);
    }

    /**
     * di must be non-null because its length is read straight away. Every entry is logged,
     * matching or not, so logging grows with the number of responses.
     */
    private static List<AidpDiscoverInfo> filterByModel(AidpDiscoverInfo[] di, int modelCode, boolean configured)
    throws IllegalArgumentException
    {
        List<AidpDiscoverInfo> list = new ArrayList<AidpDiscoverInfo>();
        logger.info ("# of elements found: " + di.length);
        IpAddress zero;
        try {
            zero = new IpAddress("0.0.0.0");
        } catch (ExceptionInvalidArgument ex) {
            throw new RuntimeException("error creating IpAddress from 0.0.0.0");
        }
        for (int i = 0; i < di.length; ++i) {
            logger.info("model: " + Long.toHexString(di[i].getModel()));
            logger.info("MAC: " + di[i].getMacAddress());

            if (modelCode == di[i].getModel()) {
                boolean eq = di[i].getIpAddress().equals(zero);
                eq ^= configured; // if configured == true then eq == true when
                // getIpAddress() != 0, otherwise when it is 0
                if (eq)
                    list.add(di[i]);

            }
        }
        return list;
    }

    public static void setIpConfiguration(int model, String macAddress,
            String ipAddress, String mask, String gateway, boolean testOnly)
            throws AidpException {
        // A null netAddress makes the implementation build an IPv4 session from ipAddress and
        // mask. The mode is always STATIC and any returned address is discarded.
        setIpConfiguration(null, model, macAddress, ipAddress, mask, gateway,
                testOnly, Mode.STATIC);
    }

    /**
     * Returns the address found after a dynamic set, which may be null if the rediscovery does not
     * find the appliance. Static sets always return null.
     */
    public static String setIpConfiguration(String netAddress, int model, String macAddress,
            String ipAddress, String mask, String gateway, Mode mode)
    throws AidpException {
        return setIpConfiguration(netAddress, model, macAddress, ipAddress, mask,
                gateway, false, mode);
    }

    public static void testIpConfiguration(String netAddress, int model, String macAddress,
            String ipAddress, String mask, String gateway, Mode mode)
    throws AidpException {
        // testOnly=true means the implementation never rediscovers, so there is nothing to return.
        setIpConfiguration(netAddress, model, macAddress, ipAddress, mask,
                gateway, true, mode);
    }

    /**
     * ExceptionInvalidArgument from address or MAC parsing is the only exception turned into
     * IllegalArgumentException here. AidpException passes through unchanged.
     */
    private static String setIpConfiguration(String netAddress, int model, String macAddress,
            String ipAddress, String mask, String gateway, boolean testOnly,
            Mode configMode) throws AidpException {
        try {
            return setIpConfigurationImpl(netAddress, model, macAddress, ipAddress, mask,
                    gateway, testOnly, configMode);
        } catch (ExceptionInvalidArgument ex) {
            logger.log(Level.SEVERE, "error converting addresses", ex);
            IllegalArgumentException newEx = new IllegalArgumentException(
                    "error converting addresses");
            newEx.initCause(ex);
            throw newEx;
        }
    }

    private static String setIpConfigurationImpl(String netAddress, int model,
            String macAddress, String ipAddress, String maskStr, String gateway,
            boolean testOnly, Mode configMode)
    throws AidpException, ExceptionInvalidArgument {
        // Read timeout in milliseconds applied to the session before the set or test request.
        final int TIME_OUT = 30000;

        AidpSession session = null;
        AidpDiscoverInfo d = null;
        boolean ipv6 = true;
        MacAddress mac;
        try {
            mac = new MacAddress(macAddress);
            // Without netAddress the target ipAddress and mask become the session endpoint and
            // IPv4 is assumed. This means even a dynamic request needs both strings to parse. With
            // netAddress, its resolved type alone selects IPv6.
            if (netAddress == null) {
                session = new AidpSession(IpAddress.getLong(ipAddress),
                        IpAddress.getLong(maskStr));
                ipv6 = false;
            } else {
                InetAddress addr = InetAddress.getByName(netAddress);
                session = new AidpSession(addr);
                ipv6 = addr instanceof Inet6Address;
            }
        } catch (java.net.UnknownHostException ex) {
            logger.log(Level.SEVERE, "invalid address " + netAddress, ex);
            IllegalArgumentException newEx = new IllegalArgumentException(
                    "error converting addresses");
            newEx.initCause(ex);
            throw newEx;
        }
        session.setReadTimeout(TIME_OUT);
        // AIDP configuration modes: 1/2 static/dynamic IPv4, 4/8 static/dynamic IPv6
        int mode;
        // A dynamic request sends only model and MAC, with all three addresses zeroed. Mode 8 is
        // used for IPv6 and 2 for IPv4.
        if (configMode == Mode.DYNAMIC) {
            logger.info((!testOnly ? "setting" : "testing") + " dynamic IPv"
                    + (ipv6 ? "6" : "4") + " address");
            d = new AidpDiscoverInfo(model, mac, new IpAddress("0.0.0.0"),
                    new IpAddress("0.0.0.0"), new IpAddress("0.0.0.0"), null, 0,
                    0);
            mode = ipv6 ? 8 : 2;
        } else {
            logger.info((!testOnly ? "setting" : "testing") + " static IPv"
                    + (ipv6 ? "6" : "4") + " address");
            IpAddress mask;
            int prefixLength;
            // For IPv6, maskStr carries a prefix length such as "64". Integer.parseInt throws
            // NumberFormatException on anything non-numeric, and that exception is not converted.
            // The mask field is then sent as "::".
            if (ipv6) {
                prefixLength = Integer.parseInt(maskStr);
                mask = new IpAddress("::");
            } else {
                prefixLength = 0;
                mask = new IpAddress(maskStr);
            }
            IpAddress gw;
            if (gateway != null && gateway.length() > 0)
                gw = new IpAddress(gateway);
            else
                gw = ipv6 ? new IpAddress("::") : new IpAddress("0.0.0.0");

            d = new AidpDiscoverInfo(model, mac, new IpAddress(ipAddress), mask,
                    gw, null, prefixLength, 0);
            mode = ipv6 ? 4 : 1;
        }
        int ret = 0;
        if (testOnly)
            ret = session.testIpConfiguration(mode, d);
        else
            ret = session.setIpConfiguration(mode, d);
        // Any nonzero code stops here with an exception, so the rediscovery below runs only after
        // a successful request.
        if (ret != NOERROR) {
            switch (ret) {
            case INVALID_REQUEST:
                throw new AidpException("INVALID_REQUEST", INVALID_REQUEST);
            case APPLIANCE_ERROR:
                throw new AidpException("APPLIANCE_ERROR", APPLIANCE_ERROR);
            case IP_ADDRESS_ALREADY_EXISTS:
                throw new AidpException("IP_ADDRESS_ALREADY_EXISTS",
                        IP_ADDRESS_ALREADY_EXISTS);
            case REQUEST_TIMEOUT:
                throw new AidpException("REQUEST_TIMEOUT", REQUEST_TIMEOUT);
            default:
                throw new AidpException("unexpected error code", ret);
            }
        }
        // Only a real dynamic set needs the assigned address looked up. A null result triggers
        // exactly one more attempt, and the second result is returned even if it is null.
        if (!testOnly
                && (mode == 2 || mode == 8)) {
            String newIpAddress = discoverAssignedIPAddress(session, mode,
                    mac, model);
            if (newIpAddress == null)
                newIpAddress = discoverAssignedIPAddress(session, mode, mac, model);
            return newIpAddress;
        }
        return null;
    }

    /**
     * Makes up to maxIterations connection attempts to port 3871, each limited to 4000 ms. If
     * maxIterations is 0 or less, it returns false without trying. Attempts are spaced at least
     * 4000 ms apart: when a connect is refused after 100 ms, the next loop sleeps about 3900 ms,
     * and when it timed out after the full 4000 ms it does not sleep.
     */
    public static boolean isIpAlive(String ipAddress, int maxIterations, String message) {
        int timeout = 4000;
        long lastCheck = 0;
        for (int i = 0; i < maxIterations; ++i) {
            if (i != 0)
                logger.info("one more try");
            long thisCheck = System.currentTimeMillis();
            // lastCheck starts at 0, so the first attempt never sleeps.
            if ((thisCheck - lastCheck) < timeout) {
                try {
                    Thread.sleep(timeout - (thisCheck - lastCheck));
                } catch (InterruptedException ex) {
                    logger.log(Level.FINEST, "error in sleep", ex);
                }
            }
            lastCheck = System.currentTimeMillis();
            // A new socket is made each try and closed in finally, including after a successful
            // connect, so true means the port accepted a connection.
            Socket socket = new Socket();
            try {
                InetSocketAddress endpointAddress = new InetSocketAddress(
                        ipAddress, 3871);
                socket.connect(endpointAddress, timeout);
                return true;
            } catch (Exception ex) {
                logger.log(Level.INFO, "could not connect to " + ipAddress
                        + " on port 3871 " + message, ex);
            } finally
            {
                try {
                    socket.close();
                } catch (Exception ex) {
                    logger
                            .log(Level.SEVERE, "could not close socket to "
                                    + ipAddress + " on port 3871 " + message, ex);
                }
            }
        }
        return false;
    }

    private static String discoverAssignedIPAddress(AidpSession session,
            int mode, MacAddress mac, int model) throws AidpException {
        try {
            // Waits 2 s before discovering, and an interrupt just ends the wait early.
            Thread.sleep(2000);
        } catch (InterruptedException ex) {}
        AidpDiscoverInfo[] di;
        try {
            // Mode 2 is dynamic IPv4. Any other mode is treated as IPv6 and searches with "::" and
            // prefix 0.
            if (mode == 2) {
                di = session.discover();
            } else {
                di = session.discoverIPV6(InetAddress.getByName("::"), 0);
            }
        } catch (UnknownHostException ex) {
            throw new RuntimeException("error converting IP address", ex);
        } catch (IOException ex) {
            throw new AidpException("error searching for the just configured appliance", ex);
        }
        // Only appliances that already report a nonzero address can match, so one that has not yet
        // taken its address yields null.
        List<AidpDiscoverInfo> list = AidpHelper.filterByModel(di, model, true);
        String newAddress = null;
        for (AidpDiscoverInfo i: list) {
            // MACs are compared by their string forms, and the first match wins if several entries
            // share a MAC.
            if (i.getMacAddress().toString().equals(mac.toString())) {
                newAddress = i.getIpAddress().toString();
                break;
            }
        }
        return newAddress;
    }

}
