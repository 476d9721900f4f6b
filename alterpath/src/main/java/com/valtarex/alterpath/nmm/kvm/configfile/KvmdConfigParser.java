/*
 * Reads and writes a KVM unit's kvmd.conf through DeviceComm. parseIntoObjectDataStructure
 * downloads the file and fills the KvmUnitUCTO. It sets the unit-wide settings and a station list
 * sized by unit type, and builds one connection and one target for each port profile, sorted by
 * port number. Editing follows a separate path: getFileContentIntoMap loads the raw file into a
 * sorted map, mergeObjectDataWithFileContent overwrites the general and station keys from the unit
 * object, and uploadConfiguration writes the map back as "key value" lines. The merge only
 * replaces or adds the keys it handles, so the rest of the file survives only when the map comes
 * from the download.
 */
package com.valtarex.alterpath.nmm.kvm.configfile;

import com.valtarex.alterpath.common.configfile.PslaveConfigParser;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.kvm.resource.KvmConstants;
import com.valtarex.alterpath.nmm.kvm.to.KvmConnectionUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmProfileUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmStationUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;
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
 * <p>
 * Title: KvmdConfigParser
 * </p>
 * <p>
 * Description: Parses the Config file
 * </p>
 * 
 */

public class KvmdConfigParser extends PslaveConfigParser
{
    private Logger log = Logger.getLogger(this.getClass().getName());
    
    public KvmdConfigParser() 
    {
    }
    
