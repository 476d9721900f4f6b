// Stands in for the host's API: the tools (decks, viewers) an add-on offers for a unit.
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface ToolInterface
{
    List getToolList(Map applianceInfo, Map targetInfo);

    Map performToolSetup(Map controllerMap, Map targetMap, Map propertiesMap);

    boolean isToolSupported(String toolId, Map entityMap) throws DSViewException;

    boolean isToolSupportedByTarget(String toolId, Map controllerMap, Map targetMap, Map propertiesMap)
        throws DSViewException;
}
