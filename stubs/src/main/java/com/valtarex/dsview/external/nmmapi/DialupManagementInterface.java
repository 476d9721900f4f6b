// Stands in for the host's API: dial-up events the host reports to an add-on.
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface DialupManagementInterface
{
    void disconnectModemSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException;

    void dialRequestComplete(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException;

    void dialbackNumberChanged(Map dialbackMap, List unitList) throws DSViewException;

    boolean isNetworkUp(Map unitMap) throws DSViewException;
}
