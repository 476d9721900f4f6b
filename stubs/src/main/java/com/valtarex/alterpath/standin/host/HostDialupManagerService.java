// Stands in for the host: its dial-up service. It keeps each unit's dial-up configuration and a
// pool of dial-up (PPP) addresses, and answers as a host without a modem: no dial-up session
// ever exists, and ordering or testing one fails (an order is reported failed to the add-on's
// dial-up interface once the add-on is known, else refused).
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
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
    /** the server's own dial-up settings (AvctServerDialupPrefix, AvctServerDialback...Number, ...) */
    private final Map serverSettings = new HashMap();

    /** the loaded add-on's dial-up interface, which the host tells the end of each dial request */
    private volatile DialupManagementInterface addOn;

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
        config.putAll(serverSettings);
        config.put("AvctServerOid", serverOid);
        config.put("AvctServerName", serverName);
        return config;
    }

    /**
     * Stores the unit's configuration as the host's store types it: mode and modem type as
     * Integer.
     */
    public synchronized void setDialConfiguration(Map unit, Map config)
    {
        Map stored = new HashMap(config);
        for (String key : new String[] {"AvctUnitModemMode", "AvctUnitModemType"})
        {
            if (stored.get(key) instanceof String && ((String) stored.get(key)).trim().matches("\\d+"))
            {
                stored.put(key, Integer.valueOf(((String) stored.get(key)).trim()));
            }
        }
        configurations.put(keyOf(unit), stored);
    }

    /**
     * The server's dial-up settings that every unit's configuration shows (AvctServerDialupPrefix,
     * AvctServerDialbackAnalogNumber, AvctServerDialbackDigitalNumber, AvctServerDigitalMsnPool).
     */
    public synchronized void setServerSettings(Map settings)
    {
        serverSettings.putAll(settings);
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

    /**
     * The add-on the host loaded: it is told the end of each dial request.
     */
    public void setDialupManagementInterface(DialupManagementInterface dialupManagementInterface)
    {
        addOn = dialupManagementInterface;
    }

    /**
     * The dial never connects: the order is taken, and a moment later, from a thread of its own as
     * the end of a dial comes, the add-on is told it failed (dialRequestComplete with
     * avctDialupStatusFailed and the reason). Without an add-on to tell, the order is refused.
     */
    public void establishDialConnection(final Map unit) throws DSViewException
    {
        final DialupManagementInterface report = addOn;
        if (report == null)
        {
            throw new DSViewException(NO_MODEM);
        }
        final Map session = new HashMap();
        session.put("AvctUnitModemSessionRemoteIp", getDialConfiguration(unit).get("AvctUnitModemSessionRemoteIp"));
        session.put("AvctDialupFailReason", NO_MODEM);
        session.put("avctDialupStatusFailed", Boolean.TRUE);
        Thread dial = new Thread(() -> {
            try
            {
                Thread.sleep(200);
                report.dialRequestComplete(unit, unit, session);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }, "host dial-up " + unit.get("AvctAddress"));
        dial.setDaemon(true);
        dial.start();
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
            if (!taken.contains(address) && isIpAddressAvailable(address))
            {
                taken.add(address);
                return address;
            }
        }
        throw new DSViewException("no dial-up address left");
    }

    /**
     * Free unless a unit's dial-up configuration uses it (an address just given out by
     * getIpAddress is free for the unit that asked for it).
     */
    public synchronized boolean isIpAddressAvailable(String ipAddress)
    {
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
