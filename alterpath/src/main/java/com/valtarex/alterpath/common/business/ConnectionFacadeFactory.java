/*
 * Chooses a connection facade for a unit type by case-insensitive substring match, testing "ts"
 * first, then "acs5" and "acs" (both giving the ACS facade), then "kvmnet" and "onsite". The first
 * match wins, so any type containing "ts" anywhere gets the TS facade. An unmatched type returns
 * null, and a null type throws NullPointerException.
 */
package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.kvm.business.KvmConnectionFacade;
import com.valtarex.alterpath.nmm.onsite.business.OnSiteConnectionFacade;
import com.valtarex.alterpath.nmm.ts.business.TsConnectionFacade;

public class ConnectionFacadeFactory {

    public static AbstractConnectionFacade getInstanceConnection(String type) {
        if (type.toLowerCase().indexOf("ts") >= 0) {
            return TsConnectionFacade.getInstanceTs();
        } else if (type.toLowerCase().indexOf("acs5") >= 0) {
            return AcsConnectionFacade.getInstanceAcs();
        } else if (type.toLowerCase().indexOf("acs") >= 0) {
            return AcsConnectionFacade.getInstanceAcs();
        } else if (type.toLowerCase().indexOf("kvmnet") >= 0) {
            return KvmConnectionFacade.getInstanceKvm();
        } else if (type.toLowerCase().indexOf("onsite") >= 0) {
            return OnSiteConnectionFacade.getInstanceOnSite();
        } else{
            return null;
        }
    }
    
}