    /**
     * Fills kvm in place from the downloaded file. A failed download throws before any field is
     * set. Any exception raised later is logged and rethrown as an ApplicationException, for
     * example a non-numeric port brightness or a null MAC address. Such a failure can leave kvm
     * with its general settings and station list already set but no connection list.
     */
    public void parseIntoObjectDataStructure(KvmUnitUCTO kvm) 
        throws ApplicationException
    {
        DeviceComm comms = new DeviceComm(kvm.getAddress(), "/etc/kvmd.conf");
        if(comms.download(200000) == false)
        {
            throw new ApplicationException("Download error....");
        }
        
        HashMap profileMap = new HashMap();
        List ports = new ArrayList();

        Hashtable linkHt = new Hashtable();             // Link table
        Hashtable rdpOnlyHt = new Hashtable();          // RDP only table
        Hashtable rdpKvmHt = new Hashtable();           // KVM/RDP table
        List stationList = new ArrayList();
        String portNo = null;
        
        try
        {
            // The property names read below carry their own prefixes, such as "conf.", "s0." or
            // "p3.", and every lookup in this class is made on this one Properties object.
            Properties kvmdProps = comms.getDeviceProps("KVMnet");
            setGeneralConfigValues(kvm, kvmdProps);
                 
            // A type containing "NetPlus" selects the KVMP station layout with seven stations. Any
            // other type gets the three-station KVMnet layout.
            if(kvm.getType().indexOf("NetPlus") >= 0)
            {
                setStationConfigValues(kvmdProps, stationList, "KVMP");
            }
            else
            {
                setStationConfigValues(kvmdProps, stationList, "KVMnet");
            }
            
            kvm.setStationList(stationList);
            
           
            // Properties is a Hashtable, so keys come back in no defined order. Port numbers are
            // therefore collected unsorted here and sorted after the loop.
            Enumeration propNames = kvmdProps.keys();
            while ( propNames.hasMoreElements() )
            {
                String name = (String) propNames.nextElement();
                String val  = kvmdProps.getProperty(name);
                String prefix = split(name, true);
                String postfix = split(name, false);
                
                // Adding KVM link to table
                if(Utils.isNumber(name))
                {
                    linkHt.put(name, val);
                    continue;
                }
                
                // Start to parse a new port, create a new port config
                if(prefix.startsWith("p") &&
                        Utils.isNumber(prefix.substring(1)))
                {
                    // Every port has many keys, such as its alias and its active flag, and each of
                    // them reaches this branch. The profileMap check builds each port's profile
                    // only once, on whichever of its keys is seen first, and setPortProfile reads
                    // all of that port's keys itself.
                    portNo = prefix.substring(1);
                    if(profileMap.get(portNo) == null)
                    {
                        ports.add(portNo);
                        KvmProfileUCTO portProfile = new KvmProfileUCTO();
                        // setPortProfile parses the brightness and contrast values as integers. A
                        // missing or non-numeric value on any single port throws, and the outer
                        // catch turns that into a failure of the whole parse.
                        setPortProfile(kvmdProps, portNo, portProfile);
                        profileMap.put(portNo, portProfile);                        
                    }
                }
                // Adding RDP link(port number) to table
                if(postfix.equals("kvmport"))
                {
                    // For a "kvmport" key the leading letter of the prefix is dropped. The
                    // remaining number is used to look up the matching "r<n>.ipaddr" and
                    // "r<n>.serverport" entries.
                    portNo = prefix.substring(1);
                    if(val.equals("None"))
                    {
                        rdpOnlyHt.put(portNo, val);
                    }
                    else
                    {
                        String rdpIpPort = 
                            kvmdProps.getProperty("r" + portNo + ".ipaddr") + "," +
                            kvmdProps.getProperty("r" + portNo + ".serverport");
                        rdpKvmHt.put(val, rdpIpPort);
                    }
                }
            }
             
            NumberComparator numComp = new NumberComparator();              
            // Sorting numerically keeps port "10" after port "9"; a plain string sort would put it
            // first.
            Collections.sort(ports, numComp);
            ListIterator iter = ports.listIterator();
            List kvmConnectionList = new ArrayList();
            Map targetMap = new HashMap();
            // A trimmed MAC of exactly 17 characters, such as "aa:bb:cc:dd:ee:ff", keeps its last
            // eight characters from index 9 with colons turned into dashes, giving "dd-ee-ff". Any
            // other length falls back to the unit name.
            String defaultName = (kvm.getMacAddress().trim().length() == 17)
                                  ? kvm.getMacAddress().trim().substring(9).replaceAll("\\:", "-") : kvm.getName();
            
            while(iter.hasNext())
            {
                String port = (String)iter.next();
                int portnumber = Integer.parseInt(port);
                KvmConnectionUCTO connection = new KvmConnectionUCTO();
                KvmProfileUCTO portProfile = (KvmProfileUCTO) profileMap.get(port);
                String portStatus = portProfile.getPortIsActive();
                
                // A status that is neither yes nor no, including a missing one, leaves
                // setPortEnabled uncalled for this connection.
                if("no".equalsIgnoreCase(portStatus))
                {
                    connection.setPortEnabled(false);
                }
                else if ("yes".equalsIgnoreCase(portStatus))
                {
                    connection.setPortEnabled(true);
                }
                
                String physicalPort = portProfile.getPhysicalId();
                connection.setId(physicalPort);
                              
                String portName = portProfile.getAlias();
                
                if(portName == null)
                {
                    // Without an alias the port gets a generated name. For example, port 5 on a
                    // unit whose MAC ends in dd:ee:ff becomes "dd-ee-ff-K5".
                    portName = defaultName  + "-K" + port;
                }                
                
                //Always display porst as KVM ports and hide RDP connections
                connection.setAEndLabel(portnumber+"");
                connection.setAEndPort(portnumber);
                connection.setZEndPort(-1); //No target identity in kvmd.conf file
                connection.setAlias(portName);
                
                connection.setConnType("Standard");
                connection.setConnectionType("avctKvm");
                connection.setStatus("avctOnline");
                connection.setClassification("avctConnection");
                // The target is named after the same alias as the connection, and targetMap pairs
                // the two with the connection object as the key.
                TargetUCTO targ = new TargetUCTO("avctUnit", portName, "avctOn");
                
                kvmConnectionList.add(connection);
                targetMap.put(connection, targ);
            }

            // Orders connections by their A-end port number. Subtracting the two ports gives a
            // negative, zero or positive result as a Comparator needs.
            Collections.sort(kvmConnectionList, new Comparator(){
                public int compare(Object obj1, Object obj2)
                {
                    KvmConnectionUCTO connection1 = (KvmConnectionUCTO)obj1;
                    KvmConnectionUCTO connection2 = (KvmConnectionUCTO)obj2;
                    
                    return (connection1.getAEndPort() - connection2.getAEndPort());
                }

                public boolean equals(Object obj)
                {
                    return false;
                }
                });

            kvm.setConnectionList(kvmConnectionList);
            kvm.setTargetMap(targetMap);
            
        }
        catch(Exception exp)
        {
            log.log(Level.SEVERE, "Error parsing ", exp);
            throw new ApplicationException("Error parsing .conf file", exp);
        }
    }
    
