/*
 * Implements the ACS side of the operation interface: it answers which operation ids are
 * supported, overall and per element, and carries out reboot, flash update and power operations.
 * The constructor fills fixed sets of operation ids and two maps from a PDU model string
 * (AvctType) to the set that model supports for the whole unit and for single outlets.
 * isOperationSupportedByElement picks a check from the element's category, and the PDU and target
 * checks read those maps. performOperation sends power ids to executeIPDUOperations, which builds
 * an IpduTO for either a whole daisy-chained PDU or one outlet and calls the matching IpduFacade
 * method.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;
import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class AcsNmmOperationImpl implements OperationInterface, DSViewConstantsInterface
{
	private static Logger logger = LoggerUtil.getLogger();
	private AcsNmmAddOn m_acsAddOn;
	/**
	 * Union of the appliance, monitor and power sets; the third-party power set is not part of it.
	 */
	private Set supportedOperations;
	private Set applianceOperations;
	private Set monitorOperations;
	private Set powerOperations;
    private Set thirdparty_powerOperations;
    /**
     * Maps a PDU model string to the ids that PDU supports as a whole unit. Several models share
     * one Set instance, so adding to a Set changes the answer for every model mapped to it.
     */
    private HashMap pduOperations;
    /**
     * Same as pduOperations but for outlets of the model; the pm1000 models have no entry here, so
     * outlet lookups for them find no Set and report unsupported.
     */
    private HashMap outletOperations;
    private Set cyclades_pdu;
    private Set cyclades_outlet;
    private Set servertech_pdu;
    private Set servertech_outlet;
    private Set spc_pdu;
    private Set spc_outlet;
    private Set pm1000_pdu;    
    private Set pm2000_pdu;
    private Set pm2000_outlet;
    private Set pm3000_pdu;
    private Set pm3000_outlet;    
    
    
	private String className;

	public AcsNmmOperationImpl(AcsNmmAddOn acsAddOn) 
	{
		supportedOperations = new HashSet();
		applianceOperations = new HashSet();
		monitorOperations = new HashSet();
		powerOperations = new HashSet();
		thirdparty_powerOperations = new HashSet();
		pduOperations = new HashMap();
        outletOperations = new HashMap();
        cyclades_pdu = new HashSet();
        cyclades_outlet = new HashSet();
        servertech_pdu = new HashSet();
        servertech_outlet = new HashSet();
        spc_pdu = new HashSet();
        spc_outlet = new HashSet();
        pm1000_pdu = new HashSet();
        pm2000_pdu = new HashSet();
        pm2000_outlet = new HashSet();
        pm3000_pdu = new HashSet();
        pm3000_outlet = new HashSet();
		// Used as the source class name in the entering/exiting log records of
		// executeFlashUpdateOperation.
		className = this.getClass().getName();
		m_acsAddOn = acsAddOn;

		// Appliance operations
		applianceOperations.add("avctReboot");
		applianceOperations.add("avctDelete");
        applianceOperations.add("avctResync");
        applianceOperations.add("flashUpdateOperation");
        

		// Manitor operations
		monitorOperations.add("avctDataMonitoring");
		monitorOperations.add("avctEnvironmentalMonitoring");
		monitorOperations.add("avctPowerMonitoring");

		// Power operations
		powerOperations.add("avctPowerOn");
		powerOperations.add("avctPowerOff");
		powerOperations.add("avctPowerCycle");
		powerOperations.add("avctPowerLock");
		powerOperations.add("avctPowerUnlock");
		powerOperations.add("avctPowerControl");
		
		// Trhrd Party power operations
        thirdparty_powerOperations.add("avctPowerOn");
        thirdparty_powerOperations.add("avctPowerOff");
        thirdparty_powerOperations.add("avctPowerCycle");
        thirdparty_powerOperations.add("avctPowerControl");

		// Supported operations
		supportedOperations.addAll(applianceOperations);
		supportedOperations.addAll(monitorOperations);
		supportedOperations.addAll(powerOperations);
		      
      	cyclades_pdu.add("avctPowerOn");
      	cyclades_pdu.add("avctPowerOff");
      	cyclades_pdu.add("avctPowerCycle");
      	cyclades_pdu.add("avctPowerLock");
      	cyclades_pdu.add("avctPowerUnlock");
      	cyclades_pdu.add("avctPowerControl");   
      	cyclades_pdu.add("avctDataMonitoring");
        cyclades_pdu.add("avctEnvironmentalMonitoring");
        cyclades_pdu.add("avctPowerMonitoring");
		      
      	cyclades_outlet.add("avctPowerOn");
        cyclades_outlet.add("avctPowerOff");
        cyclades_outlet.add("avctPowerCycle");
        cyclades_outlet.add("avctPowerLock");
        cyclades_outlet.add("avctPowerUnlock");
        cyclades_outlet.add("avctPowerControl");
        
      	servertech_pdu.add("avctPowerOn");
      	servertech_pdu.add("avctPowerOff");
      	servertech_pdu.add("avctPowerCycle");
      	servertech_pdu.add("avctPowerControl");
      	servertech_pdu.add("avctDataMonitoring");
      	servertech_pdu.add("avctEnvironmentalMonitoring");
      	servertech_pdu.add("avctPowerMonitoring");
        
      	servertech_outlet.add("avctPowerOn");
      	servertech_outlet.add("avctPowerOff");
      	servertech_outlet.add("avctPowerCycle");
      	servertech_outlet.add("avctPowerControl");
        
      	spc_pdu.add("avctPowerOn");
      	spc_pdu.add("avctPowerOff");
      	spc_pdu.add("avctPowerCycle");
      	spc_pdu.add("avctPowerControl");
      	spc_pdu.add("avctDataMonitoring");
        spc_pdu.add("avctEnvironmentalMonitoring");
        spc_pdu.add("avctPowerMonitoring");
      	
      	spc_outlet.add("avctPowerOn");
      	spc_outlet.add("avctPowerOff");
      	spc_outlet.add("avctPowerCycle");
      	spc_outlet.add("avctPowerControl");
      	
      	pm1000_pdu.add("avctDataMonitoring");
      	pm1000_pdu.add("avctEnvironmentalMonitoring");
      	pm1000_pdu.add("avctPowerMonitoring");
      	
      	pm2000_pdu.add("avctDataMonitoring");
      	pm2000_pdu.add("avctEnvironmentalMonitoring");
        pm2000_pdu.add("avctPowerMonitoring");
        
        pm2000_outlet.add("avctDataMonitoring");
        pm2000_outlet.add("avctEnvironmentalMonitoring");
        pm2000_outlet.add("avctPowerMonitoring");
            	
      	pm3000_pdu.add("avctPowerOn");
      	pm3000_pdu.add("avctPowerOff");
      	pm3000_pdu.add("avctPowerCycle");
      	pm3000_pdu.add("avctPowerLock");
      	pm3000_pdu.add("avctPowerUnlock");
      	pm3000_pdu.add("avctPowerControl");
      	pm3000_pdu.add("avctDataMonitoring");
        pm3000_pdu.add("avctEnvironmentalMonitoring");
        pm3000_pdu.add("avctPowerMonitoring");
        
      	pm3000_outlet.add("avctPowerOn");
      	pm3000_outlet.add("avctPowerOff");
      	pm3000_outlet.add("avctPowerCycle");
      	pm3000_outlet.add("avctPowerLock");
      	pm3000_outlet.add("avctPowerUnlock");
        pm3000_outlet.add("avctPowerControl");
      	pm3000_outlet.add("avctDataMonitoring");
        pm3000_outlet.add("avctEnvironmentalMonitoring");
        pm3000_outlet.add("avctPowerMonitoring");
        
        // Example: "avctPm2010" maps to pm2000_pdu, which holds only the three monitoring ids, so
        // avctPowerOn on that PDU is reported unsupported while "avctPm3010" reports it supported.
        pduOperations.put("avctPm8", cyclades_pdu);
        pduOperations.put("avctPm10", cyclades_pdu);
        pduOperations.put("avctPm20", cyclades_pdu);
        pduOperations.put("avctPm42", cyclades_pdu);
        
        pduOperations.put("avctPm1010", pm1000_pdu);
        pduOperations.put("avctPm1020", pm1000_pdu);
        pduOperations.put("avctPm1024", pm1000_pdu);
        
        pduOperations.put("avctPm2003", pm2000_pdu);
        pduOperations.put("avctPm2006", pm2000_pdu);
        pduOperations.put("avctPm2010", pm2000_pdu);
        pduOperations.put("avctPm2020", pm2000_pdu);
        pduOperations.put("avctPm2024", pm2000_pdu);
        
        pduOperations.put("avctPm3003", pm3000_pdu);
        pduOperations.put("avctPm3006", pm3000_pdu);
        pduOperations.put("avctPm3010", pm3000_pdu);
        pduOperations.put("avctPm3020", pm3000_pdu);
        pduOperations.put("avctPm3024", pm3000_pdu);
        
        pduOperations.put("avctSpc400", spc_pdu);
        pduOperations.put("avctSpc800_810", spc_pdu);
        pduOperations.put("avctSpc1600_1610", spc_pdu);
        pduOperations.put("avctGenericSpc", spc_pdu);
        
        pduOperations.put("avctGenericPmdServerTech", servertech_pdu);
        
        outletOperations.put("avctPm8", cyclades_outlet);
        outletOperations.put("avctPm10", cyclades_outlet);
        outletOperations.put("avctPm20", cyclades_outlet);
        outletOperations.put("avctPm42", cyclades_outlet);
        
        outletOperations.put("avctPm2003", pm2000_outlet);
        outletOperations.put("avctPm2006", pm2000_outlet);
        outletOperations.put("avctPm2010", pm2000_outlet);
        outletOperations.put("avctPm2020", pm2000_outlet);
        outletOperations.put("avctPm2024", pm2000_outlet);
        
        outletOperations.put("avctPm3003", pm3000_outlet);
        outletOperations.put("avctPm3006", pm3000_outlet);
        outletOperations.put("avctPm3010", pm3000_outlet);
        outletOperations.put("avctPm3020", pm3000_outlet);
        outletOperations.put("avctPm3024", pm3000_outlet);
        
        
        outletOperations.put("avctSpc400", spc_outlet);
        outletOperations.put("avctSpc800_810", spc_outlet);
        outletOperations.put("avctSpc1600_1610", spc_outlet);
        outletOperations.put("avctGenericSpc", spc_outlet);

        outletOperations.put("avctGenericPmdServerTech", servertech_outlet);
        
        
        
	}

	/**
	 * Checks only the overall union, not the element: "avctPowerLock" returns true here even
	 * though the ServerTech and SPC sets lack it.
	 */
	public boolean isOperationSupported(String szOperationId)
		throws DSViewException
	{
		if (!supportedOperations.contains(szOperationId)) {
            logger.info("operation '" + szOperationId + "' is NOT supported by ACS");
			return false;
		}
		
        logger.fine("operation '" + szOperationId + "' is supported by ACS");
		return true;
	}

	/**
	 * Ids are matched in order: reboot, flash update, then any power id. Monitoring ids,
	 * avctDelete and avctResync match no branch, so the call returns without doing anything.
	 */
	public void performOperation(Map controllerMap, Map targetMap, String szOperationId)
		throws DSViewException
	{
        if ("avctReboot".equals(szOperationId)) {
            try {
                AcsFacade acsFacade = AcsFacade.getInstanceAcs();
                acsFacade.reboot(new AcsUnitUCTO(NmmHelper.convertUnitEntityMapShallow(controllerMap)));
            }
            catch (ApplicationException e) {
                // Facade failures are rethrown as DSViewException, the only checked exception the
                // interface method declares.
                throw new DSViewException(e);
            }
        }
        else if ("flashUpdateOperation".equals(szOperationId)) {
            executeFlashUpdateOperation(controllerMap);
        } else if (powerOperations.contains(szOperationId)) {
        	executeIPDUOperations(controllerMap,targetMap,szOperationId);
        }
	}
    
    /**
     * Turns a power id into IpduFacade calls. For SPC or PMD connections the whole PDU in a chain
     * is targeted; otherwise one outlet on the PDU reached through the controller's first
     * connection.
     */
    private void executeIPDUOperations(Map controllerMap, Map targetMap, String szOperationId) 
        throws DSViewException {
        
        UnitUCTO unit = null;
	IpduFacade ipduFacade = null;
        Collection ipduCollection = null;
        boolean operationPerIPDU = false;
        IpduTO ipdu = new IpduTO();

        try {
		ipduFacade = IpduFactory.createIpdu();
		//Getting the unit ip address from controllerMap
		String unitIpAddress = (String) controllerMap.get("AvctAddress");

		//get PDU type and identifier in order to retrieve proper IPDU to be managed
		List unitAConnections = (ArrayList) targetMap.get("AvctAConnections");
		// Falls back to NmmHelper when the target map has no AvctAConnections entry. Only the
		// first connection is read below; an empty list throws IndexOutOfBoundsException, which
		// the ApplicationException handler does not catch.
		if (unitAConnections == null) {
			unitAConnections = (ArrayList) NmmHelper.getUserSideUnitMappings(targetMap);
		}
		Map connection = (Map)unitAConnections.get(0);

		//Getting IPDU list
		if (connection.get("AvctType").equals("avctSpc") || connection.get("AvctType").equals("avctPmd")) {
			operationPerIPDU = true;

			String ipduIdentifier = (String) connection.get("AvctIdentifier");
			// After both replacements an identifier of the form pmsInDaisyChain__SerialPort3__PM2
			// reads "3,2"; element 0 is parsed as the serial port and element 1 as the PDU's
			// position in the chain.
			ipduIdentifier = ipduIdentifier.replaceAll("pmsInDaisyChain__SerialPort","");
			ipduIdentifier = ipduIdentifier.replaceAll("__PM", ",");
			String ipduIdParsed[] = Utils.stringParseByAnyChar(ipduIdentifier, ',');
			
			// Non-numeric pieces raise NumberFormatException, which is not converted to
			// DSViewException.
			int ipduPort = Integer.parseInt(ipduIdParsed[0]);
			int ipduNumber = Integer.parseInt(ipduIdParsed[1]);
			
			//Create an ipdu object that will be used to fill in the IP address
			ipdu.setIp(unitIpAddress);
			ipdu.setPort(ipduPort);

			//With the list containing just one IPDU all data will be retrieved in order to get Cascaded type
			IpduCascadeTO ipduData = (IpduCascadeTO)ipduFacade.getBasicIpduInformation(ipdu,false).getIpduCascadeList().get(ipduNumber-1);

			//Once the proper data is retrieved, the agent will create a single IPDUCascadeTO which will contain the proper data
			List ipduCascadeList = new ArrayList();
			ipduCascadeList.add(ipduData);
			ipdu.setIpduCascadeList(ipduCascadeList);
		} else {
			// Outlet path: the port comes from the controller unit's first connection, the outlet
			// number from the target connection's AvctAEndPort, and both go into one IpduTO
			// holding one OutletTO.
			unit = NmmHelper.convertUnitEntityMap(controllerMap);

			//Retrieving the connection list since it contains the port to be used for connecting to the fixed IPDU
			List unitConnection = unit.getConnectionList();

			//Getting current connection from ACS and assuming there is only one.
			ConnectionUCTO pmConnection = (ConnectionUCTO)unitConnection.get(0);

			//Generating the IPDU list. Due to fixed configuration, there is only one IPDU.
			ipduCollection = new ArrayList();

			//A IPDU list will be created in order to set the socket associated to the IPDU in case the operation affects only one outlet
			List socketsList = new ArrayList();
			OutletTO outletTO = new OutletTO();

			//The IP address can be filled directly with controlled map data
			String ip = unitIpAddress;

			//Getting the port associated to the PM
			int ipduPort = pmConnection.getAEndPort();

			//Getting the outlet to be affected
			int socketNumber = ((Integer) connection.get("AvctAEndPort")).intValue();
			outletTO.setOutletNumber(socketNumber);
			socketsList.add(outletTO);

			
			//Create the first and only IPDU object 
			ipdu.setIp(ip);
			ipdu.setPort(ipduPort);
			ipdu.setOutletList(socketsList);
			ipduCollection.add(ipdu);
		}
	
		// Each id matches at most one of the independent if statements. avctPowerControl passes
		// the powerOperations check in performOperation but matches none here, so no facade call
		// is made for it.
		if (operationPerIPDU) {
			//The entire IPDU will be turned ON
			if ("avctPowerOn".equals(szOperationId)) {
				ipduFacade.turnOnIPDU(ipdu);
			}
		
			//The entire IPDU will be turned OFF
			if ("avctPowerOff".equals(szOperationId)) {
				ipduFacade.turnOffIPDU(ipdu);
			}
		
			//The entire IPDU will be cycled
			if ("avctPowerCycle".equals(szOperationId)) {
				ipduFacade.cycleIPDU(ipdu);
			}

			//The entire IPDU will be locked
			if ("avctPowerLock".equals(szOperationId)) {
				ipduFacade.lockIPDU(ipdu);
			}

			//The entire IPDU will be unlocked
			if ("avctPowerUnlock".equals(szOperationId)) {
				ipduFacade.unlockIPDU(ipdu);
			}

		} else {
			//The single outlet will be turned ON
			if ("avctPowerOn".equals(szOperationId)) {
				// The outlet methods take the collection holding the one IpduTO built above, whose
				// outlet list holds the one outlet to act on.
				ipduFacade.turnOnOutlet(ipduCollection);
			}
		
			//The single outlet will be turned OFF
			if("avctPowerOff".equals(szOperationId)) {
				ipduFacade.turnOffOutlet(ipduCollection);
			}
		
			//The single outlet will be cycled
			if("avctPowerCycle".equals(szOperationId)) {
				ipduFacade.cycleOutlet(ipduCollection);
			}

			//The single outlet will be locked
			if ("avctPowerLock".equals(szOperationId)) {
				ipduFacade.lockOutlet(ipduCollection);
			}

			//The single outlet will be unlocked
			if ("avctPowerUnlock".equals(szOperationId)) {
				ipduFacade.unlockOutlet(ipduCollection);
			}
		}
        } catch (ApplicationException e) {
                throw new DSViewException(e);
        }
    }

	/**
	 * Always returns null and performOperation ignores the result; the finally block logs the exit
	 * on success and on failure.
	 */
	private Map executeFlashUpdateOperation(Map controllerMap) 
        throws DSViewException {
        logger.entering(className, "executeFlashUpdateOperation");
        AcsFacade acs = AcsFacade.getInstanceAcs();
        try {
        	UnitUCTO unit = NmmHelper.convertUnitEntityMapShallow(controllerMap);
            acs.flashUpdate(unit);
        } catch (ApplicationException ex) {
            throw new DSViewException(ex);
        } finally {
            logger.exiting(className, "executeFlashUpdateOperation");
        }
        return null;
	}

	/**
	 * Category checks run in order, so an element listed as both appliance and PDU is judged as an
	 * appliance. Appliances accept appliance and power ids but not monitoring ids; PDUs and
	 * cascade devices use pduOperations; target devices use outletOperations through their power
	 * connections. A null map, null category list, or PDU without AvctType yields false.
	 */
	public boolean isOperationSupportedByElement(String szOperationId, Map entityMap) 
		throws DSViewException {
        if (entityMap != null) {
        	// The category value must be an ArrayList; another List type throws
        	// ClassCastException.
        	ArrayList<String> categoryArray = (ArrayList)entityMap.get("AvctCategory");
            if (categoryArray != null) {
                if (categoryArray.contains("avctCategoryAppliance")) {
                    if (applianceOperations.contains(szOperationId)) {
                        return true;
                    }
                    if (powerOperations.contains(szOperationId)) {
                        return true;
                    }
                } else if (categoryArray.contains("avctCategoryCascadeDevice") ||
                		   categoryArray.contains("avctCategoryPdu")) {
                	String pduModel = (String)entityMap.get("AvctType");
                	if (pduModel != null) {
                		return isOperationSupportedByPdu(szOperationId, pduModel, pduOperations);
                	}
                } else if (categoryArray.contains("avctCategoryTargetDevice")) {
                	return isOperationSupportedByTarget(szOperationId, entityMap, outletOperations);
                } else {
                    logger.severe("Non supported category for " + szOperationId + ": " + categoryArray);
                }
            }
        }
        logger.fine("Operation " + szOperationId + "not supported");
        return false;		
	}   
	
    /**
     * Always throws, so callers receive avctNotSupported for any status-returning operation.
     */
    public Map performOperationWithStatus(Map arg0, Map arg1, Map arg2, String arg3) throws DSViewException {
        throw new DSViewException("avctNotSupported"); // not needed at this time.
    }
	
    	/**
    	 * Walks the target's connections, skips any whose AvctType is not avctPower, and checks
    	 * the model of the PDU at each connection's A end. Returns true at the first supporting
    	 * PDU; false when none supports the id or no connection list is found.
    	 */
    	private static boolean isOperationSupportedByTarget(String szOperationId, Map entityMap, Map supportedOperations)
    			throws DSViewException {
    		boolean isSupported = false;
    		ArrayList unitList = (ArrayList) entityMap.get("AvctAConnections");
    		if (unitList == null) {
    			unitList = (ArrayList) NmmHelper.getUserSideUnitMappings(entityMap);
    		}
			if (unitList != null) {
        		for (Iterator iter = unitList.listIterator(); iter.hasNext();) {
        			Map unit = (Map) iter.next();
        			if (!"avctPower".equals((String) unit.get("AvctType"))) {
        				continue;
        			}
        			Map pdu = (Map) unit.get("AvctAEnd");
        			if (pdu != null) {
        				String pduModel = (String) pdu.get("AvctType");
        				if (pduModel != null) {
        					isSupported = isOperationSupportedByPdu(szOperationId, pduModel, supportedOperations); 
        					if (isSupported) {
        						return isSupported;
        					}
        				}
        			}
        		}
    		}
    		
    		return isSupported;
    	}
    
    	/**
    	 * A model missing from the map yields a null Set and false. Example: ("avctPowerLock",
    	 * "avctGenericPmdServerTech", pduOperations) finds servertech_pdu, which lacks lock, and
    	 * returns false.
    	 */
    	public static boolean isOperationSupportedByPdu(String szOperationId, String pduModel, Map supportedOperations) {
    		Set operations = (Set)supportedOperations.get(pduModel);
    		if (operations != null && operations.contains(szOperationId)) {
    			return true;
    		} else {
    			return false;
    		}
    	}      
}
