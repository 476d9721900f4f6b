// Stands in for the host's API: start, stop and upgrade of an add-on.
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface NmmManagementInterface
{
    Map start() throws DSViewException;

    Map stop() throws DSViewException;

    Map upgrade(Map upgradeDataMap) throws DSViewException;

    Map consolidate(Map consolidateDataMap) throws DSViewException;

    Map getOperationalStatus();
}
