package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.business.ConnectionFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.SystemException;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DSView server abstraction helper class. This class supports conversion between
 * the NMM-API's Map objects, and the ACS 6000 UCTO Unit/Connection/Target
 * objects.
 * 
 */
public class NmmHelper
{
	static private Logger logger = LoggerUtil.getLogger();

	/**
	 * Takes an entity Map object and converts it into a UnitUCTO object. The
	 * Map object will be shallow in nature; without any connections information
	 * 
	 * @param entityMap
	 *            DSView's representation of a unit
	 * @return a UnitUCTO object
	 */
	static public UnitUCTO convertUnitEntityMapShallow(Map entityMap) throws ApplicationException
	{
		// unitMap starts as the entity itself and changes only for trap maps, so the controller
		// map attached below is whichever map actually held the unit fields.
		Map unitMap = entityMap;
		String addr = (String) entityMap.get("AvctAddress");
		String name = (String) entityMap.get("AvctName");
		String type = (String) entityMap.get("AvctType");
		String mac = (String) entityMap.get("AvctMacAddress");
		// For trap maps the address, name, type and MAC come from the nested AvctUnit map, while
		// the OID and extended properties are still read from the outer map.
		if ("avctTrap".equals((String) entityMap.get("AvctClassification")))
		{
			// this is a hack. it seems in the avctTrap map the "flat"
			// syntax is used, so the unit info appears to be nested inside a
			// an AvctUnit map item
			unitMap = (Map) entityMap.get("AvctUnit");
			addr = (String) unitMap.get("AvctAddress");
			name = (String) unitMap.get("AvctName");
			type = (String) unitMap.get("AvctType");
			mac = (String) unitMap.get("AvctMacAddress");
		}

		UnitUCTO unit = new UnitUCTO();
		// attach the dsview controllerMap allowing us to get back to the
		// controllerMap in the future if needed
		unit.setControllerMap(unitMap);
		// Absent fields leave the UCTO defaults in place instead of overwriting them with null.
		if (name != null) unit.setName(name);
		if (type != null) unit.setType(type);
		if (mac != null) unit.setMacAddress(mac);

		Long oid = (Long) entityMap.get("AvctOid");
		if (oid != null) unit.setOid(oid);
		// The address is the one required field; without it the conversion fails even though the
		// other fields were already copied.
		if (addr == null) throw new ApplicationException(
			"Internal Error: Dsview entity map did not contain an ip address");
		unit.setAddress(addr);

		// pull out any extended properties
		Map map = (Map) entityMap.get("AvctExtendedProperties");
		if (map != null)
		{
			String maxPort = (String) map.get("maxPort");
			if (maxPort != null)
			{
				// maxPort is stored as a string, the form convertUnitUCTO writes with
				// String.valueOf; a non-numeric value throws NumberFormatException, which is not
				// an ApplicationException.
				unit.setMaxPort(Integer.parseInt(maxPort));
			}
		}

		return unit;
	}

