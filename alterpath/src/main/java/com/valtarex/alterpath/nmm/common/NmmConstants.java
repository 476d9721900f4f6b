package com.valtarex.alterpath.nmm.common;

import java.util.HashMap;
import java.util.Map;

public abstract class NmmConstants {

	public static final String STATUS_ENABLE                                          = "Enable";

	public static final String IPDU_PROTOCOL                                          = "ipdu";

	public static final String IPDU_PROTOCOL_NG                                       = "pm_ng";

	public static final String PPP_PROTOCOL                                           = "ppp";

	public static final String PPP_ONLY_PROTOCOL                                      = "ppp_only";

	/** ************* Family Constants ****************** */

	public static final String CS_FAMILY_TS                                           = "TS";

	public static final String CS_FAMILY_ACS                                          = "ACS";

	public static final String CS_FAMILY_ACS5000                                      = "ACS5000";

	public static final String CS_FAMILY_ONBOARD                                      = "OnBoard";

	public static final String CS_FAMILY_KVM                                          = "KVMnet";

	public static final String CS_FAMILY_KVMP                                         = "KVMP";

	public static final String CS_FAMILY_IPMI                                         = "IPMI";

	public static final String CS_FAMILY_ONSITE                                       = "OnSite";

	public static final String CS_FAMILY_ONSITE_V1                                    = "OnSite_V1";

    public static final String CS_FAMILY_ONSITE_V2                                    = "OnSite_V2"; 

	
	public static final String CS_HW_ONSITE_V1                                        = "1";

    public static final String CS_HW_ONSITE_V2                                        = "2";    
	
	public static final String CS_FAMILY_IPDU                                         = "IPDU";

	/*******************************************************
	 * Modem enabling constants
	 *******************************************************/
	public static final String CS_MODEM_DISABLE                                       = "Disable";

	public static final String CS_MODEM_PRIMARY                                       = "Primary Network";

	public static final String CS_MODEM_BACKUP                                        = "Network Backup";

	/********************************************************
	 * IP Mode
	 *******************************************************/

	public static final String IP_MODE_STATIC                                         = "static";

	public static final String IP_MODE_DHCP                                           = "dhcp";

	public static final String IP_MODE_UNKNOWN                                        = "unknown";

	/********************************************************
	 * DB File & Buffer Mode
	 *********************************************************/
	public static final String DB_MODE_FILE                                           = "File";

	public static final String DB_MODE_BUFFER                                         = "Buffer";

	public static final String DB_MODE_DISABLED                                       = "disabled";

	public static final String DB_MODE_UNKNOWN                                        = "unknown";

	/********************************************************
	 * Known unit types
	 *******************************************************/

	// Console servers
	public static final String UNIT_TYPE_TS100                                        = "avctTs100";

	public static final String UNIT_TYPE_TS110                                        = "avctTs110";

	public static final String UNIT_TYPE_TS400                                        = "avctTs400";

	public static final String UNIT_TYPE_TS800                                        = "avctTs800";

	public static final String UNIT_TYPE_TS1000                                       = "avctTs1000";

	public static final String UNIT_TYPE_TS2000                                       = "avctTs2000";
	public static final String UNIT_TYPE_TS3000                                       = "avctTs3000";

	// KVM
	public static final String UNIT_TYPE_KVMN16                                       = "avctKvmNet16";
	public static final String UNIT_TYPE_KVMN32                                       = "avctKvmNet32";

	public static final String UNIT_TYPE_KVMP16                                       = "avctKvmNetPlus16";
	public static final String UNIT_TYPE_KVMP32                                       = "avctKvmNetPlus32";

	// OBS
	public static final String UNIT_TYPE_ONBOARD24                                    = "avctOnBoard24";
	public static final String UNIT_TYPE_ONBOARD40                                    = "avctOnBoard40";

	// OnSite
	public static final String UNIT_TYPE_ONSITE441                                    = "avctOnSite441";
	public static final String UNIT_TYPE_ONSITE841                                    = "avctOnSite841";
	public static final String UNIT_TYPE_ONSITE881                                    = "avctOnSite881";
	public static final String UNIT_TYPE_ONSITE882                                    = "avctOnSite882";

