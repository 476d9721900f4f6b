/*
 * Queries and reserves licenses through the DSView license manager service. Each public method
 * builds a two-entry request map: classification "avctLicense" plus the caller's license type. It
 * then gets the service from the DSViewInterface returned by DSViewHelperFactory and makes one
 * call on it. The DlsTO overload of reserve turns the connection string into a port and resolves a
 * connection map with NmmHelper. It then delegates to the map-based reserve and wraps any
 * DSViewException in ApplicationException. Callers obtain the shared instance through getInstance;
 * the class holds no other state.
 */
package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.base.dls.DlsTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.LicenseManagerService;

import java.util.HashMap;
import java.util.Map;

public class LicenseFacade {
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    static private LicenseFacade singleton = null;

    public static LicenseFacade getInstance() {
        if (singleton == null) {
            singleton = new LicenseFacade();
        }
        return singleton;
    }

    /**
     * Asks the license manager whether the connection described by connMap holds a license of the
     * given type. The answer comes straight from the service, and a DSViewException propagates to
     * the caller.
     */
    public boolean isLicensed(Map connMap, String type)
            throws DSViewException {

        boolean isLicensed = false;
        Map licenseMap = new HashMap();
        licenseMap.put("AvctClassification", "avctLicense");
        licenseMap.put("AvctLicenseType", type);

        DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();
        LicenseManagerService licMgr = dsview.getLicenseManagerService();
        isLicensed = licMgr.isLicensed(licenseMap, connMap);

        return isLicensed;
    }
    
    /**
     * The reserve flag chooses between reserving and releasing. It is also printed into the error
     * message as "true" or "false", for example "Problem to true x(12)".
     */
    public void reserve(DlsTO dlsTo, Map entityMap, String type, boolean reserve) throws ApplicationException {
        String connection = dlsTo.getConnection();        
        // getPort throws ApplicationException when the connection text has no '(' at all, so the
        // license service is never contacted in that case.
        Map connMap = NmmHelper.getConnection(getPort(connection), entityMap);
        try {
            reserve(connMap, type, reserve);
        } catch (DSViewException d) {
            throw new ApplicationException("Problem to "+reserve+" "+connection,d);
        }
    }

    // The port is the text between the parentheses of the connection string.
    private String getPort(String connection) throws ApplicationException {
        // Uses the first '(' and the first ')'. For "x(12)": j is 1 and k is 4, so substring(2, 4)
        // gives "12".
        int j = connection.indexOf('(');
        if (j != -1) {
            int k = connection.indexOf(')');
            return connection.substring(j + 1, k);
        } else {
            throw new ApplicationException("Unable to get port for connection "+connection);
        }
    }
    
    /**
     * When reserve is true, returns whatever the service's reserve call reports. A release gives
     * back no result, so the method returns true whenever release completes without throwing.
     */
    public boolean reserve(Map connMap, String type, boolean reserve) throws DSViewException {
        Map licenseMap = new HashMap();
        licenseMap.put("AvctClassification", "avctLicense");
        licenseMap.put("AvctLicenseType", type);

        DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();
        LicenseManagerService licMgr = dsview.getLicenseManagerService();
        
        if (reserve) {
            return licMgr.reserve(licenseMap, connMap);
        } else {
            licMgr.release(licenseMap, connMap);        
            return true;
        }
    }

    /**
     * Reads "AvctLicenseAvailableCount" from the service's license info for this type. Returns
     * true only when that count is above zero; zero or a negative count gives false.
     */
    public boolean isLicenseTypeAvailable(String type) throws DSViewException {
        boolean licenseAvailable = false;
        Map licenseMap = new HashMap();
        licenseMap.put("AvctClassification", "avctLicense");
        licenseMap.put("AvctLicenseType", type);

        DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();
        LicenseManagerService licMgr = dsview.getLicenseManagerService();
        Map licenseInfo = licMgr.licenseInfo(licenseMap);
        Integer totalLicenseAvailable = (Integer) licenseInfo.get("AvctLicenseAvailableCount");
        if (totalLicenseAvailable.intValue() > 0) {
            licenseAvailable = true;
        }

        return licenseAvailable;
    }
}
