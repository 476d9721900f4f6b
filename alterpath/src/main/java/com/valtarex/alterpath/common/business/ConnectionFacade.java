/*
 * Looks up device connections in the DSView repository, reshapes them into lookup maps, and reads
 * IPDU port settings from an appliance over SSH. Every repository query builds a filter map of
 * connection attributes (the A end entity, and optionally a port, type or Z end). It wraps that in
 * a query map of classification avctQueryFilter over avctConnection and passes it to the
 * repository service's getElements, which yields a list of connection maps. The map-building
 * methods walk those lists, reading AvctAEndPort, AvctType, AvctIdentifier and AvctZEnd, the Z end
 * being the connected target whose AvctName is its display name. getIpduPortsFromAppliance is
 * separate: it greps the unit's port configuration over SSH and returns the enabled IPDU ports.
 */
package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionFacade
{
   private static Logger logger = Logger.getLogger(Utils.getClassName());
   /**
    * Created on the first getInstance call and then returned to every later caller; nothing resets
    * it.
    */
   private static ConnectionFacade singleton = null;

   public static ConnectionFacade getInstance(){
      if (singleton == null){
         singleton = new ConnectionFacade();
      }
      return singleton;
   }


   /**
    * Fetches all connections whose A end is entityMap, with no port or type filter; the private
    * overload runs the query so callers already holding a DSViewInterface can reuse it.
    */
   public List getConnections(Map entityMap) throws DSViewException{
      DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();
      return getConnections(entityMap, dsview);
   }

   /**
    * Queries connections on the given A-end port and returns the first whose AvctAEndPort equals
    * portFilter, or null when none does.
    */
   public Map getConnection(int portFilter, Map entityMap) throws DSViewException{
      List conns = getConnectionImpl(entityMap, portFilter);
      Iterator i = conns.iterator();
      Map connMap = null;

      while(i.hasNext()){
         connMap = (Map) i.next();
         Integer portFound = (Integer)connMap.get("AvctAEndPort");
         if(portFilter == portFound.intValue())
            return connMap;
      }
      return null;

   }

   //
   // returns the a end connection on the given port
   // such connection is not of the type kvm
   //
   public Map getNonKVMConnection(int portForFilter, Map entityFilter)
          throws DSViewException
   {
      List conns = getConnectionImpl(entityFilter, portForFilter);
      Iterator i = conns.iterator();
      Map connMap = null;

      while(i.hasNext()){
         connMap = (Map) i.next();
         Integer portFound = (Integer)connMap.get("AvctAEndPort");
         String type = (String) connMap.get("AvctType");
         // Both conditions must hold, so with a KVM and a serial connection both on port 4 the
         // serial one is returned whichever comes first in the list.
         if(portForFilter == portFound.intValue() && !"avctKvm".equals(type)){
            return connMap;
         }
      }
      return null;

   }

   /**
    * Shared by getConnection, getNonKVMConnection and findDSViewNameByPort; the port goes into the
    * filter as an Integer under AvctAEndPort, so the repository narrows results to that A-end
    * port.
    */
   protected List getConnectionImpl(Map entityMap, int port) throws DSViewException{
      DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();

      Map filterMap = new HashMap();
      filterMap.put("AvctAEnd",entityMap);
      filterMap.put("AvctAEndPort", new Integer(port));
      Map queryMap = new HashMap();
      queryMap.put("AvctClassification","avctQueryFilter");
      queryMap.put("AvctQueryClassification", "avctConnection");
      queryMap.put("AvctQueryAttributes",filterMap);
      List connectionList = dsview.getRepositoryService().
         getElements(queryMap);

      return connectionList;
   }

   /**
    * Same query shape as getConnectionImpl but filtered on connection type avctPmd instead of
    * port; returns every PMD connection of the entity, possibly an empty list.
    */
   public List getConnectionTypePMD(Map entityMap) throws DSViewException{
      DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();

      Map filterMap = new HashMap();
      filterMap.put("AvctAEnd",entityMap);
      filterMap.put("AvctType","avctPmd");
      Map queryMap = new HashMap();
      queryMap.put("AvctClassification","avctQueryFilter");
      queryMap.put("AvctQueryClassification", "avctConnection");
      queryMap.put("AvctQueryAttributes",filterMap);
      List connectionList = dsview.getRepositoryService().
         getElements(queryMap);

      return connectionList;
   }

   /**
    * Like getConnectionTypePMD but for connection type avctSpc.
    */
   public List getConnectionTypeSPC(Map entityMap) throws DSViewException{
      DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();

      Map filterMap = new HashMap();
      filterMap.put("AvctAEnd",entityMap);
      filterMap.put("AvctType","avctSpc");
      Map queryMap = new HashMap();
      queryMap.put("AvctClassification","avctQueryFilter");
      queryMap.put("AvctQueryClassification", "avctConnection");
      queryMap.put("AvctQueryAttributes",filterMap);
      List connectionList = dsview.getRepositoryService().
         getElements(queryMap);

      return connectionList;
   }

   /**
    * Base query with only the A end in the filter; the caller supplies the DSViewInterface.
    */
   private List getConnections(Map entityMap, DSViewInterface dsview)
      throws DSViewException
   {
      Map filterMap = new HashMap();
      filterMap.put("AvctAEnd",entityMap);
      Map queryMap = new HashMap();
      queryMap.put("AvctClassification","avctQueryFilter");
      queryMap.put("AvctQueryClassification", "avctConnection");
      queryMap.put("AvctQueryAttributes",filterMap);
      List connectionList = dsview.getRepositoryService().
         getElements(queryMap);
      return connectionList;
   }

   /**
    * Filters on both ends, so only connections running from unitMap to targetMap are returned.
    */
   public List getTargetConnections(Map targetMap, Map unitMap)
      throws DSViewException
   {
      DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();

      Map filterMap = new HashMap();
      filterMap.put("AvctZEnd",targetMap);
      filterMap.put("AvctAEnd",unitMap);
      Map queryMap = new HashMap();
      queryMap.put("AvctClassification","avctQueryFilter");
      queryMap.put("AvctQueryClassification", "avctConnection");
      queryMap.put("AvctQueryAttributes",filterMap);
      List connectionList = dsview.getRepositoryService().
         getElements(queryMap);
      return connectionList;
   }

   /**
    * Filters on the Z end alone, returning connections that reach targetMap from any A end.
    */
   public List getTargetConnections(Map targetMap) throws DSViewException
   {
      DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();
      Map filterMap = new HashMap();
      filterMap.put("AvctZEnd",targetMap);
      Map queryMap = new HashMap();
      queryMap.put("AvctClassification","avctQueryFilter");
      queryMap.put("AvctQueryClassification", "avctConnection");
      queryMap.put("AvctQueryAttributes",filterMap);
      List connectionList = dsview.getRepositoryService().
         getElements(queryMap);
      return connectionList;
   }

   /**
    * Returns the connection's AvctZEnd map, or null if it has none; no repository call is made
    * here.
    */
   public Map getTarget(Map conn) throws DSViewException
   {
      return (Map)conn.get("AvctZEnd");
   }

   /**
    * Collects the Z-end map of every connection of the entity in list order; a connection without
    * a Z end adds a null entry, and repository failures are rethrown as ApplicationException.
    */
   public List getTargetMaps(Map entityMap) throws ApplicationException
   {
      List targs = new ArrayList();
      try
      {
         DSViewInterface dsview = DSViewHelperFactory.getInstance().
            getDSViewInterface();

         List conns = getConnections(entityMap, dsview);
         Iterator con = conns.iterator();
         Map target = null;
         Map conMap = null;

         while (con.hasNext())
         {
            conMap = (Map)con.next();
            target = getTarget(conMap);
            targs.add(target);
         }
      }
      catch (DSViewException e)
      {
         throw new ApplicationException(e);
      }

      return targs;
   }


   /**
    * Get map of target names where keys are the ports of the non kvm
    * connections of the entity.
    * @param entity
    * @return
    * @throws ApplicationException
    */
   public Map getSerialPortToDSViewNameMap(Map entity)throws ApplicationException{
      // Starts the walk with no port prefix, so keys are plain port numbers such as "3".
      return getSerialPortToDSViewNameMapImpl(entity, null);
   }

   /**
    * Builds port-key to target-name entries for the non-KVM connections of entity. With parentPort
    * null the key is the A-end port as text. With a prefix, a generic target device is keyed
    * prefix plus port, so prefix "3." and port 2 give "3.2", while any other target is walked in
    * turn with prefix "3.2." and its entries merged in.
    */
   private Map getSerialPortToDSViewNameMapImpl(Map entity, String parentPort) throws ApplicationException
   {
         Map portToNameMap = new HashMap();

         List connList = null;
         try{
            connList = getConnections(entity);
         } catch (DSViewException d){
            throw new ApplicationException(d);
         }

         Iterator i = connList.iterator();
         while(i.hasNext()){
            Map connMap = (Map)i.next();
            String type = (String)connMap.get("AvctType");
            // KVM connections are left out of the map entirely.
            if("avctKvm".equals(type)){
               continue;
            }

            Integer port = (Integer) connMap.get("AvctAEndPort");
            Map target = null;
            try
            {
               target = getTarget(connMap);
            }
            catch (DSViewException e)
            {
               throw new ApplicationException(e);
            }
            // Connections without a Z end produce no entry.
            if(target != null){
               if(parentPort != null){
                  if("avctGenericTargetDevice".equals(target.get("AvctType"))){
                     portToNameMap.put(parentPort + port, (String)target.get("AvctName"));
                  }else{
                     Map subPorts = getSerialPortToDSViewNameMapImpl(target, parentPort + port + ".");
                     portToNameMap.putAll(subPorts);
                  }
               }else{
                  // If two connections share a port, the later one in the list overwrites the
                  // earlier entry.
                  portToNameMap.put(port.toString(), (String)target.get("AvctName"));
               }  
            }
         }

         return portToNameMap;

   }

   /**
    * Keys are each connection's AvctIdentifier and values the target's AvctName.
    */
   public Map getIdentifierToDSViewNameMap(Map entity) throws ApplicationException
   {
      return getIdentifierToTargetMapORDsviewNameImp(entity,true);
   }

   /**
    * Same keys as getIdentifierToDSViewNameMap, but the values are the whole target maps.
    */
   public Map getIdentifierToDSViewTargetMap(Map entity) throws ApplicationException
   {
      return getIdentifierToTargetMapORDsviewNameImp(entity,false);
   }


   /**
    * if targetNameOnly == true return key of identifier and value of the target name
    * else return key of identifier and value of the DSViewTARGET 
    * @param entity
    * @param targetNameOnly
    * @return
    * @throws ApplicationException
    */
   private Map getIdentifierToTargetMapORDsviewNameImp(Map entity, boolean targetNameOnly) throws ApplicationException
   {
      Map idToNameMap = new HashMap();

      List connList = null;
      try{
         connList = getConnections(entity);
      } catch (DSViewException d){
         throw new ApplicationException(d);
      }

      Iterator i = connList.iterator();
      while(i.hasNext()){
         Map connMap = (Map)i.next();
         String identifier = (String)connMap.get("AvctIdentifier");
         Map target = null;
         try
         {
            target = getTarget(connMap);
         }
         catch (DSViewException e)
         {
            throw new ApplicationException(e);
         }
         // Connections with no Z end are skipped; a repeated identifier keeps the value from the
         // last connection listed.
         if(target != null){
            if (targetNameOnly){
               idToNameMap.put(identifier, (String)target.get("AvctName"));
            }
            else{
               idToNameMap.put(identifier, target);
            }            
         }
      }

      return idToNameMap;

   }

   /**
    * Follows the port chain without a type filter, taking the first connection found on each port.
    */
   public String findDSViewNameByPort(String entityPort, Map entity)throws ApplicationException{
      return findDSViewNameByPort(entityPort, entity, null);
   }
   /**
    * @param entityPort
    * @param entity
    * @return null iff entityPort does not exist on entity
    * @throws ApplicationException
    */
   public String findDSViewNameByPort(String entityPort, Map entity, String type)
      throws ApplicationException
   {
      // map starts as the entity and, after each port segment, becomes the Z end reached through
      // that port.
      Map map = entity;
      // entityPort is a chain of ports joined by underscores: "3_5" means port 3 of entity, then
      // port 5 of the target found there. A segment that is not an integer makes parseInt throw
      // NumberFormatException, which is not caught here.
      String ports[] = entityPort.split("_");
      for (int i = 0; i < ports.length; i++)
      {
         int portNumber = Integer.parseInt(ports[i]);
         List list;
         try
         {
            list = getConnectionImpl(map, portNumber);
         }
         catch (DSViewException ex)
         {
            String msg = "error reading connection information";
            logger.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
         }

         // No connection on this port ends the walk with null, as the method contract states.
         if (list.size() == 0)
         {
            return null;
         }
         else if (type == null)
         {
            // Without a type the first connection returned is followed, and a missing Z end yields
            // null.
            Map connMap = (Map)list.get(0);
            map = (Map)connMap.get("AvctZEnd");
            if (map == null)
            {
               return null;
            }
         }
         else
         {
            // With a type, every connection whose AvctType equals it is checked and the last
            // match's Z end wins; a match with no Z end leaves map null and the method returns
            // null.
            Iterator j = list.iterator();
            while (j.hasNext())
            {
               Map connMap = (Map)j.next();
               if (type.equals(connMap.get("AvctType")))
               {
                  map = (Map)connMap.get("AvctZEnd");
               }
            }
            if (map == null)
            {
               return null;
            }
         }
      }
      //the map should be an unit up to now
      String unitName = null;
      try
      {
         // After the loop map is the entity reached by the last hop; reading its AvctName is
         // guarded so a failure is only logged.
         unitName = (String)map.get("AvctName");
      }
      catch (Exception e)
      {
         logger.log(Level.SEVERE, "error getting unit name", e);
      }
      if (unitName == null)
      {
         // A reached entity without a name gives the empty string, keeping it distinct from null,
         // which means the port chain was not found.
         unitName = "";
      }

      return unitName;
   }

   /**
    * Maps each A-end port, as text, to its full connection map for every connection of entity, KVM
    * ones included; with several connections on one port the last one listed is kept.
    */
   public Map getPortToDSViewConnectionMap(Map entity)
      throws ApplicationException
   {
         Map portToConnMap = new HashMap();

         List connList = null;
         try
         {
            connList = getConnections(entity);
         }
         catch (DSViewException d)
         {
            throw new ApplicationException(d);
         }

         Iterator i = connList.iterator();
         while (i.hasNext())
         {
            Map connMap = (Map)i.next();
            Integer port = (Integer)connMap.get("AvctAEndPort");

            portToConnMap.put(port.toString(), connMap);
         }

         return portToConnMap;

   }

   /**
    * Keys are the AvctIdentifier values as stored, not converted to text; a repeated identifier
    * keeps the last connection listed.
    */
   public Map getIdentifierToDSViewConnectionMap(Map entity) throws ApplicationException
   {
      Map portToConnMap = new HashMap();

      List connList = null;
      try{
         connList = getConnections(entity);
      } catch (DSViewException d){
         throw new ApplicationException(d);
      }

      Iterator i = connList.iterator();
      while(i.hasNext()){
         Map connMap = (Map)i.next();
         portToConnMap.put(connMap.get("AvctIdentifier"), connMap);
      }

      return portToConnMap;

   }


   /**
    * Works on ConnectionUCTO objects rather than repository maps and makes no repository call;
    * each element must be a ConnectionUCTO or the cast throws ClassCastException.
    */
   public Map getPortToConnectionMap(List connList){
      Map portToConnMap = new HashMap();
      Iterator i = connList.iterator();
      while(i.hasNext()){
         ConnectionUCTO conn = (ConnectionUCTO) i.next();
         portToConnMap.put(Integer.toString(conn.getAEndPort()),conn);
      }

      return portToConnMap;

   }

   /**
    * get the non kvm connections on the given port of the entity.
    * @param portNumber
    * @param entity
    * @return
    * @throws DSViewException if we fail to find the ipdu appliance on the given port
    */
   public List getConnectedIpduAppliances(String portNumber, Map entity)
      throws DSViewException
   {
      DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();

      Map filterMap = new HashMap();
      filterMap.put("AvctAEnd", entity);
      // new Integer(String) parses portNumber, so a non-numeric value throws NumberFormatException
      // before any query runs.
      filterMap.put("AvctAEndPort", new Integer(portNumber));
      Map queryMap = new HashMap();
      queryMap.put("AvctClassification", "avctQueryFilter");
      queryMap.put("AvctQueryClassification", "avctConnection");
      queryMap.put("AvctQueryAttributes",filterMap);
      List<Map> connectionList = dsview.getRepositoryService().
         getElements(queryMap);

      String connectionType = null;
      List<Map> resultList = new ArrayList<Map>();

      for(Map connectionMap:connectionList)
      {
         connectionType= (String)connectionMap.get("AvctType");
         // KVM connections are dropped; connections of every other type are kept.
         if(!connectionType.equals("avctKvm"))
            resultList.add(connectionMap);
      }

      // An empty result, whether there were no connections or only KVM ones, is reported as
      // DSViewException rather than as an empty list.
      if(resultList.size() == 0)
      {
         throw new DSViewException("IPDU not found on port " + portNumber);
      }
      return resultList;

   }


   /**
    * Same query as the private getConnections: every connection with map as its A end, unfiltered.
    */
   public List getConnectedTargets(Map map) throws DSViewException
   {
      DSViewInterface dsview = DSViewHelperFactory.getInstance().getDSViewInterface();

      Map filterMap = new HashMap();
      filterMap.put("AvctAEnd",map);
      Map queryMap = new HashMap();
      queryMap.put("AvctClassification","avctQueryFilter");
      queryMap.put("AvctQueryClassification", "avctConnection");
      queryMap.put("AvctQueryAttributes",filterMap);
      List connectionList = dsview.getRepositoryService().
         getElements(queryMap);

      return connectionList;

   }

   /**
    * Discover enabled ipdu ports of an appliance.
    * Returns a map of port to port label ("AUX n" for aux ports)
    * @param unit
    * @return
    * @throws ApplicationException
    */
   public Map getIpduPortsFromAppliance(UnitUCTO unit)
      throws ApplicationException
   {
      // Declared outside the try so the finally block can disconnect the session however the
      // method exits.
      SSHSession session = null;
      Map portsMap = new HashMap();
      Map disabledPortsMap = new HashMap();
      try
      {
         session = SSHSessionFactory.getInstance().createSessionWithMap(unit.getAddress(), unit.getControllerMap());
         // First command lists the protocol line of each serial (s) and aux (a) port in the
         // portslave configuration.
         ExecResponse protocol = session.execute("sudo egrep \"^[sa][0-9]++\\.protocol\" /etc/portslave/pslave.conf", 60000L);
         if (protocol.getCode() == 0) {
            BufferedReader reader = new BufferedReader(new StringReader(protocol.getISO8859_1OutString()));
            String line = null;
            while((line = reader.readLine()) != null) {
               line = line.trim();
               try {
                  String[] split = line.split("\\s++");
                  // Only lines that split into exactly two whitespace-separated fields are used; a
                  // malformed line is logged and skipped so it does not lose the remaining lines.
                  if (split.length == 2) {
                     //get the serial ports
                     if (split[0].startsWith("a")) {
                        // Aux ports are stored under negated numbers so they cannot collide with
                        // serial ports: "a2.protocol ipdu" gives key "-2", "s2.protocol ipdu"
                        // gives key "2", each with the protocol as value.
                        portsMap.put(String.valueOf(Integer.parseInt(split[0].substring(1, split[0].indexOf(".")))* -1), split[1]);
                     } else if (split[0].startsWith("s")) {
                        portsMap.put(split[0].substring(1, split[0].indexOf(".")), split[1]);
                     }
                  }
               } catch (Exception e) {
                  logger.log(Level.SEVERE, "Parse ipdu line exception line=" + line, e);
               }
            }
         } else {
            logger.log(Level.SEVERE, "Command :sudo egrep \"^[sa][0-9]++\\.protocol\" /etc/portslave/pslave.conf failed." + protocol.getISO8859_1ErrString());
         }
         
         // This pattern is not anchored at line start, so it also returns commented-out tty lines
         // beginning with '#', which is how a disabled port is recognised.
         ExecResponse disabled = session.execute("sudo egrep \"[sa][0-9]++\\.tty\" /etc/portslave/pslave.conf", 60000L);
         if (disabled.getCode() == 0) {
            BufferedReader reader = new BufferedReader(new StringReader(disabled.getISO8859_1OutString()));
            String line = null;
            while((line = reader.readLine()) != null) {
               line = line.trim();
               try {
                  String[] split = line.split("\\s++");
                  if (split.length == 2) {
                     // A commented line such as "#s3.tty ..." marks port "3" disabled, and "#a1"
                     // marks "-1"; only the keys of disabledPortsMap are used later.
                     if (split[0].startsWith("#a")) {
                        disabledPortsMap.put(String.valueOf(Integer.parseInt(split[0].substring(2, split[0].indexOf("."))) * -1), Integer.parseInt(split[0].substring(2, split[0].indexOf("."))) * -1);
                     } else if (split[0].startsWith("#s")) {
                        disabledPortsMap.put(split[0].substring(2, split[0].indexOf(".")), split[0].substring(2, split[0].indexOf(".")));
                     }
                     // An active tty line for a port removes it again, so a port with both a
                     // commented and an active line counts as enabled only if the active line
                     // comes later in the output.
                     if (split[0].startsWith("a")) {
                        disabledPortsMap.remove(String.valueOf(Integer.parseInt(split[0].substring(1, split[0].indexOf("."))) * -1));
                     } else if (split[0].startsWith("s")) {
                        disabledPortsMap.remove(split[0].substring(1, split[0].indexOf(".")));
                     }
                  }
               } catch (Exception e) {
                  logger.log(Level.SEVERE, "Parse ipdu line exception line=" + line, e);
               }
            }
         } else {
            logger.log(Level.SEVERE, "Command :sudo egrep \"[sa][0-9]++\\.tty\" /etc/portslave/pslave.conf failed." + disabled.getISO8859_1ErrString());
         }
         
         // Disabled ports are removed from the protocol map before the protocol filter below.
         Iterator iter = disabledPortsMap.keySet().iterator();
         while(iter.hasNext()) {
            String port = (String)iter.next();
            portsMap.remove(port);
         }
      }
      catch (CommunicationException e) {
         logger.log(Level.SEVERE, "Command :sudo egrep \"^[sa][0-9]++\\.protocol\" /etc/portslave/pslave.conf failed.", e);
         throw new ApplicationException(e);
      } catch (Throwable th) {
         logger.log(Level.SEVERE, "Command :sudo egrep \"^[sa][0-9]++\\.protocol\" /etc/portslave/pslave.conf failed.", th);
      }
      finally
      {
         if(session != null)
         {
            session.disconnect();
         }
      }
      
      // Keeps only ports whose protocol is ipdu or pm_ng, ignoring case, and replaces each value
      // with a label: key "-2" becomes "AUX 2", key "5" becomes "5".
      Iterator iter =  portsMap.entrySet().iterator();
      while(iter.hasNext()) {
         Map.Entry entry = (Map.Entry)iter.next();

         if (("ipdu".equalsIgnoreCase( (String)entry.getValue()) || "pm_ng".equalsIgnoreCase( (String)entry.getValue())) == false) {
            iter.remove();
         } else {
            //if ths port number is -ive then format appropriately
            if ((Integer.parseInt(entry.getKey().toString())) < 0) {
                entry.setValue("AUX " + entry.getKey().toString().substring(1));
            } else {
                entry.setValue(entry.getKey());
            }
        }

      }

      return portsMap;
   }
}