	// ACS5000
	public static final String UNIT_TYPE_ACS5001                                      = "avctAcs5001";
	public static final String UNIT_TYPE_ACS5004                                      = "avctAcs5004";
	public static final String UNIT_TYPE_ACS5008                                      = "avctAcs5008";
	public static final String UNIT_TYPE_ACS5016                                      = "avctAcs5016";
	public static final String UNIT_TYPE_ACS5032                                      = "avctAcs5032";
	public static final String UNIT_TYPE_ACS5048                                      = "avctAcs5048";

	public static final String INFO_DISCOVERY                                         = "InfoDiscovery";

	public static final String BD_INFO_FILE                                           = "/proc/bdinfo";

	public static final String DSVIEW_PLUGIN_INFO_FILE         		                      = "/proc/dsview-plug-in";

	/********************************************************
	 * The following constants used to run some commands on the target unit.
	 ********************************************************/
	/**
	 * Command to restart LOGPIPE
	 */
	public static final String LOGPIPE_RELOAD                                         = "sudo /bin/daemon.sh restart LOGPIPE";

  /**
   * Stops SNMP when snmpd.sh has ENABLE=NO, otherwise restarts it
   */
  public static final String SNMP_RELOAD                                            = "b1=`egrep \"^ENABLE\" /etc/daemon.d/snmpd.sh | cut -d ' ' -f1 | cut -d '=' -f2`;if [ \"x$b1\" = \"xNO\" ]; then sudo /bin/daemon.sh stop SNMP; else sudo /bin/daemon.sh restart SNMP; fi ; unset b1";
	/**
	 * Command to reload EVENTGEN
	 */
	public static final String EVENTGEN_RELOAD                                        = "sudo /bin/daemon.sh restart EVTGEN";
	/**
	 * Command to reload ADSAP
	 */
	public static final String ADSAP_RELOAD                                           = "sudo /bin/daemon.sh restart ADSAP2";
	/**
	 * Command to restart network service
	 */
	public static final String NET_RELOAD                                             = "sudo /bin/daemon.sh restart NET";

	/********************************************************
	 * Command to read a file on the unit.
	 *******************************************************/
	public static final String READ_FILE_CMD                                          = "cat {0}";

   public static final String DISABLE_SNMPD_ON_BOOT ="sudo sed s,\"^ENABLE=YES\",\"ENABLE=NO\",g /etc/daemon.d/snmpd.sh  > /tmp/snmpd.sh.tmp  && sudo mv /tmp/snmpd.sh.tmp /etc/daemon.d/snmpd.sh ";

   public static final String ENABLE_SNMPD_ON_BOOT ="sudo sed s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/daemon.d/snmpd.sh  > /tmp/snmpd.sh.tmp  && sudo mv /tmp/snmpd.sh.tmp /etc/daemon.d/snmpd.sh ";


  public static final String SNMP_PROCESS_CMD = "ps ax | egrep /sbin/snmpd | egrep -v egrep > /dev/null; echo $?";
	/********************************************************
	 * Commands used to start/stop loggpipe tunnel
	 *******************************************************/
	public static final String LOGPIPE_TUNNEL_CMD                                     = "ssh";

	/** ************* Logpipe commands ****************** */
	public static final String ACTIVATE_LOGPIPE_CONFIGURATION                         = "sudo sed "+"s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/daemon.d/logpipe.sh " +" > /tmp/logpipe.sh.tmp " +" && sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh ";

	public static final String ACTIVATE_EVENTGEN_LINK                                 = "echo \"LINK=/dev/evt_pipe_logpipe\" > /tmp/event_notif.lnk "+" && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk";

	public static final String LOGPIPE_STOP                                           = "sudo /bin/daemon.sh stop LOGPIPE";

	public static final String DEACTIVATE_LOGPIPE_CONFIGURATION                       = "sudo sed "+"s,\"^ENABLE=YES\",\"ENABLE=NO\",g /etc/daemon.d/logpipe.sh "+" > /tmp/logpipe.sh.tmp " +" && sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh && sudo /bin/daemon.sh stop LOGPIPE";

	public static final String DEACTIVATE_EVENTGEN_LINK                               = "echo \"LINK=/var/run/evt_syslog_pipe\" > /tmp/event_notif.lnk "+" && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk && sudo /bin/daemon.sh restart EVTGEN";