	/**
	 * Takes an entity Map object and converts it into a UnitUCTO object
	 * 
	 * @param entityMap
	 *            DSView's representation of a unit
	 * @return a UnitUCTO object
	 */
	static public UnitUCTO convertUnitEntityMap(Map entityMap) throws ApplicationException
	{
		Map unitMap = entityMap;
		String addr = (String) entityMap.get("AvctAddress");
		String name = (String) entityMap.get("AvctName");
		String type = (String) entityMap.get("AvctType");
		String mac = (String) entityMap.get("AvctMacAddress");
		// Same trap unwrapping as the shallow conversion, but here the controller map is not
		// attached to the unit.
		if ("avctTrap".equals((String) entityMap.get("AvctClassification")))
		{
			// this is a hack. it seems in the avctTrap map the "flat"
			// syntax is used, so the unit info appears to be nested inside a
			// an Unit map item
			unitMap = (Map) entityMap.get("AvctUnit");
			addr = (String) unitMap.get("AvctAddress");
			name = (String) unitMap.get("AvctName");
			type = (String) unitMap.get("AvctType");
			mac = (String) unitMap.get("AvctMacAddress");
		}

		UnitUCTO unit = new UnitUCTO();
		if (name != null) unit.setName(name);
		if (type != null) unit.setType(type);
		if (mac != null) unit.setMacAddress(mac);

		// oid stays 0 when the key is absent, but the conversion only goes on when both the OID
		// and the address are present.
		Long mapOid = (Long) entityMap.get("AvctOid");
		long oid = 0;
		if (mapOid != null) oid = mapOid.longValue();
		if (mapOid != null && addr != null)
		{
			unit.setOid(oid);
			unit.setAddress(addr);
			if (name != null) unit.setName(name);

			List connUctos = new ArrayList();
			List connList = (List) entityMap.get("AvctZConnections");
			// With no AvctZConnections in the entity, the connections are fetched through
			// ConnectionFacade; a DSView failure is rethrown as ApplicationException.
			if (connList == null)
			{
				// when updating an existing appliance inside of DSview,
				// connections are not passed in, so lets retrieve the means

				ConnectionFacade connFacade = ConnectionFacade.getInstance();
				try
				{
					connList = connFacade.getConnections(entityMap);
				} catch (DSViewException e)
				{
					throw new ApplicationException(e);
				}
			}

			Iterator i = connList.iterator();
			ConnectionUCTO conUcto = null;
			TargetUCTO targUcto = null;
			Map targs = new HashMap();
			while (i.hasNext())
			{
				Map connMap = (Map) i.next();
				Map targMap = (Map) connMap.get("AvctZEnd");
				// Connections with no AvctZEnd map are skipped, so the connection list and the
				// target map always hold the same entries.
				if (connMap != null) conUcto = convertConnectionMap(connMap);
				if (targMap != null && connMap != null)
				{
					targUcto = convertTargetMap(targMap);
					conUcto.setTarget(targUcto);
					// set label, if these two values are the same we will know
					// that there is no multi unit port scaling going on
					conUcto.setAlias(targUcto.getName());
					connUctos.add(conUcto);
					// The target map is keyed by the ConnectionUCTO object; getTargetInformation
					// later looks targets up with the same objects, so the lookup depends on
					// ConnectionUCTO's equals and hashCode.
					targs.put(conUcto, targUcto);
				}
			}

			unit.setConnectionList(connUctos);
			unit.setTargetMap(targs); // keep track of how this unit is mapped
			// on the user side

		} else throw new ApplicationException(
				"Internal Error: Dsview entity map did not contain an ip address and OID");

		return unit;
	}

	/**
	 * Tells whether the unit map passed to this method .is a target of some
	 * other unit, or if it is itself
	 * 
	 * @param controller
	 *            the unit of which you suspect is really a target
	 * @param target
	 *            of which is supposedly some unit
	 * @return true if the unit maps are different. This will virtually tell you
	 *         that the controller is really a target.
	 */
	static public boolean isCalledAsTarget(Map controller, Map target)
	{
		// Uses Map.equals, so two distinct maps with identical entries count as the same unit and
		// this returns false.
		return !controller.equals(target);
	}

	/**
	 * converts a connection Map object to a connection UCTO object
	 * 
	 * @param conMap
	 *            the connection map
	 * @return a ConnectionUCTO object. The target attribute of the returned
	 *         object will be set to a TargetUCTO which is a translation of the
	 *         connection map's AvctZEnd hash
	 */
	public static ConnectionUCTO convertConnectionMap(Map conMap)
	{
		ConnectionUCTO conn = new ConnectionUCTO();
		conn.setClassification((String) conMap.get("AvctClassification"));
		conn.setOid((Long) conMap.get("AvctOid"));
		conn.setAEndPort((Integer) conMap.get("AvctAEndPort"));
		conn.setAEndLabel((String) conMap.get("AvctAEndLabel"));
		conn.setZEndPort((Integer) conMap.get("AvctZEndPort"));
		conn.setZEndLabel((String) conMap.get("AvctZEndLabel"));
		conn.setId((String) conMap.get("AvctIdentifier"));
		conn.setConnType((String) conMap.get("AvctType"));
		conn.setStatus((String) conMap.get("AvctStatus"));

		// The cast requires AvctZEnd, when present, to be a HashMap. Only one level is converted;
		// the target's own connections are not followed.
		HashMap targMap = (HashMap) conMap.get("AvctZEnd");
		// do not go looking for the nested map. This will/could get
		// expensive!
		if (targMap != null)
		{
			TargetUCTO target = convertTargetMap(targMap);
			conn.setTarget(target);
			conn.setAlias(target.getName());
		}

		return conn;
	}

