/*
 * Turns numbered device events, which arrive either as SNMP trap variable bindings or as
 * comma-separated syslog text, into ordered argument arrays. The static map filled by initialize
 * pairs each event id with the ordered list of trap OIDs that event carries. Both getArgs methods
 * walk that list, pass each value through convertTrapObject to replace numeric codes with readable
 * labels, and then call convertUnitIfNecessary. For event 8 that last step also finds the node
 * connected to the reported port and stores it in the caller's eventIdsMap under key 81.
 * initialize must run before any parsing; until then every event is handled as having no known
 * bindings.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.utils.TopologyHelper;
import com.valtarex.alterpath.nmm.common.NmmEventHandlerInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One shared instance implements the NMM event handler interface. All binding data lives in static
 * state, so each caller works from the same event table.
 */
public class AcsEventHandler implements NmmEventHandlerInterface
{
    /**
     * Created lazily by getInstance and never reset.
     */
    private static AcsEventHandler instance = null;

    /* ALTERPATH Traps */
    public static final String cyAcsTrapObjectUserName = ".1.3.6.1.4.1.2925.4.6.1";
    /**
     * The OID constants share one prefix and differ only in their last arc. They act both as keys
     * into the trap variable bindings and as selectors in convertTrapObject.
     */
    public static final String cyAcsTrapObjectTargetUserName = ".1.3.6.1.4.1.2925.4.6.2";
    public static final String cyAcsTrapObjectSerialPort = ".1.3.6.1.4.1.2925.4.6.3";
    public static final String cyAcsTrapObjectSerialSessionType = ".1.3.6.1.4.1.2925.4.6.4";
    public static final String cyAcsTrapObjectSerialPortName = ".1.3.6.1.4.1.2925.4.6.5";
    public static final String cyAcsTrapObjectAlertMessage = ".1.3.6.1.4.1.2925.4.6.6";
    public static final String cyAcsTrapObjectAlertString = ".1.3.6.1.4.1.2925.4.6.7";
    public static final String cyAcsTrapObjectPMCount = ".1.3.6.1.4.1.2925.4.6.8";
    public static final String cyAcsTrapObjectPMSocketCount = ".1.3.6.1.4.1.2925.4.6.9";
    public static final String cyAcsTrapObjectPMNumber = ".1.3.6.1.4.1.2925.4.6.10";
    public static final String cyAcsTrapObjectPMSocketNumber = ".1.3.6.1.4.1.2925.4.6.11";
    public static final String cyAcsTrapObjectPMSocketName = ".1.3.6.1.4.1.2925.4.6.12";
    public static final String cyAcsTrapObjectDaemonName = ".1.3.6.1.4.1.2925.4.6.13";
    public static final String cyAcsTrapObjectPMCurrentValue = ".1.3.6.1.4.1.2925.4.6.14";
    public static final String cyAcsTrapFirmwareVersion = ".1.3.6.1.4.1.2925.4.6.15";
    public static final String cyAcsTrapNewFirmwareVersion = ".1.3.6.1.4.1.2925.4.6.16";
    public static final String cyAcsTrapFirmwareUpgradeResult = ".1.3.6.1.4.1.2925.4.6.17";
    public static final String cyAcsTrapObjectSessionType = ".1.3.6.1.4.1.2925.4.6.18";
    public static final String cyAcsTrapObjectTargetedSerialPort = ".1.3.6.1.4.1.2925.4.6.19";
    public static final String cyAcsTrapObjectDataBufferSize = ".1.3.6.1.4.1.2925.4.6.20";
    public static final String cyAcsTrapObjectProcessID = ".1.3.6.1.4.1.2925.4.6.21";
    public static final String cyAcsTrapObjectAlertIndex = ".1.3.6.1.4.1.2925.4.6.22";
    public static final String cyAcsTrapObjectPMPhase = ".1.3.6.1.4.1.2925.4.6.23";
    public static final String cyAcsTrapObjectPMType = ".1.3.6.1.4.1.2925.4.6.24";
    public static final String cyAcsTrapObjectPMId = ".1.3.6.1.4.1.2925.4.6.25";
    public static final String cyAcsTrapObjectPMSocketOldName = ".1.3.6.1.4.1.2925.4.6.26";
    public static final String cyAcsTrapObjectPMIdOld = ".1.3.6.1.4.1.2925.4.6.27";
    public static final String cyAcsTrapObjectPMElementType = ".1.3.6.1.4.1.2925.4.6.28";
    public static final String cyAcsTrapObjectPMElementName = ".1.3.6.1.4.1.2925.4.6.29";