	/** ************* File Transfer Constants ****************** */
	public static final String                                    IS_SAVE_TO_FLASH_REQUIRED = "if [ -f /tmp/.changedByDSView ] ; then echo 1 ; else echo 0; fi";

	/********************************************************
	 * Constants for manageService.sh and processConfig.sh
	 *******************************************************/
	public static final String MANAGE_SERVICE_CMD                                     = "sudo /bin/manageService.sh ";

	public static final String WEB_CONFIG_STATUS                                      = " WEB STATUS ";

	public static final String PROCESS_CONFIGURATION_CMD                              = "sudo /bin/processConfig.sh ";

	/**
	 * Console Server Authentication
	 */
	public static final String CONF_AUTHTYPE                                          = "conf.authtype ";

	public static final String CONF_AUTHTYPE_STATUS                                   = "conf.authtype Status ";

	/************************************************************
	 * Constants for getting version and hardware details
	 ************************************************************/
	public static final String DSVIEW_PLUGIN_VERSION_PARAM                            = "Dsview.plugin.version";

	public static final String HARDWARE_VERSION_CMD                                   = "sudo apctl hwinfo";
		
  public static final String IS_TELNET_ENABLED = "sudo grep '^telnet' /etc/inetd.conf";

	/********************************************************
	 * Command to enable and disable telnet on the target unit.
	 *******************************************************/
	public static final String ENABLE_TELNET_WITH_DLA                         = "sudo sed  -e 's/[#][#]*telnetd/telnetd/ ; s/k[#][#]*telnet/ktelnet/' -e 's/^telnet/#telnet/' -e'/^#telnet.*-L \\/bin\\/login/ d ' -e '/^#telnet[a-zA-Z .\\t/]*in\\.telnetd[ \\t]*/ i telnet  stream  tcp     nowait  root    /usr/sbin/tcpd /usr/local/sbin/telnetd -L /bin/login ' /etc/inetd.conf >/tmp/inetd.conf.tmp && sudo mv /tmp/inetd.conf.tmp /etc/inetd.conf && sudo /bin/daemon.sh restart NET";

	public static final String DISABLE_TELNET_WITH_DLA                         = "sudo sed  -e 's/[#][#]*telnetd/telnetd/ ; s/k[#][#]*telnet/ktelnet/' -e 's/^telnet/#telnet/' -e'/^#telnet.*-L \\/bin\\/login/ d ' -e '/^#telnet[a-zA-Z .\\t/]*in\\.telnetd[ \\t]*/ i #telnet  stream  tcp     nowait  root    /usr/sbin/tcpd /usr/local/sbin/telnetd -L /bin/login ' /etc/inetd.conf >/tmp/inetd.conf.tmp && sudo mv /tmp/inetd.conf.tmp /etc/inetd.conf && sudo /bin/daemon.sh restart NET";

	public static final String CMD_GET_PROTOCOL_PORTS                                 = "sudo egrep \"^[sa][0-9]++\\.protocol\" /etc/portslave/pslave.conf";

	public static final String CMD_GET_PORTS                                          = "sudo egrep \"[sa][0-9]++\\.tty\" /etc/portslave/pslave.conf";

	public static final String CMD_GET_HOSTNAME                                       = "hostname";

	public static final String BOARDID_CMD                                            = "cat /proc/bdinfo | cut -d '!' -f 4";

	public static final String FAMILY_CMD                                             = "cat /proc/bdinfo | cut -d '!' -f 3";

	public static final String DEVICE_TYPE_CMD                                        = "cat /proc/bdinfo | cut -d '!' -f 3";

	public static final String PORTS_CMD                                              = "cat /proc/bdinfo | cut -d '!' -f 2 | cut -d ':' -f 4";

   public static final String PORTS_WITH_IPDU_CMD                                    = "sudo egrep '^s[0-9]++\\.protocol' /etc/portslave/pslave.conf";

	/*********************************************************
	 * Mapping between boardId and the model
	 *********************************************************/
	public static HashMap boardIdToModelMap                                           = new HashMap();

