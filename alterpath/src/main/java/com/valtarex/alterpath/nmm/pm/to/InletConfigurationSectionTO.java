/*
 * Carries the load limits of one IPDU inlet as strings; IpduConfigurationSectionTO.getInlets
 * builds it from its loadmax and loadmin values and keys it by ipduId there, and fields that are
 * never set stay null.
 */
package com.valtarex.alterpath.nmm.pm.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

public class InletConfigurationSectionTO extends AbstractTransferObject {

    private String inletLoadMax;
    private String inletLoadMin;
    private String ipduId;
    
    public String getInletLoadMax() {
        return inletLoadMax;
    }
    public void setInletLoadMax(String inletLoadMax) {
        this.inletLoadMax = inletLoadMax;
    }
    public String getInletLoadMin() {
        return inletLoadMin;
    }
    public void setInletLoadMin(String inletLoadMin) {
        this.inletLoadMin = inletLoadMin;
    }
    public String getIpduId() {
        return ipduId;
    }
    public void setIpduId(String ipduId) {
        this.ipduId = ipduId;
    }
    
    
}