    /* method to set the general configuration related values*/
    private void setGeneralConfigValues(KvmUnitUCTO kvm, Properties props)
    {
        // getting authtype
        kvm.setPortsAuthType(props.getProperty("conf.authtype"));
        // Each setting is copied as the raw string. A key absent from the file stores null, and
        // the log line then shows "null".
        log.info("conf.authtype:" + kvm.getPortsAuthType());
        
        // getting facility code
        kvm.setFacility(props.getProperty("conf.facility"));
        log.info("conf.facility:" + kvm.getFacility());
        
        // getting escape sequence
        kvm.setEscapeSeq(props.getProperty("conf.escapeseq"));
        log.info("conf.escapeSeq:" + kvm.getEscapeSeq());
        
        // getting Sun Modifier
        kvm.setSunModifier(props.getProperty("conf.sunmodifier"));
        log.info("conf.sunmodifier:" + kvm.getSunModifier());
        
        // getting IP Security
        kvm.setIpSecurity(props.getProperty("conf.ipsecurity"));
        log.info("conf.ipsecurity:" + kvm.getIpSecurity());
        
        // getting DES
        kvm.setDes(props.getProperty("conf.des"));
        log.info("conf.des:" + kvm.getDes());
        
        // getting direct access
        kvm.setDirectAccess(props.getProperty("conf.directacc"));
        log.info("conf.directacc:" + kvm.getDirectAccess());
        
        // getting viewer port
        kvm.setViewPort(props.getProperty("conf.viewerport"));
        log.info("conf.viewerport:" + kvm.getViewPort());
        
        // getting RDP port
        kvm.setRdpPort(props.getProperty("conf.rdpport"));
        log.info("conf.rdpport:" + kvm.getRdpPort());
    }
    
    /* Method to set station related information */
    private void setStationConfigValues(Properties props, List stationList, String type) 
    {
        
        // The setters below read keys[0] to keys[10] by position, so they depend on the order and
        // length of KvmConstants.STATION_CONFIGS.
        int maxStationConfigs = KvmConstants.STATION_CONFIGS.length;
        int maxStations = 0;
        boolean ipUser = false;
        
        // A type other than KVMnet or KVMP leaves maxStations at 0, so no stations are added.
        if(type.equals("KVMnet"))
        {
            maxStations = 3;
        }
        else if(type.equals("KVMP"))
        {
            maxStations = 7;
        }
      
        String[] keys = new String[maxStationConfigs];
        // Station ids run from 0 to 2 for KVMnet and from 0 to 6 for KVMP. Each id is stored on
        // its station so the merge step can rebuild the "s<id>." prefix.
        for(int i = 0; i < maxStations; i++)
        {
            KvmStationUCTO kvmStation = new KvmStationUCTO();
            kvmStation.setStationId(i);
            
            // Station 0 and stations 3 to 6 are IP users.
            if (i == 0 || (i > 2 && i < 7))
                ipUser = true;
            else
                ipUser = false;
                
            for(int j=0; j<KvmConstants.STATION_CONFIGS.length; j++)
            {
                // Builds "s" + station id + "." + the config name, for example "s2." followed by
                // the first entry for keys[0] of station 2. The array is reused across stations
                // and every slot is rewritten on each pass.
                keys[j] = "s" + String.valueOf(i) + "." + KvmConstants.STATION_CONFIGS[j];
                log.info("StaionConfig: [" + keys[j] +"]");
            }   
            
            kvmStation.setIdleTimeout(props.getProperty(keys[0]));
            kvmStation.setScreenSaverTime(props.getProperty(keys[1]));
            kvmStation.setCycleTime(props.getProperty(keys[2]));
            
            // The keyboard type is read for every station here, even though the merge writes it
            // back only for non-IP stations.
            kvmStation.setKbdType(props.getProperty(keys[3]));
                
            // Key sequences are skipped for IP users of a KVMP unit.
            if(!type.equals("KVMP") || !ipUser)
            {
                // For KVMnet all three stations get their sequences. Station 0 counts as an IP
                // user there too, but the skip applies only to KVMP.
                kvmStation.setQuitSeq(props.getProperty(keys[4]));
                kvmStation.setPowerSeq(props.getProperty(keys[5]));
                kvmStation.setSrvSynSeq(props.getProperty(keys[6]));
                kvmStation.setVideoConfSeq(props.getProperty(keys[7]));
                kvmStation.setSwitchNextSeq(props.getProperty(keys[8]));
                kvmStation.setSwitchPrevSeq(props.getProperty(keys[9]));
                kvmStation.setPortInfoSeq(props.getProperty(keys[10]));
            }
            stationList.add(kvmStation);
        }
    }
    
