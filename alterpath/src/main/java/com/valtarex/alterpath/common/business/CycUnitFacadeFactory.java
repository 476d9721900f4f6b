/*
 * Returns the facade singleton for a unit type by testing case-insensitive substrings in a fixed
 * order, so the first match wins. Any type containing "ts" gets the TS facade before the ACS tests
 * run, and both "acs5" and "acs" give the same ACS facade. A type that matches none of the
 * substrings gives null, and a null type throws a NullPointerException at toLowerCase.
 */
package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.kvm.business.KvmFacade;
import com.valtarex.alterpath.nmm.onsite.business.OnSiteFacade;
import com.valtarex.alterpath.nmm.ts.business.TsFacade;

public class CycUnitFacadeFactory
{

    public static AbstractCycUnitFacade getInstance(String type)
    {

        AbstractCycUnitFacade unitFacade = null;

        // pick the facade by the first matching substring of the unit type
        if (type.toLowerCase().indexOf("ts") >= 0)
        {
            unitFacade = TsFacade.getInstanceTs();
        }
        else if (type.toLowerCase().indexOf("acs5") >= 0)
        {
            unitFacade = AcsFacade.getInstanceAcs();
        }
        else if (type.toLowerCase().indexOf("acs") >= 0)
        {
            unitFacade = AcsFacade.getInstanceAcs();
        }
        else if (type.toLowerCase().indexOf("kvmnet") >= 0)
        {
            unitFacade = KvmFacade.getInstanceKvm();
        }
        else if (type.toLowerCase().indexOf("onsite") >= 0)
        {
            unitFacade = OnSiteFacade.getInstanceOnSite();
        }

        return unitFacade;
    }

}
