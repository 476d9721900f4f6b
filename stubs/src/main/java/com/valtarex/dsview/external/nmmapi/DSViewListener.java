// Stands in for the host's API: a listener the add-on registers with the notification service.
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface DSViewListener
{
    void notification(Map notificationMap);
}