    /* Method to set port related inforamtion */
    private void setPortProfile(Properties props, String portNo,
            KvmProfileUCTO portProfile)
    {
        // The positions follow KvmConstants.PORT_CONFIGS: 0 to 2 are id, active flag and alias; 3
        // to 8 are the local and remote AGC, brightness and contrast; 9 to 16 are brightness and
        // contrast pairs for IP slots 0 to 3.
        String[] keys = new String[17];
        for(int i = 0; i<17; i++)
        {
            keys[i] = "p" + portNo +"." + KvmConstants.PORT_CONFIGS[i];
        }

        portProfile.setPhysicalId(props.getProperty(keys[0]));
        portProfile.setPortIsActive(props.getProperty(keys[1]));
        portProfile.setAlias(props.getProperty(keys[2]));
        
        portProfile.setLclAgc(props.getProperty(keys[3]));
        // Integer.parseInt throws NumberFormatException on a null or non-numeric value, so every
        // numeric key from position 4 onward must be present for the port.
        portProfile.setLclBrightness(Integer.parseInt(props.getProperty(keys[4])));
        portProfile.setLclContrast(Integer.parseInt(props.getProperty(keys[5])));
        
        portProfile.setRemAgc(props.getProperty(keys[6]));
        portProfile.setRemBrightness(Integer.parseInt(props.getProperty(keys[7])));
        portProfile.setRemContrast(Integer.parseInt(props.getProperty(keys[8])));
        
        // Slot indexes pair up with keys: keys 9 and 10 go to slot 0, keys 11 and 12 to slot 1,
        // keys 13 and 14 to slot 2, and keys 15 and 16 to slot 3.
        portProfile.setIpBrightness(Integer.parseInt(props.getProperty(keys[9])), 0);
        portProfile.setIpContrast(Integer.parseInt(props.getProperty(keys[10])), 0);
        
        portProfile.setIpBrightness(Integer.parseInt(props.getProperty(keys[11])), 1);
        portProfile.setIpContrast(Integer.parseInt(props.getProperty(keys[12])), 1);
        
        portProfile.setIpBrightness(Integer.parseInt(props.getProperty(keys[13])), 2);
        portProfile.setIpContrast(Integer.parseInt(props.getProperty(keys[14])), 2);
        
        portProfile.setIpBrightness(Integer.parseInt(props.getProperty(keys[15])), 3);
        portProfile.setIpContrast(Integer.parseInt(props.getProperty(keys[16])), 3);

    }
    