	static {
		boardIdToModelMap.put("0", "PR3000");
		boardIdToModelMap.put("1", "PR2000");
		boardIdToModelMap.put("2", "PR4000");
		boardIdToModelMap.put("3", "PR1000");
		boardIdToModelMap.put("4", "TS1000");
		boardIdToModelMap.put("5", "TS2000");
		boardIdToModelMap.put("6", "TS400");
		boardIdToModelMap.put("7", "TS800");
		boardIdToModelMap.put("8", "TS3000");
		boardIdToModelMap.put("9", "TX1000");
		boardIdToModelMap.put("10", "TX2000");
		boardIdToModelMap.put("11", "PL1000");
		boardIdToModelMap.put("12", "TS100");
		boardIdToModelMap.put("13", "NL1000");
		boardIdToModelMap.put("14", "ACS16");
		boardIdToModelMap.put("15", "ACS32");
		boardIdToModelMap.put("16", "SM100");
		boardIdToModelMap.put("17", "PR3500");
		boardIdToModelMap.put("18", "TS110");
		boardIdToModelMap.put("19", "ACS48");
		boardIdToModelMap.put("20", "ACS4");
		boardIdToModelMap.put("21", "ACS8");
		boardIdToModelMap.put("22", "ACS1");
		boardIdToModelMap.put("24", "KVM16");
		boardIdToModelMap.put("25", "KVM32");
		boardIdToModelMap.put("26", "KVMNET16");
		boardIdToModelMap.put("27", "KVMNET32");
		boardIdToModelMap.put("28", "ONS441");
		boardIdToModelMap.put("29", "ONS481");
		boardIdToModelMap.put("30", "ONS841");
		boardIdToModelMap.put("31", "ONS881");
		boardIdToModelMap.put("32", "ONS442");
		boardIdToModelMap.put("33", "ONS482");
		boardIdToModelMap.put("34", "ONS842");
		boardIdToModelMap.put("35", "ONS882");
		boardIdToModelMap.put("36", "KVMPLUS16");
		boardIdToModelMap.put("37", "KVMPLUS32");

		// ACS5000
		boardIdToModelMap.put("44", "ACS5001");
		boardIdToModelMap.put("45", "ACS5004");
		boardIdToModelMap.put("46", "ACS5008");
		boardIdToModelMap.put("47", "ACS5016");
		boardIdToModelMap.put("48", "ACS5032");
		boardIdToModelMap.put("49", "ACS5048");
	}

	/*********************************************************
	 * Data logging status and type
	 *********************************************************/
	public static final String DLS_STATUS_ENABLED                                     = "Enabled";

	public static final String DLS_STATUS_DISABLED                                    = "Disabled";

	public static final String DLS_STATUS_UNKNOWN                                     = "Unknown";

	public static final String DLS_STATUS_UNLICENSED                                  = "Unlicensed";

	public static final String DLS_TYPE_SERIAL                                        = "Serial";

	public static final String DLS_TYPE_POWER                                         = "Power";

	public static final String DLS_TYPE_APPLIANCE                                     = "Appliance";

	/***************************************************************
	 * Properties files for configuration
	 ***************************************************************/
	public static final String  ACS_PROPERTIES                                        = "com/valtarex/alterpath/nmm/acs/resource/acs.properties";

	public static final String  ACS5000_PROPERTIES                                    = "com/valtarex/alterpath/nmm/acs5000/resource/acs5000.properties";

	public static final String  KVM_PROPERTIES                                        = "com/valtarex/alterpath/nmm/kvm/resource/kvm.properties";

	public static final String  TS_PROPERTIES                                         = "com/valtarex/alterpath/nmm/ts/resource/ts.properties";

	public static final String  ONSITE_PROPERTIES                                     = "com/valtarex/alterpath/nmm/onsite/resource/onsite.properties";

	// commands for appliances
	public static final String APPLIANCE_REBOOT_COMMAND = "sudo /sbin/reboot";
	public static final String APPLIANCE_RUNCONF_CMD    = "test -f /bin/runconf  &&  sudo /bin/runconf ||  sudo signal_ras hup";

	/****************************************************************
	 * Header and Tail String which determine the part supposed to rewrite in the config file
	 ***************************************************************/
	public static final String  NNM_HEADER                                            = "#### Lines below added by DSVIEW. Please do not edit this section.  ####";

	public static final String  NNM_TAIL                                              = "#### End of lines added by DSVIEW. Please do not edit this section.  ####";

