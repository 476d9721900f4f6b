// Stands in for the host's API: the host's dial-up (modem) service for units.
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface DialupManagerService
{
    Map getDialConfiguration(Map unit) throws DSViewException;

    void setDialConfiguration(Map unit, Map config) throws DSViewException;

    boolean isDialupEnabled(Map unit) throws DSViewException;

    boolean isDialbackEnabled(Map unit) throws DSViewException;

    /**
     * Returns an empty map when no dial-up session to the unit exists.
     */
    Map isDialupSessionAvailable(Map unit) throws DSViewException;

    void establishDialConnection(Map unit) throws DSViewException;

    void terminateDialupSession(Map unit) throws DSViewException;

    void primaryNetworkUp(Map unit) throws DSViewException;

    Map testDialupSession(Map unit) throws DSViewException;

    /**
     * Takes a free address from the host's pool of dial-up addresses.
     */
    String getIpAddress() throws DSViewException;

    boolean isIpAddressAvailable(String ipAddress) throws DSViewException;

    /**
     * Gives an address back to the pool.
     */
    void addIpAddress(String ipAddress) throws DSViewException;
}