    private KvmConnectionUCTO socketsDiscovery(KvmUnitUCTO kvm, KvmConnectionUCTO kvmConnection) throws ApplicationException
    {
        IpduFacade ipdu = IpduFactory.createIpdu();
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(kvm.getAddress());
        ipduTO.setUser(kvm.getAdminUserName());
        ipduTO.setPassword(kvm.getPasswd());
        ipduTO.setPort(kvmConnection.getAEndPort());
        ipdu.getIpduInformation(ipduTO);

        IpduCascadeTO ipduCascadeTO = (IpduCascadeTO)ipduTO.getIpduCascadeList().get(0);
        String targetType = "";
        
        if(ipduCascadeTO.getOutlets() == 8)
        {
            kvmConnection.setTargetType("avctPm8");
        }
        else
        {
            kvmConnection.setTargetType("avctPm10");
        }        
        
            List ipduConnectionList = new ArrayList();

        Iterator iter = ipduTO.getOutletList().iterator();
        
        while(iter.hasNext())
        {
            OutletTO outletTO = (OutletTO)iter.next();
            KvmConnectionUCTO connection = new KvmConnectionUCTO();
            connection.setClassification("avctConnection");
            connection.setId(outletTO.getOutletNumber() + "");
            connection.setAlias(outletTO.getOutletNumber() + "");
            connection.setAEndPort(kvmConnection.getAEndPort());
            connection.setZEndPort(outletTO.getOutletNumber());
            connection.setZEndLabel("Power");
            connection.setConnectionType("avctPower");
            connection.setStatus("avctOnline");
            ipduConnectionList.add(connection);
            TargetUCTO targetUCTO = new TargetUCTO("avctUnit", kvmConnection.getZEndLabel() + "." +
                    outletTO.getOutletNumber(), "avctOn");
            connection.setTarget(targetUCTO);
        }

        kvmConnection.setConnectionList(ipduConnectionList);

        return kvmConnection;
    }
    
     /* Method to store file content in a map */
    public Map getFileContentIntoMap(String ipAddress, String type) throws ApplicationException
    {
        // KvmdComparator fixes the iteration order that uploadConfiguration later writes. Keys
        // starting with neither "s" nor "p" come first, then station keys, then port keys ordered
        // by port number.
        Map fileContentMap = new TreeMap(new KvmdComparator());
        // The type argument is passed on as the file path to fetch. The download must succeed
        // before the content is read.
        DeviceComm comms = new DeviceComm(ipAddress, type);
        if(comms.download(200000) == false)
        {
            throw new ApplicationException("kvmd.conf download error....");
        }
        InputStream fileContent = comms.getKvmdFileContent();        
        BufferedReader input  = new BufferedReader(
                new InputStreamReader(fileContent));
        try
        {
            int lineSplitLimit = 2;
            String line = null;           
            String[] data = null;
            while( (line = input.readLine()) != null)
            {
                // Only lines whose very first character is "#" count as comments. A "#" after
                // leading spaces is parsed as a key.
                if((line.trim().length() == 0) || (line.startsWith("#")))
                    continue;
                
                //Splitting the line into two strings and condition the strings by triming leading and trailing spaces.
                data = line.trim().split("\\s++", lineSplitLimit);
                // With a limit of 2, the key ends at the first run of whitespace and the value
                // keeps any inner spaces. For example, "s0.cycletime 3 sec" maps "s0.cycletime" to
                // "3 sec". A line with only a key produces one element and is logged instead. A
                // repeated key keeps the value of its last line.
                if(data != null && data.length == lineSplitLimit)
                {                                                   
                    // put the property to map with keys 
                    // remove leading and trailing white spaces from key
                    fileContentMap.put(data[0].trim(), data[1]);
                }
                else
                {
                    log.warning("Can't parse line in kvmd.conf: [" + line + "]");
                }
            }
        }
        catch (IOException e)
        {
            // A read failure becomes an ApplicationException, and the finally block still closes
            // the reader.
            log.severe("Kvmd.conf parse method caused exception");
            throw new ApplicationException("Kvmd.conf parse method caused io exception");
        }
        finally
        {
            try
            {
                input.close();
            }
            catch (IOException e1)
            {
                log.severe("Kvmd.conf parse method unable to close the String Reader");
                throw new ApplicationException("Kvmd.conf parse method unable to close the String Reader");
            }
        }
        return fileContentMap;
    }
    
