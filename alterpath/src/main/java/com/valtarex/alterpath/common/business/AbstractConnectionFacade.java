package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;

import java.util.List;
import java.util.Map;

/**
 *  Connection facade whose unit specific operations must be implemented
 *  by subclasses. All abstract methods declared here must be implemented
 *  on subclasses.
 *
 */
public abstract class AbstractConnectionFacade extends ConnectionFacade
{
   /**
    * This method finds and returns a Connection AMO given a port
    * If the connection was not found it must return null
    *
    * @param port int
    * @param unit UnitUCTO
    * @return AbstractConnectionUCTO
    * @throws ApplicationException
    */
   public abstract AbstractConnectionUCTO getConnection(int port, UnitUCTO unit) throws
      ApplicationException;

   /**
    * Given a discovered connections list, updates connections protocol
    * and port status on system repository.
    * The implementation must receive a list of ConnectionUCTO's discovered at the
    * remote Unit to be used to update Connections already on system repository.
    *
    * @param connectionList ConnectionUCTO list
    * @param unitBootstrap UnitUCTO
    * @return Map
    * @throws ApplicationException
    */
   public abstract Map saveConnectionsProtocolAndPortStatus(List connectionList,
    UnitUCTO unitBootstrap) throws ApplicationException;


   /**
    * Retrieves a topology for a given UnitUCTO from a discovery map.
    * Not implemented here; subclasses that support it must override it.
    *
    * @param discoverymap Map
    * @param unit UnitUCTO
    * @return UnitUCTO
    * @throws ApplicationException
    */
   public UnitUCTO getTopologyFromDiscoveryMap(Map discoverymap, UnitUCTO unit)
    throws ApplicationException
   {
      // The declared ApplicationException is never thrown here. Calling this on a subclass without
      // an override raises an unchecked RuntimeException, which handlers for ApplicationException
      // will not catch.
      throw new RuntimeException("Method NOT implemented");
   }

   /**
    * Returns the text between the last '(' and the last ')' before the first '→', so "cs1(3)→srv"
    * gives "3". With no '(' there an ApplicationException is thrown. A '(' with no later ')'
    * makes substring throw StringIndexOutOfBoundsException instead.
    */
   protected String getPort(String connection) throws ApplicationException
   {
      int arrowIndex = connection.indexOf("\u2192");
      String head = (arrowIndex == -1) ? connection : connection.substring(0, arrowIndex);
      int j = head.lastIndexOf('(');
      if (j != -1)
      {
         int k = head.lastIndexOf(')');
         return head.substring(j + 1, k);
      }
      throw new ApplicationException("Unable to get port for connection " + connection);
   }


}