	/**
	 * converts a target Map object to a target UCTO object
	 * 
	 * @param targMap
	 *            target Map object
	 * @return a target UCTO object
	 */
	public static TargetUCTO convertTargetMap(Map targMap)
	{
		TargetUCTO targ = new TargetUCTO();
		targ.setClassification((String) targMap.get("AvctClassification"));
		Long mapOid = (Long) targMap.get("AvctOid");
		// A missing OID leaves the target's OID at its default and only logs a warning.
		if (mapOid != null) targ.setOid(mapOid);
		else logger.warning("found a mapoid null!!!");
		targ.setName((String) targMap.get("AvctName"));
		// Power status is always set to avctOn, whatever the map holds.
		targ.setStatus("avctOn");
		return targ;
	}

	/**
	 * converts a unit UCTO object into a unit Map Object. Note that this method
	 * is just a wrapper around convertUnitUCTO returning the first element of
	 * its result.
	 * 
	 * @param unit
	 *            a unit UCTO object to be converted
	 * @return a unit Map object
	 * @see convertUnitUCTO
	 */
	static public Map convertUnitUCTOtoMap(UnitUCTO unit) throws ApplicationException
	{
		List l = convertUnitUCTO(unit);
		// convertUnitUCTO always returns a one-element list, so index 0 is the unit map.
		return (Map) l.get(0);
	}

	/**
	 * Returns the connection to a particular interface of a unit
	 * 
	 * @param port
	 *            The interface in which you would like the connection map
	 * @param entityMap
	 *            The Map object representing the unit in question
	 * @return the connection Map object representing the connection to the
	 *         asked for interface (null if one can't be found)
	 */
	static public Map getConnection(String port, Map entityMap) throws ApplicationException
	{
		// port must be a decimal integer, otherwise NumberFormatException. Matching is on the
		// A-end port and the first match wins.
		int findPort = Integer.parseInt(port);
		List connList = (List) entityMap.get("AvctZConnections");
		if (connList == null)
		{
			// when updating an existing appliance inside of DSview,
			// connections are not passed in, so lets retrieve the means

			ConnectionFacade connFacade = ConnectionFacade.getInstance();
			try
			{
				connList = connFacade.getConnections(entityMap);
			} catch (DSViewException e)
			{
				throw new ApplicationException(e);
			}
		}

		Iterator i = connList.iterator();
		while (i.hasNext())
		{
			Map connMap = (Map) i.next();
			Integer connPort = (Integer) connMap.get("AvctAEndPort");
			// Every connection map must carry AvctAEndPort; the unboxing here requires a value.
			if (findPort == connPort.intValue()) return connMap;
		}
		return null;
	}

	/**
	 * return a connection Map object which could possibly be used in an AvctUpdate operation
	 *
	 * @param dsconn A connection UCTO object which is used to pull the necessary values from
	 * @return a connection Map object valid for use in an AvctUpdate operation call 
	 */
	static public Map getConnectionMapForUpdate(ConnectionUCTO dsconn)
	{
		// Carries only the fields that identify the connection plus its A-end label.
		Map updatedConnMap = new HashMap();
		updatedConnMap.put("AvctClassification", dsconn.getClassification());
		updatedConnMap.put("AvctOid", new Long(dsconn.getOid()));
		updatedConnMap.put("AvctAEndLabel", dsconn.getAEndLabel());
		return updatedConnMap;
	}