    /* method to merge KVM config data with file content retreived from the box */ 
    public void mergeObjectDataWithFileContent(Map fileContentMap, KvmUnitUCTO kvmUnit, String infoType)
    {
        // infoType chooses the sections written: "GENERAL", "STATION" or "ALL". "PORT" changes
        // nothing. Values are put even when null, and uploadConfiguration skips null values, so a
        // null setting drops its key from the uploaded file.
        String kvmType = null;
        String prefix = null;
        boolean ipUser = false;
        
        if(kvmUnit.getType().indexOf("NetPlus") >= 0)
        {
            kvmType = "KVMP";
        }
        else
        {
            kvmType = "KVMnet";
        }
        
        /* General settings */
        if ("GENERAL".equals(infoType) ||
                "ALL".equals (infoType) )
        {
            // Only these four unit-wide keys are written here. Facility and RDP port are read by
            // the parser but not written back. DES, viewer port and IP security are written in the
            // station branch.
            fileContentMap.put("conf.authtype",kvmUnit.getPortsAuthType());
            fileContentMap.put("conf.escapeseq",kvmUnit.getEscapeSeq());
            fileContentMap.put("conf.sunmodifier",kvmUnit.getSunModifier());
            fileContentMap.put("conf.directacc",kvmUnit.getDirectAccess());
        }
        
        if ("STATION".equals(infoType) ||
                "ALL".equals (infoType) )
        {
            List stations = kvmUnit.getStationList();
            if(stations != null)
            {
                Iterator it = stations.iterator();
                while(it.hasNext())
                {
                    KvmStationUCTO station = (KvmStationUCTO)it.next();
                    int stationId = station.getStationId();    
                    prefix = "s" + String.valueOf(stationId);

                    // Station 0 and stations 3 to 6 are IP users.
                    if (stationId == 0 || (stationId > 2 && stationId < 7))
                        ipUser = true;
                    else
                        ipUser = false;
                    
                    // Key sequences are skipped for IP users of a KVMP unit.
                    if(!kvmType.equals("KVMP") || !ipUser)
                    {
                        fileContentMap.put(prefix + ".quitseq",station.getQuitSeq());
                        fileContentMap.put(prefix + ".powerseq",station.getPowerSeq());
                        fileContentMap.put(prefix + ".srvsyncseq",station.getSrvSynSeq());
                        fileContentMap.put(prefix + ".videoconfseq",station.getVideoConfSeq());
                        fileContentMap.put(prefix + ".switchnextseq",station.getSwitchNextSeq());
                        fileContentMap.put(prefix + ".switchprevseq",station.getSwitchPrevSeq());
                        fileContentMap.put(prefix + ".portinfoseq",station.getPortInfoSeq());
                    }

                    // Idle timeout and cycle time are written for every station, whatever its
                    // kind.
                    fileContentMap.put(prefix + ".idletimeout",station.getIdleTimeout());
                    fileContentMap.put(prefix + ".cycletime",station.getCycleTime());
                    
                    // Non-IP stations, such as 1 and 2, get their keyboard type and screen saver
                    // time. IP stations instead write the unit-wide conf.des, conf.viewerport and
                    // conf.ipsecurity. Several IP stations write the same three values, so the
                    // repeated puts end with the same result.
                    if(!ipUser)
                    {
                        fileContentMap.put(prefix + ".kbdtype",station.getKbdType());
                        fileContentMap.put(prefix + ".screensavertime",station.getScreenSaverTime());
                    }
                    else if (ipUser)
                    {
                        fileContentMap.put("conf.des",kvmUnit.getDes());
                        fileContentMap.put("conf.viewerport",kvmUnit.getViewPort());
                        fileContentMap.put("conf.ipsecurity",kvmUnit.getIpSecurity());
                    }
                }
            }
        }
        
        if ("PORT".equals(infoType) ||
                "ALL".equals (infoType) )
        {
            // Port settings are not merged here
        }        
    }
    
