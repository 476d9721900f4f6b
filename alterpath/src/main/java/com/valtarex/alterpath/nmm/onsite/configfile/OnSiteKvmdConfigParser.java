/*
 * Builds an in-memory model of an OnSite KVM unit from its downloaded /etc/kvmd.conf, and writes
 * edited settings back to the device. parseIntoObjectDataStructure reads the file as properties
 * and fills the unit with general settings, a station list sized by hardware version, and one KVM
 * connection with a DSView target per configured port, sorted by A-end port. The editing path runs
 * in a fixed order: getFileContentIntoMap reads the raw file into a key-sorted map,
 * mergeObjectDataWithFileContent overwrites entries from the unit object, and uploadConfiguration
 * writes the map back as key-value lines.
 */
package com.valtarex.alterpath.nmm.onsite.configfile;

import com.valtarex.alterpath.common.configfile.PslaveConfigParser;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.onsite.OnSiteKVMPortWorkaround;
import com.valtarex.alterpath.nmm.onsite.common.OnSiteCommUtils;
import com.valtarex.alterpath.nmm.onsite.resource.OnSiteConstants;
import com.valtarex.alterpath.nmm.onsite.to.KvmProfileUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteConnectionUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteStationUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends PslaveConfigParser for its split helper and holds no per-call state, so one instance can
 * parse and upload many units.
 */
public class OnSiteKvmdConfigParser extends PslaveConfigParser
{
	
	private static Logger log = LoggerUtil.getLogger();

