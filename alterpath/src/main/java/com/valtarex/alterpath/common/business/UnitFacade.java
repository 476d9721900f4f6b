package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;

/**
 * A facade which manipulates {@link UnitUCTO}.
 * 
 */
public interface UnitFacade {

    /**
     * Gets the specific information from the {@link UnitUCTO}, i.e. applianceName, hostName, applianceType, etc.
     * 
     * @param unitUCTO the appliance information
     * @throws ApplicationException
     */
    public UnitUCTO getUnitInformation(UnitUCTO unitUCTO)
    throws ApplicationException;
}
