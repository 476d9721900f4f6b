/*
 * Chooses a unit transfer object by a case-insensitive substring match on the type name.
 */
package com.valtarex.alterpath.common.to;

import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;

public class CycUnitUCTOFactory
{
    public static AbstractUnitUCTO getInstance(String type)
    {
        AbstractUnitUCTO unitUCTO = null;
        
        // Any type containing "ts" yields null, as do kvmnet and unmatched types. "ACS5000" and
        // "acs48" both give AcsUnitUCTO, and a null type throws.
        if( type.toLowerCase().indexOf("ts") < 0 )
        {
            if( type.toLowerCase().indexOf("acs5") >= 0 )
                unitUCTO = new AcsUnitUCTO();
            else if( type.toLowerCase().indexOf("acs") >= 0 )
                unitUCTO = new AcsUnitUCTO();
            else if( type.toLowerCase().indexOf("kvmnet") >=0 )
                unitUCTO = null;
            else if( type.toLowerCase().indexOf("onsite") >=0 )
                unitUCTO = new OnSiteUnitUCTO();
        }
        
        return unitUCTO;
    }
}