	/**
	 * return a target Map object which could possibly be used in an
	 * AvctUpdate object
	 *
	 * @param dsconn a connection UCTO object which contains a target within it
	 *            to be converted
	 * @return a target Map object based off of the target attribute the conn
	 *         UCTO object has
	 */
	static public Map getTargetMapForUpdate(ConnectionUCTO dsconn)
	{
		Map targetMap = new HashMap();
		TargetUCTO targ = dsconn.getTarget();
		// Classification is always avctUnit, regardless of the target's own classification.
		targetMap.put("AvctClassification", "avctUnit");
		// keep in mind that we need to use the unique id from DSView which
		// is the OID
		targetMap.put("AvctOid", new Long(targ.getOid()));
		targetMap.put("AvctName", targ.getName());
		return targetMap;
	}

	/**
	 * Convert a connection UCTO object into its Map counterpart.
	 * 
	 * The converted object only reflects the connection aspects of the UCTO
	 * object; the target is not included.
	 * 
	 * @param conn The ConnectionUCTO counterpart to be converted
	 * @return a connection Map object
	 */
	static public Map convertConnectionMapShallow(ConnectionUCTO conn)
	{
		Map connMap = new HashMap();

		// Classification is fixed to avctConnection, and no AvctZEnd entry is written, unlike
		// getConnectionInformation(List, Map).
		connMap.put("AvctClassification", "avctConnection");
		connMap.put("AvctOid", new Long(conn.getOid()));
		connMap.put("AvctAEndPort", new Integer(conn.getAEndPort()));
		connMap.put("AvctAEndLabel", conn.getAEndLabel());
		connMap.put("AvctZEndPort", new Integer(conn.getZEndPort()));
		connMap.put("AvctZEndLabel", conn.getZEndLabel());
		connMap.put("AvctIdentifier", conn.getId());
		connMap.put("AvctType", conn.getConnectionType());
		connMap.put("AvctStatus", conn.getStatus());

		return connMap;
	}

	/**
	 * converts the unit UCTO object into a unit Map Object
	 * 
	 * @param unit
	 *            a unit UCTO object to be converted
	 * @return a list holding the unit Map object
	 */
	static public List convertUnitUCTO(UnitUCTO unit) throws ApplicationException
	{
		// The result always holds exactly one unit map, whose connections are built recursively
		// from the unit's target map.
		List list = new ArrayList();
		Map map = new HashMap();
		List unitConnList = unit.getConnectionList();
		Map unitMap = unit.getTargetMap();
		// The unit must have a connection list and a target map, and the target map needs an entry
		// for every connection in that list.
		List connList = getConnectionInformation(unitConnList, unitMap);

		map.put("AvctClassification", unit.getClassification());
		map.put("AvctAddress", unit.getAddress());
		map.put("AvctName", unit.getName());
		map.put("AvctOid", new Long(unit.getOid()));
		map.put("AvctType", unit.getType());
		map.put("AvctPartNumber", unit.getPartNumber());
		map.put("AvctSerialNumber", unit.getSerialNumber());
		map.put("AvctDescription", unit.getDescription());

		// The MAC key is left out when empty, so an empty string is never sent.
		if (unit.getMacAddress() != null && unit.getMacAddress().length() > 0) map.put(
			"AvctMacAddress", unit.getMacAddress());
		// put some extra unit props in here like maxports
		if (unit.getMaxPort() > 0)
		{
			// Written only when maxPort is positive, as a string that convertUnitEntityMapShallow
			// parses back.
			Map extraUnitProp = new HashMap();
			extraUnitProp.put("maxPort", String.valueOf(unit.getMaxPort()));
			map.put("AvctExtendedProperties", extraUnitProp);
		}

		map.put("AvctZConnections", connList);
		list.add(map);
		return list;
	}

