// Stands in for the host: its licence server. No licence is available here, so every request
// is refused.
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.LicenseManagerService;

import java.util.HashMap;
import java.util.Map;

public class HostLicenseManagerService implements LicenseManagerService
{
    public boolean isLicensed(Map license, Map connection)
    {
        return false;
    }

    public boolean reserve(Map license, Map connection)
    {
        return false;
    }

    /**
     * Nothing is ever reserved, so there is nothing to release.
     */
    public void release(Map license, Map connection)
    {
    }

    public Map licenseInfo(Map license)
    {
        Map info = new HashMap();
        info.put("AvctLicenseAvailableCount", Integer.valueOf(0));
        return info;
    }
}