	/******************************************************************
	 * 
	 * Parameters related to alerts
	 * ****************************************************************/

	public static final int MAX_ALERT_STRINGS                                         = 10;

	/**
	 * Communication status
	 */
	public static final int COMMUNICATION_FAILURE                                     = 0;

	public static final int COMMUNICATION_SUCCESS                                     = 1;

	/**
	 * Operational status
	 */
	public static final int OPERATIONAL_STATUS_RESPONDING                             = 10;

	public static final int OPERATIONAL_STATUS_NOT_RESPONDING                         = 11;

	public static final int OPERATIONAL_STATUS_NOT_AVAILABLE                          = 12;

	/**
	 * Unit power status
	 */
	public static final int UNIT_POWER_STATUS_ON                                      = 14;

	public static final int UNIT_POWER_STATUS_OFF                                     = 15;

	/**
	 * Power status for the nodes and ipdu's
	 */
	public static final int POWER_STATUS_ON                                           = 20;

	public static final int POWER_STATUS_OFF                                          = 21;

	public static final int POWER_STATUS_UNKNOWN                                      = 22;

	public static final int POWER_STATUS_LOCKED_ON                                    = 23;

	public static final int POWER_STATUS_LOCKED_OFF                                   = 24;

	public static final HashMap  baseDaoCommands                                      = new HashMap();

	static {
		/********************************************************
		 * Commands used to start/stop loggpipe tunnel
		 *******************************************************/
		baseDaoCommands.put("LOGPIPE_TUNNEL_CMD", "ssh");

		/** ************* Logpipe commands ****************** */
		baseDaoCommands.put("ACTIVATE_LOGPIPE_CONFIGURATION", "sudo sed "
		                                                               + "s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/daemon.d/logpipe.sh "
		                                                               + " > /tmp/logpipe.sh.tmp "
		                                                               + " && sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh ");

		baseDaoCommands.put("ACTIVATE_EVENTGEN_LINK",
		                    "echo \"LINK=/dev/evt_pipe_logpipe\" > /tmp/event_notif.lnk "
		                                                                    + " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk");

		baseDaoCommands.put("DEACTIVATE_LOGPIPE_CONFIGURATION",
		                    "sudo sed "
		                                 + "s,\"^ENABLE=YES\",\"ENABLE=NO\",g /etc/daemon.d/logpipe.sh "
		                                 + " > /tmp/logpipe.sh.tmp "
		                                 + " && sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh && sudo /bin/daemon.sh stop LOGPIPE");

		baseDaoCommands.put("DEACTIVATE_EVENTGEN_LINK",
		                    "echo \"LINK=/var/run/evt_syslog_pipe\" > /tmp/event_notif.lnk "
		                                                                      + " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk && sudo /bin/daemon.sh restart EVTGEN");
		baseDaoCommands.put("DISABLE_SNMPD_ON_BOOT",
		                "sudo sed s,\"^ENABLE=YES\",\"ENABLE=NO\",g /etc/daemon.d/snmpd.sh  > /tmp/snmpd.sh.tmp  && sudo mv /tmp/snmpd.sh.tmp /etc/daemon.d/snmpd.sh ");
		baseDaoCommands.put("ENABLE_SNMPD_ON_BOOT",
		                    "sudo sed s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/daemon.d/snmpd.sh  > /tmp/snmpd.sh.tmp  && sudo mv /tmp/snmpd.sh.tmp /etc/daemon.d/snmpd.sh ");
   baseDaoCommands.put("SNMP_RELOAD","b1=`egrep \"^ENABLE\" /etc/daemon.d/snmpd.sh | cut -d \' \' -f1 | cut -d \'=\' -f2`;if [ \"x$b1\" = \"xNO\" ]; then sudo /bin/daemon.sh stop SNMP; else sudo /bin/daemon.sh restart SNMP; fi ; unset b1");
	}

	/*************************************************************************/
	/*************** Constants for Disk Buffering Only Mode *****************/
	/**
	 * Supported protocols for raw data
	 */
	public static final Map      DATA_BUFFERING_SUPPORTED_PROTOCOLS                   = new HashMap();
	static {
		DATA_BUFFERING_SUPPORTED_PROTOCOLS.put("socket_server", Boolean.TRUE);
		DATA_BUFFERING_SUPPORTED_PROTOCOLS.put("socket_ssh", Boolean.TRUE);
		DATA_BUFFERING_SUPPORTED_PROTOCOLS.put("socket_server_ssh", Boolean.TRUE);
		DATA_BUFFERING_SUPPORTED_PROTOCOLS.put("raw_data", Boolean.TRUE);
	}
	/**************************************************************************/