    /**
     * The three power-supply OIDs appear only in the binding list for event 58.
     */
    public static final String cyAcsTrapObjectPowerSupplyNumber = ".1.3.6.1.4.1.2925.4.6.30";
    public static final String cyAcsTrapObjectPowerSupplyOldState = ".1.3.6.1.4.1.2925.4.6.31";
    public static final String cyAcsTrapObjectPowerSupplyNewState = ".1.3.6.1.4.1.2925.4.6.32";

    /**
     * Maps an event id, written as a decimal string such as "8", to a String[] of OIDs in the
     * order their values appear in the output. It is static, so every instance sees the same
     * table; it stays empty until initialize runs.
     */
    private static Map m_bindingOrder = new HashMap();

    private AcsEventHandler()
    {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static AcsEventHandler getInstance()
    {
        if (instance == null)
        {
            instance = new AcsEventHandler();
        }
        return instance;
    }

    /**
     * Fills the binding table. Calling it again only overwrites each key with an equal array, so
     * repeated calls leave the table unchanged. Array order matters: it fixes argument positions
     * in both parse paths, and convertUnitIfNecessary reads position 1 of event 8.
     */
    public void initialize()
    {
        // Events 1 to 4 start with the user name. Events 2 and 3 add a session type, which
        // convertTrapObject turns into a label such as "SSH".
        m_bindingOrder.put("1", new String[] {cyAcsTrapObjectUserName});
        m_bindingOrder.put("2", new String[] {cyAcsTrapObjectUserName, cyAcsTrapObjectSessionType});
        m_bindingOrder.put("3", new String[] {cyAcsTrapObjectUserName, cyAcsTrapObjectSessionType});
        m_bindingOrder.put("4", new String[] {cyAcsTrapObjectUserName});
        // Events 5, 6, 7 and 35 share this four-field order. The last field is a serial session
        // type code, converted so that "1" becomes "CAS-SSH".
        m_bindingOrder.put(
            "5",
            new String[] {
                cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPortName,
                cyAcsTrapObjectSerialPort, cyAcsTrapObjectSerialSessionType });
        m_bindingOrder.put(
            "6",
            new String[] {
                cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPortName,
                cyAcsTrapObjectSerialPort, cyAcsTrapObjectSerialSessionType });
        m_bindingOrder.put(
            "7",
            new String[] {
                cyAcsTrapObjectUserName, cyAcsTrapObjectSerialPortName,
                cyAcsTrapObjectSerialPort, cyAcsTrapObjectSerialSessionType });
        // The serial port sits at index 1 here. convertUnitIfNecessary compares that index against
        // topology port numbers for this event only.
        m_bindingOrder.put(
            "8",
            new String[] {
                cyAcsTrapObjectSerialPortName,
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectAlertIndex,
                cyAcsTrapObjectAlertString,
                cyAcsTrapObjectAlertMessage });
        m_bindingOrder.put(
            "9",
            new String[] { cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort });
        m_bindingOrder.put(
            "10",
            new String[] { cyAcsTrapObjectSerialPortName, cyAcsTrapObjectSerialPort });
        m_bindingOrder.put("11", new String[] {cyAcsTrapObjectUserName, cyAcsTrapObjectDaemonName});
        m_bindingOrder.put("12", new String[] {cyAcsTrapObjectUserName, cyAcsTrapObjectDaemonName});
        m_bindingOrder.put("13", new String[] {cyAcsTrapObjectUserName, cyAcsTrapObjectTargetUserName});
        m_bindingOrder.put("14", new String[] {cyAcsTrapObjectUserName});
        m_bindingOrder.put("15", new String[] {cyAcsTrapObjectUserName});
        m_bindingOrder.put("16", new String[] {cyAcsTrapObjectUserName, cyAcsTrapObjectTargetUserName});
        m_bindingOrder.put("17", new String[] {cyAcsTrapObjectUserName, cyAcsTrapObjectTargetUserName});
        // Events 18 and 19 carry a single value, the data buffer size.
        m_bindingOrder.put("18", new String[] {cyAcsTrapObjectDataBufferSize});
        m_bindingOrder.put("19", new String[] {cyAcsTrapObjectDataBufferSize});
        // Unlike the other user-bearing events, the process id comes before the user name here.
        m_bindingOrder.put("21", new String[] {cyAcsTrapObjectProcessID, cyAcsTrapObjectUserName});

        // Events 22 and 23 differ only in the socket count. The PM type is last and is mapped to a
        // label by getPMType.
        m_bindingOrder.put(
            "22",
            new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMSocketCount,
                cyAcsTrapObjectPMType });
                
        m_bindingOrder.put(
            "23",
            new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMType });
        // Events 24, 25, 26 and 51 use the same six fields, starting with the user name and ending
        // with the socket name.
        m_bindingOrder.put(
            "24",
            new String[] {
                cyAcsTrapObjectUserName,
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMSocketNumber,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put(
            "25",
            new String[] {
                cyAcsTrapObjectUserName,
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMSocketNumber,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put(
            "26",
            new String[] {
                cyAcsTrapObjectUserName,
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMSocketNumber,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMSocketName });

        // Events 27 and 28 report a phase and a current value for the same port/PM/id triple.
        m_bindingOrder.put(
            "27",
            new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMPhase,
                cyAcsTrapObjectPMCurrentValue });
        m_bindingOrder.put(
            "28",
            new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMPhase,
                cyAcsTrapObjectPMCurrentValue });
        // Event 29 is split with a limit of four in getArgsFromSyslog, so the last field can
        // contain commas.
        m_bindingOrder.put(
            "29",
            new String[] {
                cyAcsTrapObjectUserName,
                cyAcsTrapObjectAlertIndex,
                cyAcsTrapObjectAlertString,
                cyAcsTrapObjectAlertMessage });

        // In events 30 to 33, the upgrade result OID used by 31 and 33 is converted, so "1"
        // becomes "Success" and "2" becomes "Internal Error".
        m_bindingOrder.put(
            "30",
            new String[] {
                cyAcsTrapObjectUserName,
                cyAcsTrapFirmwareVersion,
                cyAcsTrapNewFirmwareVersion });
        m_bindingOrder.put(
            "31",
            new String[] { cyAcsTrapFirmwareUpgradeResult, cyAcsTrapNewFirmwareVersion });
        m_bindingOrder.put(
            "32",
            new String[] {
                cyAcsTrapObjectUserName,
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapFirmwareVersion,
                cyAcsTrapNewFirmwareVersion });
        m_bindingOrder.put(
            "33",
            new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapFirmwareUpgradeResult,
                cyAcsTrapNewFirmwareVersion });
        
        m_bindingOrder.put(
                "34",
                new String[] {
                    cyAcsTrapObjectUserName,
                    cyAcsTrapObjectSerialPort,
                    cyAcsTrapObjectPMSocketNumber
                });
        
        m_bindingOrder.put(
            "35",
            new String[] {
                cyAcsTrapObjectUserName,
                cyAcsTrapObjectSerialPortName,
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectSerialSessionType });
        // Events 36 to 39 share this socket-level order.
        m_bindingOrder.put(
            "36",
            new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMSocketNumber,
                cyAcsTrapObjectPMSocketName });
        
