package com.valtarex.alterpath.nmm.onsite;

import com.valtarex.alterpath.common.to.Environment;

/**
 * Shifts kvm port numbers between the appliance's numbering and the
 * numbering DSView sees. When the workaround is enabled, DSView ports
 * are the appliance ports plus a fixed offset.
 */
public class OnSiteKVMPortWorkaround {
    private final static int KVM_PORT_OFFSET = 1000;
    
    /**
     * Both conversions check the flag on each call, so they invert each other only while it is
     * unchanged: when enabled, 5 becomes 1005.
     */
    public static int convertToDSView(int port) {
        if (Environment.isOnSiteKVMPortWorkaroundEnabled()) {
            return port + KVM_PORT_OFFSET;
        }
        
        return port;
    }
    
    public static int convertFromDSView(int port) {
        if (Environment.isOnSiteKVMPortWorkaroundEnabled()) {
            return port - KVM_PORT_OFFSET;
        }
        
        return port;
    }
}
