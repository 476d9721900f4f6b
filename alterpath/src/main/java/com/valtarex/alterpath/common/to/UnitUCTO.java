/*
 * Holds a unit's full configuration on top of the identity fields inherited from UnitTO: IPv4 and
 * IPv6 network settings, DNS, login credentials, a firmware file, authentication, SNMP, alert and
 * event data, and status numbers. Nearly every member is a plain accessor pair that stores and
 * returns references as given, so lists, maps and nested transfer objects are shared with whoever
 * set them. The no-argument and four-argument constructors create empty connection, target and
 * event collections. The copy constructor shares the source's connection list and target map and
 * carries over only a subset of fields.
 */
package com.valtarex.alterpath.common.to;

import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.DaemonServiceTO;
import com.valtarex.alterpath.common.to.base.UnitTO;
import com.valtarex.alterpath.common.to.base.dls.DLSCommunicationTO;
import com.valtarex.alterpath.common.to.base.event.EventNotificationTypeTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.common.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This is the transfer object class for the domain model object Unit. It transfer
 * the data between the model and the view.
 */
public class UnitUCTO extends UnitTO
{
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * Raw List, so this class fixes no element type for connections.
     */
    private List connectionList;
    private Map targetMap;
    /**
     * Every constructor, including the copy constructor, puts a fresh empty list here, so events
     * are never carried over from a source unit.
     */
    private List eventList;
    private EventNotificationTypeTO eventNotificationTypeTO;
    private SNMPTO snmp;
    private DaemonServiceTO daemonService;
    private AuthenticationTypeTO authenticationType;

    private AuthenticationTypeTO pppAuthenticationType;

    private DLSCommunicationTO dlsCommConfiguration;

    /**
     * These three start as empty strings rather than null, so their getters on a new object return
     * "" until a setter stores something else.
     */
    private String adminUserName = "";
    private String passwd = "";
    private String macAddress = "";
    /**
     * Starts at 0 until set or copied.
     */
    private int maxPort = 0;
    private String ipMode;
    private String defaultGateway;
    private String netMask;
    private File fwFile = null;
    private String dnsServer1IP;
    private String dnsServer2IP;
    private String dnsDomain;
    private AlertTO applianceAlertList;
    private boolean applianceAlertStatus;
    private boolean isDlaEnabled;
    private List<AuthenticationServerUCTO> authServers;
    private int operationalStatus;
    private int powerStatus;
    private String applianceType;
    /**
     * Package-private, unlike the other fields, so classes in this package can read and write it
     * without going through the accessors.
     */
    boolean getIPDUInformation;
    private int externalModemPort;

    private String dbFacility;

    private Map discoveryInfoMap;

    /**
     * IPv4 is on by default and IPv6 off by the boolean default; the two flags are independent and
     * nothing here checks them against each other.
     */
    private boolean enableIPv4 = true;
    private boolean enableIPv6;
    private String ipv6Method;
    private String dhcpv6Opts;
    private String eth_IP6;
    private String eth_Prefix6;
    private String defaultGateway6;
    
    /**
     * copy constructor
     * 
     * @param unit
     */
    public UnitUCTO(UnitUCTO unit)
    {
        // Copies the UnitTO part first: identity, inventory numbers and the controller map
        // reference.
        super(unit);

        // The copy refers to the same list and map objects as the source, so adding a connection
        // or target through one unit shows up in the other.
        setConnectionList(unit.getConnectionList());
        setTargetMap(unit.getTargetMap());
        this.eventList = new ArrayList();
        // Only these scalar fields and dbFacility are copied. ipMode, dnsServer2IP, dnsDomain, the
        // IPv6 settings and all nested transfer objects keep their field initial values in the
        // copy. For example, enableIPv4 is true even if the source had it false.
        this.maxPort = unit.maxPort;
        this.macAddress = unit.macAddress;
        this.fwFile = unit.fwFile;
        this.adminUserName = unit.adminUserName;
        this.passwd = unit.passwd;
        this.defaultGateway = unit.defaultGateway;
        this.netMask = unit.netMask;
        this.dnsServer1IP = unit.dnsServer1IP;
        this.dbFacility = unit.dbFacility;
    }

    /**
     * Passes the four identity values to UnitTO, so oid stays 0 and the other inherited fields
     * stay null.
     */
    public UnitUCTO(String classification, String name, String address,
                    String type)
    {
        super(classification, name, address, type);
        setConnectionList(new ArrayList());
        setTargetMap(new HashMap());
        this.eventList = new ArrayList();
    }

