// Stands in for the host's API: the client of a user's session.
package com.valtarex.dsview.external.nmmapi;

import java.net.InetAddress;

public interface ClientInfo
{
    InetAddress getClientAddress();
}
