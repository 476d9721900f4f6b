package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;

import java.util.Map;

/**
 * Unit facade whose operations must be implemented by subclasses.
 * This class has the responsibility
 *      of pushing and pulling name information from one side to another
 *      of reading and saving ports information of a unit
 *
 */

public abstract class AbstractCycUnitFacade extends CycUnitFacade
{

   /**
    * Push and Pull names to the unit
    *
    * @param localUnit UnitUCTO
    * @param remoteUnit UnitUCTO
    * @param portsInfo Map
    * @param resetOptions boolean
    * @throws ApplicationException
    */
   public abstract void pushPullNames(UnitUCTO localUnit, UnitUCTO remoteUnit,
      Map portsInfo, boolean resetOptions) throws ApplicationException;

   /**
    * Retrieve information about ports
    *
    * @param unit instance of AbstractUnitUCTO
    * @throws ApplicationException
    */
   public abstract void getPortsInformation(AbstractUnitUCTO unit) throws
      ApplicationException;

   /**
    * Save port information like name, speed, mode and state to a unit
    *
    * @param unit instance of AbstractUnitUCTO
    */
   public abstract void savePortsInformation(AbstractUnitUCTO unit) throws
      ApplicationException;

}