    /**
     * The implicit super() call is the empty UnitTO constructor, so every inherited field keeps
     * its default.
     */
    public UnitUCTO()
    {
        setConnectionList(new ArrayList());
        setTargetMap(new HashMap());
        this.eventList = new ArrayList();
    }

    public List getConnectionList()
    {
        return connectionList;
    }

    /**
     * Stores the reference without copying it; null is accepted, and getConnectionList then
     * returns null.
     */
    public void setConnectionList(List connectionList)
    {
        this.connectionList = connectionList;
    }

    public Map getTargetMap()
    {
        return targetMap;
    }

    public void setTargetMap(Map targetMap)
    {
        this.targetMap = targetMap;
    }

    /**
     * Replaces the list made by the constructor; passing null makes getEventList return null.
     */
    public void setEventList(List events)
    {
        this.eventList = events;
    }

    public List getEventList()
    {
        return this.eventList;
    }

    public void setEventNotificationTypeTO(
                    EventNotificationTypeTO notificationType)
    {
        this.eventNotificationTypeTO = notificationType;
    }

    public EventNotificationTypeTO getEventNotificationTypeTO()
    {
        return this.eventNotificationTypeTO;
    }

    public void setSnmp(SNMPTO snmp)
    {
        this.snmp = snmp;
    }

    public SNMPTO getSnmp()
    {
        return this.snmp;
    }

    public void setDaemonService(DaemonServiceTO daemonService)
    {
        this.daemonService = daemonService;
    }

    public DaemonServiceTO getDaemonService()
    {
        return this.daemonService;
    }

    public void setAuthenticationType(AuthenticationTypeTO authenticationType)
    {
        this.authenticationType = authenticationType;
    }

    public AuthenticationTypeTO getAuthenticationType()
    {
        return this.authenticationType;
    }

    /**
     * Kept apart from authenticationType, so the PPP and general authentication settings can hold
     * different AuthenticationTypeTO objects.
     */
    public void setPPPAuthenticationType(
                    AuthenticationTypeTO pppAuthenticationType)
    {
        this.pppAuthenticationType = pppAuthenticationType;
    }

    public AuthenticationTypeTO getPPPAuthenticationType()
    {
        return this.pppAuthenticationType;
    }

    public void setDlsCommConfiguration(DLSCommunicationTO dlsTo)
    {
        this.dlsCommConfiguration = dlsTo;
    }

    public DLSCommunicationTO getDlsCommConfiguration()
    {
        return this.dlsCommConfiguration;
    }

    public void setAdminUserName(String name)
    {
        this.adminUserName = name;
    }

    public String getAdminUserName()
    {
        return this.adminUserName;
    }

    /**
     * The password is stored and returned exactly as given; nothing here transforms it.
     */
    public void setPasswd(String password)
    {
        this.passwd = password;
    }

    public String getPasswd()
    {
        return this.passwd;
    }

    public void setMacAddress(String mac)
    {
        this.macAddress = mac;
    }

    public String getMacAddress()
    {
        return this.macAddress;
    }

    public void setIpMode(String data)
    {
        this.ipMode = data;
    }

    public String getIpMode()
    {
        return this.ipMode;
    }

    public void setDefaultGateway(String data)
    {
        this.defaultGateway = data;
    }

    public String getDefaultGateway()
    {
        return this.defaultGateway;
    }

    public void setNetMask(String mask)
    {
        this.netMask = mask;
    }

    public String getNetMask()
    {
        return this.netMask;
    }

    /**
     * No range check: zero or negative counts are stored as given.
     */
    public void setMaxPort(int ports)
    {
        this.maxPort = ports;
    }

    public int getMaxPort()
    {
        return this.maxPort;
    }

    /**
     * Only the File reference is kept; nothing here opens or reads the file.
     */
    public void setFwFile(File firmWareFile)
    {
        this.fwFile = firmWareFile;
    }

    public File getFwFile()
    {
        return this.fwFile;
    }

    /**
     * Null until setAuthenticationServers is called, because no constructor creates this list.
     */
    public List<AuthenticationServerUCTO> getAuthenticationServers()
    {
        return authServers;
    }

    public void setAuthenticationServers(
                    List<AuthenticationServerUCTO> authServers)
    {
        this.authServers = authServers;
    }

    public void setIsDlaEnabled(boolean value)
    {
        this.isDlaEnabled = value;
    }