    /* Overloaded Comparator class to compare KVM port name and 
     * Links */
    public class NumberComparator implements Comparator
    {
        /**
         * Compares two numeric strings by their integer value, for example "9" against "10" gives
         * -1. Non-String arguments compare as equal. A string that is not an integer makes
         * parseInt throw.
         */
        public final int compare(Object first, Object second)
        {
            if (first instanceof String && second instanceof String)
            {
                int ai = Integer.parseInt ((String)first);
                int bi = Integer.parseInt ((String)second);
    
                if (ai == bi) {
                    return 0;
                }
                else
                {
                    if (ai > bi)
                    {
                        return 1;
                    }
                    else                
                    {
                        return -1;
                    }
                }
            }
            else
            {
                return 0;
            }
        }
    }
        
    /* Comparator class for maps/sorting */
    private class KvmdComparator implements Comparator
    {
        public final int compare(Object a, Object b)
        {
            String str1 = (String) a;
            String str2 = (String) b;
            // Equal strings keep 0, which the TreeMap treats as the same key. Only different
            // strings go on to be ranked.
            int result = str1.compareTo(str2);
            
            if(result != 0)
            {
                if(keyRank(str1) != keyRank(str2))
                {
                    // A rank difference orders the groups. For example, a "conf." key against an
                    // "s0." key gives 0 - 1 = -1, so the conf key comes first.
                    result = keyRank(str1) - keyRank(str2);
                }
                else if(str1.startsWith("p") && str2.startsWith("p"))
                {
                    // Both keys must contain a dot. For a "p" key without one, indexOf returns -1
                    // and substring throws.
                    str1 = str1.substring(1, str1.indexOf("."));
                    str2 = str2.substring(1, str2.indexOf("."));
                    if(!str1.equals(str2))
                    {
                        // Compares port numbers numerically, so "p9.alias" sorts before
                        // "p10.alias". Two keys of the same port keep the plain string order from
                        // compareTo.
                        result = Integer.parseInt(str1) - Integer.parseInt(str2);
                    }
                }
            }
            
            return result;
          }

        private int keyRank(String key)
        {
            // Station keys share one rank and fall back to string order, so "s10..." would sort
            // before "s2...".
            return key.startsWith("s") ? 1 : (key.startsWith("p") ? 2 : 0);
        }
    }
     /* method to create a inputStream using data from the merged map and
     * upload that input stream to the unit */
    
    public void uploadConfiguration(Map parsedMap, KvmUnitUCTO kvm) 
        throws IOException
    {
        // Builds the whole file in memory first. Lines follow the map's iteration order, which is
        // the KvmdComparator order when the map came from getFileContentIntoMap.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // OutputStreamWriter without a charset encodes with the platform default.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
        
        try
        {
            Iterator iter = parsedMap.entrySet().iterator();
            Map.Entry entry = null;
            while (iter.hasNext()) 
            {
                entry = (Map.Entry) iter.next();
                // An entry with a null key or value is left out of the file, so the unit loses
                // that setting.
                if(entry.getKey() != null && entry.getValue() != null)
                {
                    writer.write(entry.getKey().toString());
                    writer.write(" ");
                    writer.write(entry.getValue().toString());
                    writer.write("\n");
                }
                // Flushing moves the buffered text into the byte stream. Without a flush before
                // the upload, the last lines could still sit in the writer.
                writer.flush();
            }
           
            // Uploading of configuration
            DeviceComm comms = new DeviceComm(kvm.getAddress(), "/etc/kvmd.conf");
            // Sends the full buffer as the file at /etc/kvmd.conf on the unit's address.
            comms.upload(output, "/etc/kvmd.conf");
        }
        catch(IOException exp)
        {
            log.severe("Failed to upload kvmd.conf due to IO exception.");
            throw exp;
        } 
        catch (Exception e) 
        {
            // Non-IO failures are logged and rethrown as an IOException.
            log.severe("Failed to upload kvmd.conf.");
            // Failures other than IO are logged and rethrown as an IOException with the original
            // as its cause, so callers handle a single exception type.
            throw new IOException("Failed to upload kvmd.conf.", e);
        }
        finally
        {
            // The writer is closed on every path, after the upload has already used the buffer.
            writer.close();
        }
    }
}
