// Stands in for the host: its dial-up service. It keeps each unit's dial-up configuration and a
// pool of dial-up (PPP) addresses, and answers as a host without a modem: no dial-up session
// ever exists, and ordering or testing one fails.
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HostDialupManagerService implements DialupManagerService
{
    private static final String NO_MODEM = "the host has no modem";
    /** the pool: 127.0.2.1 to 127.0.2.254 (loopback: nothing is ever sent to them) */
    private static final String POOL_PREFIX = "127.0.2.";

    private final Long serverOid;
    private final String serverName;
    /** unit oid (or address when it has none) -> its dial-up configuration */
    private final Map configurations = new HashMap();
    /** addresses taken from the pool and not given back */
    private final Set taken = new HashSet();

    public HostDialupManagerService(Long serverOid, String serverName)
    {
        this.serverOid = serverOid;
        this.serverName = serverName;
    }

    /**
     * The unit's configuration with this host as its server; a unit never configured has
     * dial-up off (AvctUnitModemMode 0).
     */
    public synchronized Map getDialConfiguration(Map unit)
    {
        Map config = (Map) configurations.get(keyOf(unit));
        config = config == null ? new HashMap() : new HashMap(config);
        if (!config.containsKey("AvctUnitModemMode"))
        {
            config.put("AvctUnitModemMode", Integer.valueOf(0));
        }
        config.put("AvctServerOid", serverOid);
        config.put("AvctServerName", serverName);
        return config;
    }

    public synchronized void setDialConfiguration(Map unit, Map config)
    {
        configurations.put(keyOf(unit), new HashMap(config));
    }

    public boolean isDialupEnabled(Map unit)
    {
        return isOn(getDialConfiguration(unit).get("AvctUnitModemMode"));
    }

    public boolean isDialbackEnabled(Map unit)
    {
        return isOn(getDialConfiguration(unit).get("AvctUnitModemDialbackEnable"));
    }

    /**
     * No session exists: an empty map.
     */
    public Map isDialupSessionAvailable(Map unit)
    {
        return new HashMap();
    }

    public void establishDialConnection(Map unit) throws DSViewException
    {
        throw new DSViewException(NO_MODEM);
    }

    /**
     * There is no session to end.
     */
    public void terminateDialupSession(Map unit)
    {
    }

    /**
     * There is no dial-up session to drop now that the network is up.
     */
    public void primaryNetworkUp(Map unit)
    {
    }

    public Map testDialupSession(Map unit)
    {
        Map status = new HashMap();
        status.put("AvctDialupStatus", "avctDialupStatusFailed");
        status.put("AvctDialupFailReason", NO_MODEM);
        return status;
    }

    public synchronized String getIpAddress() throws DSViewException
    {
        for (int i = 1; i < 255; i++)
        {
            String address = POOL_PREFIX + i;
            if (isIpAddressAvailable(address))
            {
                taken.add(address);
                return address;
            }
        }
        throw new DSViewException("no dial-up address left");
    }

    /**
     * Free unless taken from the pool or used by a unit's dial-up configuration.
     */
    public synchronized boolean isIpAddressAvailable(String ipAddress)
    {
        if (taken.contains(ipAddress))
        {
            return false;
        }
        for (Iterator i = configurations.values().iterator(); i.hasNext();)
        {
            Map config = (Map) i.next();
            if (ipAddress.equals(config.get("AvctUnitModemSessionIp"))
                || ipAddress.equals(config.get("AvctUnitModemSessionRemoteIp")))
            {
                return false;
            }
        }
        return true;
    }

    public synchronized void addIpAddress(String ipAddress)
    {
        taken.remove(ipAddress);
    }

    private static Object keyOf(Map unit)
    {
        Object oid = unit.get("AvctOid");
        return oid instanceof Number ? (Object) Long.valueOf(((Number) oid).longValue()) : unit.get("AvctAddress");
    }

    /**
     * Integer, Boolean or String: 0, false, off and empty are off.
     */
    private static boolean isOn(Object value)
    {
        if (value == null)
        {
            return false;
        }
        String text = value.toString().trim();
        return !(text.length() == 0 || "0".equals(text) || "false".equalsIgnoreCase(text) || "off".equalsIgnoreCase(text));
    }
}
