package com.valtarex.protocols.aidp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

/**
 * Replacement of the maker's appliance discovery protocol library class
 * com.valtarex.protocols.aidp.AidpDiscoverInfo (served by no registry): what one appliance reports in
 * answer to a discovery, and what a set or test request asks of one appliance. An IP address of 0.0.0.0
 * means the appliance has no address of the family asked for (it is not configured).
 */
public class AidpDiscoverInfo
{
    private final int model;
    private final MacAddress macAddress;
    private final IpAddress ipAddress;
    private final IpAddress mask;
    private final IpAddress gateway;
    private final int prefixLength;

    /**
     * @param model the appliance's model code
     * @param mask the IPv4 netmask; :: for IPv6
     * @param unused always null at the callers; the replacement has no use for it
     * @param prefixLength the IPv6 prefix length; 0 for IPv4
     * @param unused2 always 0 at the callers; the replacement has no use for it
     */
    public AidpDiscoverInfo(int model, MacAddress macAddress, IpAddress ipAddress, IpAddress mask,
            IpAddress gateway, Object unused, int prefixLength, int unused2)
    {
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.mask = mask;
        this.gateway = gateway;
        this.prefixLength = prefixLength;
    }

    public int getModel()
    {
        return model;
    }

    public MacAddress getMacAddress()
    {
        return macAddress;
    }

    public IpAddress getIpAddress()
    {
        return ipAddress;
    }

    IpAddress getMask()
    {
        return mask;
    }

    IpAddress getGateway()
    {
        return gateway;
    }

    int getPrefixLength()
    {
        return prefixLength;
    }
}
