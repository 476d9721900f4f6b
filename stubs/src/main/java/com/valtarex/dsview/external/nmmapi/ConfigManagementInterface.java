// Stands in for the host's API: discovery, enrolment and configuration of units, asked by the host.
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface ConfigManagementInterface
{
    List discovery(Map entityMap, Map info) throws DSViewException;

    List configuredDiscovery(Map entityMap, Map info) throws DSViewException;

    List unConfiguredDiscovery(Map entityMap, Map info) throws DSViewException;

    List updateDiscoveredUnits(Map controllerMap) throws DSViewException;

    Map getIndicators(Map entityMap) throws DSViewException;

    Map pushNames(Map entityMap, Map namesMap) throws DSViewException;

    Map enroll(Map entityMap, Map configMap) throws DSViewException;

    void deenroll(Map entityMap) throws DSViewException;

    Map pullFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;

    Map pushFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;

    void configureAddress(Map entityMap) throws DSViewException;

    void migrate(Map oldMap, Map newMap) throws DSViewException;

    Map getData(Map controllerMap, Map targetMap, List lDataKeys) throws DSViewException;

    List discoveryByRange(Map entityMap, Map discoveryInfoMap) throws DSViewException;

    Map getExtendedData(Map controllerMap, Map targetMap, Map infoMap) throws DSViewException;
}