    public boolean getIsDlaEnabled()
    {
        return this.isDlaEnabled;
    }

    public void setDnsServer1IP(String dnsServer1IP)
    {
        this.dnsServer1IP = dnsServer1IP;
    }

    public String getDnsServer1IP()
    {
        return this.dnsServer1IP;
    }

    public String getDnsServer2IP()
    {
        return dnsServer2IP;
    }

    public void setDnsServer2IP(String dnsServer2IP)
    {
        this.dnsServer2IP = dnsServer2IP;
    }

    public String getDnsDomain()
    {
        return dnsDomain;
    }

    public void setDnsDomain(String dnsDomain)
    {
        this.dnsDomain = dnsDomain;
    }

    /**
     * Null until set. A new AlertTO itself starts with ten empty entries.
     */
    public void setApplianceAlertList(AlertTO alertlist)
    {
        this.applianceAlertList = alertlist;
    }
    
    public AlertTO getApplianceAlertList()
    {
        return this.applianceAlertList;
    }
    
    /**
     * The getter for this flag is isGetIPDUInformation, not getGetIPDUInformation.
     */
    public void setGetIPDUInformation(boolean getIPDUInformation)
    {
        this.getIPDUInformation = getIPDUInformation;
    }

    public boolean isGetIPDUInformation()
    {
        return getIPDUInformation;
    }

    /**
     * Plain int codes with no meaning fixed here; both status values start at 0.
     */
    public void setOperationalStatus(int operationalStatus)
    {
        this.operationalStatus = operationalStatus;
    }

    public int getOperationalStatus()
    {
        return operationalStatus;
    }

    public void setPowerStatus(int powerStatus)
    {
        this.powerStatus = powerStatus;
    }

    public int getPowerStatus()
    {
        return powerStatus;
    }

    public String getApplianceType()
    {
        return applianceType;
    }

    public void setApplianceType(String applianceType)
    {
        this.applianceType = applianceType;
    }

    /**
     * Null until set, unlike targetMap, which the constructors initialise.
     */
    public void setDiscoveryInfoMap(Map discoveryInfoMap)
    {
        this.discoveryInfoMap = discoveryInfoMap;
    }

    public Map getDiscoveryInfoMap()
    {
        return discoveryInfoMap;
    }

    public int getExternalModemPort()
    {
        return externalModemPort;
    }

    public void setExternalModemPort(int externalModemPort)
    {
        this.externalModemPort = externalModemPort;
    }

    public boolean isEnableIPv4()
    {
        return enableIPv4;
    }

    public void setEnableIPv4(boolean enableIPv4)
    {
        this.enableIPv4 = enableIPv4;
    }

    public boolean isEnableIPv6()
    {
        return enableIPv6;
    }

    public void setEnableIPv6(boolean enableIPv6)
    {
        this.enableIPv6 = enableIPv6;
    }

    public String getIpv6Method()
    {
        return ipv6Method;
    }

    /**
     * Stored as given with no check against the enableIPv6 flag or the DHCPv6 options.
     */
    public void setIpv6Method(String ipv6Method)
    {
        this.ipv6Method = ipv6Method;
    }

    /**
     * The accessor names use the DHCPv6Opts spelling while the field is dhcpv6Opts.
     */
    public String getDHCPv6Opts()
    {
        return dhcpv6Opts;
    }

    public void setDHCPv6Opts(String dhcpv6Opts)
    {
        this.dhcpv6Opts = dhcpv6Opts;
    }

    public String getEth_IP6()
    {
        return eth_IP6;
    }

    /**
     * The address and prefix are kept as separate strings and neither is parsed here.
     */
    public void setEth_IP6(String eth_IP6)
    {
        this.eth_IP6 = eth_IP6;
    }

    public String getEth_Prefix6()
    {
        return eth_Prefix6;
    }

    public void setEth_Prefix6(String eth_Prefix6)
    {
        this.eth_Prefix6 = eth_Prefix6;
    }

    public String getDefaultGateway6()
    {
        return defaultGateway6;
    }

    public void setDefaultGateway6(String defaultGateway6)
    {
        this.defaultGateway6 = defaultGateway6;
    }

    public String getDbFacility()
    {
        return dbFacility;
    }

    /**
     * The copy constructor carries this field over, unlike the other later-added settings.
     */
    public void setDbFacility(String dbFacility)
    {
        this.dbFacility = dbFacility;
    }
}