	/**
	 * Private method used only to get the connection information for a mapped
	 * unit
	 * 
	 * @param unitConnList
	 *            The user-side connection ucto list
	 * @return a List object containing dsview like maps for the connection
	 *         information.
	 */
	private static List getConnectionInformation(List unitConnList)
	{
		// Same connection fields as the two-argument form, without the AvctZEnd target.
		List connList = new ArrayList();
		Iterator iter = unitConnList.iterator();
		while (iter.hasNext())
		{
			ConnectionUCTO conn = (ConnectionUCTO) iter.next();
			Map connMap = new HashMap();

			connMap.put("AvctClassification", "avctConnection");
			connMap.put("AvctOid", new Long(conn.getOid()));
			connMap.put("AvctAEndPort", new Integer(conn.getAEndPort()));
			connMap.put("AvctAEndLabel", conn.getAEndLabel());
			connMap.put("AvctZEndPort", new Integer(conn.getZEndPort()));
			connMap.put("AvctZEndLabel", conn.getZEndLabel());
			connMap.put("AvctIdentifier", conn.getId());
			connMap.put("AvctType", conn.getConnectionType());
			connMap.put("AvctStatus", conn.getStatus());

			connList.add(connMap);
		}
		return connList;
	}

	/**
	 * Private method used only to get the connection information for a mapped
	 * unit
	 * 
	 * @param unitConnList
	 *            The user-side connection ucto list
	 * @param unitMap
	 *            The user-side resource mapping
	 * @return a List object containing dsview like maps for the connection
	 *         information.
	 */
	private static List getConnectionInformation(List unitConnList, Map unitMap)
	{
		// Each entry gets an AvctZEnd from getTargetInformation, which recurses through the
		// connections chained behind that target.
		List connList = new ArrayList();
		Iterator iter = unitConnList.iterator();
		while (iter.hasNext())
		{
			ConnectionUCTO conn = (ConnectionUCTO) iter.next();
			Map connMap = new HashMap();
			connMap.put("AvctClassification", "avctConnection");
			connMap.put("AvctOid", new Long(conn.getOid()));
			connMap.put("AvctAEndPort", new Integer(conn.getAEndPort()));
			connMap.put("AvctAEndLabel", conn.getAEndLabel());
			connMap.put("AvctZEndPort", new Integer(conn.getZEndPort()));
			connMap.put("AvctZEndLabel", conn.getZEndLabel());
			connMap.put("AvctIdentifier", conn.getId());
			connMap.put("AvctType", conn.getConnectionType());
			connMap.put("AvctStatus", conn.getStatus());
			connMap.put("AvctZEnd", getTargetInformation(conn, unitMap));
			connList.add(connMap);
		}
		return connList;
	}

	/**
	 * Gets the target information for a mapped unit
	 * 
	 * @param conn
	 *            The user-side connection ucto
	 * @param unitMap
	 *            The user-side resource mapping
	 * @return a map object containing the target information
	 */
	public static HashMap getTargetInformation(ConnectionUCTO conn, Map unitMap)
	{
		HashMap t = new HashMap();

		// The connection's own list and map describe units chained behind this target; converting
		// them recurses back here, so nesting depth follows the data.
		List connList = conn.getConnectionList();
		Map connMap = conn.getTargetMap();

		List resultConnList = getConnectionInformation(connList, connMap);

		// The target is looked up by the connection object itself; the map must hold an entry for
		// this connection.
		TargetUCTO targ = (TargetUCTO) unitMap.get(conn);

		t.put("AvctClassification", targ.getClassification());
		t.put("AvctName", targ.getName());

		// flag targets that still carry a default name
		if (targ.getIsDefaultName()) t.put("AvctIsDefaultName", Boolean.TRUE);
		t.put("AvctPowerStatus", targ.getStatus());
		t.put("AvctType", conn.getTargetType());

		// AvctZConnections is added only when connections are chained behind the target, so leaf
		// targets carry no empty list.
		if (resultConnList.size() > 0) t.put("AvctZConnections", resultConnList);
		return t;
	}