	/**
	 * Any failure after the download, including a malformed numeric port setting, reaches the
	 * catch at the end and becomes an ApplicationException carrying the cause.
	 */
	public void parseIntoObjectDataStructure(OnSiteUnitUCTO onsiteUnit)
	throws ApplicationException
	{
		// The parse uses only the properties obtained from this DeviceComm after download; nothing
		// is read from disk locally.
		DeviceComm comms = new DeviceComm(onsiteUnit.getAddress(), "/etc/kvmd.conf");
		if(!comms.download(200000)) //Time out of 200 seconds
		{
			throw new ApplicationException("Download error....");
		}
		
		// profileMap maps a port number string to its profile, and ports keeps those numbers in
		// discovery order until they are sorted below.
		HashMap profileMap = new HashMap();
		List ports = new ArrayList();
		Hashtable linkHt = new Hashtable();
		Hashtable rdpOnlyHt  = new Hashtable();
		Hashtable rdpKvmHt = new Hashtable();
		List stationList = new ArrayList();
		String portNo = null;
		try
		{
			// Every later step reads from this one Properties object, so general, station and port
			// settings all come from the same downloaded copy.
			Properties kvmdProps = comms.getDeviceProps("KVMnet");
			
			//Get the System configuration values
			setGeneralConfigValues(onsiteUnit, kvmdProps);
			//Sets the Hardware version, it will be used for station config
			try
			{
				// The hardware version is fetched only when the unit lacks one; a failed lookup is
				// only logged and leaves it null, which selects the two-station V1 layout below.
				if (onsiteUnit.getHwVersion() == null)
				{
					String hwVersion = String.valueOf(OnSiteCommUtils.getOnSiteHWVersion(onsiteUnit.getAddress()));
					onsiteUnit.setHwVersion(hwVersion); 
				}
			} catch (ApplicationException e) {
				log.severe("Failed to get Onsite hardware version " + e.getMessage());
			}
			
			//Use the hardware version to get station config
			if("2".equals(onsiteUnit.getHwVersion())) {
				setStationConfigValues(kvmdProps, stationList, "OnSite_V2");
			} else {
				setStationConfigValues(kvmdProps, stationList, "OnSite_V1");
			}
		    onsiteUnit.setStationList(stationList);
			
			//Iterate over each line and set the details
			Enumeration names = kvmdProps.keys();
			// Hashtable keys come back in no fixed order, which is why ports are sorted after this
			// loop.
			while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				String val = kvmdProps.getProperty(name);
				// The inherited split yields the part of the key before and after its separator,
				// for example p3 and alias for a key shaped like p3.alias.
				String prefix = split(name, true);
				String postfix = split(name, false);
				// Purely numeric keys are kept aside in linkHt with their values.
				if (Utils.isNumber(name))
				{
					linkHt.put(name, val);
				}
				else
				{
				    //get port info and the kvmports presence if configured
					if (prefix.startsWith("p") && Utils.isNumber(prefix.substring(1)))
					{				
						// A key such as p12.alias gives port number "12"; every p12.* key gives
						// the same number.
						portNo = prefix.substring(1);						
						// Many keys share one port prefix, so this check builds each port's
						// profile only the first time the port is seen.
						if (profileMap.get(portNo) == null)
						{
							ports.add(portNo);

							KvmProfileUCTO portProfile = new KvmProfileUCTO();

							setPortProfile(kvmdProps, portNo, portProfile);

							profileMap.put(portNo, portProfile);
						}
					}
					//get the RDP link and the RDP kvmport assignments 
					if (postfix.equals("kvmport")) //true for rdp
					{
						// Drops the first character of the prefix, so the number is then used to
						// find the matching r<number>.ipaddr and r<number>.serverport keys.
						portNo = prefix.substring(1);
						// A kvmport value of None records the number in rdpOnlyHt; any other value
						// becomes the key in rdpKvmHt.
						if (val.equals("None"))
						{
							rdpOnlyHt.put(portNo, val);
						}
						else
						{
							// For number 2 this joins r2.ipaddr and r2.serverport into
							// "address,port"; a missing key appears as the text null.
							String rdpIpPort = kvmdProps.getProperty("r" + portNo + ".ipaddr") + "," + kvmdProps.getProperty("r" + portNo + ".serverport");
							rdpKvmHt.put(val, rdpIpPort);
						}
					}
				}
			}
			
			//Ideally the ports are returned postfix order 
			//but still sort the list 
			NumberComparator numComp = new NumberComparator();
			// A numeric sort is needed because string order would put "10" before "2".
			Collections.sort(ports, numComp);
			//Get the profile list
			ListIterator iter = ports.listIterator();
			List kvmConnectionList = new ArrayList();
			//Target of each KVM connection
			Map targetMap = new HashMap();
			// A 17-character MAC such as AA:BB:CC:DD:EE:FF gives the default name DD-EE-FF (from
			// index 9, colons turned into dashes); other lengths fall back to the unit name.
			String defaultName = (onsiteUnit.getMacAddress().trim().length() == 17 ? onsiteUnit.getMacAddress().trim().substring(9).replaceAll("\\:", "-") : onsiteUnit.getName());
			while (iter.hasNext())
			{	
				String port = (String) iter.next(); // Assuming the 'port'(as string) returned from the iterator is the port number 
				// The numeric form feeds both the A-end label and the converted A-end port.
				int portnumber = Integer.parseInt(port);
				OnSiteConnectionUCTO connection = new OnSiteConnectionUCTO();
				
				KvmProfileUCTO portProfile = (KvmProfileUCTO) profileMap.get(port);
				String portStatus = portProfile.getPortIsActive();
				// Only "yes" or "no", in any case, sets the enabled flag; any other value or a
				// missing key leaves the connection's default.
				if ("no".equalsIgnoreCase(portStatus))
				{
					connection.setPortEnabled(false);
				}
				else
				{
					if ("yes".equalsIgnoreCase(portStatus))
						connection.setPortEnabled(true);
				}
				//Set the physical portId and alias
				String physicalPort = portProfile.getPhysicalId();
				connection.setId(physicalPort);
				String portName = portProfile.getAlias();
				// Ports with no alias get defaultName-K<port>, for example DD-EE-FF-K4, and that
				// name is also used for the target.
				if(portName == null) {
					portName = defaultName + "-K" + port;
				}
				connection.setAEndLabel("" + portnumber);
				// The label keeps the raw port number while the A-end port holds the converted
				// value, and the final sort orders by the converted value.
				connection.setAEndPort(OnSiteKVMPortWorkaround.convertToDSView(portnumber));
				connection.setZEndPort(-1);
				connection.setAlias(portName);
				
				connection.setConnType("Standard");
				//Set the device connection details
				connection.setConnectionType("avctKvm");
				connection.setStatus("avctOnline");
				connection.setClassification("avctConnection");
				//Store the Target information
				TargetUCTO targ = new TargetUCTO("avctUnit", portName, "avctOn");
				//Add to the list
				kvmConnectionList.add(connection);
				//Add the target for signaling DSView
				targetMap.put(connection, targ);
			}
			//Sort the connection list based on AEndPort
			Collections.sort(kvmConnectionList, new Comparator() {
				// Orders connections by ascending A-end port, so the list no longer depends on the
				// ports' string values.
				public int compare(Object obj1, Object obj2) 
				{
					OnSiteConnectionUCTO connection1 = (OnSiteConnectionUCTO) obj1;
				    OnSiteConnectionUCTO connection2 = (OnSiteConnectionUCTO) obj2;
				    return connection1.getAEndPort() - connection2.getAEndPort();
				}
				
				public boolean equals(Object obj)
				{
					return false;
				}
			});
			
			//Set the connections to onsite
			onsiteUnit.setConnectionList(kvmConnectionList);
			//Tell the DSView about the targets
			onsiteUnit.setTargetMap(targetMap);
		}
		catch (Exception exp)
		{
			// Logging here keeps the stack trace, which the rethrown ApplicationException message
			// alone does not show.
			log.log(Level.SEVERE, "Error parsing ", exp);
			throw new ApplicationException("Error parsing .conf file", exp);
		}
	}

	//Sets the General Configuration values from the file
	private void setGeneralConfigValues(OnSiteUnitUCTO kvm, Properties props)
	{
		// Each setting is copied as-is from its conf.* key; a missing key stores null and logs it
		// as null.
		kvm.setPortsAuthentication(props.getProperty("conf.authtype"));
		log.info("conf.authtype:" + kvm.getPortsAuthentication());
		kvm.setFacility(props.getProperty("conf.facility"));
		log.info("conf.facility:" + kvm.getFacility());
		kvm.setEscapeSeq(props.getProperty("conf.escapeseq"));
		log.info("conf.escapeSeq:" + kvm.getEscapeSeq());
		kvm.setSunModifier(props.getProperty("conf.sunmodifier"));
		log.info("conf.sunmodifier:" + kvm.getSunModifier());
		kvm.setIpSecurity(props.getProperty("conf.ipsecurity"));
		log.info("conf.ipsecurity:" + kvm.getIpSecurity());
		kvm.setDes(props.getProperty("conf.des"));
		log.info("conf.des:" + kvm.getDes());
		kvm.setDirectAccess(props.getProperty("conf.directacc"));
		log.info("conf.directacc:" + kvm.getDirectAccess());
		kvm.setViewPort(props.getProperty("conf.viewerport"));
		log.info("conf.viewerport:" + kvm.getViewPort());
		kvm.setRdpPort(props.getProperty("conf.rdpport"));
		log.info("conf.rdpport:" + kvm.getRdpPort());
	}
	
	/**
	 * Builds maxStations stations with ids 0 upward; a type other than OnSite_V1 or OnSite_V2
	 * gives zero stations.
	 */
	private void setStationConfigValues(Properties props, List stationList, String type)
	{
		int maxStationConfigs = OnSiteConstants.STATION_CONFIGS.length;
		int maxStations=0;
		boolean ipUser = false;
		if(type.equals("OnSite_V1")) {
			maxStations = 2;
		} else if(type.equals("OnSite_V2")) {
			maxStations = 3;
		}
		String[] keys = new String[maxStationConfigs];
		for (int i=0; i<maxStations; i++)
		{
			OnSiteStationUCTO kvmStation = new OnSiteStationUCTO();
			kvmStation.setStationId(i);
			if(i==0 || (i > 2 && i < 5)) {
				ipUser = true;
			} else {
				ipUser = false;
			}
			
			//Get the Station config parameters
			for (int j=0; j<OnSiteConstants.STATION_CONFIGS.length; j++)
			{
				// Keys are s<id>.<config>, and the setters below depend on STATION_CONFIGS listing
				// at least eleven names in this fixed order.
				keys[j] = "s" + String.valueOf(i) + "." + OnSiteConstants.STATION_CONFIGS[j];
				log.info("StaionConfig: [" + keys[j] + "]");
			}
			//Get the prop values
            kvmStation.setIdleTimeout(props.getProperty(keys[0]));
            kvmStation.setScreenSaverTime(props.getProperty(keys[1]));
            kvmStation.setCycleTime(props.getProperty(keys[2]));
            kvmStation.setKbdType(props.getProperty(keys[3]));
            kvmStation.setQuitSeq(props.getProperty(keys[4]));
            kvmStation.setPowerSeq(props.getProperty(keys[5]));
            kvmStation.setSrvSynSeq(props.getProperty(keys[6]));
            kvmStation.setVideoConfSeq(props.getProperty(keys[7]));
            kvmStation.setSwitchNextSeq(props.getProperty(keys[8]));
            kvmStation.setSwitchPrevSeq(props.getProperty(keys[9]));
            kvmStation.setPortInfoSeq(props.getProperty(keys[10]));
            stationList.add(kvmStation);
		}
	}
	
	/**
	 * Reads one port's settings from p<portNo>.<config> keys; PORT_CONFIGS must hold at least
	 * seventeen names in the order the setters below assume.
	 */
	private void setPortProfile(Properties props, String portNo, KvmProfileUCTO portProfile)
	{
		String[] keys = new String[OnSiteConstants.PORT_CONFIGS.length];

		for (int i=0; i<OnSiteConstants.PORT_CONFIGS.length; i++)
		{
			keys[i] = "p" + portNo + "." + OnSiteConstants.PORT_CONFIGS[i];
		}		
		
		//Get the prop values
        portProfile.setPhysicalId(props.getProperty(keys[0]));
        portProfile.setPortIsActive(props.getProperty(keys[1]));
        portProfile.setAlias(props.getProperty(keys[2]));
        portProfile.setLclAgc(props.getProperty(keys[3]));
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric value, which
        // aborts the whole parse through the caller's catch.
        portProfile.setLclBrightness(Integer.parseInt(props.getProperty(keys[4])));
        portProfile.setLclContrast(Integer.parseInt(props.getProperty(keys[5])));
        portProfile.setRemAgc(props.getProperty(keys[6]));
        portProfile.setRemBrightness(Integer.parseInt(props.getProperty(keys[7]))); 
        portProfile.setRemContrast(Integer.parseInt(props.getProperty(keys[8]))); 
        // Keys 9 to 16 alternate brightness and contrast for index slots 0 to 3, two keys per
        // slot.
        portProfile.setIpBrightness(Integer.parseInt(props.getProperty(keys[9])),0); 
        portProfile.setIpContrast(Integer.parseInt(props.getProperty(keys[10])),0); 
        portProfile.setIpBrightness(Integer.parseInt(props.getProperty(keys[11])),1); 
        portProfile.setIpContrast(Integer.parseInt(props.getProperty(keys[12])),1); 
        portProfile.setIpBrightness(Integer.parseInt(props.getProperty(keys[13])),2); 
        portProfile.setIpContrast(Integer.parseInt(props.getProperty(keys[14])),2); 
        portProfile.setIpBrightness(Integer.parseInt(props.getProperty(keys[15])),3);
        portProfile.setIpContrast(Integer.parseInt(props.getProperty(keys[16])),3);
        
	}
	
	/**
	 * Queries the power unit reached through the KVM unit's address and credentials on the
	 * connection's A-end port, then attaches one power connection per outlet to that connection
	 * and returns the same object.
	 */
	private OnSiteConnectionUCTO socketsDiscovery(
			OnSiteUnitUCTO kvm, OnSiteConnectionUCTO endConnection) throws ApplicationException {

		IpduFacade ipdu = IpduFactory.createIpdu();

		// power discovery
		IpduTO ipduTO = new IpduTO();

		// prepare info for the ipdu
		ipduTO.setIp(kvm.getAddress());
		ipduTO.setUser(kvm.getAdminUserName());
		ipduTO.setPassword(kvm.getPasswd());

		// pdo just has one IpduCascade
		ipduTO.setPort(endConnection.getAEndPort());

		ipdu.getIpduInformation(ipduTO);

		// Only the first cascade is read; an empty cascade list makes get(0) throw
		// IndexOutOfBoundsException.
		IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduTO.getIpduCascadeList().get(0);

		String targetType = "";

		// A cascade reporting exactly 8 outlets gives avctPm8; any other count gives avctPm10.
		if (ipduCascadeTO.getOutlets() == 8)
		{
			endConnection.setTargetType("avctPm8");
		} else
		{
			endConnection.setTargetType("avctPm10");
		}

		// new list of power outlet connections
		List ipduConnectionList = new ArrayList();

		// save connection outlets
		Iterator iter = ipduTO.getOutletList().iterator();
		while (iter.hasNext())
		{
			OutletTO outletTO = (OutletTO) iter.next();
			OnSiteConnectionUCTO connection = new OnSiteConnectionUCTO();
			connection.setClassification("avctConnection");
			// Id, alias and Z-end port all come from the outlet number, and each outlet's target
			// name is the parent's Z-end label, a dot and the number, such as X.3 for label X and
			// outlet 3.
			connection.setId("" + outletTO.getOutletNumber());
			connection.setAlias("" + outletTO.getOutletNumber());
			connection.setAEndPort(endConnection.getAEndPort());
			connection.setZEndPort(outletTO.getOutletNumber());
			connection.setZEndLabel("Power");
			connection
					.setConnectionType("avctPower");
			connection.setStatus("avctOnline");
			ipduConnectionList.add(connection);
			//Store the Target information
			TargetUCTO targetUCTO = new TargetUCTO("avctUnit", endConnection
					.getZEndLabel()
					+ "." + outletTO.getOutletNumber(), "avctOn");
			//Set the target
			connection.setTarget(targetUCTO);
		}

		//Add the connections to the socket
		endConnection.setConnectionList(ipduConnectionList);
		
		return endConnection;
	}
		
	/*
	 * Constructs the Map object containing all the properties of kvmd.conf file
	 * 
	 * type : passed to DeviceComm as the file to download
	 * 
	 * Steps:
	 * 1. Get the Device Comms instance
	 * 2. Use the instance to download file
	 * 3. Read the file contents
	 * 4. Add each line content to Map object if not empty and it is not a comment(#) line
	 */
	public Map getFileContentIntoMap(String ipAddress, String type) throws ApplicationException
	{
		// The TreeMap sorts keys with KvmdComparator, so this order is also the order
		// uploadConfiguration writes lines in.
		Map fileContentMap = new TreeMap(new KvmdComparator());
	    DeviceComm comms = new DeviceComm(ipAddress, type);
		if(!comms.download(200000)) //Time out of 200 seconds
		{
			throw new ApplicationException("kvmd.conf download error....");
		}
		// Every key and value is kept as text, with no typed parsing as in the properties path
		// above.
		InputStream fileContent = comms.getKvmdFileContent();
		//Assumes the Input stream will be available to get the content
		BufferedReader input = new BufferedReader(new InputStreamReader(fileContent));
		try
		{
			int lineSplitLimit = 2;
			String line = null;
			String[] data = null;
			// Only a # in the first column marks a comment; an indented # line is trimmed and
			// parsed as a key.
			while((line= input.readLine()) != null)
			{
				//Ignore comments(#) and empty lines
				if(line.trim().length() == 0  || line.startsWith("#"))
				{
					continue; 
				}
				// Splits on the first run of whitespace only, so "p1.alias My Server" gives key
				// p1.alias and value "My Server".
				data = line.trim().split("\\s++", lineSplitLimit);
				// A line holding only a key yields one element and is logged and skipped; a
				// repeated key keeps its last value.
				if((data != null) &&(data.length == 2))
				{
					fileContentMap.put(data[0].trim(), data[1]);
				} else
				{
					log.warning("Can't parse line in kvmd.conf: [" + line + "]");
				}
			}
		} catch (IOException e) {
			log.severe("Kvmd.conf parse method caused exception");
			throw new ApplicationException("Kvmd.conf parse method caused io exception");
		} finally {
			try
			{
			    input.close();
			} catch (IOException e)
			{
				log.severe("Kvmd.conf parse method unable to close the String Reader");
				throw new ApplicationException("Kvmd.conf parse method unable to close the String Reader");
			}
		}
		return fileContentMap;
	}
	
	//Comparator ordering station keys before port keys and port keys by port number
	private  class KvmdComparator implements Comparator
	{
        /**
         * Keys beginning with s sort after keys below "p" (such as conf.*) and before keys from
         * "p" upward; two p keys with different port numbers sort numerically; all other pairs use
         * plain string order.
         */
        public final int compare(Object a, Object b)
        {
            String str1 = (String)a;
            String str2 = (String)b;
            int result = str1.compareTo(str2);

            if(result != 0)
            {
            	// For "s0.quitseq" against "conf.des", "conf.des" is below "p", so the result is 1
            	// and conf.des comes first.
            	if(str1.startsWith("s") && !str2.startsWith("s"))
            		result = (str2.compareTo("p") >= 0) ? -1 : 1;
            	else if(!str1.startsWith("s") && str2.startsWith("s"))
            		result = (str1.compareTo("p") >= 0) ? 1 : -1;
            	else if(str1.startsWith("p") && str2.startsWith("p")) {
        	        // Both keys must have the form p<number>.<name>; a p key without a dot or a
        	        // number makes substring or parseInt throw.
        	        str1 = str1.substring(1,str1.indexOf("."));
        	        str2 = str2.substring(1,str2.indexOf("."));
            		// With equal port numbers the string comparison already in result decides, so
            		// p2.alias and p2.lclagc still keep a stable order.
            		if(!str1.equals(str2))
            			result = Integer.parseInt(str1) - Integer.parseInt(str2);
            	}
            }
            return result;
        }


	}
	
	//Comparator used to sort the port numbers in profile list
	public class NumberComparator implements Comparator{
	    /**
	     * Compares numeric strings by value, for example "9" before "12"; any non-String operand
	     * compares equal.
	     */
	    public final int compare ( Object first, Object second ) {
	       if (first instanceof String && second instanceof String) {
	          int ai = Integer.parseInt((String)first);
	          int bi = Integer.parseInt((String)second);
	          if (ai==bi) return 0;
	             else if ( ai>bi ) return 1;
	                else return -1;
	       } else return 0;
	    }
	  }

	
	/*
	 * Updates the values in Map instance to be used for uploading into the device
	 * 
	 * infoType: the type of values to be updated
	 * types: GENERAL, STATION, PORT, ALL
	 */
	
	public void mergeObjectDataWithFileContent(Map fileContentMap, OnSiteUnitUCTO onsiteUnit, String infoType)
	{
		String kvmType = null;
		String prefix = null;
		boolean ipUser = false;
		//Iterate based on info type
		//Handle general configurations
		if(("GENERAL".equals(infoType)) || ("ALL".equals(infoType)))
		{
			// Only these four general keys are written back; other conf.* entries keep the values
			// read from the file.
			fileContentMap.put("conf.authtype",onsiteUnit.getPortsAuthentication());
			fileContentMap.put("conf.escapeseq", onsiteUnit.getEscapeSeq());
			fileContentMap.put("conf.sunmodifier", onsiteUnit.getSunModifier());
			fileContentMap.put("conf.directacc", onsiteUnit.getDirectAccess());
		}
		//Handle Station Configuration
		if(("STATION".equals(infoType)) || ("ALL".equals(infoType)))
		{
			//Get the list of stations from the unit
            List stations = onsiteUnit.getStationList();
            // A unit with no station list leaves all s* entries as read.
            if(stations != null)
            {            	
            	Iterator it = stations.iterator();
            	while(it.hasNext())
            	{
            		OnSiteStationUCTO station = (OnSiteStationUCTO) it.next();
            		int stationId = station.getStationId();
            		prefix = "s" + String.valueOf(stationId);	
        			// Stations 0 and 3 to 6 count as IP stations; for ids 1 and 2 ipUser stays
        			// false.
        			if(stationId==0 || (stationId > 2 && stationId < 7)) {
        				ipUser = true;
        			} else {
        				ipUser = false;
        			}
        			
        			try
        			{
        				// The version is looked up at most once per unit, since it is stored on
        				// the first success; failures are only logged and do not stop the merge.
        				if (onsiteUnit.getHwVersion() == null)
        				{
        					String hwVersion = String.valueOf(OnSiteCommUtils.getOnSiteHWVersion(onsiteUnit.getAddress()));
        					onsiteUnit.setHwVersion(hwVersion); 
        				}
        			} catch (ApplicationException e) {
        				log.severe("Failed to get Onsite hardware version " + e.getMessage());
        			}
        			
            		
        			// A getter that returns null stores a null value, and uploadConfiguration then
        			// leaves that key out of the file.
        			fileContentMap.put(prefix+".quitseq", station.getQuitSeq());
        			fileContentMap.put(prefix+".powerseq", station.getPowerSeq());
        			fileContentMap.put(prefix+".srvsyncseq", station.getSrvSynSeq());
        			fileContentMap.put(prefix+".videoconfseq", station.getVideoConfSeq());
        			fileContentMap.put(prefix+".switchnextseq", station.getSwitchNextSeq());
        			fileContentMap.put(prefix+".switchprevseq", station.getSwitchPrevSeq());
        			fileContentMap.put(prefix+".portinfoseq", station.getPortInfoSeq());
        			fileContentMap.put(prefix+".idletimeout",station.getIdleTimeout());
            		fileContentMap.put(prefix+".cycletime",station.getCycleTime());
            		// Non-IP stations get their own keyboard and screen-saver keys, while each IP
            		// station instead rewrites the shared conf.des, conf.viewerport and
            		// conf.ipsecurity keys from the unit.
            		if(!ipUser) {
            			fileContentMap.put(prefix+".kbdtype",station.getKbdType());
            			fileContentMap.put(prefix+".screensavertime",station.getScreenSaverTime());
            			
            		} else if(ipUser) {
            	  		fileContentMap.put("conf.des", onsiteUnit.getDes());
            			fileContentMap.put("conf.viewerport", onsiteUnit.getViewPort());
            			fileContentMap.put("conf.ipsecurity", onsiteUnit.getIpSecurity());		       
            		}
            	}
            }
		}
		//Handle Port(s) Configuration
		if((!"PORT".equals(infoType)) && ("ALL".equals(infoType)))
		{
			
		}
	
	}
	
	/*
	 * 1. Prepare the kvmdConfig details into the byte array
	 * 2. Call the deviceComms upload
	 */
    public void uploadConfiguration(Map parsedMap, OnSiteUnitUCTO kvm) throws IOException
    {
        // The file is built in memory so DeviceComm receives it whole; the writer uses the
        // platform's default charset.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));

        try {
			Iterator iter = parsedMap.entrySet().iterator();
			Map.Entry entry = null;
			while (iter.hasNext())
			{
				entry=(Map.Entry)iter.next();
				// Entries with a null key or value are skipped, so a null from the merge removes
				// that setting from the uploaded file.
				if(entry.getKey() != null && entry.getValue() != null)
				{
					writer.write(entry.getKey().toString()); writer.write(" ");
					writer.write(entry.getValue().toString()); writer.write("\n");
				}
				// Flushing after each entry ensures the byte stream holds every line before it is
				// passed to upload.
				writer.flush();
			}
			// Upload uses its own DeviceComm aimed at the same /etc/kvmd.conf path that the parse
			// downloads.
			DeviceComm comms = new DeviceComm(kvm.getAddress(), "/etc/kvmd.conf");
			comms.upload(output, "/etc/kvmd.conf");
		} catch (IOException exp) {
			log.severe("Failed to upload kvmd.conf due to IO exception.");
			throw exp;
		} catch (Exception e) {
			log.severe("Failed to upload kvmd.conf.");
			// Any other failure is wrapped so callers deal only with IOException, with the
			// original exception as its cause.
			throw new IOException("Failed to upload kvmd.conf.", e);
		} finally {
			// Closing in finally releases the writer whether or not the upload succeeded.
			writer.close();
		}
    }	
}
