// Stands in for the host's API: registration of listeners for host notifications.
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface NotificationService
{
    /**
     * Returns the id of the registration, to be given to unregister.
     */
    String register(Map filter, DSViewListener listener) throws DSViewException;

    void unregister(String filterId) throws DSViewException;
}