	/**************************************************************************/
	/********************** Constant for KVM **********************************/

	
	public static final Map KVM_SUPPORTED_CASCADE_TYPE = new HashMap();
	static {
	        /* Generic device cascade types */
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_1X4",
	                "Generic 1X4");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_1X8",
	                "Generic 1X8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_1X16",
	                "Generic 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_1X24",
	                "Generic 1X24");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_1X32",
	                "Generic 1X32");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_2X4",
	                "Generic 2X4");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_2X8",
	                "Generic 2X8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_2X16",
	                "Generic 2X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_2X24",
	                "Generic 2X24");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctGeneric_SW_2X32",
	                "Generic 2X32");

	        /* Dsr series cascade types */
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr1021_1X8",
	                "DSR1021 1X8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr1022_1X4",
	                "DSR1022 1X4");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr1031_1X8",
	                "DSR1031 1X8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr1020_1X16",
	                "DSR1020 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr2020_1X16",
	                "DSR2020 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr4020_1X16",
	                "DSR4020 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr8020_1X16",
	                "DSR8020 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr1030_1X16",
	                "DSR1030 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr2030_1X16",
	                "DSR2030 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr4030_1X16",
	                "DSR4030 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctDsr8030_1X16",
	                "DSR8030 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_200_1X4",
	                "AutoView 200 1X4");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_200_1X8",
	                "AutoView 200 1X8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_200_2X4",
	                "AutoView 200 2x4");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_200_2X8",
	                "AutoView 200 2x8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_400_1X4",
	                "AutoView 400 1X4");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_400_1X8",
	                "AutoView 400 1X8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_400_2X8",
	                "AutoView 400 2X8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_416_1X16",
	                "AutoView 416 1X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_416_2X16",
	                "AutoView 416 2X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_424_1X24",
	                "AutoView 424 1X24");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctAutoView_424_2X24",
	                "AutoView 424 2X24");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctOutlook_140ES",
	                "OutLook 140ES");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctOutlook_180ES",
	                "OutLook 180ES");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctOutlook_280ES",
	                "OutLook 280ES");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctOutlook_1160ES",
	                "OutLook 1160ES");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctOutlook_2160ES",
	                "OutLook 2160ES");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctOutlook_4160ES",
	                "OutLook 4160ES");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmExpander_2X8",
	                "KVM Expander 2X8");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmExpander_2X16",
	                "KVM Expander 2X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvm16_2X16",
	                "KVM 16 2X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvm32_2X32",
	                "KVM 32 2X32");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmNet_2X16",
	                "KVM/net 2X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmNet_2X32",
	                "KVM/net 2X32");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmNetPlus_2X16",
	                "KVM/netPlus 2X16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmNetPlus_2X32",
	                "KVM/netPlus 2X32");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmNet16",
	                "KVM/net 16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmNet32",
	                "KVM/net 32");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmNetPlus16",
	                "KVM/netPlus 16");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctKvmNetPlus32",
	                "KVM/netPlus 32");
	        KVM_SUPPORTED_CASCADE_TYPE.put("avctBlade_1X10",
	                "BLADE 1X10");
	    }
   
   
   /***********************************************************
    * OnSite Constants - Temperature
    **********************************************************/
   public static final String DSVIEW_DIR              = "/etc/dsview/" ;
   public static final String ONSITE_CHIPS_FILE       = "cat /proc/sys/dev/sensors/chips" ;
   public static final String ONSITE_TEMPERATURE_FPGA_FILE  = "/temp1" ;
   public static final String ONSITE_TEMPERATURE_POWER_FILE = "/temp2" ;
   public static final String ONSITE_TEMPERATURE_CPU_FILE   = "/temp3" ;
   public static final String ONSITE_TEMPERATURE_SENSORS_CMD = "cut -d ' ' -f 3 /proc/sys/dev/sensors/" ;
      

}
