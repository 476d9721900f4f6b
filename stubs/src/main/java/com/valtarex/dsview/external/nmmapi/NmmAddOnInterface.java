// Stands in for the host's API: the entry point an add-on implements; the host calls setup first.
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface NmmAddOnInterface
{
    /**
     * The setup map holds the host's DSViewInterface under "dsviewInterface".
     */
    void setup(Map setupMap) throws DSViewException;

    DSViewInterface getDSViewInterface();

    FaultManagementInterface getFaultManagementInterface();

    ConfigManagementInterface getConfigManagementInterface();

    OperationInterface getOperationInterface();

    ToolInterface getToolInterface();

    NmmManagementInterface getNmmManagementInterface();

    WebRequestInterface getWebRequestInterface() throws DSViewException;

    DialupManagementInterface getDialupManagementInterface() throws DSViewException;
}
