package com.valtarex.alterpath.nmm.acs.configfile;

import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.configfile.PmdConfigParser;
import com.valtarex.alterpath.common.configfile.PmdRemoteFileManager;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.resource.AcsUnitDAO;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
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
import java.nio.charset.Charset;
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
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AcsPslaveConfigParser
{
    private static AcsPslaveConfigParser parser = null;
    private static final int DEFAULT_TIMEOUT = 230000;
    private static final Logger log = Logger.getLogger(Utils.getClassName());
    private static final int MINIMUM_SPACE = 25;
    private static final int MAX_ALERT_STRINGS = 10;
    private static final String PSLAVE_FILE = "/etc/portslave/pslave.conf";
    private static final String KILL_ALL_ADMIN_SESSIONS_CMD = "sudo /bin/dsviewKillAdmin";
    private static final String RELOAD_PSLAVE = "sudo /bin/signal_ras hup";
    private static final String RELOAD_PMD = "sudo /bin/daemon.sh restart PMD";
    private static final String DISCOVERY_INFO_ORIGINAL_FILE = "originalFile";
    private static final String DISCOVERY_INFO_UPLOADED_FILE = "uploadedFile";
    private static final String DISCOVERY_INFO_UPLOADED_UNIT = "unitUCTO";
    private static final String DISCOVERY_INFO_PM_MERGED_TARGET_MAP = "pmMergedTargetMap";

    private AcsPslaveConfigParser()
    {

    }

    public static AcsPslaveConfigParser getInstance()
    {
        if (parser == null)
        {
            synchronized (AcsPslaveConfigParser.class)
            {
                if (parser == null)
                {
                    log
                            .log(Level.FINEST,
                                    "initialize the AcsPslaveConfigParser class.....");
                    parser = new AcsPslaveConfigParser();
                }
            }
        }
        return parser;
    }

    public void parseIntoObjectDataStructure(AcsUnitUCTO acs, boolean getSocketInfo)
            throws ApplicationException
    {
        DeviceComm comms = new DeviceComm(acs.getAddress(), acs.getControllerMap());
        parseIntoObjectDataStructure(acs, comms, getSocketInfo);

    }

    private boolean isProfile(String prefix, String name)
    {
        return (name.equals(prefix + ".speed")) || (name.equals(prefix + ".datasize"))
                || (name.equals(prefix + ".stopbits")) || (name.equals(prefix + ".parity"))
                || (name.equals(prefix + ".break_sequence"))
                || (name.equals(prefix + ".dcd")) || (name.equals(prefix + ".flow"))
                || (name.equals(prefix + ".alarm"))
                || (name.equals(prefix + ".DB_mode"))
                || (name.equals(prefix + ".protocol"))
                || (name.equals(prefix + ".authtype"))
                || (name.equals(prefix + ".multiple_sessions"))
                || (name.equals(prefix + ".sniff_mode"))
                || (name.equals(prefix + ".admin_users"))
                || (name.equals(prefix + ".escape_char"))
                || (name.equals(prefix + ".multiuser_notif"))
                || (name.equals(prefix + ".idletimeout"))
                || (name.equals(prefix + ".lf_suppress"))
                || (name.equals(prefix + ".syslog_buffering"))
                || (name.equals(prefix + ".syslog_sess"))
                || (name.equals(prefix + ".initchat"))
                || (name.equals(prefix + ".autoppp")) || (name.equals(prefix + ".pppopt"));

    }

    private void setProfile(ProfileUCTO profileUCTO, String prefix, String name,
            String val)
    {
        if (name.equals(prefix + ".speed"))
        {
            profileUCTO.setBaudSpeed(Integer.parseInt(val.trim()));
        }
        else if (name.equals(prefix + ".datasize"))
        {
            profileUCTO.setDatasize(Integer.parseInt(val.trim()));
        }
        else if (name.equals(prefix + ".stopbits"))
        {
            profileUCTO.setStopbits(Integer.parseInt(val.trim()));
        }
        else if (name.equals(prefix + ".parity"))
        {
            profileUCTO.setParity(val);
        }
        else if (name.equals(prefix + ".dcd"))
        {
            profileUCTO.setDcd(Integer.parseInt(val.trim()));
        }
        else if (name.equals(prefix + ".flow"))
        {
            if (val.equals("soft"))
            {
                profileUCTO.setFlow("software");
            }
            else if (val.equals("hard"))
            {
                profileUCTO.setFlow("hardware");
            }
            else
            {
                profileUCTO.setFlow(val);
            }
        }
        else if (name.equals(prefix + ".break_sequence"))
        {
            profileUCTO.setBreakSequence(val);
        }
        else if (name.equals(prefix + ".DB_mode"))
        {
            if ("dls".equals(val))
            {
                profileUCTO.setDls(true);
                profileUCTO.setLocalBufferModeEnable(false);
                profileUCTO.setDataBufferMode("");
            }
            else if ("cir".equals(val))
            {
                profileUCTO.setDls(false);
                profileUCTO.setLocalBufferModeEnable(true);
                profileUCTO.setDataBufferMode("File");
            }
            else if ("lin".equals(val))
            {
                profileUCTO.setDls(false);
                profileUCTO.setLocalBufferModeEnable(true);
                profileUCTO.setDataBufferMode("Buffer");
            }
        }
        else if (name.equals(prefix + ".alarm"))
        {
            int value = Integer.parseInt(val);
            profileUCTO.setAlarm(value);
        }
        else if (name.equals(prefix + ".authtype"))
        {
            profileUCTO.setAuthType(val);
        }
        else if (name.equals(prefix + ".protocol"))
        {
            profileUCTO.setProtocol(val);
        }
        else if (name.equals(prefix + ".multiuser_notif"))
        {
            profileUCTO.setMultiuserNotif(val);
        }
        else if (name.equals(prefix + ".escape_char"))
        {
            profileUCTO.setEscapeChar(val);
        }
        else if (name.equals(prefix + ".admin_users"))
        {
            profileUCTO.setAdminUsers(val);
        }
        else if (name.equals(prefix + ".sniff_mode"))
        {
            profileUCTO.setSniffMode(val);
        }
        else if (name.equals(prefix + ".multiple_sessions"))
        {
            profileUCTO.setMultipleSessions(val);
        }
        else if (name.equals(prefix + ".idletimeout"))
        {
            try
            {
                profileUCTO.setSessionTimeout(Long.parseLong(val.trim()));
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "idletimeout parse failed" + val);
            }
        }
        else if (name.equals(prefix + ".lf_suppress"))
        {
            profileUCTO.setLinefeedOption(val);
        }
        else if (name.equals(prefix + ".initchat"))
        {
            profileUCTO.setInitChat(val);
        }
        else if (name.equals(prefix + ".autoppp"))
        {
            profileUCTO.setAutoPpp(val);
        }
        else if (name.equals(prefix + ".pppopt"))
        {
            profileUCTO.setPppOpt(val);
        }
        else if (name.equals(prefix + "autodiscovery"))
        {
            profileUCTO.setHostDiscovery(val);
        }
        else if (name.equals(prefix + "autodiscovery_timeout"))
        {
            profileUCTO.setHostDiscoveryTimeout(val);
        }
    }

    private boolean isDLSEnable(String Port_DB_mode, String data_buffering)
    {
        return (("dls".equalsIgnoreCase(Port_DB_mode) && !"0".equals(data_buffering)));
    }

    private String split(String str, boolean firstPart)
    {
        int i = str.indexOf(".");
        if (i != -1)
        {
            if (firstPart)
            {
                return str.substring(0, i);
            }
            return str.substring(i + 1);
        }
        return str;
    }

    /*
     * parseIntoObjectDataStructure - downloads pslave.conf and fills the unit object
     * with its profiles, connections and targets.
     */
    private void parseIntoObjectDataStructure(AcsUnitUCTO acs, DeviceComm comms,
            boolean getSocketInfo) throws ApplicationException
    {
        if (!comms.download(DEFAULT_TIMEOUT))
        {
            throw new ApplicationException("Download error....",
                    "general.communication.errorMessage");
        }

        Map discoveryInfoMap = new HashMap();
        acs.setMaxPort(comms.getDeviceMaxPort());
        int maxPorts = comms.getDeviceMaxPort();
        Properties props = comms.getDeviceProps();
        Vector ports = new Vector();
        Enumeration propsKeysEnumeration = props.keys();
        ProfileUCTO mainProfile = new ProfileUCTO();
        try
        {

            Map pmdConfigurationFileMap = new HashMap();
            Map portsMap = new HashMap();
            pmdConfigurationFileMap = comms.getIpduConfigurationFileMap();
            PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) pmdConfigurationFileMap
                    .get("PmdConfigurationFileTO");
            if (pmdConfigurationFileTO != null && pmdConfigurationFileTO.getPorts() != null)
            {
                portsMap = pmdConfigurationFileTO.getPorts();
            }

            props.getProperty("conf.dhcp_client");
            String ip = props.getProperty("conf.eth_ip");
            String mask = props.getProperty("conf.eth_mask");
            String authType = props.getProperty("conf.authtype");
            String pppAuthType = props.getProperty("conf.pppauthtype");
            String hostProbe = props.getProperty("conf.autodiscovery_probe_str");
            String hostAnswer = props.getProperty("conf.autodiscovery_answer_str");
            String dbFacility = props.getProperty("conf.DB_facility");

            AuthenticationTypeTO authenticationTO = new AuthenticationTypeTO();
            authenticationTO.setAuthenticationType(authType);
            acs.setAuthenticationType(authenticationTO);
            if (pppAuthType != null)
            {
                AuthenticationTypeTO pppAuthenticationTO = new AuthenticationTypeTO();
                pppAuthenticationTO.setAuthenticationType(pppAuthType);
                acs.setPPPAuthenticationType(pppAuthenticationTO);
            }

            String externalModemPort = props.getProperty("#DSVIEW MODEM PORT ");
            if (externalModemPort != null)
            {
                acs.setExternalModemPort(Integer.parseInt(externalModemPort));
            }

            String alertString = props.getProperty("conf.alert_strings");
            AlertTO applianceAlert = getAlertObject(alertString);
            acs.setApplianceAlertList(applianceAlert);
            String dla_alert = props.getProperty("conf.alert");
            // set dsview alert to true or false
            if (dla_alert != null && !"0".equals(dla_alert))
                applianceAlert.setDsviewAlarmEnable(true);
            else
                applianceAlert.setDsviewAlarmEnable(false);

            // set DLA yes or no
            calculateDLA(props, acs);
            // set idle timeout
            calculateIdleTimeout(props, acs);
            // base port
            calculateBasePort(props, acs);

            Hashtable ht = new Hashtable();
            Vector enabledPorts = new Vector();
            // all profile mode.

            while (propsKeysEnumeration.hasMoreElements())
            {
                String name = (String) propsKeysEnumeration.nextElement();
                String val = props.getProperty(name);

                if (isProfile("all", name))
                {
                    setProfile(mainProfile, "all", name, val);
                }
            }

            // check every thing
            checkTheMainProfile(mainProfile);
            if (hostAnswer != null)
            {
                // update hostAnswer
                mainProfile.setHostAnswer(hostAnswer);
            }
            if (hostProbe != null)
            {
                // update hostProbe
                mainProfile.setHostProbe(hostProbe);
            }
            acs.setDbFacility(dbFacility);
            Enumeration f = props.keys();

            while (f.hasMoreElements())
            {
                String name = (String) f.nextElement();
                String val = props.getProperty(name);
                String prefix = split(name, true);
                if (prefix.equals("conf"))
                    continue;
                String port = null;

                if (prefix.startsWith("s"))
                {
                    port = prefix.replaceAll("s", "");
                    if (ht.get(port) == null)
                    {
                        ports.add(port);
                        // start from the "all" profile
                        ProfileUCTO profileUCTO = (ProfileUCTO) mainProfile.clone();
                        verifyIpduProtocol(profileUCTO, port, portsMap);
                        ht.put(port, profileUCTO);
                    }
                    enabledPorts.add(port);
                }
                if (isProfile(prefix, name) && !prefix.equals("all"))
                {
                    port = prefix.replaceAll("s", "");
                    ProfileUCTO prof = (ProfileUCTO) ht.get(port);
                    if (prof == null)
                    {
                        ports.add(port);
                        prof = (ProfileUCTO) mainProfile.clone();
                        ht.put(port, prof);
                    }
                    setProfile(prof, prefix, name, val);
                }
            }

            // remove ports above the device's port count
            Enumeration gg = ht.keys();
            while (gg.hasMoreElements())
            {
                String name = (String) gg.nextElement();
                int pp = Integer.parseInt(name);
                if (pp > maxPorts)
                {
                    ht.remove(name);
                    ports.remove(name);
                }
            }

            // ALL ports.

            if (ports.size() < acs.getMaxPort())
            {
                for (int i = 1; i <= acs.getMaxPort(); i++)
                {
                    String port = i + "";
                    if (!ports.contains(port))
                    {
                        ports.add(port);
                        ht.put(port, mainProfile.clone());
                    }
                }
            }

            ListIterator portsIterator = ports.listIterator();
            List acsConnectionList = new ArrayList();
            Map targetMap = new HashMap();
            String defaultName = null;

            if (acs.getMacAddress() != null && acs.getMacAddress().trim().length() == 17)
                defaultName = acs.getMacAddress().trim().substring(9).replaceAll("\\:", "-")
                        + "P";
            else if (acs.getName() != null)
                defaultName = (acs.getName().concat(new String("P".getBytes("UTF-8"))))
                        .replaceAll("\\s++", "");
            else
                defaultName = acs.getAddress() + "P";

            HashMap pmOutletMap = new HashMap();
            acs.setAcsMainProfile(mainProfile);
            Map dcdMap = null;
            List<Map<String, String>> pdus = null;
            Map allOutlets = null;
            boolean pmSummarySupported = Utils.isMinimumVersion(acs.getFirmwareVersion(),
                    "3.3.0");

            while (portsIterator.hasNext())
            {

                String port = (String) portsIterator.next();
                boolean isDefaultName = false;
                int portnumber = Integer.parseInt(port);
                ProfileUCTO portProfile = (ProfileUCTO) ht.get(port);

                {
                    String portName = (String) props.get("s" + port + ".alias");
                    if (portName == null)
                    {
                        portName = defaultName + String.format("%02d", portnumber);
                        isDefaultName = true;
                    }
                    else
                    {
                        try
                        {
                            portName = new String(portName.getBytes("ISO-8859-1"),
                                    "UTF-8");
                            portName = portName.trim();
                        }
                        catch (UnsupportedEncodingException uexp)
                        {
                            log.log(Level.SEVERE, "Console name decoding failed", uexp);
                        }
                    }

                    if (isDefaultName == false
                            && portName.equalsIgnoreCase(defaultName
                                    + String.format("%02d", portnumber)))
                    {
                        isDefaultName = true;
                    }

                    String termType = (String) props.get("s" + port + ".term");
                    String ems = (String) props.get("s" + port + ".web_WinEMS");
                    String xmlMonitor = (String) props.get("s" + port + ".xml_monitor");
                    if (termType != null)
                    {
                        portProfile.setTermType(termType);
                    }
                    if (ems != null)
                    {
                        portProfile.setEms(ems);
                    }
                    if (xmlMonitor != null)
                    {
                        portProfile.setXmlMonitor(xmlMonitor);
                    }

                    String autoDiscovery = (String) props.get("s" + port
                            + ".autodiscovery");
                    String autoDiscoveryTimeout = (String) props.get("s" + port
                            + ".autodiscovery_timeout");
                    if (autoDiscovery != null)
                    {
                        portProfile.setHostDiscovery((String) props.get("s" + port
                                + ".autodiscovery"));
                    }
                    if (autoDiscoveryTimeout != null)
                    {
                        portProfile.setHostDiscoveryTimeout((String) props.get("s" + port
                                + ".autodiscovery_timeout"));
                    }

                    // Lets get the tty port.
                    AcsConnectionUCTO connection = new AcsConnectionUCTO();

                    String physicalPort = (String) props.get("s" + port + ".tty");
                    if (physicalPort == null)
                    {
                        connection.setPortEnabled(false);
                        physicalPort = "ttyS" + port;
                    }
                    else
                    {
                        connection.setPortEnabled(true);
                    }
                    connection.setId(physicalPort);

                    connection.setAEndLabel(portnumber + "");
                    connection.setAEndPort(portnumber);
                    connection.setZEndPort(-1);

                    connection.setAlias(portName);
                    // data_buffer_mode doesn't exist so we need to do the
                    // following in order to get the file size accordinly
                    String db_mode = props.getProperty("s" + port + ".DB_mode");

                    if (db_mode == null)
                        db_mode = props.getProperty("all.DB_mode");

                    String data_Buffering = props.getProperty("s" + port
                            + ".data_buffering");

                    if (data_Buffering == null)
                        data_Buffering = props.getProperty("all.data_buffering", "0");

                    if (isDLSEnable(db_mode, data_Buffering))
                    {
                        portProfile.setDls(true);
                    }
                    else if ("0".equals(data_Buffering))
                    {
                        portProfile.setLocalBufferModeEnable(false);
                        portProfile.setDataBufferMode("disabled");
                    }
                    portProfile.setFileSize(Long.parseLong(data_Buffering));
                    String syslogBuffering = props.getProperty("s" + port
                            + ".syslog_buffering");
                    if (syslogBuffering == null)
                        syslogBuffering = props.getProperty("all.syslog_buffering", "0");
                    portProfile.setSyslogBuffering(Long.parseLong(syslogBuffering));

                    String syslogSession = props.getProperty("s" + port + ".syslog_sess");
                    if (syslogSession == null)
                        syslogSession = props.getProperty("all.syslog_sess", "0");
                    portProfile.setSyslogSession(Integer.parseInt(syslogSession));

                    connection.setProfile(portProfile);
                    // Now do the alert strings...
                    String portAlert = props.getProperty("s" + port
                            + ".port_alert_strings");
                    connection.setAlertTo(generateAlertTO(portProfile, portAlert));

                    if ((!"ipdu".equalsIgnoreCase(portProfile.getProtocol()))
                            && (!"pm_ng".equalsIgnoreCase(portProfile.getProtocol())))
                    {
                        connection.setConnType("Standard");
                        connection
                                .setConnectionType("avctSerial");

                        connection
                                .setStatus("avctOnline");
                        connection
                                .setClassification("avctConnection");
                        {
                            TargetUCTO targ = new TargetUCTO(
                                    "avctUnit",
                                    portName,
                                    "avctOn");
                            targ.setIsDefaultName(isDefaultName);
                            connection.setTarget(targ);
                            targetMap.put(connection, targ);
                            acsConnectionList.add(connection);
                        }
                    }
                    else
                    {
                        // Let's get it from the discoveryIPDUs..
                        connection.setConnType("IPDU");
                        connection
                                .setConnectionType("avctSpc");
                        connection
                                .setStatus("avctOnline");
                        connection
                                .setClassification("avctConnection");
                        {
                            PortConfigurationSectionTO portConfigurationSectionTO = (PortConfigurationSectionTO) portsMap
                                    .get("ttyS" + port);
                            if (portConfigurationSectionTO != null)
                            {
                                portProfile.setPollrate(portConfigurationSectionTO
                                        .getPollrate());
                            }

                            if (getSocketInfo == true)
                            {

                                if (pmSummarySupported && pdus == null)
                                {
                                    // Let's do it just once.
                                    pdus = getPdus(acs);

                                    if (pdus != null && pdus.size() != 0)
                                    {
                                        // If the PDUs were not unlicensed or offline
                                        Iterator<Map<String, String>> iter = pdus
                                                .listIterator();
                                        while (iter.hasNext())
                                        {
                                            Map pdu = (Map) iter.next();
                                            String status = (String) pdu.get("status");
                                            if ("unlicensed".equals(status)
                                                    || "offline".equals(status))
                                                iter.remove(); // eliminate unlicensed
                                                               // and offline
                                        }

                                        if (pdus.size() != 0)
                                        {
                                            // fetched once here instead of per pdu connection
                                            allOutlets = getAllOutlets(acs);

                                            associateDeviceAndPMOutlets(acs, true,
                                                    pmOutletMap, props, ports, defaultName);
                                        }
                                    }

                                }

                                List connections = null;
                                List ipdusDiscovered = new ArrayList();

                                if (pmSummarySupported)
                                {
                                    connections = getPduConnections(acs, connection, port,
                                            portName, targetMap, pdus, allOutlets,
                                            pmOutletMap);

                                    acsConnectionList.addAll(connections);
                                    continue;
                                }

                                // This is for firmware less than 3.3
                                if (dcdMap == null)
                                {
                                    AcsUnitDAO acsDAO = new AcsUnitDAO();
                                    dcdMap = acsDAO.getDCDOnPortMap(acs);
                                }

                                if (dcdMap != null && dcdMap.containsKey(port)
                                        && connection.getPortEnabled() == true)
                                    ipdusDiscovered = discoveryIPDUs(acs, connection,
                                            pmOutletMap, props, ports, defaultName,
                                            isDefaultName, true);

                                int ipduNumber = 1;
                                Iterator iterIPDU = ipdusDiscovered.iterator();

                                while (iterIPDU.hasNext())
                                {
                                    connection = (AcsConnectionUCTO) iterIPDU.next();
                                    TargetUCTO targ = new TargetUCTO(
                                            "avctUnit",
                                            portName
                                                    + ((portName.endsWith("-PM")) ? ""
                                                            : "-PM"),
                                            "avctOn");

                                    String pmsInDaisyChain = "pmsInDaisyChain__SerialPort"
                                            + portnumber + "__PM" + ipduNumber;
                                    connection.setId(pmsInDaisyChain);

                                    targ.setName(portName
                                            + ((portName.endsWith("-PM")) ? "" : "-PM")
                                            + ipduNumber++);
                                    connection.setTarget(targ);
                                    targ.setIsDefaultName(isDefaultName);
                                    targetMap.put(connection, targ);
                                    acsConnectionList.add(connection);
                                }

                                if (ipdusDiscovered.size() == 0)
                                {
                                    connection.setId("pmsInDaisyChain__SerialPort"
                                            + portnumber + "__" + "PM1");
                                    connection
                                            .setStatus("avctOffline");

                                    TargetUCTO targ = new TargetUCTO(
                                            "avctUnit",
                                            portName
                                                    + ((portName.endsWith("-PM")) ? ""
                                                            : "-PM"),
                                            "avctOn");
                                    targ.setIsDefaultName(isDefaultName);
                                    targetMap.put(connection, targ);
                                    connection.setTarget(targ);
                                    acsConnectionList.add(connection);

                                }

                            }
                            else
                            {
                                connection.setId("pmsInDaisyChain__SerialPort"
                                        + portnumber + "__" + "PM1");
                                TargetUCTO targ = new TargetUCTO(
                                        "avctUnit",
                                        portName
                                                + ((portName.endsWith("-PM")) ? ""
                                                        : "-PM"),
                                        "avctOn");
                                targ.setIsDefaultName(isDefaultName);
                                connection.setTarget(targ);
                                targetMap.put(connection, targ);
                                acsConnectionList.add(connection);

                            }
                        }

                    }

                }
            }

            Collections.sort(acsConnectionList, new Comparator()
            {
                public int compare(Object obj1, Object obj2)
                {
                    AcsConnectionUCTO connection1 = (AcsConnectionUCTO) obj1;
                    AcsConnectionUCTO connection2 = (AcsConnectionUCTO) obj2;
                    return connection1.getAEndPort() - connection2.getAEndPort();
                }

                public boolean equals(Object obj)
                {
                    return false;
                }
            });
            acs.setConnectionList(acsConnectionList);
            acs.setTargetMap(targetMap);
            discoveryInfoMap.put(DISCOVERY_INFO_UPLOADED_UNIT, acs);
            discoveryInfoMap.put(DISCOVERY_INFO_PM_MERGED_TARGET_MAP, pmOutletMap);
            acs.setDiscoveryInfoMap(discoveryInfoMap);
        }
        catch (Exception exp)
        {
            log.log(Level.SEVERE, "Error parsing pslave conf", exp);
            throw new ApplicationException("Error parsing pslave conf", exp,
                    "general.unexpected.errorMessage");
        }
    }

    private List getPdus(AcsUnitUCTO acs) throws ApplicationException
    {
        IpduCommandHelper ich = null;
        List<Map<String, String>> pdusSummary = null;

        try
        {
            ich = new IpduCommandHelper(acs.getAddress(), acs.getControllerMap());
            pdusSummary = ich.getPdusInfo();
        }
        finally
        {
            if (ich != null)
            {
                ich.close();
            }
        }
        return pdusSummary;
    }

    private List getOutlets(AcsUnitUCTO acs, String pduId) throws ApplicationException
    {
        IpduCommandHelper ich = null;
        List<Map<String, String>> outletsSummary = null;

        try
        {
            ich = new IpduCommandHelper(acs.getAddress(), acs.getControllerMap());
            outletsSummary = ich.getOutletsInfo(pduId);
        }
        finally
        {
            if (ich != null)
            {
                ich.close();
            }
        }
        return outletsSummary;
    }

    private Map getAllOutlets(AcsUnitUCTO acs) throws ApplicationException
    {
        IpduCommandHelper ich = null;
        Map allOutlets = null;

        try
        {
            ich = new IpduCommandHelper(acs.getAddress(), acs.getControllerMap());
            allOutlets = ich.getAllOutlets();
        }
        finally
        {
            if (ich != null)
            {
                ich.close();
            }
        }
        return allOutlets;
    }

    private String getPduConnectionType(String vendor)
    {
        if ("ServerTech".equals(vendor))
            return "avctPmd";

        // else SPC
        return "avctSpc";
    }

    private List getPduConnections(AcsUnitUCTO acs, AcsConnectionUCTO acsConnectionUCTO,
            String port, String alias, Map targetMap, List pdus, Map allOutlets,
            Map pmOutletMap) throws ApplicationException
    {
        List connectionList = new ArrayList();
        int ipduNumber = 1;
        int outletOffset = 0;
        boolean foundPdu = false;
        for (Iterator i = pdus.iterator(); i.hasNext();)
        {
            Map<String, String> pdu = (Map<String, String>) i.next();
            if (port.equals(pdu.get("port")))
            {
                foundPdu = true;
                HashMap outletTargetMap = new HashMap();
                String pduId = pdu.get("name");
                String pduNumber = pdu.get("ipdun");
                String vendor = pdu.get("vendor");
                List outletConnections = getOutletConnections(port, pduNumber, pduId,
                        alias, outletOffset, outletTargetMap, allOutlets, pmOutletMap);

                StringBuffer targetName = new StringBuffer(alias);
                if (!alias.endsWith("-PM"))
                {
                    targetName.append("-PM");
                }
                targetName.append(ipduNumber++);

                TargetUCTO targ = new TargetUCTO(
                        "avctUnit",
                        targetName.toString(),
                        "avctOn");
                targ.setIsDefaultName(false);
                StringBuffer pmsInDaisyChain = new StringBuffer(
                        "pmsInDaisyChain__SerialPort");
                pmsInDaisyChain.append(port).append("__PM")
                        .append(pduNumber);

                AcsConnectionUCTO connection = (AcsConnectionUCTO) acsConnectionUCTO
                        .clone();
                connection.setId(pmsInDaisyChain.toString());
                connection.setConnectionType(getPduConnectionType(vendor));
                connection.setConnectionList(outletConnections);
                connection.setTarget(targ);
                connection.setTargetMap(outletTargetMap);
                connection.setTargetType(retrieveTargetType(pdu.get("vendor"), pdu
                        .get("model"), outletConnections.size()));
                connectionList.add(connection);
                targetMap.put(connection, targ);
                outletOffset += outletConnections.size();
            }
        }

        if (!foundPdu)
        {
            StringBuffer targetName = new StringBuffer(alias);
            if (!alias.endsWith("-PM"))
            {
                targetName.append("-PM");
            }

            TargetUCTO targ = new TargetUCTO(
                    "avctUnit", targetName
                            .toString(),
                    "avctOn");
            targ.setIsDefaultName(false);

            StringBuffer pmsInDaisyChain = new StringBuffer(
                    "pmsInDaisyChain__SerialPort");
            pmsInDaisyChain.append(port).append("__PM").append(
                    ipduNumber);

            AcsConnectionUCTO connection = (AcsConnectionUCTO) acsConnectionUCTO.clone();
            connection.setId(pmsInDaisyChain.toString());
            connection.setStatus("avctOffline");
            connection.setTarget(targ);
            connectionList.add(connection);
            targetMap.put(connection, targ);
        }
        return connectionList;
    }

    private boolean isDefaultOutletName(String name, String port, String pduNumber,
            int realOutletNumber)
    {
        StringBuffer defaultOutletName = new StringBuffer("i");
        int cascadeNumber = Integer.parseInt(pduNumber);
        char cascadeLetter = (char) (cascadeNumber - 1 + 'A');
        defaultOutletName.append(port).append(Character.toString(cascadeLetter));
        defaultOutletName.append("_").append(Integer.toString(realOutletNumber));
        return defaultOutletName.toString().equals(name);
    }

    private String getUniqueOutletName(String portName, int outletNumber)
    {
        StringBuffer uniqueOutletName = new StringBuffer(portName);
        uniqueOutletName.append(".").append(Integer.toString(outletNumber));
        return uniqueOutletName.toString();
    }

    private List getOutletConnections(String port, String pduNumber, String pduId,
            String portName, int outletOffset, Map targetMap, Map allOutlets,
            Map pmOutletMap) throws ApplicationException
    {
        List ipduConnectionList = new ArrayList();

        List<Map<String, String>> outlets = (List) allOutlets.get(pduId);

        if (outlets != null)
        {
            for (Iterator i = outlets.iterator(); i.hasNext();)
            {
                Map outletMap = (Map<String, String>) i.next();

                int realOutletNumber = Integer.parseInt((String) outletMap.get("outlet"));
                int outletNumber = realOutletNumber + outletOffset;

                String name = (String) outletMap.get("name");

                String mergedTargetName = (String) pmOutletMap.get(name);

                if (mergedTargetName == null)
                    mergedTargetName = (String) pmOutletMap
                            .get(pduId + "." + realOutletNumber);

                if (mergedTargetName == null)
                    mergedTargetName = (String) pmOutletMap.get(port + "." + outletNumber);

                if (mergedTargetName != null)
                    name = mergedTargetName;

                TargetUCTO targetUCTO = new TargetUCTO(
                        "avctUnit", name,
                        "avctOn");

                if (name == null
                        || isDefaultOutletName(name, port, pduNumber, realOutletNumber))
                {
                    targetUCTO.setIsDefaultName(true);
                    name = getUniqueOutletName(portName, outletNumber);
                    targetUCTO.setName(name);
                }

                AcsConnectionUCTO connection = new AcsConnectionUCTO();
                connection
                        .setClassification("avctConnection");
                connection.setId(Integer.toString(outletNumber));
                connection.setAEndLabel(Integer.toString(outletNumber));
                connection.setAEndPort(outletNumber);
                connection.setZEndLabel(null);
                connection.setZEndPort(-1);
                connection
                        .setConnectionType("avctPower");
                connection
                        .setStatus("avctOnline");
                connection
                        .setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                connection
                        .setPowerStatus(NmmConstants.POWER_STATUS_ON);
                connection.setTarget(targetUCTO);
                targetMap.put(connection, targetUCTO);
                ipduConnectionList.add(connection);
            }
        }

        return ipduConnectionList;
    }

    /**
     * This function has a double aim. For the case of a non-PM-NG device it will
     * retrieve the port - outlet association comparing the outlets associated with the
     * ports against the pmoutlet number. For the case of a PM-NG device it parses the
     * content of /etc/pmdgrp.conf file.
     * 
     * @param acs
     * @param isPMNG
     * @param pmOutletMap
     * @param props
     * @param ports
     * @param defaultName
     * @throws ParseException
     * @throws IOException
     * @throws ResourceException
     * @throws TimeoutException
     */
    protected void associateDeviceAndPMOutlets(AcsUnitUCTO acs, boolean isPMNG,
            Map pmOutletMap, Properties props, Vector ports, String defaultName)
            throws TimeoutException, ParseException, IOException, ResourceException
    {
        if (!isPMNG)
        {
            if (pmOutletMap.get("ACS300") != null)
                return;

            pmOutletMap.put("ACS300", "");
            String portName;
            Iterator portsIterator = ports.listIterator();
            while (portsIterator.hasNext())
            {
                String port = (String) portsIterator.next();
                int portnumber = Integer.parseInt(port);
                portName = (String) props.get("s" + port + ".alias");
                if (portName == null)
                    portName = defaultName + String.format("%02d", portnumber);
                else
                {
                    try
                    {
                        portName = new String(portName.getBytes("ISO-8859-1"), "UTF-8");
                        portName = portName.trim();
                    }
                    catch (UnsupportedEncodingException uexp)
                    {
                        log.log(Level.SEVERE, "Console name decoding failed", uexp);
                        throw new ParseException("Unable to determine portName ");
                    }
                }

                if (props.get("s" + port + ".pmoutlet") == null)
                    continue;
                String outletsString = (String) props.get("s" + port + ".pmoutlet");
                StringTokenizer st = new StringTokenizer(outletsString);
                while (st.hasMoreTokens())
                {
                    String outlet = st.nextToken();
                    pmOutletMap.put(outlet, portName);
                }
            }
        }
        else
        {
            if (pmOutletMap.get("PmdGroupConfiguration") != null)
                return;

            Map pmOutletMapInitial = null;
            try
            {
                pmOutletMapInitial = retrievePMOutletMap(acs);
            }
            catch (Throwable t)
            {
                log
                        .warning("Unable to parse /etc/pmdgrp.conf, target associations to pm outlets lost");
            }
            if (pmOutletMapInitial == null)
                return;
            String res = (String) pmOutletMapInitial
                    .get("PmdGroupConfiguration");
            if (res != null)
            {
                pmOutletMap.put("PmdGroupConfiguration", "");
            }

            Iterator it = pmOutletMapInitial.entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                String val = (String) entry.getValue();

                if (val.indexOf("tty") != -1)
                {
                    // port number follows the 'S' of ttyS
                    String portn = val.substring(val
                            .indexOf('S') + 1);
                    pmOutletMap.put(key, (String) props.get("s" + portn + ".alias"));
                }
            }
        }

        return;
    }

    protected Map retrievePMOutletMap(AcsUnitUCTO acs) throws TimeoutException,
            ParseException, IOException, ResourceException
    {
        Map configurationFileMap = new HashMap();
        SSHUtils sshUtils = new SSHUtils(acs.getAddress(), acs.getControllerMap());
        try
        {
            boolean hasPmdConfFile = sshUtils.getSession().execute(
                    "test -f /etc/pmdgrp.conf", 60000L).getCode() == 0;
            if (hasPmdConfFile)
            {
                PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(
                        sshUtils);
                configurationFileMap = pmdRemoteFileManager.retrievePmdGroupFile();
            }
        }
        finally
        {
            sshUtils.disconnect();
        }
        return configurationFileMap;
    }

    private void calculateBasePort(Properties props, AcsUnitUCTO acs)
            throws NumberFormatException
    {
        String basePort = props.getProperty("all.socket_port", "7001+");

        if (basePort.endsWith("+"))
        {
            basePort = basePort.substring(0, basePort.length() - 1);
        }
        if (basePort.matches("\\d++"))
        {
            acs.setBasePort(Integer.parseInt(basePort));
        }
    }

    private void calculateIdleTimeout(Properties props, AcsUnitUCTO acs)
    {
        String idleTimeOut = props.getProperty("all.idletimeout", "0");
        if (idleTimeOut.matches("\\d++"))
        {
            acs.setIdleTimeout(idleTimeOut);
        }
        else
        {
            acs.setIdleTimeout("0");
        }
    }

    private void calculateDLA(Properties props, AcsUnitUCTO acs)
    {
        String dla = props.getProperty("conf.dla");
        if (dla != null && !"0".equals(dla))
            acs.setIsDlaEnabled(true);
        else
            acs.setIsDlaEnabled(false);

    }

    private Map retrieveConfigurationFileMap(AcsUnitUCTO acs) throws TimeoutException,
            ParseException, IOException, ResourceException
    {
        Map configurationFileMap = new HashMap();
        SSHUtils sshUtils = new SSHUtils(acs.getAddress(), acs.getControllerMap());
        try
        {
            PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);
            configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
        }
        finally
        {
            sshUtils.disconnect();
        }

        return configurationFileMap;
    }

    @SuppressWarnings("unused")
    private void calculateAcsIpMode(AcsUnitUCTO acs, String ip, String mask, String ipmode)
            throws NumberFormatException
    {
        if (ipmode != null)
        {
            int value = Integer.parseInt(ipmode);
            if (value == 0)
            {
                acs.setIpMode("static");
                if (ip != null)
                {
                    acs.setAddress(ip);
                }
                if (mask != null)
                {
                    acs.setNetMask(mask);
                }
            }
            else if (value > 0)
            {
                acs.setIpMode("dhcp");
            }
        }
        else
        {
            // ipmode == null, check ip and mask
            if (ip == null || mask == null)
            {
                acs.setIpMode("unknown");
            }
            else
            {
                acs.setIpMode("static");
                acs.setAddress(ip);
                acs.setNetMask(mask);
            }
        }

    }

    private AlertTO generateAlertTO(ProfileUCTO portProfile, String portAlert)
    {
        AlertTO alertTO = getAlertObject(portAlert);
        if (portProfile.getAlarm() == 1
                || portProfile.getAlarm() == 2
                || portProfile.getAlarm() == 3)
            alertTO.setDsviewAlarmEnable(true);
        else
            alertTO.setDsviewAlarmEnable(false);
        return alertTO;

    }

    public List discoveryIPDUs(AcsUnitUCTO acs, AcsConnectionUCTO acsConnectionUCTO,
            Map pmOutletMap, Properties props, Vector ports, String defaultName,
            boolean isDefaultName, boolean getOutletAssociation)
            throws ApplicationException
    {
        IpduTO ipduTO = new IpduTO();

        int AEndPort = acsConnectionUCTO.getAEndPort();
        ipduTO.setIp(acs.getAddress());
        ipduTO.setPort(AEndPort);
        ipduTO.setControllerMap(acs.getControllerMap());
        ipduTO.setPmSummarySupported(Utils.isMinimumVersion(acs.getFirmwareVersion(),
                "3.3.0"));

        Map powerConnectionType = new HashMap();
        powerConnectionType
                .put("Cyclades",
                        "avctSpc");
        powerConnectionType
                .put("SPC",
                        "avctSpc");
        powerConnectionType
                .put("ServerTech",
                        "avctPmd");

        List connectionList = new ArrayList();
        Class dsviewInterface = null;
        try
        {
            IpduFacade ipduFacade = IpduFactory.createIpdu();

            try
            {
                ipduFacade.getBasicIpduInformation(ipduTO);
                if (getOutletAssociation)
                {
                    associateDeviceAndPMOutlets(acs, ipduTO.isPMNG(), pmOutletMap, props,
                            ports, defaultName);
                }
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Pslave.conf parse: Power device not found at "
                        + "port " + ipduTO.getPort() + " of " + ipduTO.getIp() + ": "
                        + e.getMessage());
            }

            List alloutlets = ipduTO.getOutletList();

            if (ipduTO.getIpduCascadeList().size() > 0)
            {
                int outlets = 0;
                Map targetMap = new HashMap();
                char ipduCharCode = 'A';
                for (Iterator iter1 = ipduTO.getIpduCascadeList().iterator(); iter1
                        .hasNext();)
                {
                    int realOutletNumber = 1;
                    IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) iter1.next();
                    AcsConnectionUCTO acsConnectionUCTOClone = (AcsConnectionUCTO) acsConnectionUCTO
                            .clone();
                    String powerConnType = ipduCascadeTO.getIpduType();
                    if (powerConnType != null)
                    {
                        acsConnectionUCTOClone.setConnectionType((String) powerConnectionType
                                .get(powerConnType));
                    }

                    dsviewInterface = Class
                            .forName("com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface");
                    acsConnectionUCTOClone.setTargetType(retrieveTargetType(ipduCascadeTO));
                    List ipduConnectionList = new ArrayList();
                    for (int i = 1; i <= ipduCascadeTO.getOutlets(); i++)
                    {
                        AcsConnectionUCTO connection = new AcsConnectionUCTO();

                        int outletNumber = i + outlets;
                        connection
                                .setClassification("avctConnection");
                        connection.setId("" + outletNumber);
                        connection.setAEndLabel("" + outletNumber);
                        connection.setAEndPort(outletNumber);
                        connection.setZEndLabel(null);
                        connection.setZEndPort(-1);
                        connection
                                .setConnectionType("avctPower");
                        connection
                                .setStatus("avctOnline");
                        ipduConnectionList.add(connection);

                        OutletTO outlet = null;

                        if (outletNumber - 1 < alloutlets.size())
                        {
                            outlet = ((OutletTO) alloutlets.get(outletNumber - 1));
                            connection
                                    .setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                            setupPowerStatus(connection, outlet);
                        }

                        String mergedTargetName = null;
                        if (getOutletAssociation)
                        {
                            if (pmOutletMap.get("PmdGroupConfiguration") != null)
                            {
                                mergedTargetName = (String) pmOutletMap.get(outlet == null ? null : outlet
                                        .getName());

                                if (mergedTargetName == null)
                                    mergedTargetName = (String) pmOutletMap
                                            .get(ipduCascadeTO.getIpduName() + "." + i);

                                if (mergedTargetName == null)
                                    mergedTargetName = (String) pmOutletMap
                                            .get(acsConnectionUCTOClone.getAEndPort()
                                                    + "." + outletNumber);
                            }
                            else
                            {
                                mergedTargetName = (String) pmOutletMap
                                        .get(acsConnectionUCTOClone.getAEndPort() + "."
                                                + outletNumber);
                            }
                        }

                        TargetUCTO targetUCTO;
                        if (mergedTargetName != null)
                        {
                            targetUCTO = new TargetUCTO(
                                    "avctUnit",
                                    mergedTargetName,
                                    "avctOn");
                        }
                        else
                        {
                            targetUCTO = new TargetUCTO(
                                    "avctUnit",
                                    null,
                                    "avctOn");
                            String alias = outlet == null ? null : outlet.getName();
                            if (alias == null || alias.trim().length() == 0)
                            {
                                alias = acsConnectionUCTOClone.getAlias() + "."
                                        + outletNumber;
                                targetUCTO.setIsDefaultName(true);
                            }
                            else
                            {
                                if (ipduCharCode <= '[')
                                {
                                    if (alias.equals("i" + AEndPort
                                            + Character.toString(ipduCharCode) + "_"
                                            + realOutletNumber))
                                    {
                                        alias = acsConnectionUCTOClone.getAlias() + "."
                                                + outletNumber;
                                        targetUCTO.setIsDefaultName(true);
                                    }
                                }
                                else
                                {
                                    if (alias.matches("i" + AEndPort + "\\w+_"
                                            + realOutletNumber))
                                    {
                                        alias = acsConnectionUCTOClone.getAlias() + "."
                                                + outletNumber;
                                        targetUCTO.setIsDefaultName(true);
                                    }
                                }
                            }
                            targetUCTO.setName(alias);
                        }
                        connection.setTarget(targetUCTO);
                        targetMap.put(connection, targetUCTO);
                        realOutletNumber++;
                    }
                    outlets += ipduCascadeTO.getOutlets();
                    ipduCharCode++;
                    acsConnectionUCTOClone.setConnectionList(ipduConnectionList);
                    acsConnectionUCTOClone.setTargetMap(targetMap);
                    connectionList.add(acsConnectionUCTOClone);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new ApplicationException(e);
        }
        catch (SecurityException e)
        {
            throw new ApplicationException(e);
        }
        return connectionList;
    }

    private void setupPowerStatus(AcsConnectionUCTO connection, OutletTO outlet)
    {
        if (outlet.getTurn() == null)
        {
            connection
                    .setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
        }
        else if ("on".equalsIgnoreCase(outlet
                .getTurn())
                && "unlocked"
                        .equalsIgnoreCase(outlet.getState()))
        {
            connection
                    .setPowerStatus(NmmConstants.POWER_STATUS_ON);
        }
        else if ("on".equalsIgnoreCase(outlet
                .getTurn())
                && "locked".equalsIgnoreCase(outlet
                        .getState()))
        {
            connection
                    .setPowerStatus(NmmConstants.POWER_STATUS_LOCKED_ON);
        }
        else if ("off".equalsIgnoreCase(outlet
                .getTurn())
                && "locked".equalsIgnoreCase(outlet
                        .getState()))
        {
            connection
                    .setPowerStatus(NmmConstants.POWER_STATUS_LOCKED_OFF);
        }
        else
        {
            connection
                    .setPowerStatus(NmmConstants.POWER_STATUS_OFF);
        }
    }

    /**
     * Parses the device configuration into the given unit object and returns the
     * downloaded file content.
     * 
     * @param acs
     * @return an inputStream of the downloaded data
     */
    public InputStream getObjectForMergeAndFileContent(AcsUnitUCTO acs)
            throws ApplicationException
    {
        DeviceComm comms = new DeviceComm(acs.getAddress(), acs.getControllerMap());
        parseIntoObjectDataStructure(acs, comms, false);
        return comms.getFileContent();
    }

    /*
     * uploadConfiguration - rewrites the DSVIEW section of pslave.conf from the filled
     * unit object, uploads it and reloads the configuration.
     */
    public void uploadConfiguration(InputStream stream, AcsUnitUCTO filledACSObject)
            throws ApplicationException
    {

        AcsUnitDAO acsDAO = new AcsUnitDAO();
        Map configurationFileMap = new HashMap();
        boolean isHostnameDiscoverySupported = acsDAO
                .isHostnameDiscoverySupported(filledACSObject);
        SSHUtils sshUtils = new SSHUtils(filledACSObject.getAddress(), filledACSObject
                .getControllerMap());
        PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);

        try
        {
            configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
        }

        catch (Exception e)
        {
            log.log(Level.SEVERE, Utils.getClassName()
                    + ": pmdRemoteFileManager.retrieveRemoteFile()", e);
        }

        // Initialize variables necessary to restore pmd.conf file to previous version.
        PmdConfigurationFileTO pmdConfigurationFileTO = null;
        PortConfigurationSectionTO portConfigurationSectionTO;
        String IpduPortsFromPmdConfFile = null;
        if (configurationFileMap.size() != 0)
        {
            pmdConfigurationFileTO = (PmdConfigurationFileTO) configurationFileMap
                    .get("PmdConfigurationFileTO");
            IpduPortsFromPmdConfFile = pmdConfigurationFileTO.getPortSection();
            Map portsMap = new HashMap();
            pmdConfigurationFileTO.setPorts(portsMap);
        }

        ByteArrayOutputStream outPut = new ByteArrayOutputStream();

        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new OutputStreamWriter(outPut, "UTF-8"));
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE,
                    "UTF-8 encoding is not supported on this platform", e);
            throw new ApplicationException(
                    "UTF-8 encoding is not supported on this platform");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
        String line;
        String newLine = "\n";
        boolean isDSViewSection = false;
        ListIterator iter = filledACSObject.getConnectionList().listIterator();

        try
        {
            stream.reset();

            if (filledACSObject.getConnectionList().size() == 0
                    || filledACSObject.getBasePort() == 0
                    || filledACSObject.getConnectionList().size() < filledACSObject
                            .getMaxPort())
            {
                throw new ApplicationException(
                        "Partial filled ACS Object found please pass fully filled ACS Object "
                                + "otherwise configuration in DSVIEW section in pslave.conf will be lost.",
                        "general.unexpected.errorMessage");
            }

            while ((line = reader.readLine()) != null)
            {
                if (line.indexOf("#### Lines below added by DSVIEW. Please do not edit this section.  ####") >= 0)
                {
                    isDSViewSection = true;
                    continue;
                }
                else if (line.indexOf("#### End of lines added by DSVIEW. Please do not edit this section.  ####") >= 0)
                {
                    isDSViewSection = false;
                    continue;
                }
                else if (isDSViewSection || line.matches("^s[0-9][0-9]?\\.tty.*"))
                    continue;

                writer.write(line);
                writer.write(newLine);
            }

            writer.write("#### Lines below added by DSVIEW. Please do not edit this section.  ####");
            writer.write(newLine);
            writer.write(newLine);

            lineWriter(writer, "conf.authtype", filledACSObject.getAuthenticationType()
                    .getAuthenticationType());
            // PPP authentication type
            if (filledACSObject.getPPPAuthenticationType() != null)
            {
                lineWriter(writer, "conf.pppauthtype", filledACSObject
                        .getPPPAuthenticationType().getAuthenticationType());
            }

            if ("dhcp".equals(filledACSObject.getIpMode()))
            {
                lineWriter(writer, "conf.dhcp_client", "2");
            }
            else if ("static".equals(filledACSObject.getIpMode()))
            {
                lineWriter(writer, "conf.dhcp_client", "0");
                lineWriter(writer, "conf.eth_ip", filledACSObject.getAddress());
                // There could be no mask for ipv6 address.
                if (filledACSObject.getNetMask() != null)
                    lineWriter(writer, "conf.eth_mask", filledACSObject.getNetMask());
            }

            if (filledACSObject.getIsDlaEnabled())
            {
                lineWriter(writer, "conf.dla", "1024");
            }
            else
            {
                lineWriter(writer, "conf.dla", "0");
            }

            AlertTO alertTo = filledACSObject.getApplianceAlertList();
            String confAlertString = getAlertString(alertTo);
            lineWriter(writer, "conf.alert_strings", confAlertString);

            if (alertTo.isDsviewAlarmEnable())
                lineWriter(writer, "conf.alert", "1");
            else
                lineWriter(writer, "conf.alert", "0");

            if (filledACSObject.getDbFacility() != null)
            {
                lineWriter(writer, "conf.DB_facility", filledACSObject.getDbFacility());
            }

            if (filledACSObject.getAcsMainProfile().getHostAnswer() == null)
                filledACSObject.getAcsMainProfile().setHostAnswer("");

            if (filledACSObject.getAcsMainProfile().getHostProbe() == null)
                filledACSObject.getAcsMainProfile().setHostProbe("");

            if (isHostnameDiscoverySupported)
            {
                lineWriter(writer, "conf.autodiscovery_probe_str", filledACSObject
                        .getAcsMainProfile().getHostProbe());
                lineWriter(writer, "conf.autodiscovery_answer_str", filledACSObject
                        .getAcsMainProfile().getHostAnswer());
            }
            writer.write(newLine);
            lineWriter(writer, "all.socket_port", filledACSObject.getBasePort() + "+");
            lineWriter(writer, "all.idletimeout", filledACSObject.getIdleTimeout());
            if (filledACSObject.getAcsMainProfile() != null)
            {
                if (filledACSObject.getAcsMainProfile().getLinefeedOption() != null
                        && filledACSObject.getAcsMainProfile().getLinefeedOption()
                                .length() > 0)
                    lineWriter(writer, "all.lf_suppress", filledACSObject
                            .getAcsMainProfile().getLinefeedOption());
                if (filledACSObject.getAcsMainProfile().getMultipleSessions() != null)
                {
                    lineWriter(writer, "all.multiple_sessions", filledACSObject
                            .getAcsMainProfile().getMultipleSessions());
                }
                if (filledACSObject.getAcsMainProfile().getSniffMode() != null)
                {
                    lineWriter(writer, "all.sniff_mode", filledACSObject
                            .getAcsMainProfile().getSniffMode());
                }
                if (filledACSObject.getAcsMainProfile().getAdminUser() != null)
                {
                    lineWriter(writer, "all.admin_users", filledACSObject
                            .getAcsMainProfile().getAdminUser());
                }
                if (filledACSObject.getAcsMainProfile().getEscapeChar() != null)
                {
                    lineWriter(writer, "all.escape_char", filledACSObject
                            .getAcsMainProfile().getEscapeChar());
                }
                if (filledACSObject.getAcsMainProfile().getMultiuserNotif() != null)
                {
                    lineWriter(writer, "all.multiuser_notif", filledACSObject
                            .getAcsMainProfile().getMultiuserNotif());
                }
            }

            // Per-port entries
            int portDaisyChain = 0;
            if (filledACSObject.getExternalModemPort() != 0)
            {
                lineWriter(writer, "#DSVIEW MODEM PORT ", ""
                        + filledACSObject.getExternalModemPort());
            }
            while (iter.hasNext())
            {
                writer.write(newLine);
                AcsConnectionUCTO connection = (AcsConnectionUCTO) iter.next();
                int portNumber = connection.getAEndPort();

                // We only want the port number from the connection
                if (portDaisyChain == portNumber)
                    continue;
                ProfileUCTO portProfile = connection.getProfile();

                portDaisyChain = portNumber;
                String keyPrefix = "s" + portNumber;
                // first Alias and TTY
                lineWriter(writer, keyPrefix + ".alias", connection.getAlias());

                if (connection.getPortEnabled())
                    lineWriter(writer, keyPrefix + ".tty", "ttyS" + portNumber);

                if (portProfile == null)
                {
                    throw new ApplicationException(
                            "Partial filled ACSConnection Object found please pass fully filled ACS Object "
                                    + "otherwise configuration DSVIEW section in pslave.conf is lost.",
                            "general.unexpected.errorMessage");
                }

                if (portProfile.getAuthType() != null)
                {
                    lineWriter(writer, keyPrefix + ".authtype", portProfile.getAuthType());
                }
                if (portProfile.getBreakSequence() != null)
                    lineWriter(writer, keyPrefix + ".break_sequence", portProfile
                            .getBreakSequence());

                if (portProfile.getDls())
                {
                    lineWriter(writer, keyPrefix + ".DB_mode", "dls");
                    lineWriter(writer, keyPrefix + ".data_buffering", "1");
                }
                else if (portProfile.getLocalBufferModeEnable())
                {
                    if ("File".equals(portProfile.getDataBufferMode()))
                    {
                        lineWriter(writer, keyPrefix + ".DB_mode", "cir");
                        lineWriter(writer, keyPrefix + ".data_buffering", ""
                                + portProfile.getFileSize());
                    }
                    else if ("Buffer".equals(portProfile.getDataBufferMode()))
                    {
                        lineWriter(writer, keyPrefix + ".DB_mode", "lin");
                        lineWriter(writer, keyPrefix + ".data_buffering", ""
                                + portProfile.getFileSize());
                    }
                    else
                    {

                        lineWriter(writer, keyPrefix + ".data_buffering", ""
                                + portProfile.getFileSize());
                    }
                }
                else // local buffer mode disabled
                {
                    lineWriter(writer, keyPrefix + ".data_buffering", ""
                            + portProfile.getFileSize());
                }
                lineWriter(writer, keyPrefix + ".syslog_buffering", ""
                        + portProfile.getSyslogBuffering());
                lineWriter(writer, keyPrefix + ".syslog_sess", ""
                        + portProfile.getSyslogSession());

                if (portProfile.getDatasize() >= 0)
                    lineWriter(writer, keyPrefix + ".datasize", String
                            .valueOf(portProfile.getDatasize()));
                if (portProfile.getParity() != null)
                    lineWriter(writer, keyPrefix + ".parity", String.valueOf(portProfile
                            .getParity()));
                if (portProfile.getFlow() != null)
                {
                    String value = null;
                    if ("software".equalsIgnoreCase(portProfile.getFlow()))
                        value = "soft";
                    else if ("hardware".equalsIgnoreCase(portProfile.getFlow()))
                        value = "hard";
                    else
                        value = portProfile.getFlow();
                    lineWriter(writer, keyPrefix + ".flow", value);
                }
                if (portProfile.getDcd() >= 0)
                    lineWriter(writer, keyPrefix + ".dcd", String.valueOf(portProfile
                            .getDcd()));

                if ("ppp".equalsIgnoreCase(portProfile.getProtocol()))
                {

                    if (portProfile.getInitChat() != null)
                        lineWriter(writer, keyPrefix + ".initchat", portProfile
                                .getInitChat());
                    if (portProfile.getAutoPpp() != null)
                        lineWriter(writer, keyPrefix + ".autoppp", portProfile
                                .getAutoPpp());
                    if (portProfile.getPppOpt() != null)
                        lineWriter(writer, keyPrefix + ".pppopt", portProfile.getPppOpt());
                }

                boolean isIPDU = false;
                if ((portProfile.getProtocol() != null && "ipdu"
                        .equalsIgnoreCase(portProfile.getProtocol()))
                        || "pm_ng".equalsIgnoreCase(portProfile.getProtocol()))
                {
                    isIPDU = true;
                    if (configurationFileMap.size() != 0)
                    {
                        Map portsMap = (HashMap) pmdConfigurationFileTO.getPorts();
                        portConfigurationSectionTO = new PortConfigurationSectionTO();
                        portConfigurationSectionTO.setSerialDeviceName("ttyS"
                                + portNumber);
                        portConfigurationSectionTO
                                .setSpeed("9600");

                        portConfigurationSectionTO
                                .setDataSize("8");

                        portConfigurationSectionTO
                                .setParity("none");
                        portConfigurationSectionTO
                                .setStopBits("1");
                        portConfigurationSectionTO
                                .setFlowControl("none");
                        portConfigurationSectionTO
                                .setIpduType("auto");
                        portConfigurationSectionTO.setPollrate(portProfile.getPollrate());
                        portsMap.put("ttyS" + portNumber, portConfigurationSectionTO);
                        pmdConfigurationFileTO.setPorts(portsMap);
                        lineWriter(writer, keyPrefix + ".protocol", "pm_ng");
                    }
                    else
                    {
                        /*
                         * No pmd.conf: write the ipdu protocol with default speed,
                         * stopbits and pm type
                         */

                        lineWriter(writer, keyPrefix + ".protocol", "ipdu");
                        lineWriter(writer, keyPrefix + ".speed", "9600");
                        lineWriter(writer, keyPrefix + ".stopbits", "1");
                        lineWriter(writer, keyPrefix + ".pmtype", "cyclades");

                    }
                }
                else
                {
                    /*
                     * set the protocol value to the provided one
                     */

                    if (portProfile.getProtocol() != null)
                        lineWriter(writer, keyPrefix + ".protocol", portProfile
                                .getProtocol());

                }

                if (!isIPDU)
                {

                    if (portProfile.getBaudSpeed() > 0)
                        lineWriter(writer, keyPrefix + ".speed", String
                                .valueOf(portProfile.getBaudSpeed()));
                    if (portProfile.getStopbits() > 0)
                        lineWriter(writer, keyPrefix + ".stopbits", String
                                .valueOf(portProfile.getStopbits()));

                }
                if (connection.getAlertTo() != null)
                {
                    lineWriter(writer, keyPrefix + ".port_alert_strings",
                            getAlertString(connection.getAlertTo()));
                    if (connection.getAlertTo().isDsviewAlarmEnable())
                        lineWriter(writer, keyPrefix + ".alarm", String.valueOf(portProfile
                                .getAlarm()
                                | 2));
                    else
                        lineWriter(writer, keyPrefix + ".alarm", String.valueOf(portProfile
                                .getAlarm()
                                & ~2));

                }
                if (portProfile.getMultipleSessions() != null)
                {
                    lineWriter(writer, keyPrefix + ".multiple_sessions", portProfile
                            .getMultipleSessions());
                    if (portProfile.getSniffMode() != null)
                        lineWriter(writer, keyPrefix + ".sniff_mode", portProfile
                                .getSniffMode());
                    if (portProfile.getAdminUser() != null)
                        lineWriter(writer, keyPrefix + ".admin_users", portProfile
                                .getAdminUser());
                    if (portProfile.getEscapeChar() != null)
                        lineWriter(writer, keyPrefix + ".escape_char", portProfile
                                .getEscapeChar());
                    if (portProfile.getMultiuserNotif() != null)
                        lineWriter(writer, keyPrefix + ".multiuser_notif", portProfile
                                .getMultiuserNotif());
                }
                else if (portProfile.getSniffMode() != null)
                {

                    lineWriter(writer, keyPrefix + ".sniff_mode", portProfile
                            .getSniffMode());

                }
                if (portProfile.getLinefeedOption() != null
                        && portProfile.getLinefeedOption().length() > 0)
                    lineWriter(writer, keyPrefix + ".lf_suppress", portProfile
                            .getLinefeedOption());
                lineWriter(writer, keyPrefix + ".idletimeout", Long.toString(portProfile
                        .getSessionTimeout()));

                if (portProfile.getTermType() != null
                        && portProfile.getTermType().length() > 0)
                    lineWriter(writer, keyPrefix + ".term", (portProfile.getTermType() == null ? "vt100"
                            : portProfile.getTermType()));

                if (portProfile.getEms() != null && portProfile.getEms().length() > 0)
                    lineWriter(writer, keyPrefix + ".web_WinEMS",
                            (portProfile.getEms() == null ? "0" : portProfile.getEms()));
                if (portProfile.getXmlMonitor() != null
                        && portProfile.getXmlMonitor().length() > 0)
                    lineWriter(writer, keyPrefix + ".xml_monitor",
                            (portProfile.getXmlMonitor() == null ? "0" : portProfile
                                    .getXmlMonitor()));

                if (portProfile.getHostDiscovery() != null
                        && portProfile.getHostDiscovery().length() > 0)
                    lineWriter(writer, keyPrefix + ".autodiscovery",
                            (portProfile.getHostDiscovery() == null ? "0" : portProfile
                                    .getHostDiscovery()));

                if (portProfile.getHostDiscoveryTimeout() != null
                        && portProfile.getHostDiscoveryTimeout().length() > 0)
                    lineWriter(writer, keyPrefix + ".autodiscovery_timeout",
                            (portProfile.getHostDiscoveryTimeout() == null ? "10"
                                    : portProfile.getHostDiscoveryTimeout()));
            }
            writer.write("#### End of lines added by DSVIEW. Please do not edit this section.  ####");
            writer.write(newLine);
            writer.flush();
            writer.close();
            sshUtils.disconnect();
            sshUtils = null;

            // need to kill all admin sesssion to reload pslave
            killAllAdminSessions(filledACSObject);

            DeviceComm comms = new DeviceComm(filledACSObject.getAddress(),
                    filledACSObject.getControllerMap());
            comms.upload(outPut, PSLAVE_FILE);
            reloadPslaveConfiguration(filledACSObject);

            if (configurationFileMap.size() != 0
                    && !IpduPortsFromPmdConfFile.equals(pmdConfigurationFileTO
                            .getPortSection()))
            {
                configurationFileMap.put("PmdConfigurationFileTO",
                        pmdConfigurationFileTO);
                PmdConfigParser pmdConfigParser = new PmdConfigParser();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                pmdConfigParser.fileWriter(output, configurationFileMap);
                pmdRemoteFileManager.setOutput(output);
                pmdRemoteFileManager.uploadRemoteFile();
            }

            if (filledACSObject.getDiscoveryInfoMap() != null)
                filledACSObject.getDiscoveryInfoMap().put(DISCOVERY_INFO_UPLOADED_UNIT,
                        filledACSObject);
        }
        catch (IOException exp)
        {
            log.log(Level.SEVERE, Utils.getClassName()
                    + ": uploadConfiguration method failed due to I/O", exp);
            return;
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, Utils.getClassName() + ": uploadConfiguration method failed", e);
            e.printStackTrace();
            if (e instanceof ApplicationException)
                throw (ApplicationException) e;
            throw new ApplicationException("uploadConfiguration method failed", e,
                    "general.unexpected.errorMessage");
        }
        finally
        {
            if (sshUtils != null)
            {
                sshUtils.disconnect();
                sshUtils = null;
            }
        }
    }

    private void lineWriter(BufferedWriter out, String key, String value)
            throws IOException
    {

        out.write(key);

        int i;
        // pad the key so the values line up
        for (i = key.length(); i < 24; i++)
        {
            out.write(" ");
        }
        out.write(" ");
        out.write(value);
        out.write("\n");
        return;
    }

    private String getAlertString(AlertTO to)
    {
        if (to == null || to.getAlertList() == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        ListIterator iter = to.getAlertList().listIterator();
        String data;

        int countEmpty = 0;

        String commas = "";
        while (iter.hasNext())
        {
            data = (String) iter.next();

            if ((data == null) || (data.length() == 0))
            {
                commas = commas + ",";
                countEmpty++;
            }
            else
            {
                if (commas.length() != 0)
                    buffer.append(commas);
                buffer.append("\"").append(data).append("\",");
                commas = "";
            }
        }
        if (countEmpty >= MAX_ALERT_STRINGS)
            return "";
        else
        {
            if (buffer.length() > 0)
                buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    private AlertTO getAlertObject(String data)
    {
        AlertTO alert = new AlertTO();
        List alertStrings = new ArrayList(MAX_ALERT_STRINGS);
        alert.setAlertList(alertStrings);

        if ((data == null) || (data.length() == 0))
        {
            for (int i = 0; i < MAX_ALERT_STRINGS; i++)
            {
                alertStrings.add("");
            }
            return alert;
        }

        try
        {
            data = new String(data.getBytes("ISO-8859-1"), "UTF-8");
        }
        catch (UnsupportedEncodingException uexp)
        {
            log.log(Level.SEVERE, "Alert decoding failed", uexp);
        }

        int i = 0;
        String alertStrg = "";
        boolean foundQuote = false;

        while (i < data.length())
        {
            char c = data.charAt(i);

            if ((c == ',') && (!foundQuote))
            {
                alertStrings.add(alertStrg);
                alertStrg = "";
            }
            else
            {
                if (foundQuote && c == '"')
                {
                    alertStrings.add(alertStrg);
                    alertStrg = "";
                    i++;
                    foundQuote = false;
                }
                else if (c == '"')
                {
                    alertStrg = "";
                    foundQuote = true;
                }
                else
                    alertStrg += c;
            }
            i++;
        }
        if (alertStrg.length() > 0)
        {
            alertStrings.add(alertStrg);
        }

        if (alertStrings.size() < MAX_ALERT_STRINGS)
        {
            for (i = alertStrings.size(); i < MAX_ALERT_STRINGS; i++)
            {
                alertStrings.add("");
            }
        }
        return alert;
    }

    private void checkTheMainProfile(ProfileUCTO mainprofile)
    {
        // fill in defaults for unset values

        if (mainprofile.getBaudSpeed() == 0)
            mainprofile.setBaudSpeed(9600);

        if (mainprofile.getDatasize() == 0)
            mainprofile.setDatasize(8);

        if (mainprofile.getParity() == null)
            mainprofile.setParity("none");

        if (mainprofile.getAuthType() == null)
            mainprofile.setAuthType("none");

        if (mainprofile.getProtocol() == null)
            mainprofile.setProtocol("socket_server");

        if (mainprofile.getBreakSequence() == null)
            mainprofile.setBreakSequence("~break");

        if (mainprofile.getFlow() == null)
            mainprofile.setFlow("none");

        if (mainprofile.getDataBufferMode() == null)
        {
            mainprofile.setDataBufferMode("disabled");
            mainprofile.setLocalBufferModeEnable(false);
            mainprofile.setDls(false);
        }
        if (mainprofile.getLinefeedOption() == null)
            mainprofile.setLinefeedOption("0");
    }

    private void killAllAdminSessions(AcsUnitUCTO filledACSObject)
            throws ApplicationException
    {
        SSHSession sshSession = null;
        ExecResponse res = null;
        SSHSessionFactory sshSessionFactory = SSHSessionFactory.getInstance();

        try
        {
            sshSession = sshSessionFactory.createSessionWithMap(filledACSObject
                    .getAddress(), filledACSObject.getControllerMap());
            res = sshSession
                    .execute(KILL_ALL_ADMIN_SESSIONS_CMD, DEFAULT_TIMEOUT);
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Error to kill all admin sessions", e);
            throw new ApplicationException("Unable to reload port configuration", e,
                    "general.reloadfail.errorMessage");
        }
        finally
        {
            if (sshSession != null)
            {
                sshSession.disconnect();
                sshSession = null;
            }
        }
        if (res != null && res.getCode() != 0)
        {
            throw new ApplicationException("Unable to reload port configuration - "
                    + res.getISO8859_1ErrString() + " - "
                    + res.getISO8859_1OutString(),
                    "general.reloadfail.errorMessage");
        }
    }

    private void reloadPslaveConfiguration(AcsUnitUCTO filledACSObject)
            throws ApplicationException
    {
        SSHSession sshSession = null;
        ExecResponse res = null;
        SSHSessionFactory sshSessionFactory = SSHSessionFactory.getInstance();

        try
        {
            sshSession = sshSessionFactory.createSessionWithMap(filledACSObject
                    .getAddress(), filledACSObject.getControllerMap());
            res = sshSession.execute(RELOAD_PSLAVE, DEFAULT_TIMEOUT);
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Error Unable to reload port configuration", e);
            throw new ApplicationException("Unable to reload port configuration", e,
                    "general.reloadfail.errorMessage");
        }
        finally
        {
            if (sshSession != null)
            {
                sshSession.disconnect();
                sshSession = null;
            }
        }
        if (res != null && res.getCode() != 0)
        {
            throw new ApplicationException("Unable to reload port configuration - "
                    + res.getISO8859_1ErrString() + " - "
                    + res.getISO8859_1OutString(),
                    "general.reloadfail.errorMessage");
        }

    }

    private void reloadPmdConfiguration(AcsUnitUCTO filledACSObject)
            throws ApplicationException
    {
        SSHSession sshSession = null;
        ExecResponse res = null;
        SSHSessionFactory sshSessionFactory = SSHSessionFactory.getInstance();

        try
        {
            sshSession = sshSessionFactory.createSessionWithMap(filledACSObject
                    .getAddress(), filledACSObject.getControllerMap());
            res = sshSession.execute(RELOAD_PMD, DEFAULT_TIMEOUT);
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Error Unable to reload pmd configuration", e);
            throw new ApplicationException("Unable to reload pmd configuration", e,
                    "general.reloadfail.errorMessage");
        }
        finally
        {
            if (sshSession != null)
            {
                sshSession.disconnect();
                sshSession = null;
            }
        }
        if (res != null && res.getCode() != 0)
        {
            throw new ApplicationException("Unable to reload pmd configuration - "
                    + res.getISO8859_1ErrString() + " - "
                    + res.getISO8859_1OutString(),
                    "general.reloadfail.errorMessage");
        }
    }

    private String retrieveTargetType(IpduCascadeTO ipduCascadeTO)
    {
        String targetType = "";

        if ("ServerTech".equalsIgnoreCase(ipduCascadeTO
                .getIpduType()))
        {
            targetType = "avctGenericPmdServerTech";
        }
        else if ("SPC".equalsIgnoreCase(ipduCascadeTO
                .getIpduType()))
        {

            switch (ipduCascadeTO.getOutlets())
            {
                case 4:
                    targetType = "avctSpc400";
                    break;

                case 8:
                    targetType = "avctSpc800_810";
                    break;

                case 16:
                    targetType = "avctSpc1600_1610";
                    break;

                default:
                    targetType = "avctGenericSpc";
                    break;
            }
        }
        else if(null != ipduCascadeTO.getRealModel()) // PM-NG
        {
            String regex = "[pP][mM]([0-9]+).*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(ipduCascadeTO.getRealModel());
            targetType = "avctPm"+matcher.replaceAll("$1");
        }
        else if ("Cyclades"
                .equalsIgnoreCase(ipduCascadeTO.getIpduType()))
        {
            targetType = "avctPm" + ipduCascadeTO.getOutlets();
        }
        return targetType;
    }

    private String retrieveTargetType(String vendor, String model, int numOutlets)
    {
        String targetType = "";

        if ("ServerTech".equalsIgnoreCase(vendor))
        {
            targetType = "avctGenericPmdServerTech";
        }
        else if ("SPC".equalsIgnoreCase(vendor))
        {

            switch (numOutlets)
            {
                case 4:
                    targetType = "avctSpc400";
                    break;

                case 8:
                    targetType = "avctSpc800_810";
                    break;

                case 16:
                    targetType = "avctSpc1600_1610";
                    break;

                default:
                    targetType = "avctGenericSpc";
                    break;
            }
        }
        else
        {
            String regex = "[pP][mM]([0-9]+).*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(model);
            targetType = "avctPm" + matcher.replaceAll("$1");
        }
        return targetType;
    }

    private void verifyIpduProtocol(ProfileUCTO profileUCTO, String port, Map portsMap)
    {
        if (portsMap.containsKey("ttyS" + port))
            profileUCTO.setProtocol("IPDU");
        return;
    }

    private List discoveryIPDUs(AcsUnitUCTO acs, AcsConnectionUCTO acsConnectionUCTO,
            Map pmOutletMap, boolean isDefaultName) throws ApplicationException
    {
        IpduTO ipduTO = new IpduTO();

        ipduTO.setIp(acs.getAddress());
        ipduTO.setPort(acsConnectionUCTO.getAEndPort());

        Map powerConnectionType = new HashMap();
        powerConnectionType
                .put("Cyclades",
                        "avctSpc");
        powerConnectionType
                .put("SPC",
                        "avctSpc");
        powerConnectionType
                .put("ServerTech",
                        "avctPmd");

        List connectionList = new ArrayList();
        Class dsviewInterface = null;
        try
        {
            IpduFacade ipduFacade = IpduFactory.createIpdu();

            try
            {
                ipduFacade.getBasicIpduInformation(ipduTO);
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Pslave.conf parse: Power device not found at "
                        + "port " + ipduTO.getPort());
            }

            List alloutlets = ipduTO.getOutletList();

            if (ipduTO.getIpduCascadeList().size() > 0)
            {
                int outlets = 0;
                Map targetMap = new HashMap();
                for (Iterator iter1 = ipduTO.getIpduCascadeList().iterator(); iter1
                        .hasNext();)
                {
                    IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) iter1.next();
                    AcsConnectionUCTO acsConnectionUCTOClone = (AcsConnectionUCTO) acsConnectionUCTO
                            .clone();
                    String powerConnType = ipduCascadeTO.getIpduType();
                    if (powerConnType != null)
                        acsConnectionUCTOClone.setConnectionType((String) powerConnectionType
                                .get(powerConnType));

                    dsviewInterface = Class
                            .forName("com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface");
                    acsConnectionUCTOClone.setTargetType(retrieveTargetType(ipduCascadeTO));
                    List ipduConnectionList = new ArrayList();
                    for (int i = 1; i <= ipduCascadeTO.getOutlets(); i++)
                    {
                        AcsConnectionUCTO connection = new AcsConnectionUCTO();

                        int outletNumber = i + outlets;
                        connection
                                .setClassification("avctConnection");
                        connection.setId("" + outletNumber);
                        connection.setAEndLabel("" + outletNumber);
                        connection.setAEndPort(outletNumber);
                        connection.setZEndLabel(null);
                        connection.setZEndPort(-1);
                        connection
                                .setConnectionType("avctPower");
                        connection
                                .setStatus("avctOnline");
                        ipduConnectionList.add(connection);

                        OutletTO outlet = null;

                        if (outletNumber - 1 < alloutlets.size())
                        {
                            outlet = ((OutletTO) alloutlets.get(outletNumber - 1));

                            connection
                                    .setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                            setupPowerStatus(connection, outlet);
                        }

                        String mergedTargetName = null;
                        if (pmOutletMap != null)
                        {
                            if (pmOutletMap.get("PmdGroupConfiguration") != null)
                            {
                                // If it was configured from PMD
                                mergedTargetName = (String) pmOutletMap.get(outlet
                                        .getName());

                                if (mergedTargetName == null)
                                    mergedTargetName = (String) pmOutletMap
                                            .get(ipduCascadeTO.getModel() + "." + i);

                                if (mergedTargetName == null)
                                    mergedTargetName = (String) pmOutletMap
                                            .get(acsConnectionUCTOClone.getAEndPort()
                                                    + "." + outletNumber);
                            }
                            else
                            {
                                // If it was configured from Pslave.conf
                                mergedTargetName = (String) pmOutletMap
                                        .get(acsConnectionUCTOClone.getAEndPort() + "."
                                                + outletNumber);
                            }
                        }
                        TargetUCTO targetUCTO;
                        if (mergedTargetName != null)
                            targetUCTO = new TargetUCTO(
                                    "avctUnit",
                                    mergedTargetName,
                                    "avctOn");
                        else
                            targetUCTO = new TargetUCTO(
                                    "avctUnit",
                                    acsConnectionUCTOClone.getAlias() + "."
                                            + outletNumber,
                                    "avctOn");

                        targetUCTO.setIsDefaultName(isDefaultName);
                        connection.setTarget(targetUCTO);
                        targetMap.put(connection, targetUCTO);
                    }
                    outlets += ipduCascadeTO.getOutlets();
                    acsConnectionUCTOClone.setConnectionList(ipduConnectionList);
                    acsConnectionUCTOClone.setTargetMap(targetMap);
                    connectionList.add(acsConnectionUCTOClone);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new ApplicationException(e);
        }
        catch (SecurityException e)
        {
            throw new ApplicationException(e);
        }
        return connectionList;
    }

    public AcsUnitUCTO discoverPMsFromDiscoveryMap(Map discoveryMap)
            throws ApplicationException
    {
        Map pmOutletMap = (Map) discoveryMap.get(DISCOVERY_INFO_PM_MERGED_TARGET_MAP);
        AcsUnitUCTO acs = (AcsUnitUCTO) discoveryMap.get(DISCOVERY_INFO_UPLOADED_UNIT);
        Map dcdMap = null;
        List connections = acs.getConnectionList();
        Map targetMap = acs.getTargetMap();
        List newipduConnection = new ArrayList();

        // Read pslave.conf again to get the port list and the default names.
        DeviceComm comms = new DeviceComm(acs.getAddress(), acs.getControllerMap());
        if (!comms.download(DEFAULT_TIMEOUT))
        {
            throw new ApplicationException("Download error....",
                    "general.communication.errorMessage");
        }

        Properties props = comms.getDeviceProps();
        Enumeration f = props.keys();
        Vector ports = new Vector();
        while (f.hasMoreElements())
        {
            String name = (String) f.nextElement();
            props.getProperty(name);
            String prefix = split(name, true);
            if (prefix.equals("conf"))
                continue;
            String port = null;

            if (prefix.startsWith("s"))
            {
                port = prefix.replaceAll("s", "");
                ports.add(port);
            }
        }
        String defaultName = null;

        if (acs.getMacAddress() != null && acs.getMacAddress().trim().length() == 17)
            defaultName = acs.getMacAddress().trim().substring(9).replaceAll("\\:", "-")
                    + "P";
        else if (acs.getName() != null)
            try
            {
                defaultName = (acs.getName().concat(new String("P".getBytes("UTF-8"))))
                        .replaceAll("\\s++", "");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        else
            defaultName = acs.getAddress() + "P";

        for (ListIterator iter = connections.listIterator(); iter.hasNext();)
        {
            AcsConnectionUCTO pmConnection = (AcsConnectionUCTO) iter.next();
            ProfileUCTO portProfile = pmConnection.getProfile();
            if ((!"ipdu".equalsIgnoreCase(portProfile.getProtocol()))
                    && (!"pm_ng".equalsIgnoreCase(portProfile.getProtocol())))
            {
                pmConnection.setConnType("Standard");
                pmConnection
                        .setConnectionType("avctSerial");
                pmConnection
                        .setStatus("avctOnline");
                pmConnection
                        .setClassification("avctConnection");
                String portName =  pmConnection.getAlias();
                TargetUCTO targ = new TargetUCTO(
                        "avctUnit",
                        portName,
                        "avctOn");
                targ.setIsDefaultName(pmConnection.getTarget().getIsDefaultName());
                targetMap.put(pmConnection, targ);
                iter.remove();
                newipduConnection.add(pmConnection);
                continue;
            }

            iter.remove();

            if (dcdMap == null)
            {
                AcsUnitDAO acsDAO = new AcsUnitDAO();
                dcdMap = acsDAO.getDCDOnPortMap(acs);
            }

            // we have to go and check the dcdmap
            List ipdusDiscovered = new ArrayList();
            if (pmConnection.getPortEnabled() == true && dcdMap != null)
                if (dcdMap.containsKey(Integer.toString(pmConnection.getAEndPort())))
                    ipdusDiscovered = discoveryIPDUs(acs, pmConnection, pmOutletMap,
                            props, ports, defaultName, pmConnection.getTarget()
                                    .getIsDefaultName(), true);

            int ipduNumber = 1;
            int portnumber = pmConnection.getAEndPort();
            String portName = pmConnection.getAlias();
            Iterator iterIPDU = ipdusDiscovered.iterator();

            while (iterIPDU.hasNext())
            {
                AcsConnectionUCTO connection = (AcsConnectionUCTO) iterIPDU.next();
                TargetUCTO targ = new TargetUCTO(
                        "avctUnit", portName
                                + ((portName.endsWith("-PM")) ? "" : "-PM"),
                        "avctOn");

                String pmsInDaisyChain = "pmsInDaisyChain__SerialPort" + portnumber
                        + "__PM" + ipduNumber;
                connection.setId(pmsInDaisyChain);
                targ.setName(portName + ((portName.endsWith("-PM")) ? "" : "-PM")
                        + ipduNumber++);
                targ.setIsDefaultName(pmConnection.getTarget().getIsDefaultName());
                targetMap.put(connection, targ);
                newipduConnection.add(connection);
            }

            if (ipdusDiscovered.size() == 0)
            {
                String pmsInDaisyChain = "pmsInDaisyChain__SerialPort" + portnumber
                        + "__PM" + ipduNumber;
                pmConnection.setId(pmsInDaisyChain);
                pmConnection
                        .setStatus("avctOffline");

                TargetUCTO targ = new TargetUCTO(
                        "avctUnit", portName
                                + ((portName.endsWith("-PM")) ? "" : "-PM"),
                        "avctOn");
                targ.setIsDefaultName(pmConnection.getTarget().getIsDefaultName());
                targetMap.put(pmConnection, targ);
                newipduConnection.add(pmConnection);
            }
        }
        connections.addAll(newipduConnection);

        Collections.sort(connections, new Comparator()
        {
            public int compare(Object obj1, Object obj2)
            {
                AcsConnectionUCTO connection1 = (AcsConnectionUCTO) obj1;
                AcsConnectionUCTO connection2 = (AcsConnectionUCTO) obj2;
                return connection1.getAEndPort() - connection2.getAEndPort();
            }

            public boolean equals(Object obj)
            {
                return false;
            }
        });
        return acs;
    }
}