        m_bindingOrder.put(
                "37",
                new String[] {
                    cyAcsTrapObjectSerialPort,
                    cyAcsTrapObjectPMNumber,
                    cyAcsTrapObjectPMId,
                    cyAcsTrapObjectPMSocketNumber,
                    cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put(
                "38",
                new String[] {
                    cyAcsTrapObjectSerialPort,
                    cyAcsTrapObjectPMNumber,
                    cyAcsTrapObjectPMId,
                    cyAcsTrapObjectPMSocketNumber,
                    cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put(
                "39",
                new String[] {
                    cyAcsTrapObjectSerialPort,
                    cyAcsTrapObjectPMNumber,
                    cyAcsTrapObjectPMId,
                    cyAcsTrapObjectPMSocketNumber,
                    cyAcsTrapObjectPMSocketName });
        // Event 40 carries both socket names, old one first, so argument 4 is the previous name
        // and argument 5 the new one.
        m_bindingOrder.put(
                "40",
                new String[] {
                    cyAcsTrapObjectSerialPort,
                    cyAcsTrapObjectPMNumber,
                    cyAcsTrapObjectPMId,
                    cyAcsTrapObjectPMSocketNumber,
                    cyAcsTrapObjectPMSocketOldName,
                    cyAcsTrapObjectPMSocketName });
        m_bindingOrder.put(
                "41",
                new String[] {
                    cyAcsTrapObjectSerialPort,
                    cyAcsTrapObjectPMNumber,
                    cyAcsTrapObjectPMId,
                    cyAcsTrapObjectPMPhase });
        m_bindingOrder.put(
                "42",
                new String[] {
                    cyAcsTrapObjectSerialPort,
                    cyAcsTrapObjectPMNumber,
                    cyAcsTrapObjectPMId,
                    cyAcsTrapObjectPMPhase });
        
        // The old PM id precedes the new one, and the PM type is converted as in event 22.
        m_bindingOrder.put(
            "43",
            new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMIdOld,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMType });
        
        m_bindingOrder.put("44", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId });
        
        m_bindingOrder.put("45", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId });
        
        // Events 46 to 50 and 52 to 57 all share this element-level order, ending with a current
        // value that is passed through unchanged.
        m_bindingOrder.put("46", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("47", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("48", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("49", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("50", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("51", new String[] {
                cyAcsTrapObjectUserName,
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMSocketNumber,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMSocketName });

        m_bindingOrder.put("52", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("53", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("54", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("55", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("56", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        m_bindingOrder.put("57", new String[] {
                cyAcsTrapObjectSerialPort,
                cyAcsTrapObjectPMNumber,
                cyAcsTrapObjectPMId,
                cyAcsTrapObjectPMElementType,
                cyAcsTrapObjectPMElementName,
                cyAcsTrapObjectPMCurrentValue });

        // Event 58 is the only one keyed purely on power-supply values.
        m_bindingOrder.put(
            "58",
            new String[] {
                cyAcsTrapObjectPowerSupplyNumber, 
                cyAcsTrapObjectPowerSupplyOldState, 
                cyAcsTrapObjectPowerSupplyNewState });

}

	/**
	 * Builds arguments from a trap's variable bindings, keyed by OID. An OID missing from
	 * varBindings is skipped rather than filled, so later values shift left. Example: event 2 with
	 * user name "ops" and session type "2" yields ["ops", "Telnet"], but with the user name absent
	 * it yields just ["Telnet"].
	 */
	@Override
	public String[] getArgsFromTraps(Integer evtId, Map varBindings, Map<Integer,Map>eventIdsMap)
	{
		ArrayList args = new ArrayList();
		// The event id is looked up by its string form, matching how initialize keyed the table.
		String[] argKeys = (String[])m_bindingOrder.get(evtId.toString());
		// An unknown event id or an empty table gives an empty array, not null.
		if(argKeys!=null){
			for(int i=0;i<argKeys.length;i++){
				String oid = argKeys[i];
				String arg = (String)varBindings.get(oid);
				if(arg!=null){
					// Conversion happens before the value is added, so the stored argument is the
					// label, not the numeric code.
					arg  = convertTrapObject(oid, arg);
					args.add(arg);
				}
			}
		}
		String _args[] = (String[])args.toArray(new String[args.size()]);
                // This runs after the array is built, so for event 8 the port it reads is the
                // already converted value at index 1.
                convertUnitIfNecessary(eventIdsMap,evtId,_args);
                return _args;
	}
	
    /**
     * Builds arguments from the syslog message text by position rather than by OID. Every split
     * field is returned, including fields beyond the table's list, but only the first
     * argKeys.length fields are converted.
     */
    @Override
    public String[] getArgsFromSyslog(Integer evtId, String evtMessage, Map<Integer,Map>eventIdsMap)
    {
        String[] args;
        // events 8 and 29 keep everything after their last keyed comma in the last field
        if(evtId.intValue() == 8 || evtId.intValue() == 29)
        {
            // Example: "p,3,2,s,x,y" splits into p | 3 | 2 | s | x,y for event 8. Event 29 has only
            // four keys, so it is split into four fields.
            args = evtMessage.split(",", evtId.intValue() == 8 ? 5 : 4);
        }
        else
        {
            // A split with no limit drops trailing empty fields. For example, "ops,2," gives two
            // fields, not three, which can push a message below the required count.
            args = evtMessage.split(",");
        }
        
        String[] argKeys = (String[])m_bindingOrder.get(evtId.toString());
		// Conversion runs only when the message has at least as many fields as the event has keys.
		// A shorter message, or an event not in the table, comes back raw. Example: event 5 with
		// "ops,ttyS1,1,2" has four fields and four keys, so it returns ["ops", "ttyS1", "1",
		// "CAS-Telnet"].
		if (argKeys != null && argKeys.length <= args.length)
		{
            for (int i = 0; i < argKeys.length; i++)
            {
                String oid = argKeys[i];
                String arg = args[i];				
                if (arg != null)
                {
                    arg = convertTrapObject(oid, arg);
                    // The split array is updated in place and is itself the return value.
                    args[i] = arg;
                }
            }
        }
                // As in the trap path, the topology lookup for event 8 reads the port from
                // args[1].
                convertUnitIfNecessary(eventIdsMap,evtId, args);
		return args;
    }
	
    /**
     * For event 8 only, finds the topology connection whose A-end port equals args[1] and records
     * that connection's Z-end map in eventIdsMap under key 81. The caller sees the change through
     * the shared map. When no port matches, the map is left unchanged. Any other event id returns
     * at once without touching the arguments or the map.
     */
    private void convertUnitIfNecessary(Map<Integer,Map>eventIdsMap, Integer evtId, String args[])
    {
        if (evtId.intValue() == 8) {
            try {
	            // look up the node connected to the reported port in the unit's topology
                Map unitMap = eventIdsMap.get(evtId);
                // The unit's entry in eventIdsMap must hold its "AvctOid" as a Long, which keys
                // the topology load.
                Map map = TopologyHelper.getInstance().loadTopology((Long)unitMap.get("AvctOid"));
            
                // Each connection is a map whose "AvctAEndPort" is an Integer. The port is matched
                // by comparing decimal strings, so "3" matches port 3 but "03" does not.
                List connections = (List)map.get("AvctZConnections");
                for (Iterator connectionIterator = connections.iterator(); connectionIterator.hasNext();)
                {
                    Map m = (Map)connectionIterator.next();
                    Integer port = (Integer)m.get("AvctAEndPort");
                    if (port.toString().equals(args[1])) {
                        // Only the first matching connection is recorded; the early return stops
                        // the scan.
                        eventIdsMap.put(81, (Map)m.get("AvctZEnd"));
                        return;
                    }
                }            
            }
            catch (DSViewException ex) {
            	// Topology load failures become unchecked, so the exception propagates out of both
            	// getArgs methods.
            	throw new RuntimeException("error loading target map",ex);
            }
	    }
    }
	
    /**
     * Maps the raw value for one OID to its label. Only the serial session type, upgrade result,
     * session type and PM type OIDs are converted; any other value is returned as given.
     */
    private String convertTrapObject(String oid, String arg)
    {
        if (cyAcsTrapObjectSerialSessionType.equals(oid))
        {
            arg = getSerialSessionType(arg);
        }
        else if (cyAcsTrapFirmwareUpgradeResult.equals(oid))
        {
            arg = getUpgradeResult(arg);
        }
        else if (cyAcsTrapObjectSessionType.equals(oid))
        {
            arg = getSessionType(arg);
        }
        else if (cyAcsTrapObjectPMType.equals(oid))
        {
            arg = getPMType(arg);
        }
        return arg;
    }
	
    private String getSerialSessionType(String szValue)
    {
        // The value must parse as a decimal integer. Non-numeric text throws NumberFormatException
        // out through both getArgs methods.
        int nValue = Integer.parseInt(szValue);
        switch (nValue)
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
            // Codes outside 1 to 5 become an empty string, not an error. The same empty-string
            // fallback holds in the three other mapping methods.
            default:
                return "";
        }
    }
	
    private String getUpgradeResult(String szValue)
    {
        // Only codes 1 and 2 have labels.
        int nValue = Integer.parseInt(szValue);
        switch (nValue)
        {
            case 1:
                return "Success";
            case 2:
                return "Internal Error";
            default:
                return "";
        }
    }
	
    private String getSessionType(String szValue)
    {
        // The codes follow the same 1 to 5 scheme as getSerialSessionType, but with different
        // labels.
        int nValue = Integer.parseInt(szValue);
        switch (nValue)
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
	
    private String getPMType(String szValue)
    {
        // Codes 1 to 3 name the PM type. Any other number yields an empty string.
        int nValue = Integer.parseInt(szValue);
        switch (nValue)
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
