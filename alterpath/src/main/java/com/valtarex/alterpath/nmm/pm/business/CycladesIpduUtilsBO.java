/*
 * Discovers power devices reachable through a device connection and runs firmware upgrades, using
 * CycladesIpduUtilsDAO for the device-level steps and CycladesIpduOperationBO for per-unit reads.
 * Discovery first lists the devices, then optionally probes each enabled one for version and load,
 * tolerating failures on individual devices. The upgrade first reads full IPDU information so that
 * it can size its timeout from the cascade count.
 */
package com.valtarex.alterpath.nmm.pm.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.pm.resource.CycladesIpduUtilsDAO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CycladesIpduUtilsBO {
    private static Logger logger = Logger.getLogger(Utils.getClassName());
    private static CycladesIpduUtilsBO singleton = null;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static CycladesIpduUtilsBO getInstance() {
        if (singleton == null)
            singleton = new CycladesIpduUtilsBO();

        return singleton;
    }

    private CycladesIpduUtilsBO() {
    }

	public Collection autoDiscoverIPDUs(DeviceComm deviceComm) throws ApplicationException {
	    // Probing is on by default in this form.
	    return autoDiscoverIPDUs(deviceComm, true);
	}

	public Collection autoDiscoverIPDUs(DeviceComm deviceComm, boolean getIpduInformation) throws ApplicationException {
        CycladesIpduOperationBO cycladesIpduOperationBO = CycladesIpduOperationBO.getInstance();
        
        CycladesIpduUtilsDAO dao = new CycladesIpduUtilsDAO();
        // This collection is returned as it is, including entries that were never probed or whose
        // probe failed.
        Collection ipduCollection = dao.autoDiscoverIPDUs(deviceComm);
        
        if (getIpduInformation) {
            Iterator iter = ipduCollection.iterator();
    		while (iter.hasNext()) {
    		    IpduTO ipdu = (IpduTO) iter.next(); 
    		    
    		    // only ports with the base port enabled are probed
    		    if (ipdu.isBasePortEnable()) {
    		        // A probe failure is only logged at WARNING, so one unreachable device stops
    		        // neither the loop nor the discovery.
    		        try {
    	                cycladesIpduOperationBO.getIpduVersionAndCurrentLoadInformation(ipdu);
    	            } catch (Exception e) {
    	                logger.log(Level.WARNING, "autoDiscoverIPDUs: Power device not found at port " + ipdu.getPort() 
    	                        + " of " + ipdu.getIp() + ": " +e.getMessage());
    	            }
    		    }
    		}
        }
        
        return ipduCollection;
    }
    
    public void firmwareUpgrade(IpduTO ipdu) throws ApplicationException {
    	
    	CycladesIpduOperationBO cycladesIpduOperationBO = CycladesIpduOperationBO.getInstance();
    	// Must run first, because it fills the cascade list that sizes the timeout; its errors
    	// stop the upgrade before the DAO is called.
    	cycladesIpduOperationBO.getIpduInformation(ipdu);
    	
    	// 120 seconds per cascaded IPDU
    	int timeout = ipdu.getIpduCascadeList().size() * 120000;
    	CycladesIpduUtilsDAO dao = new CycladesIpduUtilsDAO();
    	dao.firmwareUpgrade(ipdu, timeout);
    }
}