	/**
	 * Returns all unit mappings set up between the user and the server side. The
	 * connections are filtered by the OID of the given unit
	 *
	 * @param entityMap the entity representing the controller unit. Notice that this
	 *            unit map should be the entry for the controller and not a unit in
	 *            which is a controller target.
	 * @return a list of connection Map objects whose ZEnd is the given unit. If the
	 *         query fails, a null will be returned
	 */
	static public List getUserSideUnitMappings(Map entityMap)
	{
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctConnection");

		Map queryAttributesMap = new HashMap();
		Map zend = new HashMap();
		zend.put("AvctClassification", "avctUnit");
		// the OID is what DSView uses to track objects
		zend.put("AvctOid", entityMap.get("AvctOid"));
		// Matches connections whose Z end is this unit's OID.
		queryAttributesMap.put("AvctZEnd", zend);

		queryMap.put("AvctQueryAttributes", queryAttributesMap);

		try
		{
			List resultsList = RepositoryHandler.getInstance().getElements(queryMap);
			return resultsList;
		} catch (DSViewException dse)
		{
			// A query failure is logged and reported as null; getUserSideUnitMapping treats that as no match.
			logger.log(Level.SEVERE, "Unable to query user side unit mappings for unit OID ["
				+ entityMap.get("AvctOid") + "]", dse);
			return null;
		}
	}

	/**
	 * Get one specific user side unit mapping
	 * 
	 * @param connId AvctIdentifier representing the connection id to match on
	 * @param entityMap entity map representing the unit to be queried by. Same
	 *            rule applies on this map as per applied to getUserSideUnitMappings()
	 * 
	 * @return the unit mapping. null if no mapping matches
	 */
	static public Map getUserSideUnitMapping(String connId, Map entityMap)
	{
		// The cast requires the repository to return an ArrayList.
		ArrayList unitList = (ArrayList) getUserSideUnitMappings(entityMap);

		if (unitList == null) // no units mapped?
		return null;

		Iterator iter = unitList.listIterator();

		while (iter.hasNext())
		{
			Map unit = (Map) iter.next();

			// Every returned mapping must carry AvctIdentifier; a null connId never matches.
			if (unit.get("AvctIdentifier").equals(connId)) return unit;
		}

		return null;
	}

	/**
	 * dumps a list out to the log. Use this for printing out any lists
	 * that deal with the DSView client/server.
	 * @param l the list to be printed out
	 * @param msg a message logged before the list
	 */
	static public void dumpDsViewList(List l, String msg)
	{
		logger.fine("---------------LIST DUMP-----------------");
		logger.fine(msg);
		Iterator i = l.iterator();
		while (i.hasNext())
		{
			Map m = (Map) i.next();
			Iterator iter = m.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry mapEntry = (Map.Entry) iter.next();
				// Nested lists are dumped recursively under the same message; any other value,
				// including a nested map, is logged with its toString.
				if (mapEntry.getValue() instanceof List)
				{
					List subList = (List) mapEntry.getValue();
					logger.fine("---------------CONTAINS LIST-----------------");
					dumpDsViewList(subList, msg);
				} else
				{
					logger.fine("[" + mapEntry.getKey() + "]=[" + mapEntry.getValue() + "]");
				}
			}
		}
	}
	
	/*
	 * Fetch the DSView interface instance from the NmmAddonContext.
	 */
	public final static DSViewInterface getDSViewInstance() {
		return NmmAddonContextFactory.getNmmAddonContextFactory()
		.getNmmAddonContext().getDSView();
	}
	/**
	 * A DSView failure is logged and rethrown unchecked as SystemException.
	 */
	public final static String getNNMProperty(String key) {
		try {
			DSViewInterface dsviewIntf = getDSViewInstance();
			return dsviewIntf.getUtilityService().getResource(key);
		} catch (DSViewException exp) {
			logger.log(Level.SEVERE, "Unable to load [" + key + "] from nmm.properties ", exp);
			throw new SystemException("DSViewInterface instance was not found", exp);
		}
	}
}
