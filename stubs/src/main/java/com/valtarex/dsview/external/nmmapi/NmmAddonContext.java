// Stands in for the host's API: what the host gives an add-on for the current user.
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface NmmAddonContext
{
    DSViewInterface getDSView();

    /**
     * The user's session map; it lasts from request to request.
     */
    Map getSessionMap();

    String getUsername();

    ClientInfo getClientInfo();
}
