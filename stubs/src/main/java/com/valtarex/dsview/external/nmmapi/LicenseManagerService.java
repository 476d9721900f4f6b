// Stands in for the host's API: the host's licence server.
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface LicenseManagerService
{
    boolean isLicensed(Map license, Map connection) throws DSViewException;

    boolean reserve(Map license, Map connection) throws DSViewException;

    void release(Map license, Map connection) throws DSViewException;

    Map licenseInfo(Map license) throws DSViewException;
}
