/*
 * Turns ACS event data into ordered argument arrays, keyed by event id, from either SNMP trap
 * variable bindings or comma-separated syslog messages. A static map, filled by initialize(),
 * gives for each event id the OIDs whose values become arguments and their order. getArgsFromTraps
 * looks each OID up in the bindings, while getArgsFromSyslog takes the message fields by position.
 * Both pass values through convertTrapObject, which turns numeric codes into labels, and then
 * through convertUnitIfNecessary, which for event 8 finds the unit behind the reporting serial
 * port and puts it into the caller's map under key 81. initialize() must run before either method,
 * or no event id has an entry.
 */
package com.valtarex.alterpath.nmm.acs5000;

import com.valtarex.alterpath.common.utils.TopologyHelper;
import com.valtarex.alterpath.nmm.common.NmmEventHandlerInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AcsEventHandler implements NmmEventHandlerInterface {
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AcsEventHandler instance = null;
	
	/**
	 * Each OID constant is a key into the trap variable-binding map and a tag that tells
	 * convertTrapObject how to treat a value. They all share one prefix under the standard SNMP
	 * enterprises arc and differ only in the last arc, which runs from 1 to 32.
	 */
	public static final String cyAcsTrapObjectUserName = 
		".1.3.6.1.4.1.2925.8.6.1" ;   //user name
	
	public static final String cyAcsTrapObjectTargetUserName =
		".1.3.6.1.4.1.2925.8.6.2" ;   //destination user
	
	public static final String cyAcsTrapObjectSerialPort =
		".1.3.6.1.4.1.2925.8.6.3" ;   // source serial port number
	
	/**
	 * Values under this OID are translated by getSerialSessionType, not by getSessionType, which
	 * serves the OID ending in 18.
	 */
	public static final String cyAcsTrapObjectSerialSessionType = 
		".1.3.6.1.4.1.2925.8.6.4" ;   // serial session type
	
	public static final String cyAcsTrapObjectSerialPortName =
		".1.3.6.1.4.1.2925.8.6.5" ;   // source serial port name
	
	public static final String cyAcsTrapObjectAlertMessage =
		".1.3.6.1.4.1.2925.8.6.6";    // alert message received from serial port
	
	public static final String cyAcsTrapObjectAlertString =
		".1.3.6.1.4.1.2925.8.6.7";    // alert string
	
	public static final String cyAcsTrapObjectPMCount =
		".1.3.6.1.4.1.2925.8.6.8";    // count of power managers
	
	public static final String cyAcsTrapObjectPMSocketCount =
		".1.3.6.1.4.1.2925.8.6.9";    // number of sockets in one power manager
	
	public static final String cyAcsTrapObjectPMNumber =
		".1.3.6.1.4.1.2925.8.6.10";    // power manager identifier
	
	public static final String cyAcsTrapObjectPMSocketNumber =
		".1.3.6.1.4.1.2925.8.6.11";    // socket identifier
	
	public static final String cyAcsTrapObjectPMSocketName =
		".1.3.6.1.4.1.2925.8.6.12";    // power manager socket name
	
	public static final String cyAcsTrapObjectDaemonName =
		".1.3.6.1.4.1.2925.8.6.13";    // name of the daemon that generated event
	
	public static final String cyAcsTrapObjectPMCurrentValue =
		".1.3.6.1.4.1.2925.8.6.14";    // power manager socket current value
	
	/**
	 * Events 30 and 32 carry this value before the new version, so it comes out as the argument
	 * just ahead of the new version.
	 */
	public static final String cyAcsTrapFirmwareVersion =
		".1.3.6.1.4.1.2925.8.6.15" ;
	
	public static final String cyAcsTrapNewFirmwareVersion =
		".1.3.6.1.4.1.2925.8.6.16" ;
	
	/**
	 * Translated by getUpgradeResult, so a trap value of "1" comes out as "Success".
	 */
	public static final String cyAcsTrapFirmwareUpgradeResult = 
		".1.3.6.1.4.1.2925.8.6.17";
	
	public static final String cyAcsTrapObjectSessionType = 
		".1.3.6.1.4.1.2925.8.6.18";
	
	public static final String cyAcsTrapObjectTargetedSerialPort = 
		".1.3.6.1.4.1.2925.8.6.19";
	
	public static final String cyAcsTrapObjectDataBufferSize = 
		".1.3.6.1.4.1.2925.8.6.20";
	
	public static final String cyAcsTrapObjectProcessID = 
		".1.3.6.1.4.1.2925.8.6.21";
	
	public static final String cyAcsTrapObjectAlertIndex = 
		".1.3.6.1.4.1.2925.8.6.22";

	public static final String cyAcsTrapObjectPMPhase =
		".1.3.6.1.4.1.2925.8.6.23";
	
	/**
	 * Translated by getPMType; any other power-manager OID passes through unchanged.
	 */
	public static final String cyAcsTrapObjectPMType=
		".1.3.6.1.4.1.2925.8.6.24";
	
	public static final String cyAcsTrapObjectPMId = 
		".1.3.6.1.4.1.2925.8.6.25";
	
	/**
	 * Only event 40 uses this, placed just before the new socket name, so the old name always
	 * comes first among the two.
	 */
	public static final String cyAcsTrapObjectPMSocketOldName =  
		".1.3.6.1.4.1.2925.8.6.26";
	
	/**
	 * Only event 43 uses this, ahead of the new id.
	 */
	public static final String cyAcsTrapObjectPMIdOld = 
		".1.3.6.1.4.1.2925.8.6.27";
	
	public static final String cyAcsTrapObjectPMElementType = 
		".1.3.6.1.4.1.2925.8.6.28";
	
	public static final String cyAcsTrapObjectPMElementName =  
		".1.3.6.1.4.1.2925.8.6.29";
	
	public static final String cyAcsTrapObjectPowerSupplyNumber = 
		".1.3.6.1.4.1.2925.8.6.30";
	
	public static final String cyAcsTrapObjectPowerSupplyOldState = 
		".1.3.6.1.4.1.2925.8.6.31";
	
	public static final String cyAcsTrapObjectPowerSupplyNewState = 
		".1.3.6.1.4.1.2925.8.6.32";
	
	/**
	 * Static, so every holder of the singleton sees one table. Keys are event ids written as
	 * decimal strings and values are String arrays of OIDs. The map is raw, so readers must cast.
	 */
	private static Map m_bindingOrder = new HashMap();

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private AcsEventHandler()
	{
		
	}
	
	/**
	 * Builds the instance lazily; the check and assignment are not synchronized.
	 */
	public static AcsEventHandler getInstance()
	{
		if (instance == null)
			instance = new AcsEventHandler();
		
		return instance;
	}
	
	/**
	 * The order of OIDs in each array is the order of the returned arguments and, for syslog, the
	 * order the fields must appear in the message. Ids 1 to 58 are filled except 20, which gets no
	 * conversion. A second call replaces each key with an array of equal content, so nothing is
	 * duplicated.
	 */
	public void initialize()
	{
		m_bindingOrder.put("1", new String[]{cyAcsTrapObjectUserName});
        m_bindingOrder.put("2", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSessionType});
        m_bindingOrder.put("3", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSessionType});
        m_bindingOrder.put("4", new String[]{cyAcsTrapObjectUserName});
        m_bindingOrder.put("5", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectSerialSessionType});
        m_bindingOrder.put("6", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectSerialSessionType});
        m_bindingOrder.put("7", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectSerialSessionType});
        // Event 8 is the one convertUnitIfNecessary acts on; it reads args[1], which is the serial
        // port number here only while the port-name value is present at index 0.
        m_bindingOrder.put("8", new String[]{cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectAlertIndex, cyAcsTrapObjectAlertString, cyAcsTrapObjectAlertMessage});
        m_bindingOrder.put("9", new String[]{cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort});
        m_bindingOrder.put("10", new String[]{cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort});
        m_bindingOrder.put("11", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectDaemonName});
        m_bindingOrder.put("12", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectDaemonName});
        m_bindingOrder.put("13", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectTargetUserName});
        m_bindingOrder.put("14", new String[]{cyAcsTrapObjectUserName});
        m_bindingOrder.put("15", new String[]{cyAcsTrapObjectUserName});
        m_bindingOrder.put("16", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectTargetUserName});
        m_bindingOrder.put("17", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectTargetUserName});
        m_bindingOrder.put("18", new String[]{cyAcsTrapObjectDataBufferSize});
        m_bindingOrder.put("19", new String[]{cyAcsTrapObjectDataBufferSize});
        m_bindingOrder.put("21", new String[]{cyAcsTrapObjectProcessID, cyAcsTrapObjectUserName});
        m_bindingOrder.put("22", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketCount, cyAcsTrapObjectPMType });
        m_bindingOrder.put("23", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMType});
        m_bindingOrder.put("24", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketName});
        m_bindingOrder.put("25", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketName});
        m_bindingOrder.put("26", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketName});
        m_bindingOrder.put("27", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMPhase, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("28", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMPhase, cyAcsTrapObjectPMCurrentValue});
        // Four OIDs, matching the split limit of 4 that getArgsFromSyslog uses for event 29, so
        // the alert message keeps any commas.
        m_bindingOrder.put("29", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectAlertIndex, cyAcsTrapObjectAlertString, cyAcsTrapObjectAlertMessage});
        m_bindingOrder.put("30", new String[]{cyAcsTrapObjectUserName, cyAcsTrapFirmwareVersion, cyAcsTrapNewFirmwareVersion});
        m_bindingOrder.put("31", new String[]{cyAcsTrapFirmwareUpgradeResult, cyAcsTrapNewFirmwareVersion});
        m_bindingOrder.put("32", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapFirmwareVersion, cyAcsTrapNewFirmwareVersion});
        m_bindingOrder.put("33", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapFirmwareUpgradeResult, cyAcsTrapNewFirmwareVersion});
        m_bindingOrder.put("34", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMSocketNumber});
        m_bindingOrder.put("35", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectSerialSessionType});
        m_bindingOrder.put("36", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put("37", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put("38", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put("39", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put("40", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMSocketOldName, cyAcsTrapObjectPMSocketName});
        m_bindingOrder.put("41", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMPhase});
        m_bindingOrder.put("42", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMPhase});
        m_bindingOrder.put("43", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMIdOld, cyAcsTrapObjectPMId, cyAcsTrapObjectPMType});
        m_bindingOrder.put("44", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId});
        m_bindingOrder.put("45", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId});
        m_bindingOrder.put("46", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue} );
        m_bindingOrder.put("47", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("48", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("49", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("50", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("51", new String[]{cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMSocketNumber, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMSocketName});
        m_bindingOrder.put("52", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("53", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("54", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("55", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("56", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("57", new String[]{cyAcsTrapObjectSerialPort, cyAcsTrapObjectPMNumber, cyAcsTrapObjectPMId, cyAcsTrapObjectPMElementType, cyAcsTrapObjectPMElementName, cyAcsTrapObjectPMCurrentValue});
        m_bindingOrder.put("58", new String[]{cyAcsTrapObjectPowerSupplyNumber, cyAcsTrapObjectPowerSupplyOldState, cyAcsTrapObjectPowerSupplyNewState});
        
	}
	
	/**
	 * Walks the event's OIDs in order and keeps only those that have a binding, so a missing value
	 * shifts later ones left. For event 13 with only the target user bound, the result is a
	 * one-element array holding the target user. An id with no entry gives an empty array.
	 */
	@Override
	public String[] getArgsFromTraps(Integer evtId, Map varBindings, Map<Integer, Map> eventIdsMap)
	{
		ArrayList<String> args = new ArrayList<String>();
		// The table is keyed by strings, so the Integer 8 becomes "8" for the lookup.
		String[] argKeys = (String[])m_bindingOrder.get(evtId.toString());
		if(argKeys != null)
		{
			for(int i = 0; i < argKeys.length; i ++)
			{
				String oid = argKeys[i];
				// Binding values are cast to String, so a non-String value raises
				// ClassCastException.
				String arg = (String)varBindings.get(oid);
				if(arg != null)
				{
					arg = convertTrapObject(oid, arg);
					args.add(arg);
				}
			}
		}
		// The list is copied into an array sized exactly to the values found.
		String[] _args = (String[]) args.toArray(new String[args.size()]);
		
		convertUnitIfNecessary(eventIdsMap, evtId, _args);
		
		return _args;
	}
	
	/**
	 * Values are converted only when the message has at least as many fields as the event has
	 * OIDs. Otherwise the split fields come back unchanged. Fields past the OID count are returned
	 * without conversion. For event 2, "admin,1" gives "admin" and "SSH", while "admin" alone
	 * gives just "admin".
	 */
	@Override
	public String[] getArgsFromSyslog(Integer evtId, String evtMessage, Map<Integer, Map> eventIdsMap)
	{
		String[] args = null;
		// For event 8 the message is split into at most 5 fields, and for event 29 into at most 4,
		// so the last field keeps the rest of the line with its commas. For example, for event 8
		// "p1,3,2,ERR,disk full, retry" gives "p1", "3", "2", "ERR" and "disk full, retry".
		if(8 == evtId)
		{
			args = evtMessage.split(",", 5);
		}
		else if(29 == evtId)
		{
			args = evtMessage.split(",", 4);
		}
		else
		{
			// Without a limit, split drops trailing empty fields, so "a,b,," yields two fields.
			// That can leave fewer fields than OIDs and skip conversion.
			args = evtMessage.split(",");
		}
		String[] argKeys = (String[])m_bindingOrder.get(evtId.toString());
		if(argKeys != null)
		{
			// Guarantees args[i] is in range for every OID index.
			if(argKeys.length <= args.length)
			{
				for(int i = 0; i < argKeys.length; i ++)
				{
					String oid = argKeys[i];
					String arg = args[i];
					if(arg != null)
					{
						arg = convertTrapObject(oid, arg);
						// The converted value overwrites the split field in place, so the returned
						// array is the split array itself.
						args[i] = arg;
					}
				}
			}
		}

		// Runs even when no conversion happened, so event 8 still resolves its unit from args[1].
		convertUnitIfNecessary(eventIdsMap, evtId, args);
		
		return args;
	}
	
	/**
	 * If the event id is 8 (alert string), the unit id will be the base unit id, it's necessary to search the target id of
	 * the serial port where the alert string was detected.
	 * We have to check in the acs topology, if the 'AvctAEndPort' of a connection item is equal to the target port number.
	 * If it is, the unit id will be the AvctZEnd. 
	 */
	private void convertUnitIfNecessary(Map<Integer, Map> eventIdsMap, Integer evtId, String[] args)
	{
		if(evtId == 8)
		{
			try {
				// The caller's map must already hold an entry under 8 whose "AvctOid" is a Long;
				// otherwise this throws NullPointerException or ClassCastException.
				Map unitMap = eventIdsMap.get(evtId);

				Map map = TopologyHelper.getInstance().loadTopology((Long)unitMap.get("AvctOid"));

				// Each connection is a map that carries at least "AvctAEndPort" as an Integer and
				// "AvctZEnd" as a map.
				List connections = (List)map.get("AvctZConnections");		
				Iterator iterator = connections.iterator();
				while(iterator.hasNext())
				{
					Object obj = iterator.next();
					Map m = (Map)obj;
					Integer port = (Integer)m.get("AvctAEndPort");
					// Compares the port in decimal text, so an Integer 3 matches the argument "3"
					// but not "03".
					if(port.toString().equals(args[1]))
					{
						// Only the first matching connection is used because of the break. When
						// nothing matches, key 81 keeps whatever it held before.
						eventIdsMap.put(81, (Map)m.get("AvctZEnd"));
						
						break;
					}
				}
				
			} catch (DSViewException ex) {
                // The checked exception is wrapped, so both getArgs methods throw instead of
                // returning arguments when the topology cannot load.
                throw new RuntimeException("error loading target map", ex);
            }
		}
	}
	
	/**
	 * Only four OIDs are translated, each by exact string match. Every other value is returned as
	 * given, and a label from a lookup table replaces the raw code.
	 */
	private String convertTrapObject(String oid, String arg)
	{
		if(cyAcsTrapObjectSerialSessionType.equals(oid))
		{
			arg = getSerialSessionType(arg);
		}
		else if(cyAcsTrapFirmwareUpgradeResult.equals(oid))
		{
			arg = getUpgradeResult(arg);
		}
		else if(cyAcsTrapObjectSessionType.equals(oid))
		{
			arg = getSessionType(arg);
		}
		else if(cyAcsTrapObjectPMType.equals(oid))
		{
			arg = getPMType(arg);
		}
		
		return arg;
	}
	
	/**
	 * Parses the value as a decimal int, so a non-numeric value throws NumberFormatException out
	 * of the calling getArgs method. Codes 1 to 5 map to labels, for example "2" to "CAS-Telnet";
	 * any other code gives an empty string.
	 */
	private String getSerialSessionType(String szValue)
	{
		int nValue = Integer.parseInt(szValue);
        switch(nValue)
        {
            case 1:
                return "CAS-SSH";
            case 2:
                return "CAS-Telnet";
            case 3:
                return "CAS-RawData";
            case 4:
                return "TS";
            case 5:
            	return "Dial-in";
            default:
                return "";
        }        
	}
	
	/**
	 * Same parsing rule; only 1 and 2 have labels and any other code becomes an empty string.
	 */
	private String getUpgradeResult(String szValue)
	{
		int nValue = Integer.parseInt(szValue);
		switch(nValue)
        {
            case 1:
                return "Success";
            case 2:
                return "Internal Error";
            default:
                return "";
        }        
	}
	
	/**
	 * Used for the OID ending in 18. Codes 1 to 5 map to labels, for example "3" to "WEB", and
	 * others become empty strings.
	 */
	private String getSessionType(String szValue)
	{
		int nValue = Integer.parseInt(szValue);
        switch(nValue)
        {
            case 1:
                return "SSH";
            case 2:
                return "Telnet";
            case 3:
                return "WEB";
            case 4:
                return "Console";
            case 5:
            	return "PCMCIA Modem";
            default:
                return "";
        }        
	}
	
	/**
	 * Codes 1 to 3 map to power-manager type labels; a code such as 4 becomes an empty string, and
	 * non-numeric text throws NumberFormatException.
	 */
	private String getPMType(String szValue)
	{
		int nValue = Integer.parseInt(szValue);
		switch(nValue)
		{
			case 1:
				return "Cyclades";
			case 2:
				return "SPC";
			case 3:
				return "ServerTech";
			default:
				return "";
		}
	}
}
