// Stands in for the host: the factory of add-on contexts it installs. Each user has one session
// (context) that lasts from request to request; the host binds it to the thread that serves the
// user's request. A thread serving no request (the host's own work, the add-on's background
// threads) gets the host's own context, user "system".
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class HostContextFactory extends NmmAddonContextFactory
{
    private final DSViewInterface dsview;
    private final HostContext systemContext;
    /** user name -> HostContext */
    private final Map sessions = new HashMap();
    private final ThreadLocal current = new ThreadLocal();

    public HostContextFactory(DSViewInterface dsview)
    {
        this.dsview = dsview;
        this.systemContext = new HostContext(dsview, "system", InetAddress.getLoopbackAddress());
    }

    /**
     * Binds the user's session to this thread (making it on the user's first request) and returns it.
     */
    public synchronized HostContext enter(String username, InetAddress clientAddress)
    {
        HostContext context = (HostContext) sessions.get(username);
        if (context == null)
        {
            context = new HostContext(dsview, username, clientAddress);
            sessions.put(username, context);
        }
        context.setClientAddress(clientAddress);
        current.set(context);
        return context;
    }

    /**
     * Ends the request on this thread; the session stays for the user's next request.
     */
    public void leave()
    {
        current.remove();
    }

    public NmmAddonContext getNmmAddonContext()
    {
        HostContext context = (HostContext) current.get();
        return context == null ? systemContext : context;
    }
}
