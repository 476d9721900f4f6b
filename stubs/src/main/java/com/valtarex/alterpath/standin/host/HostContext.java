// Stands in for the host: the add-on context of one user's session.
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.ClientInfo;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class HostContext implements NmmAddonContext
{
    private final DSViewInterface dsview;
    private final String username;
    private final Map sessionMap = new HashMap();
    private volatile InetAddress clientAddress;

    public HostContext(DSViewInterface dsview, String username, InetAddress clientAddress)
    {
        this.dsview = dsview;
        this.username = username;
        this.clientAddress = clientAddress;
    }

    public DSViewInterface getDSView()
    {
        return dsview;
    }

    public Map getSessionMap()
    {
        return sessionMap;
    }

    public String getUsername()
    {
        return username;
    }

    public ClientInfo getClientInfo()
    {
        final InetAddress address = clientAddress;
        return () -> address;
    }

    void setClientAddress(InetAddress address)
    {
        clientAddress = address;
    }
}
