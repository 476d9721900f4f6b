package com.valtarex.alterpath.nmm.onsite.configfile;

import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.configfile.PmdConfigParser;
import com.valtarex.alterpath.common.configfile.PmdRemoteFileManager;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.onsite.resource.OnSiteUnitDAO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteConnectionUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.PmdConfigurationFileTO;
import com.valtarex.alterpath.nmm.pm.to.PortConfigurationSectionTO;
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnSitePslaveConfigParser
{

    private static OnSitePslaveConfigParser parser =null;
    private static final int DEFAULT_TIMEOUT = 230000;
    private static final Logger log = Logger.getLogger(Utils.getClassName());
    private static final int MINIMUM_SPACE = 25;
    private static final int MAX_ALERT_STRINGS = 10;
    private static final String PSLAVE_FILE = "/etc/portslave/pslave.conf";
    private static final String KILL_ALL_ADMIN_SESSIONS_CMD = "sudo /bin/dsviewKillAdmin";
    private static final String RELOAD_CMD = "nohup bash -c \"sudo touch /var/lock/runconf; sudo /bin/runconf; sudo rm -f /var/lock/runconf\" > /dev/null 2>&1 &";
    private static final String DISCOVERY_INFO_ORIGINAL_FILE = "originalFile";
    private static final String DISCOVERY_INFO_UPLOADED_FILE = "uploadedFile";
    private static final String DISCOVERY_INFO_UPLOADED_UNIT = "unitUCTO";
    private static final String DISCOVERY_INFO_PM_MERGED_TARGET_MAP = "pmMergedTargetMap";
    private static final String COMMENT_CHAR = "#";

    private OnSitePslaveConfigParser()
    {
    }

    public static OnSitePslaveConfigParser getInstance()
    {
        if(parser == null)
        {
            synchronized (OnSitePslaveConfigParser.class)
            {
                if(parser == null)
                {
                    log.log(Level.FINEST,
                            "initialize the OnSitePslaveConfigParser class.....");
                    parser = new OnSitePslaveConfigParser();
                }
            }
        }
        return parser;
    }

    public void parseIntoObjectDataStructure(OnSiteUnitUCTO onSite,
                                             boolean getSocketInfo)
            throws ApplicationException
    {
        DeviceComm comms = new DeviceComm(onSite.getAddress());
        parseIntoObjectDataStructure(onSite, comms, getSocketInfo);
        onSite.setComms(comms);
    }

    /**
     * Returns true when a key is related to a port profile field.
     * 
     * @param prefix
     * @param name
     * @return
     */
    private boolean isProfile(String prefix, String name)
    {
        return (name.equals(prefix + ".speed")
                || name.equals(prefix + ".datasize")
                || name.equals(prefix + ".stopbits")
                || name.equals(prefix + ".parity")
                || name.equals(prefix + ".break_sequence")
                || name.equals(prefix + ".dcd") || name.equals(prefix + ".flow")
                || name.equals(prefix + ".alarm")
                || name.equals(prefix + ".DB_mode")
                || name.equals(prefix + ".protocol")
                || name.equals(prefix + ".authtype")
                || name.equals(prefix + ".multiple_sessions")
                || name.equals(prefix + ".sniff_mode")
                || name.equals(prefix + ".admin_users")
                || name.equals(prefix + ".escape_char")
                || name.equals(prefix + ".multiuser_notif")
                || name.equals(prefix + ".idletimeout")
                || name.equals(prefix + ".lf_suppress")
                || name.equals(prefix + ".initchat")
                || name.equals(prefix + ".autoppp")
                || name.equals(prefix + ".pppopt") || name
                    .equals(prefix + ".users"));
    }

    /**
     * Sets a profile field.
     * 
     * @param profileUCTO
     * @param prefix
     * @param name
     * @param val
     */
    private void setProfile(ProfileUCTO profileUCTO, String prefix, String name,
                            String val)
    {
        if(name.equals(prefix + ".speed"))
        {
            profileUCTO.setBaudSpeed(Integer.parseInt(val.trim()));
        }
        else if(name.equals(prefix + ".datasize"))
        {
            profileUCTO.setDatasize(Integer.parseInt(val.trim()));
        }
        else if(name.equals(prefix + ".stopbits"))
        {
            profileUCTO.setStopbits(Integer.parseInt(val.trim()));
        }
        else if(name.equals(prefix + ".parity"))
        {
            profileUCTO.setParity(val);
        }
        else if(name.equals(prefix + ".dcd"))
        {
            profileUCTO.setDcd(Integer.parseInt(val.trim()));
        }
        else if(name.equals(prefix + ".flow"))
        {
            if(val.equals("soft"))
                profileUCTO.setFlow("software");

            else if(val.equals("hard"))
                profileUCTO.setFlow("hardware");
            else
                profileUCTO.setFlow(val);
        }
        else if(name.equals(prefix + ".break_sequence"))
        {
            profileUCTO.setBreakSequence(val);

        }
        else if(name.equals(prefix + ".DB_mode"))
        {
            if("dls".equals(val))
            {
                profileUCTO.setDls(true);
                profileUCTO.setLocalBufferModeEnable(false);                
                profileUCTO.setDataBufferMode("");
            }
            else
            {
                if("cir".equals(val))
                {
                    profileUCTO.setDls(false);
                    profileUCTO.setLocalBufferModeEnable(true);                    
                    profileUCTO.setDataBufferMode("File");
                }
                else if("lin".equals(val))
                {
                    profileUCTO.setDls(false);
                    profileUCTO.setLocalBufferModeEnable(true);                    
                    profileUCTO.setDataBufferMode("Buffer");
                }
            }
        }
        
        else if(name.equals(prefix + ".alarm"))
        {
            int value = Integer.parseInt(val);
            profileUCTO.setAlarm(value);
        }
        // For remaining fields
        else if(name.equals(prefix + ".authtype"))
            profileUCTO.setAuthType(val);
        else if(name.equals(prefix + ".protocol"))
            profileUCTO.setProtocol(val);
        else if(name.equals(prefix + ".multiuser_notif"))
            profileUCTO.setMultiuserNotif(val);
        else if(name.equals(prefix + ".escape_char"))
            profileUCTO.setEscapeChar(val);
        else if(name.equals(prefix + ".admin_users"))
            profileUCTO.setAdminUsers(val);
        else if(name.equals(prefix + ".sniff_mode"))
            profileUCTO.setSniffMode(val);
        else if(name.equals(prefix + ".multiple_sessions"))
            profileUCTO.setMultipleSessions(val);
        else if(name.equals(prefix + ".idletimeout"))
        {
            try{
                profileUCTO.setSessionTimeout(Long.parseLong(val.trim()));
            }
            catch (Exception e){
                log.log(Level.WARNING,"idletimeout parse failed"+val);
            }
            
        }
        else if(name.equals(prefix+".lf_suppress"))
        	profileUCTO.setLinefeedOption(val);
        else if(name.equals(prefix + ".initchat"))
            profileUCTO.setInitChat(val); 
        else if(name.equals(prefix + ".autoppp"))
            profileUCTO.setAutoPpp(val);
        else if(name.equals(prefix + ".pppopt"))
            profileUCTO.setPppOpt(val);
        else if(name.equals(prefix + ".users"))
            profileUCTO.setUsers(val);
    }

    /**
     * Checks if dls is enabled or not. If data_buffering is zero there is no
     * dls no matter what DB_mode is set to.
     * 
     * @param Port_DB_mode
     * @param data_buffering
     * @return
     */
    private boolean isDLSEnable(String Port_DB_mode, String data_buffering)
    {
        return ("dls".equalsIgnoreCase(Port_DB_mode) && (!("0"
                .equals(data_buffering))));
    }

    private String split(String str, boolean firstPart)
    {
        int i = str.indexOf(".");
        if(i != -1)
        {
            if(firstPart)
                return str.substring(0, i);
            return str.substring(i + 1);
        }
        return str;
    }

    private void parseIntoObjectDataStructure(OnSiteUnitUCTO onSite,
                                              DeviceComm comms,
                                              boolean getSocketInfo)
            throws ApplicationException
    {

        log.info("starting download timeout= 200secs....");
        log.info("edit all thd= "+Thread.currentThread());
        if(!comms.download(DEFAULT_TIMEOUT))
        {
            throw new ApplicationException("Download error....",
                "general.communication.errorMessage");
        }
        Map discoveryInfoMap = new HashMap();

        log.info("done...");
        onSite.setMaxPort(comms.getDeviceMaxPort());
        int maxPorts = comms.getDeviceMaxPort();
        Properties props = comms.getDeviceProps();
        Vector ports = new Vector();
        Enumeration propsKeysEnumeration = props.keys();
        // Calculate the main profile to use as default
        ProfileUCTO mainProfile = new ProfileUCTO();
        try
        {
            String ipmode = props.getProperty("conf.dhcp_client");
            String ip = props.getProperty("conf.eth_ip");
            String mask = props.getProperty("conf.eth_mask");
            String authType = props.getProperty("conf.authtype");
            String pppAuthType = props.getProperty("conf.pppauthtype");
            AuthenticationTypeTO authenticationTO = new AuthenticationTypeTO();
            authenticationTO.setAuthenticationType(authType);
            onSite.setAuthenticationType(authenticationTO);
            if(pppAuthType != null)
            {
                AuthenticationTypeTO pppAuthenticationTO = new AuthenticationTypeTO();
                pppAuthenticationTO.setAuthenticationType(pppAuthType);
                onSite.setPPPAuthenticationType(pppAuthenticationTO);
            }
            // Check if the modem port is set
            String externalModemPort = props.getProperty("#DSVIEW MODEM PORT ");
            if(externalModemPort != null)
            {
                onSite.setExternalModemPort(Integer.parseInt(externalModemPort));
            }
            calculateOnSiteIpMode(onSite, ip, mask, ipmode);
            String alertString = props.getProperty("conf.alert_strings");
            AlertTO applianceAlert = getAlertObject(alertString);
            onSite.setApplianceAlertList(applianceAlert);
            // check if the alert is enabled
            String dla_alert = props.getProperty("conf.alert");
            if(dla_alert != null && !"0".equals(dla_alert))
            {
                applianceAlert.setDsviewAlarmEnable(true);
            }
            else
            {
                applianceAlert.setDsviewAlarmEnable(false);
            }
            calculateDLA(props, onSite);
            calculateIdleTimeout(props, onSite);
            calculateBasePort(props, onSite);
            Hashtable ht = new Hashtable();
            while(propsKeysEnumeration.hasMoreElements())
            {
                String name = (String)propsKeysEnumeration.nextElement();
                String val = props.getProperty(name);
                if(isProfile("all", name))
                {
                    setProfile(mainProfile, "all", name, val);
                }
            }
            // Check the main profile
            checkTheMainProfile(mainProfile);
            Enumeration f = props.keys();
            while(f.hasMoreElements())
            {
                String name = (String)f.nextElement();
                String val = props.getProperty(name);
                String prefix = split(name, true);
                if(prefix.equals("conf")
                        || (prefix.startsWith("all")
                                || (!prefix.startsWith("s")
                                && !prefix.startsWith("a"))))
                    continue;
                ProfileUCTO prof = (ProfileUCTO)ht.get(prefix);
                if(prof == null)
                {
                    ports.add(prefix);
                    prof = (ProfileUCTO)mainProfile.clone();
                    ht.put(prefix, prof);
                }
                setProfile(prof, prefix, name, val);
            }
            Enumeration gg = ht.keys();
            while(gg.hasMoreElements())
            {
                String name = (String)gg.nextElement();
                if(name.startsWith("s"))
                {
                    int pp = Integer.parseInt(name.substring(1));
                    if(pp > maxPorts)
                    {
                        ht.remove(name);
                        ports.remove(name);
                    }
                }
            }
            if(ports.size() < onSite.getMaxPort())
            {
                // Some devices only have the fields for some ports registered
                // in the configuration file, add the remaining ports with the
                // main profile.
                for(int i = 1; i <= onSite.getMaxPort(); i++)
                {
                    String port = "s" + i;
                    if(!ports.contains(port))
                    {
                        ports.add(port);
                        ht.put(port, mainProfile.clone());
                    }
                }
            }
            ListIterator portsIterator = ports.listIterator();
            List onSiteConnectionList = onSite.getConnectionList();
            if(onSiteConnectionList == null)
            {

                onSiteConnectionList = new ArrayList();
            }
            Map targetMap = onSite.getTargetMap();
            if(targetMap == null)
            {
                targetMap = new HashMap();
            }
            if(onSite.getMacAddress() == null
                    || onSite.getMacAddress().equals(""))
            {
                onSite.setMacAddress(CommUtils.linuxGetMacAddress(onSite));
            }
            // init the default name
            String defaultName = null;
            if(onSite.getMacAddress() != null
                    && onSite.getMacAddress().trim().length() == 17)
            {
                defaultName = onSite.getMacAddress().trim().substring(9)
                        .replaceAll("\\:", "-");
            }
            else
            {
                throw new ApplicationException(
                        "COULD NOT DETERMINE DEFAULT NAME");
            }
            HashMap pmOutletMap = new HashMap();
            // Save the mainProfile
            onSite.setOnSiteMainProfile(mainProfile);
            // map containing the info for the port dcd status 
            Map dcdMap= null;
            while(portsIterator.hasNext())
            {
                String port = (String)portsIterator.next();
                boolean isDefaultName = false;
                int portnumber = Integer.parseInt(port.substring(1));
                if(port.toLowerCase().startsWith("a"))
                {
                    portnumber *= -1;
                }
                ProfileUCTO portProfile = (ProfileUCTO)ht.get(port);
                String portName = (String)props.get(port + ".alias");
                if(portName == null)
                {
                    String formattedPort = String.valueOf(port.toUpperCase());
                    formattedPort = formattedPort.substring(1);
                    formattedPort = new Formatter().format("%02d",
                                        Integer.valueOf(Integer.parseInt(formattedPort)))
                                        .toString();
                    portName = defaultName + port.substring(0,1).toUpperCase() + formattedPort;
                    isDefaultName = true;
                }
                else
                {
                    try
                    {
                        portName = new String(portName
                                .getBytes("ISO-8859-1"), "UTF-8");
                        portName = portName.trim();
                    }
                    catch(UnsupportedEncodingException uexp)
                    {
                        log.log(Level.SEVERE, "Console name decoding failed", uexp);
                    }
                }
                //We need the default names with the right format in order to use isDefaultName appropriately
                String formattedPort = String.valueOf(port.toUpperCase());
                formattedPort = formattedPort.substring(1);
                formattedPort = new Formatter().format("%02d",
                                    Integer.valueOf(Integer.parseInt(formattedPort)))
                                    .toString();
                formattedPort = (port.substring(0,1) + formattedPort).toUpperCase();
                if( !isDefaultName && portName.equalsIgnoreCase(defaultName + formattedPort) )
                {
                    isDefaultName = true;
                }
                OnSiteConnectionUCTO connection = new OnSiteConnectionUCTO();
                // fills the values
                String physicalPort = (String)props.get(port + ".tty");
                if(physicalPort == null)
                {
                	connection.setPortEnabled(false);
                    physicalPort = "tty" + port.toUpperCase();
                }
                else
                {
                	connection.setPortEnabled(true);
                }
                connection.setId(physicalPort);
                connection.setAEndLabel(port.toUpperCase());
                connection.setAEndPort(portnumber);
                connection.setZEndPort(-1);
                connection.setAlias(portName);
                String db_mode = props.getProperty(port + ".DB_mode");
                if(db_mode == null)
                    db_mode = props.getProperty("all.DB_mode");
                String data_Buffering = props.getProperty(port
                        + ".data_buffering");
                if(data_Buffering == null)
                    data_Buffering = props.getProperty("all.data_buffering","0");
               
				if (isDLSEnable(db_mode, data_Buffering)) {
					portProfile.setDls(true);
				} else {
					if("0".equals(data_Buffering)){
						portProfile.setLocalBufferModeEnable(false);
						portProfile.setDataBufferMode("disabled");
					}
				}
				portProfile.setFileSize(Long.parseLong(data_Buffering));
                connection.setProfile(portProfile);
                // set the onSiteAlertTO to the connection
                String portAlert = props.getProperty(port
                        + ".port_alert_strings");
                connection.setAlertTo(generateAlertTO(portProfile, portAlert));
                if(!("ipdu".equalsIgnoreCase(portProfile.getProtocol())) && !("pm_ng".equalsIgnoreCase(portProfile.getProtocol())))
                {
                    connection.setConnType("Standard");
                    // port is enabled
                    connection.setConnectionType("avctSerial");
                    // verifies that the port number is greater than zero which means it is a serial port
                    // PPP protocol does not allow IPDUs on the port so the status is set to avctOffline
                    if((portnumber > 0)
                    		&& !"ppp".equals(connection.getProfile().getProtocol()))
                    {
                        connection.setStatus("avctOnline");
                    }
                    else
                    {
                    	connection.setStatus("avctOffline");
                    }
                    connection.setClassification("avctConnection");
                    TargetUCTO targ = new TargetUCTO("avctUnit", portName,
                        "avctOn");
                    targ.setIsDefaultName(isDefaultName);
                    targetMap.put(connection, targ);
                    connection.setTarget(targ);
                    onSiteConnectionList.add(connection);
                }
                else
                {
                    connection.setConnType("IPDU");
                    // port is enabled
                    connection.setConnectionType("avctSpc");
                    connection.setStatus("avctOnline");
                    connection.setClassification("avctConnection");
                    // Only discover the PMs when requested
                    if(getSocketInfo)
                    {
                    	// if the port is DCD on and not disabled look for IPDUs
                        if(dcdMap ==null){
                        	// Retrieve the DCD status of the ports from the unit
                        			OnSiteUnitDAO onSiteDAO = new OnSiteUnitDAO();
                        			dcdMap = onSiteDAO.getDCDOnPortMap(onSite);
                        }
                        List ipdusDiscovered = new ArrayList();
                        if(dcdMap!=null && dcdMap.containsKey(String.valueOf(connection.getAEndPort()))&& connection.getPortEnabled())
                        {
                            ipdusDiscovered = discoveryIPDUs(onSite, connection, pmOutletMap, props,ports,defaultName,isDefaultName, true);
                        }
                        int ipduNumber = 1;
                        Iterator iterIPDU = ipdusDiscovered.iterator();
                        while(iterIPDU.hasNext())
                        {
                            connection = (OnSiteConnectionUCTO)iterIPDU.next(); 
                            TargetUCTO targ = new TargetUCTO("avctUnit", portName + (portName.endsWith("-PM") ? "" :"-PM"), "avctOn");
                            // the ID should be "pmsInDaisyChain__SerialPort8__PM1"
                            // where '8' is the port number and '1' is the ipduNumber
                            String pmsInDaisyChain ="pmsInDaisyChain__" +"SerialPort" + portnumber + "__PM" + ipduNumber;
                            connection.setId(pmsInDaisyChain);
                            targ.setName(portName+(portName.endsWith("-PM") ? "" :"-PM") + ipduNumber++);
                            connection.setTarget(targ);
                            targ.setIsDefaultName(isDefaultName);
                            targetMap.put(connection, targ);
                            onSiteConnectionList.add(connection);
                        }
                        
                        if(ipdusDiscovered.size() == 0){
                        	connection.setId("pmsInDaisyChain__SerialPort"+portnumber+"__PM"+1);
                        	connection.setStatus("avctOffline");
                            TargetUCTO targ = new TargetUCTO("avctUnit", portName + (portName.endsWith("-PM") ? "" :"-PM"), "avctOn");
                            targ.setIsDefaultName(isDefaultName);
                            targetMap.put(connection, targ);
                        	connection.setTarget(targ);
                        	onSiteConnectionList.add(connection);
                        }

                        
                    }
                    else
                    {
                        connection.setId("pmsInDaisyChain__SerialPort" + portnumber + "__PM"
                                + 1);
                        TargetUCTO targ = new TargetUCTO("avctUnit", portName+ (portName.endsWith("-PM") ? "" :"-PM"), "avctOn");
                        targ.setIsDefaultName(isDefaultName);
                        targetMap.put(connection, targ);
                        onSiteConnectionList.add(connection);
                    }
                }
                
            }
            
            // Order the connectionList using the a-end port    
            Collections.sort(onSiteConnectionList,new Comparator()
            {
				@Override
				public int compare(Object obj1, Object obj2){
					OnSiteConnectionUCTO connection1 = (OnSiteConnectionUCTO) obj1;
					OnSiteConnectionUCTO connection2 = (OnSiteConnectionUCTO) obj2;
					return (connection1.getAEndPort()-connection2.getAEndPort());
				}
				@Override
				public boolean equals(Object obj){
					return false;
				}
            });
            onSite.setConnectionList(onSiteConnectionList);
            onSite.setTargetMap(targetMap);
            discoveryInfoMap.put(DISCOVERY_INFO_UPLOADED_UNIT, onSite); 
            discoveryInfoMap.put(DISCOVERY_INFO_PM_MERGED_TARGET_MAP, pmOutletMap);
            // We associate the discoveryInfoMap with the OnSiteUnitUCTO object
            onSite.setDiscoveryInfoMap(discoveryInfoMap);
       
        }
        catch(Exception exp)
        {
        	log.log(Level.SEVERE, "Error parsing pslave conf", exp);
        	if(exp instanceof ApplicationException)
        		throw (ApplicationException)exp;
        	throw new ApplicationException(exp);
        }
    }


    /**
     * Populates pmOutletMap with the names of the devices associated to the
     * PM outlets.
     * 
     */
    protected void associateDeviceAndPMOutlets(OnSiteUnitUCTO onSite,IpduTO ipduTO, Map pmOutletMap, Properties props,Vector ports, String defaultName) throws TimeoutException,
            ParseException, IOException, ResourceException{
    	// Without PM_NG the associations are read from the sN.pmoutlet
    	// entries of pslave.conf: outlet ==> port name
    	if (!ipduTO.isPMNG()){
    		if (pmOutletMap.get("ONSITE300")!= null){
    			// pmOutletMap already populated
    			return;
    		}
    		pmOutletMap.put("ONSITE300","");
    		Iterator portsIterator = ports.listIterator();
    		while(portsIterator.hasNext())
	        {
    			String port =(String)portsIterator.next();
    			if(port.startsWith("a"))
    				continue;
    			if(port.startsWith("s"))
    				port = port.substring(1);
    			Integer.parseInt(port);
    			
    			String portName = (String)props.get("s"+port+".alias");
    			if(portName == null)
    			{
    				portName = defaultName + String.valueOf(port);
    			}
    			else
    			{
    				try
    				{
    					portName = new String(portName.getBytes("ISO-8859-1"), "UTF-8");
    					portName = portName.trim();
    				}
    				catch(UnsupportedEncodingException uexp)
    				{
    					log.log(Level.SEVERE, "Console name decoding failed", uexp);
    					throw new ParseException("Unable to determine portName ");
    				}
    			}
    			
    			if(props.get("s"+port+".pmoutlet") != null)
    			{	
    	    		String outletsString = (String)props.get("s"+port+".pmoutlet");
    	    		StringTokenizer st= new StringTokenizer(outletsString);
    	    		while(st.hasMoreTokens()){
    	    			String outlet = st.nextToken();
    	    			pmOutletMap.put(outlet, portName);
    	    		}
    	    		
    			}
    		}
    		
    	}
    	else {
   			if (pmOutletMap.get("PmdGroupConfiguration") != null){
   					return;
   			}
			Map pmOutletMapInitial = new HashMap();
			try{
				pmOutletMapInitial = retrievePMOutletMap(onSite);
			}catch (Throwable t){
                log.warning(
                "Unable to parse /etc/pmdgrp.conf, "+
                "target associations to pm outlets lost");
				
			}
			
			// mark that the pmdgrp.conf was read for the unit
			String res = (String)pmOutletMapInitial.get("PmdGroupConfiguration");
			if (res !=  null) {
				pmOutletMap.put("PmdGroupConfiguration","");
			}
			
    		Iterator it =  pmOutletMapInitial.entrySet().iterator();
    		while (it.hasNext()){
    			Map.Entry entry = (Map.Entry)it.next();
    			String key = (String)entry.getKey();
    			String val = (String)entry.getValue();
    			// if the pdu is mapped to a port like : {'PDUSrAB3','ttyS13'}, map 'PDUSrAB3' to the alias of port s13
    			if (val.indexOf("tty") != -1 ) {
    				String portn = val.substring(val.indexOf('S')+1);
    				pmOutletMap.put(key,(String) props.get("s"+portn+".alias"));
    			}
    		}
    	}
    }

    
    /**
     * Retrieves the outlet map from /etc/pmdgrp.conf when the unit has it.
     * 
     */
    protected Map retrievePMOutletMap(OnSiteUnitUCTO onSite) throws TimeoutException, ParseException, IOException, ResourceException{
        Map configurationFileMap = new HashMap();
        SSHUtils sshUtils = new SSHUtils(onSite.getAddress());
        try {
        	boolean hasPmdConfFile = sshUtils.getSession()
                    .execute("test -f /etc/pmdgrp.conf", 5000L).getCode() == 0;
        	// '/etc/pmdgrp.conf' may not be available if there is no PMD attached 
        	if (hasPmdConfFile) {
        		PmdRemoteFileManager pmdRemoteFileManager= new PmdRemoteFileManager(sshUtils);
                configurationFileMap =pmdRemoteFileManager.retrievePmdGroupFile();
        	}
        }
        finally
        {
        	sshUtils.disconnect();
        }
        return configurationFileMap;
    }
    
    
    /**
     * calculates the base port
     * 
     * @param props
     * @param onSite
     */
    private void calculateBasePort(Properties props, OnSiteUnitUCTO onSite) throws NumberFormatException
    {
        String basePort = props.getProperty("all.socket_port", "7001+");
        if(basePort.endsWith("+"))
        {
            basePort = basePort.substring(0, basePort.length() - 1);
        }
        if(basePort.matches("\\d++"))
        {
            onSite.setBasePort(Integer.parseInt(basePort));
        }
    }

    /**
     * calculates the idle timeout
     * 
     * @param props
     * @param onSite
     */
    private void calculateIdleTimeout(Properties props, OnSiteUnitUCTO onSite)
    {
        String idleTimeOut = props.getProperty("all.idletimeout", "0");
        if(idleTimeOut.matches("\\d++"))
            onSite.setIdleTimeout(idleTimeOut);
        else
// To set the idle timeout value to 0 if its not a Number.
            onSite.setIdleTimeout("0");

    }

    /**
     * @param props
     * @param onSite
     */
    private void calculateDLA(Properties props, OnSiteUnitUCTO onSite)
    {
        String dla = props.getProperty("conf.dla");
        if(dla != null && !"0".equals(dla))
        {
            onSite.setIsDlaEnabled(true);
        }
        else
        {
            onSite.setIsDlaEnabled(false);
        }
    }

    private Map retrieveConfigurationFileMap(OnSiteUnitUCTO onSite)
            throws TimeoutException, ParseException, IOException,
            ResourceException
    {
        Map configurationFileMap = new HashMap();
        SSHUtils sshUtils = new SSHUtils(onSite.getAddress());
        try
        {
            PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(
                    sshUtils);
            configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
        }
        finally
        {
            sshUtils.disconnect();
        }
        return configurationFileMap;
    }

    /**
     * Sets the ip mode of the unit: 0 = static, greater than 0 = dhcp. Without
     * a mode the unit is static when ip and mask are present, otherwise unknown.
     */
    private void calculateOnSiteIpMode(OnSiteUnitUCTO onSite, String ip,
            String mask, String ipmode) throws NumberFormatException
    {
        if(ipmode != null)
        {
            int value = Integer.parseInt(ipmode);
            if(value == 0)
            {
                onSite.setIpMode("static");
                if(ip != null)
                {
                    onSite.setAddress(ip);
                }
                if(mask != null)
                {
                    onSite.setNetMask(mask);
                }
            }
            else if(value > 0)
            {
                onSite.setIpMode("dhcp");
            }
        }
        else if(ip != null && mask != null)
        {
            onSite.setIpMode("static");
            onSite.setAddress(ip);
            onSite.setNetMask(mask);
        }
        else
        {
            onSite.setIpMode("unknown");
        }
    }

    /**
     * To generate the alert object of a port
     * 
     * @param portProfile
     * @param portAlert
     * @return
     */
    private AlertTO generateAlertTO(ProfileUCTO portProfile, String portAlert)
    {
        AlertTO alertTO = getAlertObject(portAlert);
        if(portProfile.getAlarm() == 2 || portProfile.getAlarm() == 1
                || portProfile.getAlarm() == 3)
        {
            alertTO.setDsviewAlarmEnable(true);
        }
        else
        {
            alertTO.setDsviewAlarmEnable(false);
        }
        return alertTO;
    }

    /**
     * Discover the PMs attached to the onSite unit which is a Central Control
     * Server.
     * 
     * Create the objects and also initialize their TOs.
     * 
     * @throws ApplicationException
     */
    public List discoveryIPDUs(OnSiteUnitUCTO onSite,
                                         OnSiteConnectionUCTO onSiteConnectionUCTO, Map pmOutletMap, Properties props,Vector ports,String defaultName,boolean isDefaultName,boolean getOutletAssociation)
            throws ApplicationException
    {
        IpduTO ipduTO = new IpduTO();
        int AEndPort  = onSiteConnectionUCTO.getAEndPort(); 
        ipduTO.setIp(onSite.getAddress());
        ipduTO.setPort(AEndPort);
        Map powerConnectionType = new HashMap();
        powerConnectionType.put("Cyclades", "avctSpc");
        powerConnectionType.put("SPC", "avctSpc");
        powerConnectionType.put("ServerTech", "avctPmd");
        List connectionList = new ArrayList();
        Class dsviewInterface = null;
        try
        {
            IpduFacade ipduFacade = IpduFactory.createIpdu();
            try{
                ipduFacade.getBasicIpduInformation(ipduTO);
                // From everything populate the device targetMap
                if(getOutletAssociation){ 
                	associateDeviceAndPMOutlets(onSite, ipduTO, pmOutletMap, props,ports,defaultName);
                }
            }
            catch(Exception e){
                log.log(Level.WARNING,"Pslave.conf parse: Power device does not found at port "+ ipduTO.getPort(),e);
            }
            List alloutlets = ipduTO.getOutletList();
            if(ipduTO.getIpduCascadeList().size() > 0)
            {
                Iterator iter1 = ipduTO.getIpduCascadeList().iterator();
                int outlets = 0;
                Map targetMap = new HashMap();
                char ipduCharCode = 'A';
                while(iter1.hasNext())
                {
                	// Index outlet
                	int realOutletNumber = 1;
                    IpduCascadeTO ipduCascadeTO = (IpduCascadeTO)iter1
                            .next();
                    OnSiteConnectionUCTO onSiteConnectionUCTOClone = (OnSiteConnectionUCTO)onSiteConnectionUCTO
                            .clone();
                    // set the PM type
                    String powerConnType = ipduCascadeTO.getIpduType();
                    if(powerConnType != null)
                    {
                        onSiteConnectionUCTOClone
                                .setConnectionType((String)powerConnectionType
                                        .get(powerConnType));
                    }
                    dsviewInterface = Class
                            .forName("com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface");
                    // set the correct target type
                    onSiteConnectionUCTOClone
                            .setTargetType(retrieveTargetType(ipduCascadeTO));
                    List ipduConnectionList = new ArrayList();
                    for(int i = 1; i <= ipduCascadeTO.getOutlets(); i++)
                    {
                        OnSiteConnectionUCTO connection = new OnSiteConnectionUCTO();
                        int outletNumber = i + outlets;
                        connection
                                .setClassification("avctConnection");
                        connection.setId("" + outletNumber);
                        connection.setAEndLabel("" + outletNumber);
                        connection.setAEndPort(outletNumber);
                        connection.setZEndLabel(null);
                        connection.setZEndPort(-1);
                        connection.setConnectionType("avctPower");
                        connection.setStatus("avctOnline");
                        ipduConnectionList.add(connection);
                        // outlet from ipdu
                        OutletTO outlet = null;
                        if((outletNumber - 1) < alloutlets.size())
                        {
                            outlet = (OutletTO)alloutlets
                                    .get((outletNumber - 1));
                            connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                            // set power status -- outlet lock, unlock
                            setupPowerStatus(connection, outlet);
                        }
                        String mergedTargetName = null;
	                    if(getOutletAssociation){
	                    	if(pmOutletMap.get("PmdGroupConfiguration") != null ){
	                        		// Map built for the unit through the pmdgrp.conf
	                        	/*match order 
	                             *  outlet name, model.outlet index, port.outlet number
	                        	 */
	                                mergedTargetName = outlet != null ? (String) pmOutletMap.get(outlet.getName()) : null;
	                                if(mergedTargetName == null){
	                                    mergedTargetName = (String) pmOutletMap.get(ipduCascadeTO.getModel() + "." + i);
	                                }
	                                if (mergedTargetName == null){
	                                    mergedTargetName = (String) pmOutletMap.get(onSiteConnectionUCTOClone.getAEndPort() + "." + outletNumber);
	                                }
	                        		
	                        }
	                        else{
	                        		// Map built for the unit through the pslave.conf
	                                mergedTargetName = (String) pmOutletMap.get(onSiteConnectionUCTOClone.getAEndPort() + "." + outletNumber);
								
	                        }
	                    }
                        TargetUCTO targetUCTO;
                        if(mergedTargetName != null){
                            targetUCTO = new TargetUCTO(
                                    "avctUnit", mergedTargetName, "avctOn");
                        }else{
                            targetUCTO = new TargetUCTO(
                                    "avctUnit", null, "avctOn");    
                            String alias = outlet != null ? outlet.getName() : null;
							if (alias == null || alias.trim().length() == 0){
								alias = onSiteConnectionUCTOClone.getAlias()
										+ "." + outletNumber;
								targetUCTO.setIsDefaultName(true);
							} else {
								// A default alias looks like i17A_3: 'i', the port,
								// the unit letter in the chain and the outlet index
								if(ipduCharCode <= '['){
                                    if(alias.equals("i" + AEndPort + Character.toString(ipduCharCode) + "_" + realOutletNumber)){
                                        targetUCTO.setIsDefaultName(true);
                                    }
                                 } else{
                                    if(alias.matches("i" + AEndPort + "\\w+_" + realOutletNumber)){
                                        targetUCTO.setIsDefaultName(true);
                                    }
                                }
								
							}
                            targetUCTO.setName(alias);
                        }
                        connection.setTarget(targetUCTO);
                        // populate the targetMap
                        targetMap.put(connection, targetUCTO);
                        realOutletNumber++;
                    }
                    outlets += ipduCascadeTO.getOutlets();
                    ipduCharCode++;
                    onSiteConnectionUCTOClone
                            .setConnectionList(ipduConnectionList);
                    onSiteConnectionUCTOClone.setTargetMap(targetMap);
                    connectionList.add(onSiteConnectionUCTOClone);
                }
            }
            return connectionList;
        }
        catch(ClassNotFoundException e)
        {
            throw new ApplicationException(e);
        }
        catch(SecurityException e)
        {
            throw new ApplicationException(e);
        }
        
    }

    /**
     * set the power status of the outlet
     * 
     * @param connection
     * @param outlet
     */
    private void setupPowerStatus(OnSiteConnectionUCTO connection,
            OutletTO outlet)
    {
        if(outlet.getTurn() == null){
            connection.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
        }
        else if("on".equalsIgnoreCase(outlet.getTurn())
                && "unlocked".equalsIgnoreCase(outlet.getState()))
        {
            connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
        }
        else if("on".equalsIgnoreCase(outlet.getTurn())
                && "locked".equalsIgnoreCase(outlet.getState()))
        {
            connection.setPowerStatus(NmmConstants.POWER_STATUS_LOCKED_ON);
        }
        else if("off".equalsIgnoreCase(outlet.getTurn())
                && "locked".equalsIgnoreCase(outlet.getState()))
        {
            connection.setPowerStatus(NmmConstants.POWER_STATUS_LOCKED_OFF);
        }
        else
        {
            connection.setPowerStatus(NmmConstants.POWER_STATUS_OFF);
        }
    }

    /**
     * Fills the onsite object and returns the downloaded file content
     * 
     * @param onSite
     *            OnSiteUnitUCTO
     * @return InputStream
     * @throws ApplicationException
     */
    public InputStream getObjectForMergeAndFileContent(OnSiteUnitUCTO onSite)
            throws ApplicationException
    {
        DeviceComm comms = new DeviceComm(onSite.getAddress());
        parseIntoObjectDataStructure(onSite, comms, false);
        return comms.getFileContent();
    }

    /**
     * Merges the port and connection information into the configuration file
     * and uploads it back to the ONSITE unit.
     * 
     * @param stream
     *            InputStream
     * @param filledONSITEObject
     *            OnSiteUnitUCTO
     * @throws ApplicationException
     */
    public void uploadConfiguration(InputStream stream,
                                    OnSiteUnitUCTO filledONSITEObject)
            throws ApplicationException
    {
        SSHUtils sshUtils = new SSHUtils(
                filledONSITEObject.getAddress());
        try
        {
           uploadConfiguration(stream, filledONSITEObject, sshUtils); 
        }
        
        finally
        {
            if(sshUtils != null)
            {
                sshUtils.disconnect();
            }
        }
    }
        
    /**
     * Merges the port and connection information into the configuration file
     * and uploads it back to the ONSITE unit.
     * 
     * @param stream
     *            InputStream
     * @param filledONSITEObject
     *            OnSiteUnitUCTO
     * @param sshUtils
     *            SSHUtils
     * @throws ApplicationException
     */
    private void uploadConfiguration(InputStream stream,
                                    OnSiteUnitUCTO filledONSITEObject,
                                    SSHUtils sshUtils )
            throws ApplicationException
    {

        Map configurationFileMap = new HashMap();
        waitForPreviousRunconf(sshUtils.getSession());
        PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(
                    sshUtils);
        
        try
        {
            configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, Utils.getClassName()
                                         + ": pmdRemoteFileManager.retrieveRemoteFile()", e);
            }
            PmdConfigurationFileTO pmdConfigurationFileTO = null;
            String IpduPortsFromPmdConfFile = null;
            if(configurationFileMap.size() != 0)
            {
                pmdConfigurationFileTO = (PmdConfigurationFileTO)
                        configurationFileMap.get("PmdConfigurationFileTO");
                IpduPortsFromPmdConfFile = pmdConfigurationFileTO.getPortSection();
                Map portsMap = new HashMap();
                pmdConfigurationFileTO.setPorts(portsMap);
            }
        ByteArrayOutputStream outPut = new ByteArrayOutputStream();
        BufferedWriter writer = null;
        writer = new BufferedWriter(new OutputStreamWriter(outPut));
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String newLine = "\n"; // This will hold the newline character
        boolean isDSViewSection = false;

        ListIterator iter = filledONSITEObject.getConnectionList()
                .listIterator();
        try
        {
            stream.reset(); //resets otherwise reading from stream causses issues
            if(filledONSITEObject.getConnectionList().size() == 0
                    || filledONSITEObject.getBasePort() == 0
                    || filledONSITEObject.getConnectionList().size() < filledONSITEObject.getMaxPort())
            {
                throw new ApplicationException("Partial filled ONSITE Object found please pass fully filled ONSITE Object otherwise configuration in DSVIEW section in pslave.conf will be lost.","general.unexpected.errorMessage");
            }
            // Begin writing Dsview schema in Pslave.conf
            // skip the lines between #### DSVIEW START and DSVIEW END
            String line = null;
            while((line = reader.readLine()) != null)
            {
                if(line.indexOf("#### Lines below added by DSVIEW. Please do not edit this section.  ####") >= 0)
                {
                    isDSViewSection = true;
                }
                else if(line.indexOf("#### End of lines added by DSVIEW. Please do not edit this section.  ####") >= 0)
                {
                    isDSViewSection = false;
                }
                // Keep reading the previous Pslave.conf, skipping the
                // port tty lines
                else if(!isDSViewSection
                        && !line.matches("^s[0-9][0-9]?\\.tty.*")
                        && !line.matches("^a[0-9][0-9]?\\.tty.*"))
                {
                    // Writing the lines which user not able to modify
                    writer.write(line);
                    writer.write(newLine);
                }
            }

            writer
                    .write("#### Lines below added by DSVIEW. Please do not edit this section.  ####");
            writer.write(newLine);
            writer.write(newLine);
            lineWriter(writer, "conf.authtype", filledONSITEObject
                    .getAuthenticationType().getAuthenticationType());
            if(filledONSITEObject.getPPPAuthenticationType() != null)
            {
                lineWriter(writer, "conf.pppauthtype", filledONSITEObject
                        .getPPPAuthenticationType().getAuthenticationType());
            }
            if("dhcp".equals(filledONSITEObject.getIpMode()))
            {
                lineWriter(writer, "conf.dhcp_client", "2");
            }
            else if("static".equals(filledONSITEObject.getIpMode()))
            {
                lineWriter(writer, "conf.dhcp_client", "0");
                lineWriter(writer, "conf.eth_ip", filledONSITEObject
                        .getAddress());
                if(filledONSITEObject.getNetMask() != null)
                {
                    lineWriter(writer, "conf.eth_mask", filledONSITEObject
                            .getNetMask());
                }
            }
            if(filledONSITEObject.getIsDlaEnabled())
            {
                lineWriter(writer, "conf.dla", "1024");
            }
            else
            {
                lineWriter(writer, "conf.dla", "0");
            }
            AlertTO alertTo = filledONSITEObject.getApplianceAlertList();
            String confAlertString = getAlertString(alertTo);
            lineWriter(writer, "conf.alert_strings", confAlertString);
            if(alertTo.isDsviewAlarmEnable())
            {
                lineWriter(writer, "conf.alert", "1");
            }
            else
            {
                lineWriter(writer, "conf.alert", "0");
            }
            writer.write(newLine);
            // the base port is taken from the onsite object
            lineWriter(writer, "all.socket_port", filledONSITEObject
                    .getBasePort() + "+");
            lineWriter(writer, "all.idletimeout", filledONSITEObject
                    .getIdleTimeout());
            if (filledONSITEObject.getOnSiteMainProfile() != null && filledONSITEObject.getOnSiteMainProfile().getLinefeedOption() != null
            			&& filledONSITEObject.getOnSiteMainProfile().getLinefeedOption().length() > 0 ){
                lineWriter(writer, "all.lf_suppress", filledONSITEObject.getOnSiteMainProfile().getLinefeedOption());
            }
            // Now we have to write the connection for each port
            // From the connection list get the port number for S<number>
            // check if port number the same as port number more than once
            String portDaisyChain = null;
            // update here the pslave.conf is the modem port for this unit
            if(filledONSITEObject.getExternalModemPort() != 0)
            {
                lineWriter(writer, "#DSVIEW MODEM PORT ", ""
                        + filledONSITEObject.getExternalModemPort());
            }
            while(iter.hasNext())
            {
                writer.write(newLine);
                // Update the connection information
                OnSiteConnectionUCTO connection = (OnSiteConnectionUCTO)iter
                        .next();
                String port = null;
                if(connection.getAEndPort() < 0)
                {
                    port = "a" + Math.abs(connection.getAEndPort());
                }
                else
                {
                    port = "s" + connection.getAEndPort();
                }
                if(port.equals(portDaisyChain))
                    continue; // Skip if already written
                portDaisyChain = port; // continue using the Daisy port number
                ProfileUCTO portProfile = connection.getProfile();
                String keyPrefix = port;
                lineWriter(writer, keyPrefix + ".alias", connection.getAlias());
                if(connection.getPortEnabled()){
                    lineWriter(writer, keyPrefix + ".tty", "tty"
                            + keyPrefix.toUpperCase());
                }else{
                    lineWriter(writer, "#" + keyPrefix +".tty", "tty"
                            + keyPrefix.toUpperCase());
                }
                
                if(portProfile == null)
                {
                    throw new ApplicationException("Partial filled ONSITEConnection Object found please pass fully filled ONSITE Object otherwise configuration DSVIEW section in pslave.conf is lost.","general.unexpected.errorMessage");
                }

                if(portProfile.getAuthType() != null)
                {
                    lineWriter(writer, keyPrefix + ".authtype", portProfile
                            .getAuthType());
                }
                
                if((portProfile.getUsers() !=null) && !(portProfile.getUsers().trim().equals("")))
                {
                	lineWriter(writer, keyPrefix + ".users", portProfile
                			.getUsers());
                }
               
                if(portProfile.getBreakSequence() != null)
                {
                    lineWriter(writer, keyPrefix + ".break_sequence",
                            portProfile.getBreakSequence());
                }
                // check if either DL or LS enabled or not
                if(portProfile.getDls())
                {
                    lineWriter(writer, keyPrefix + ".DB_mode", "dls");
                    lineWriter(writer, keyPrefix + ".data_buffering", "1");
                }
                else
                {
                    if(portProfile.getLocalBufferModeEnable())
                    {
                        if("File".equals(portProfile.getDataBufferMode()))
                        {
                        	lineWriter(writer, keyPrefix + ".DB_mode", "cir");
                        	lineWriter(writer, keyPrefix + ".data_buffering", "" + portProfile.getFileSize());// set the max file size
                        }
                        else if("Buffer".equals(portProfile.getDataBufferMode()))
                        {
                        	lineWriter(writer, keyPrefix + ".DB_mode", "lin");
                        	lineWriter(writer, keyPrefix + ".data_buffering", "" + portProfile.getFileSize());// set the max file size
                        }
                        else
                        {
                        	lineWriter(writer, keyPrefix + ".data_buffering", "" + portProfile.getFileSize());// set the max file size
                        }
                    }
                    else
                    {
                    	lineWriter(writer, keyPrefix + ".data_buffering", "" + portProfile.getFileSize());// set the max file size
                    }
                    
                }
                if(portProfile.getDatasize()>=0)
                {
                    lineWriter(writer, keyPrefix + ".datasize", String
                            .valueOf(portProfile.getDatasize()));
                }

                if(portProfile.getParity() != null)
                {
                    lineWriter(writer, keyPrefix + ".parity", String
                            .valueOf(portProfile.getParity()));
                }
                if(portProfile.getFlow() != null)
                {
                    String value = null;
                    if("software".equalsIgnoreCase(portProfile.getFlow()))
                    {
                        value = "soft";
                    }
                    else if("hardware".equalsIgnoreCase(portProfile.getFlow()))
                    {
                        value = "hard";
                    }
                    else
                    {
                        value = portProfile.getFlow();
                    }
                    lineWriter(writer, keyPrefix + ".flow", value);
                }
                if(portProfile.getDcd()>=0)
                {
                    lineWriter(writer, keyPrefix + ".dcd", String
                            .valueOf(portProfile.getDcd()));
                }
                // if PPP protocol is selected
                // following parameters have to be written in pslave.conf
                if("ppp".equalsIgnoreCase(portProfile.getProtocol()))
                {
                    if(portProfile.getInitChat() != null)
                    {
                        lineWriter(writer, keyPrefix + ".initchat", portProfile
                                .getInitChat());
                    }

                    if(portProfile.getAutoPpp() != null)
                    {
                        lineWriter(writer, keyPrefix + ".autoppp", portProfile
                                .getAutoPpp());
                    }
                    if(portProfile.getPppOpt() != null)
                    {
                        lineWriter(writer, keyPrefix + ".pppopt", portProfile
                                .getPppOpt());
                    }
                }
                
                boolean isIPDU = false;
                // writing values for PM
                // If any Port Profile's protocol filed is PM need to merge
                // additional data.
                if(((portProfile.getProtocol() != null) && ("ipdu".equalsIgnoreCase(portProfile.getProtocol())) )|| "pm_ng".equalsIgnoreCase(portProfile.getProtocol()))
                {
                	isIPDU = true;
                	if(configurationFileMap.size() != 0) {
                		Map portsMap= (HashMap) pmdConfigurationFileTO.getPorts();
                		if(connection.getPortEnabled()){
                			PortConfigurationSectionTO portConfigurationSectionTO = new PortConfigurationSectionTO();
                			portConfigurationSectionTO.setSerialDeviceName("tty"+keyPrefix.toUpperCase());
                			portConfigurationSectionTO.setSpeed("9600");
                			portConfigurationSectionTO.setDataSize("8"); 
                			portConfigurationSectionTO.setParity("none");
                			portConfigurationSectionTO.setStopBits("1");
                			portConfigurationSectionTO.setFlowControl("none");
                			portConfigurationSectionTO.setIpduType("auto");
                			portsMap.put("tty"+keyPrefix.toUpperCase(), portConfigurationSectionTO);
                		}
                		pmdConfigurationFileTO.setPorts(portsMap);
                		lineWriter(writer, keyPrefix + ".protocol", "pm_ng");
                	}
                	else{
                		lineWriter(writer, keyPrefix + ".protocol", "ipdu");
	                    lineWriter(writer, keyPrefix + ".speed", "9600");
	                    lineWriter(writer, keyPrefix + ".stopbits", "1");
	                    lineWriter(writer, keyPrefix + ".pmtype", "cyclades");
               	 	} 
                }
                else if(portProfile.getProtocol() != null)
                {
                    // write the protocol
                    lineWriter(writer, keyPrefix + ".protocol", portProfile
                            .getProtocol());
                }
                if (!isIPDU) {
                	// Do not write out the baud rate and stopbits for PM
	                if (portProfile.getBaudSpeed() > 0){
	                    lineWriter(writer, keyPrefix + ".speed", String
	                            .valueOf(portProfile.getBaudSpeed()));
		                }
	                if (portProfile.getStopbits() > 0){
	                    lineWriter(writer, keyPrefix + ".stopbits", String
	                            .valueOf(portProfile.getStopbits()));
	                }
                }
                // If Port's alert fields modified then write additional data
                // based on the alert strings as well as
                // the profile's alarm field
                if(connection.getAlertTo() != null)
                {
                	lineWriter(writer, keyPrefix+".port_alert_strings", getAlertString(connection.getAlertTo()));
                    if(connection.getAlertTo().isDsviewAlarmEnable())
                    {
                    	lineWriter(writer, keyPrefix + ".alarm", String.valueOf(portProfile.getAlarm() | 2));
                    }
                    else
                    {
                    	lineWriter(writer, keyPrefix + ".alarm", String.valueOf(portProfile.getAlarm() & ~2));
                    }
                }
                // check if the port is a multiple session
                // or single session
                if(portProfile.getMultipleSessions() != null)
                {
                    lineWriter(writer, keyPrefix + ".multiple_sessions",
                            portProfile.getMultipleSessions());
                    if(portProfile.getSniffMode() != null)
                    {
                        lineWriter(writer, keyPrefix + ".sniff_mode",
                                portProfile.getSniffMode());
                    }
                    if(portProfile.getAdminUser() != null)
                    {
                        lineWriter(writer, keyPrefix + ".admin_users",
                                portProfile.getAdminUser());
                    }
                    if(portProfile.getEscapeChar() != null)
                    {
                        lineWriter(writer, keyPrefix + ".escape_char",
                                portProfile.getEscapeChar());
                    }
                    if((portProfile.getMultiuserNotif() != null)){
                        lineWriter(writer, keyPrefix + ".multiuser_notif",
                                portProfile.getMultiuserNotif());
                    }
                }
                else
                // Not a multiple session port but may need to specify sniff
                // mode
                {
	                if(portProfile.getSniffMode() != null)
	                {
	                    lineWriter(writer, keyPrefix + ".sniff_mode",
	                            portProfile.getSniffMode());
	                }
                }
                if (portProfile.getLinefeedOption() !=null && portProfile.getLinefeedOption().length() > 0){
                    lineWriter(writer, keyPrefix + ".lf_suppress",portProfile.getLinefeedOption());
                }
                lineWriter(writer, keyPrefix + ".idletimeout", Long.toString(portProfile.getSessionTimeout()));
            }
            writer
                    .write("#### End of lines added by DSVIEW. Please do not edit this section.  ####");
            writer.write(newLine);
            writer.flush();
            writer.close();
            // place the upload data in pslave.conf file
            DeviceComm comms = new DeviceComm(filledONSITEObject.getAddress());
            comms.upload(outPut, PSLAVE_FILE);
            reLoadConfiguration(sshUtils.getSession());
            //place the upload data in file pmdgrp.conf file
            if (configurationFileMap.size() != 0 && 
            		!IpduPortsFromPmdConfFile.equals(pmdConfigurationFileTO.getPortSection())) {
            	configurationFileMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);
            	PmdConfigParser pmdConfigParser = new PmdConfigParser();
            	ByteArrayOutputStream output = new ByteArrayOutputStream();
                pmdConfigParser.fileWriter(output,configurationFileMap);
                pmdRemoteFileManager.setOutput(output);
                pmdRemoteFileManager.uploadRemoteFile();
            }
            if(filledONSITEObject.getDiscoveryInfoMap() !=null){
            	filledONSITEObject.getDiscoveryInfoMap().put(DISCOVERY_INFO_UPLOADED_UNIT, filledONSITEObject);
            }
        }
        catch(IOException exp)
        {
            log.log(Level.SEVERE, Utils.getClassName()
                    + ": uploadConfiguration method failed due to I/O", exp);
            throw new ApplicationException("uploadConfiguration failed due to I/O",
                    exp, "general.unexpected.errorMessage");
        }
        catch(ApplicationException ae)
        {
            log.log(Level.SEVERE, Utils.getClassName()
                    + ": uploadConfiguration method failed", ae);
            throw ae;
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, Utils.getClassName()
                    + ": uploadConfiguration method failed", e);
            throw new ApplicationException("uploadConfiguration failed",
                    e, "general.unexpected.errorMessage");
        }
    }

    /**
     * Writes a key, padded to 24 characters, and its value in one line
     * 
     * @param out
     *            BufferWriter
     * @param key
     * @param value
     * @throws IOException
     */
    private void lineWriter(BufferedWriter out, String key, String value)
            throws IOException
    {

        // Write each key and value in one line
        out.write(key);
        for(int i = key.length(); i < 24; i++)
        {
            out.write(" ");
        }
        // writes value
        out.write(" ");
        out.write(value);
        out.write("\n");
    }

    /**
     * Read the alerts and write it as a string
     * 
     * @param to
     *            AlertTO
     * @return
     */
    private String getAlertString(AlertTO to)
    {
        if(to != null && to.getAlertList() != null)
        {
            StringBuffer buffer = new StringBuffer();
            ListIterator alertIter = to.getAlertList().listIterator();
            int countEmpty = 0;
            String commas = "";
            while(alertIter.hasNext())
            {
                String data = (String)alertIter.next();
                if(data == null || data.length() == 0)
                {
                    commas += ",";
                    countEmpty++;
                }
                else
                {
                    if(commas.length() != 0)
                        buffer.append(commas);
                    buffer.append("\"").append(data).append("\",");
                    commas = "";
                }
            }
            // return an empty string when there are at least
            // MAX_ALERT_STRINGS empty alerts
            if(countEmpty >= MAX_ALERT_STRINGS)
            {
                return "";
            }
            else
            {
                if(buffer.length() > 0)
                    buffer.deleteCharAt(buffer.length() - 1);
                return buffer.toString();
            }
        }
        return "";
    }

    /**
     * Builds an alert object from the alert strings
     * 
     * @return
     */
    private AlertTO getAlertObject(String data)
    {
        AlertTO alert = new AlertTO();
        List alertStrings = new ArrayList(MAX_ALERT_STRINGS);
        alert.setAlertList(alertStrings);
        if(data == null || data.length() == 0)
        {
            for(int i = 0; i < MAX_ALERT_STRINGS; i++)
            {
                alertStrings.add("");
            }
        }
        else
        {
            try
            {
                data = new String(data.getBytes("ISO-8859-1"), "UTF-8");
            }
            catch(UnsupportedEncodingException uexp)
            {
                log.log(Level.SEVERE, "Alert decoding failed", uexp);
            }
            String alertStrg = "";
            boolean foundQuote = false;
            for(int i = 0; i < data.length(); i++)
            {
                char c = data.charAt(i);
                if(c == ',' && !foundQuote)
                {
                    alertStrings.add(alertStrg);
                    alertStrg = "";
                }
                else
                {
                    if(foundQuote && c == '"')
                    {
                        alertStrings.add(alertStrg);
                        alertStrg = "";
                        i++; // jump a character since we know
                        // (data.charAt(i)
                        // == ',')
                        foundQuote = false;
                    }
                    else
                    {
                        if(c == '"')
                        {
                            alertStrg = "";
                            foundQuote = true;
                        }
                        else
                        {
                            alertStrg += c;
                        }
                    }
                }
            }
            if(alertStrg.length() > 0)
            {
                alertStrings.add(alertStrg);
            }
            // make sure that there are at least 10 alert strings
            if(alertStrings.size() < MAX_ALERT_STRINGS)
            {
                for(int i = alertStrings.size(); i < MAX_ALERT_STRINGS; i++)
                {
                    alertStrings.add("");
                }
            }
        }
        return alert;
    }

    /**
     * Check the main profile that no misssing fields
     * 
     * @param mainprofile
     */
    private void checkTheMainProfile(ProfileUCTO mainprofile)
    {
        // checks for all fields, if values are null add the default value
        if(mainprofile.getBaudSpeed() == 0)
        {
            mainprofile.setBaudSpeed(9600);
        }
        if(mainprofile.getDatasize() == 0)
        {
            mainprofile.setDatasize(8);
        }
        if(mainprofile.getParity() == null)
        {
            mainprofile.setParity("none");
        }
        if(mainprofile.getAuthType() == null)
        {
            mainprofile.setAuthType("none");
        }
        if(mainprofile.getProtocol() == null)
        {
            mainprofile.setProtocol("socket_server");
        }
        if(mainprofile.getBreakSequence() == null)
        {
            mainprofile.setBreakSequence("~break");
        }
        if(mainprofile.getFlow() == null)
        {
            mainprofile.setFlow("none");
        }
        if(mainprofile.getDataBufferMode()==null)
        {
            mainprofile.setDataBufferMode("disabled");
            mainprofile.setLocalBufferModeEnable(false);
            mainprofile.setDls(false);
        }
        if (mainprofile.getLinefeedOption()==null)
        {
        	mainprofile.setLinefeedOption("0");
        }
        
    }

    /**
     * waits for any previous runconf to finish
     * @param sshSession
     */
    private void waitForPreviousRunconf(SSHSession sshSession)
    {
        try
        {
            sshSession.execute("while [ -f /var/lock/runconf ]; do sleep 1; done",
                30000L);
        }
        catch(Exception ex)
        {
            log.log(Level.WARNING,
                "error waiting for the previous runconf to finish", ex);
        }
    }


    private void reLoadConfiguration(SSHSession sshSession)
            throws ApplicationException
    {
        // kill the admin sessions and run runconf in the background
        ExecResponse res=null;
        try
        {
            res = sshSession
                    .execute(KILL_ALL_ADMIN_SESSIONS_CMD + "; " + RELOAD_CMD,
                        230000L);
        }
        catch(Exception e)
        {
            log.log(Level.WARNING, "Error Unable to reload port configuration",
                e);
            throw new ApplicationException(
                    "Unable to reload port configuration", e,
                    "general.reloadfail.errorMessage");
        }
        if(res != null && res.getCode() != 0)
        {
            throw new ApplicationException(
                    "Unable to reload port configuration - " +
                    res.getISO8859_1ErrString() + " - " +
                    res.getISO8859_1OutString(),
                    "general.reloadfail.errorMessage");
        }
    }

    /**
     * Retrieves the correct target type based on the IPDU type (Cyclades,
     * ServerTech, SPC)
     * 
     * @param ipduCascadeTO
     * @return
     */
    private String retrieveTargetType(IpduCascadeTO ipduCascadeTO)
    {
        String targetType = "";
        if("ServerTech".equalsIgnoreCase(ipduCascadeTO.getIpduType()))
        {
            targetType = "avctGenericPmdServerTech";
        }
        else if("SPC".equalsIgnoreCase(ipduCascadeTO.getIpduType()))
        {
            targetType = "avctGenericSpc";
        }
        else if("Cyclades".equalsIgnoreCase(ipduCascadeTO.getIpduType()))
        {
            targetType = "avctPm" + ipduCascadeTO.getOutlets();
        }
        return targetType;
    }

    /**
     * Discover the PMs attached to the onSite unit which is a Central Control
     * Server.
     * 
     * Create the objects and also initialize their TOs.
     * 
     * @throws ApplicationException
     */
    private List discoveryIPDUs(OnSiteUnitUCTO onSite,
                                          OnSiteConnectionUCTO onSiteConnectionUCTO, Map pmOutletMap, boolean isDefaultName)
            throws ApplicationException
    {
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(onSite.getAddress());
        ipduTO.setPort(onSiteConnectionUCTO.getAEndPort());
        Map powerConnectionType = new HashMap();
        powerConnectionType.put("Cyclades", "avctSpc");
        powerConnectionType.put("SPC", "avctSpc");
        powerConnectionType.put("ServerTech", "avctPmd");
        List connectionList = new ArrayList();
        Class dsviewInterface = null;
        try
        {
            IpduFacade ipduFacade = IpduFactory.createIpdu();
            try{
                ipduFacade.getBasicIpduInformation(ipduTO);
            }catch(Exception e){
                log.log(Level.WARNING,"Pslave.conf parse: Power device does not found at port "+ ipduTO.getPort(),e);
            }
            List alloutlets = ipduTO.getOutletList();
            if(ipduTO.getIpduCascadeList().size() > 0)
            {
                Iterator iter1 = ipduTO.getIpduCascadeList().iterator();
                int outlets = 0;
                Map targetMap = new HashMap();
                while(iter1.hasNext())
                {
                    IpduCascadeTO ipduCascadeTO = (IpduCascadeTO)iter1
                            .next();
                    OnSiteConnectionUCTO onSiteConnectionUCTOClone = (OnSiteConnectionUCTO)onSiteConnectionUCTO
                            .clone();
                    // set the PM type
                    String powerConnType = ipduCascadeTO.getIpduType();
                    if(powerConnType != null)
                    {
                        onSiteConnectionUCTOClone
                                .setConnectionType((String)powerConnectionType
                                        .get(powerConnType));
                    }
                    dsviewInterface = Class
                            .forName("com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface");
                    // set the correct target type
                    onSiteConnectionUCTOClone
                            .setTargetType(retrieveTargetType(ipduCascadeTO));
                    List ipduConnectionList = new ArrayList();
                    for(int i = 1; i <= ipduCascadeTO.getOutlets(); i++)
                    {
                        OnSiteConnectionUCTO connection = new OnSiteConnectionUCTO();
                        int outletNumber = i + outlets;
                        connection
                                .setClassification("avctConnection");
                        connection.setId("" + outletNumber);
                        connection.setAEndLabel("" + outletNumber);
                        connection.setAEndPort(outletNumber);
                        connection.setZEndLabel(null);
                        connection.setZEndPort(-1);
                        connection.setConnectionType("avctPower");
                        connection.setStatus("avctOnline");
                        ipduConnectionList.add(connection);
                        // outlet from ipdu
                        OutletTO outlet = null;
                        if((outletNumber - 1) < alloutlets.size())
                        {
                            outlet = (OutletTO)alloutlets
                                    .get((outletNumber - 1));
                            connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                            // set power status -- outlet lock, unlock
                            setupPowerStatus(connection, outlet);
                        }
                        String mergedTargetName = null;
                        if (pmOutletMap != null){
                        	if(pmOutletMap.get("PmdGroupConfiguration") != null ){
                        		// Map built for the unit through the pmdgrp.conf
                        	/*match order 
                             *  outlet name, model.outlet index, port.outlet number
                        	 */
                                mergedTargetName = (String) pmOutletMap.get(outlet.getName());
                                if(mergedTargetName == null){
                                    mergedTargetName = (String) pmOutletMap.get(ipduCascadeTO.getModel() + "." + i);
                                }
                                if (mergedTargetName == null){
                                    mergedTargetName = (String) pmOutletMap.get(onSiteConnectionUCTOClone.getAEndPort() + "." + outletNumber);
                                }
                        		
                        	}else{
                        		// Map built for the unit through the pslave.conf
                                mergedTargetName = (String) pmOutletMap.get(onSiteConnectionUCTOClone.getAEndPort() + "." + outletNumber);
								
                        	}
                        }
                        TargetUCTO targetUCTO;
                        if(mergedTargetName != null){
                            targetUCTO = new TargetUCTO(
                                    "avctUnit", mergedTargetName, "avctOn");
                        }else{
                            targetUCTO = new TargetUCTO(
                                    "avctUnit", onSiteConnectionUCTOClone.getAlias()
                                            + "." + outletNumber,
                                    "avctOn");
                        }
                        targetUCTO.setIsDefaultName(isDefaultName);
                        connection.setTarget(targetUCTO);
                        // populate the targetMap
                        targetMap.put(connection, targetUCTO);
                    }
                    outlets += ipduCascadeTO.getOutlets();
                    onSiteConnectionUCTOClone
                            .setConnectionList(ipduConnectionList);
                    onSiteConnectionUCTOClone.setTargetMap(targetMap);
                    connectionList.add(onSiteConnectionUCTOClone);
                }
            }
            return connectionList;
        }
        catch(ClassNotFoundException e)
        {
            throw new ApplicationException(e);
        }
        catch(SecurityException e)
        {
            throw new ApplicationException(e);
        }
        
    }

	public OnSiteUnitUCTO discoverPMsFromDiscoveryMap(Map discoveryMap) throws ApplicationException{
		Map pmOutletMap =(Map) discoveryMap.get(DISCOVERY_INFO_PM_MERGED_TARGET_MAP);
		OnSiteUnitUCTO onSite = (OnSiteUnitUCTO) discoveryMap.get(DISCOVERY_INFO_UPLOADED_UNIT);
		Map dcdMap= null;
		List connections = onSite.getConnectionList();
		Map targetMap = onSite.getTargetMap();
		List newipduConnection = new ArrayList();
		DeviceComm comms = new DeviceComm(onSite
	                    .getAddress());
	     if(!comms.download(DEFAULT_TIMEOUT))
	        {
	            throw new ApplicationException("Download error....",
	                "general.communication.errorMessage");
	        }
	     
	     Properties props = comms.getDeviceProps();
	     Enumeration f = props.keys();
	     Vector ports = new Vector();
	     while(f.hasMoreElements())
	     {
	            String name = (String)f.nextElement();
	            String prefix = split(name, true);
	            if(prefix.equals("conf"))
	                continue;
	            
	            String port = null;
	            if(prefix.startsWith("s"))
	            {
	                port = prefix.replaceAll("s", "");
	                ports.add(port);
	            }
	     }
		// init the default name
	     String defaultName = null;
	     if ( onSite.getMacAddress() !=null  && onSite.getMacAddress().trim().length() == 17) {
	    	 defaultName = onSite.getMacAddress().trim().substring(9).replaceAll("\\:", "-")+ "P";
	     }else{
	         if(onSite.getName() !=null ) {
	 	    	 try {
				  defaultName = onSite.getName().concat(new String("P".getBytes("UTF-8"))).replaceAll("\\s++","");
	 		 	 } catch (UnsupportedEncodingException e) {
	 		 		 e.printStackTrace();
	 		 	 }  
	         }else{
	        	 defaultName =onSite.getAddress()+"P";
	         }
	     }	     
	     ListIterator iter = connections.listIterator();
		while(iter.hasNext())
        {
			OnSiteConnectionUCTO pmConnection = (OnSiteConnectionUCTO) iter.next();
			ProfileUCTO portProfile = pmConnection.getProfile();
            if(!("ipdu".equalsIgnoreCase(portProfile.getProtocol())) && !("pm_ng".equalsIgnoreCase(portProfile.getProtocol())))
            {
                pmConnection.setConnType("Standard");
                // port is enabled
                pmConnection.setConnectionType("avctSerial");
                    pmConnection.setStatus("avctOnline");
                pmConnection.setClassification("avctConnection");
                String portName = pmConnection.getAlias();
                TargetUCTO targ = new TargetUCTO("avctUnit", portName,
                    "avctOn");
                targ.setIsDefaultName(pmConnection.getTarget().getIsDefaultName());
                targetMap.put(pmConnection, targ);
                newipduConnection.add(pmConnection);
                iter.remove();
                continue;
            }  
            // the PM connection is replaced by the discovered PMs
            iter.remove();
            // if the port is DCD on and not disabled look for IPDUs
            if(dcdMap ==null){
    			OnSiteUnitDAO onSiteDAO = new OnSiteUnitDAO();
    			dcdMap = onSiteDAO.getDCDOnPortMap(onSite);
            }
            List ipdusDiscovered = new ArrayList();
            if(pmConnection.getPortEnabled() && dcdMap!=null && dcdMap.containsKey(String.valueOf(pmConnection.getAEndPort())))
            {
                ipdusDiscovered = discoveryIPDUs(onSite, pmConnection, pmOutletMap, props,ports,defaultName,pmConnection.getTarget().getIsDefaultName(), true);
            }
            int ipduNumber = 1;
            int portnumber = pmConnection.getAEndPort();
            String portName = pmConnection.getAlias();
            Iterator iterIPDU = ipdusDiscovered.iterator();
            while(iterIPDU.hasNext())
            {
                OnSiteConnectionUCTO connection = (OnSiteConnectionUCTO)iterIPDU.next();
                TargetUCTO targ = new TargetUCTO("avctUnit", portName+ (portName.endsWith("-PM") ? "" :"-PM"), "avctOn");
                String pmsInDaisyChain ="pmsInDaisyChain__" +"SerialPort" + portnumber + "__PM" + ipduNumber;
                connection.setId(pmsInDaisyChain);
                targ.setName(portName+(portName.endsWith("-PM") ? "" :"-PM") + ipduNumber++);
                targ.setIsDefaultName(pmConnection.getTarget().getIsDefaultName());
                targetMap.put(connection, targ);
                newipduConnection.add(connection);
            }
            if(ipdusDiscovered.size() == 0){
            	String pmsInDaisyChain = "pmsInDaisyChain__SerialPort"+portnumber+"__PM"+ipduNumber;
            	pmConnection.setId(pmsInDaisyChain);
            	pmConnection.setStatus("avctOffline");
                TargetUCTO targ = new TargetUCTO("avctUnit", portName + (portName.endsWith("-PM") ? "" :"-PM"), "avctOn");
                targ.setIsDefaultName(pmConnection.getTarget().getIsDefaultName());
                targetMap.put(pmConnection, targ);
                newipduConnection.add(pmConnection);
            }
            
        }
        connections.addAll(newipduConnection);
        // Order the connectionList using the a-end port    
        Collections.sort(connections,new Comparator()
        {
			@Override
			public int compare(Object obj1, Object obj2){
				OnSiteConnectionUCTO connection1 = (OnSiteConnectionUCTO) obj1;
				OnSiteConnectionUCTO connection2 = (OnSiteConnectionUCTO) obj2;
				return (connection1.getAEndPort()-connection2.getAEndPort());
			}
			@Override
			public boolean equals(Object obj){
				return false;
			}
        });
        return onSite;
	}
}
