/*
 * Builds a nested map of a unit and everything reachable from it through repository connections.
 * loadTopology fetches the unit by oid, then queries connections whose A end is that unit, stores
 * them under AvctZConnections and descends into each connection's AvctZEnd map the same way. After
 * the walk, fixTelnetPort turns integer telnet ports into strings throughout the tree. Every query
 * uses the same three-key filter map handed to the repository service.
 */
package com.valtarex.alterpath.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopologyHelper   {

	private static TopologyHelper topologyHelper;
	
	private TopologyHelper()  {
		
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static TopologyHelper getInstance()  {
		if( topologyHelper == null ) {
			topologyHelper = new TopologyHelper();
		}
		return topologyHelper;
	}
	
	public Map loadTopology( Long oid )
		throws DSViewException {
		DSViewInterface dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
		RepositoryService repositoryService = dsviewInterface.getRepositoryService();
		
		Map unit = loadUnit( oid, repositoryService );
		// Runs before the null check below, which causes no problem because the recursion does
		// nothing for a null unit.
		loadUnitRecursivelly( unit, repositoryService );
		if( unit == null ) {
			throw new DSViewException("unit " + oid + " not found");
		}
		// Runs only after the whole tree is attached, since it follows the AvctZConnections lists
		// filled in by the recursion.
		fixTelnetPort( unit );
		
		return unit;
	}
	
	public List loadConnections( Map filterMap )
			throws DSViewException {
		DSViewInterface dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
		RepositoryService repositoryService = dsviewInterface.getRepositoryService();
		
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctConnection");
		queryMap.put("AvctQueryAttributes", filterMap);
		
		List list = repositoryService.getElements(queryMap);
		return list;
	}
	
	private void loadUnitRecursivelly( Map unit, RepositoryService repositoryService ) 
	throws DSViewException {
		if( unit != null ) {
			
			List list = loadConnections( unit, repositoryService );
			// Stored even when the query returns null, so fixTelnetPort finds the key and skips
			// the list.
			unit.put("AvctZConnections", list );
			
			if( list != null ) {
				Iterator i = list.iterator();
				while( i.hasNext() ) {
					Map conn = (Map)i.next();
					Map target = (Map)conn.get( "AvctZEnd" );
					
					loadUnitRecursivelly( target, repositoryService );
				}
			}
		}
	}
	
	private List loadConnections( Map unit, RepositoryService repositoryService )
		throws DSViewException {
		Map filterMap = new HashMap();
		// The filter uses the unit map itself as the A end value.
		filterMap.put("AvctAEnd", unit );
		
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctConnection");
		queryMap.put("AvctQueryAttributes", filterMap);
		
		List list = repositoryService.getElements(queryMap);
		return list;
	}
	
	private Map loadUnit( Long oid, RepositoryService repositoryService ) 
		throws DSViewException {
		Map filterMap = new HashMap();
		filterMap.put("AvctOid", oid );
		
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctUnit");
		queryMap.put("AvctQueryAttributes", filterMap);
		
		Map map = repositoryService.getElement(queryMap);
		return map;
	}
	
	private void fixTelnetPort( Map unit ) {
		Object obj = unit.get("AvctTelnetPort");
		if( obj != null && obj instanceof Integer ) {
			// For example, Integer 23 becomes the String "23"; ports of any other type are left
			// unchanged.
			String val = obj + "";
			unit.put( "AvctTelnetPort", val );
		}
		List list = (List)unit.get("AvctZConnections");
		if( list != null ) {
			Iterator i = list.iterator();
			while( i.hasNext() ) {
				Map conn = (Map)i.next();
				Map target = (Map)conn.get( "AvctZEnd");
				
				if( target != null ) {
					fixTelnetPort( target );
				}
			}
		}
	}
}
