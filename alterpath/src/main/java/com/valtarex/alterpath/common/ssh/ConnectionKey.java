/*
 * Carries the address, unit oid, appliance certificate, unit map and dial-up flag needed to open a
 * pooled SSH connection, while its identity rests on the IP address alone. Because equals and
 * hashCode use only ipAddress, keys built with any constructor for the same address select the
 * same pool entry. So a key made with just the address matches one carrying full connection
 * details.
 */
package com.valtarex.alterpath.common.ssh;

import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Internal class to hold the necessary info to create a connection pool keyed
 * by ip address.
 */
class ConnectionKey
{
    private X509Certificate applianceCert;
    private String ipAddress;
    private Long unitOid;
    private Map unitMap;
    private boolean dialUpConnection;

    public ConnectionKey(String ipAddress, Long unitOid, X509Certificate applianceCert, Map unitMap, boolean dialUpConnection)
    {
        this.ipAddress = ipAddress;
        this.unitOid = unitOid;
        this.applianceCert = applianceCert;
        this.unitMap = unitMap;
        this.dialUpConnection = dialUpConnection;
    }

    /**
     * Leaves unitMap null and dialUpConnection false.
     */
    public ConnectionKey(String ipAddress, Long unitOid, X509Certificate applianceCert)
    {
        this.ipAddress = ipAddress;
        this.unitOid = unitOid;
        this.applianceCert = applianceCert;
    }
    
    /**
     * Every field except the address stays null or false.
     */
    public ConnectionKey(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }
    
    public String getIpAddress()
    {
        return ipAddress;
    }
    
    public Long getUnitOid()
    {
        return unitOid;
    }

    /**
     * All instances of this class with the same ip address should be equal.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof ConnectionKey)) {
            return false;
        }
        
        ConnectionKey cck = (ConnectionKey) obj;
        
        // ipAddress must be non-null here and in hashCode, since both call methods on it directly.
        return ipAddress.equals(cck.ipAddress);
    }

    public int hashCode()
    {
        return ipAddress.hashCode();
    }

    public String toString()
    {
        return "[" + ipAddress + "]";
    }

    public X509Certificate getApplianceCert()
    {
        return applianceCert;
    }

    public Map getUnitMap()
    {
        return unitMap;
    }
    
    public boolean isDialUpConnection()
    {
        return dialUpConnection;
    }
}
