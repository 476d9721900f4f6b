// Stands in for the host's API: operations (reboot, power, ...) on units, asked by the host.
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface OperationInterface
{
    boolean isOperationSupported(String szOperationId) throws DSViewException;

    void performOperation(Map controllerMap, Map targetMap, String szOperationId) throws DSViewException;

    boolean isOperationSupportedByElement(String szOperationId, Map entityMap) throws DSViewException;

    Map performOperationWithStatus(Map controllerMap, Map targetMap, Map operationMap, String szOperationId)
        throws DSViewException;
}
