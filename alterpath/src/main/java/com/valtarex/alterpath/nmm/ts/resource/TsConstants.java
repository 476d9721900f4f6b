/*
 * Shared values for the TS module: maps from model names to part numbers and port counts, integer
 * status codes, event key parts, and shell command strings sent to the appliance. The maps are
 * filled by static blocks when the class initialises. File edits write new text under /tmp and
 * move it into place with sudo after &&, so the target changes only if the earlier step exits 0.
 * baseDaoCommands lets callers look up several commands by constant name.
 */
package com.valtarex.alterpath.nmm.ts.resource;

import com.valtarex.alterpath.nmm.common.NmmConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains all the shared constants for this module.
 */
public abstract class TsConstants extends NmmConstants {

    /**
     * map with common ts models and part numbers.
     */
    public static HashMap<String,String> modelToPartNumberMap = new HashMap<String,String>();
    static {
        // Keys are upper-case model names, and HashMap lookup is case-sensitive, so get("ts100")
        // returns null.
        modelToPartNumberMap.put("TS100", "2949-0");
        modelToPartNumberMap.put("TS400", "2766-8");
        modelToPartNumberMap.put("TS800", "2765-0");
        modelToPartNumberMap.put("TS1000", "2674-2");
        modelToPartNumberMap.put("TS2000", "2676-9");
        modelToPartNumberMap.put("TS3000", "2869-9");
    }
    
    /**
     * Command to get the history of zImage updates
     */
    public static final String ZIMAGE_VERSION_CMD = "set_nports 9";
    
    /**
     * Command to get the current version of firmware installed
     */
    public static final String FIRMWARE_VERSION_CMD = "set_nports 9";
        
    public static final String MAX_PORTS = "set_nports 2";
    /**
     * Command to reboot the appliance.
     */
    public static final String APPLIANCE_REBOOT_COMMAND = 
        "sudo /sbin/reboot";

    // Contants for online status
    public static final int COMMUNICATION_FAILURE = 0;

    public static final int COMMUNICATION_SUCCESS = 1;

    public static final int OPERATIONAL_STATUS_RESPONDING = 10;

    public static final int OPERATIONAL_STATUS_NOT_RESPONDING = 11;

    public static final int OPERATIONAL_STATUS_NOT_AVAILABLE = 12;

    public static final int UNIT_POWER_STATUS_ON = 14;

    public static final int UNIT_POWER_STATUS_OFF = 15;
    
    // Power status constants
    public static final int POWER_STATUS_ON = 20;

    public static final int POWER_STATUS_OFF = 21;

    public static final int POWER_STATUS_UNKNOWN = 22;

    public static final int POWER_STATUS_LOCKED_ON = 23;

    public static final int POWER_STATUS_LOCKED_OFF = 24;
    
    public static final int GUI_MAX_ALERTS = 10;
    
    public static final String TS_FAMILY_SNMP_OID = ".1.3.6.1.4.1.2925.4";
    
    public static final String TS_EVENT = "tsEvent";
    
    /**
     * Plain concatenation with a part X and COMMON_TS_EVENTS_POSTFIX gives
     * "event.category.appliance.tsEventX.label.name", so any separating dot must come with X.
     */
    public static final String COMMON_TS_EVENTS_PREFIX = "event.category.appliance.tsEvent";
    
    public static final String COMMON_TS_EVENTS_POSTFIX = ".label.name";
    
    public static final String TYPE_POWER = "IPDU";
    
    public static final String DBMODE_DLS_VALUE = "dls";
    public static final String DBMODE_LOCAL_VALUE = "local";
        
    /**
     * Logpipe tunnel features
     */
    public static final String LOGPIPE_TUNNEL_CMD = "/usr/bin/ssh";

    /**
     * sed rewrites a line starting ENABLE=NO to ENABLE=YES, with commas as the s delimiters; its
     * output goes to a temp file that replaces /etc/logpipe.sh only if sed exits 0.
     */
    public static final String ACTIVATE_LOGPIPE_CONFIGURATION = "sudo sed s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/logpipe.sh " +
                                                                " > /tmp/logpipe.sh.tmp " +
                                                                " && sudo mv /tmp/logpipe.sh.tmp /etc/logpipe.sh ";

    /**
     * The redirection runs without sudo, so the LINK line is written under /tmp and sudo mv puts
     * it into /etc; the whole file is replaced by that one line.
     */
    public static final String ACTIVATE_EVENTGEN_LINK = "echo \"LINK=/dev/evt_pipe_logpipe\" > /tmp/event_notif.lnk " +
                                                        " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk";

    public static final String DEACTIVATE_LOGPIPE_CONFIGURATION = "sudo sed s,\"^ENABLE=YES\",\"ENABLE=NO\",g /etc/logpipe.sh " +
                                                                    " > /tmp/logpipe.sh.tmp " +
                                                                    " && sudo mv /tmp/logpipe.sh.tmp /etc/logpipe.sh && sudo /bin/daemon.sh stop LOGPIPE";

    /**
     * Points the link back to /var/run/evt_syslog_pipe and restarts EVTGEN only after the move
     * succeeds.
     */
    public static final String DEACTIVATE_EVENTGEN_LINK = "echo \"LINK=/var/run/evt_syslog_pipe\" > /tmp/event_notif.lnk " +
                                                          " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk && sudo /bin/daemon.sh restart EVTGEN";

    /**
     * SNMP Commands
     */
    public static final String DISABLE_SNMPD_ON_BOOT = "sudo sed s,\"^ENABLE=YES\",\"ENABLE=NO\",g /etc/snmpd.sh " +
        " > /tmp/snmpd.sh.tmp " +
        " && sudo mv /tmp/snmpd.sh.tmp /etc/snmpd.sh ";

    /**
     * Only edits the boot setting; applying it to the running daemon is left to SNMP_RELOAD.
     */
    public static final String ENABLE_SNMPD_ON_BOOT = "sudo sed s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/snmpd.sh " +
        " > /tmp/snmpd.sh.tmp " +
        " && sudo mv /tmp/snmpd.sh.tmp /etc/snmpd.sh ";

    /**
     * b1 takes the text after '=' on lines starting ENABLE: for ENABLE=NO it is NO and SNMP is
     * stopped; any other value, or an empty one when no line matches, restarts SNMP. The x prefix
     * keeps the test valid when b1 is empty.
     */
    public static final String SNMP_RELOAD = "b1=`egrep \"^ENABLE\" /etc/snmpd.sh | cut -d \' \' " +
        "-f1 | cut -d \'=\' -f2`;if [ \"x$b1\" = \"xNO\" ]; then sudo /bin/daemon.sh " +
        "stop SNMP; else sudo /bin/daemon.sh restart SNMP; fi ; unset b1";

    /**
     * Console Mode commands
     */
    public static final String KILL_GETTY = "sudo killall getty";
    /**
     * Both console mode commands overwrite /etc/getty.conf with a single GETTY line.
     */
    public static final String ENABLE_CONSOLE_MODE = "echo \"GETTY=yes\" > /tmp/getty.conf " +
                                                     " && sudo mv /tmp/getty.conf /etc/getty.conf";
    public static final String DISABLE_CONSOLE_MODE = "echo \"GETTY=no\" > /tmp/getty.conf " +
                                                      " && sudo mv /tmp/getty.conf /etc/getty.conf";
    
    /**
     * Commands used by the base DAO, keyed by constant name
     */
    public static HashMap<String, String> baseDaoCommands= new HashMap<String, String>();
    static {
        // Keys repeat the constant names exactly; the reboot and console mode commands are not
        // registered here.
        baseDaoCommands.put("LOGPIPE_TUNNEL_CMD",LOGPIPE_TUNNEL_CMD);
        baseDaoCommands.put("ACTIVATE_LOGPIPE_CONFIGURATION",ACTIVATE_LOGPIPE_CONFIGURATION);
        baseDaoCommands.put("ACTIVATE_EVENTGEN_LINK",ACTIVATE_EVENTGEN_LINK);
        baseDaoCommands.put("DEACTIVATE_LOGPIPE_CONFIGURATION",DEACTIVATE_LOGPIPE_CONFIGURATION);
        baseDaoCommands.put("DEACTIVATE_EVENTGEN_LINK",DEACTIVATE_EVENTGEN_LINK);
        baseDaoCommands.put("DISABLE_SNMPD_ON_BOOT",DISABLE_SNMPD_ON_BOOT);
        baseDaoCommands.put("ENABLE_SNMPD_ON_BOOT",ENABLE_SNMPD_ON_BOOT);
        baseDaoCommands.put("SNMP_RELOAD",SNMP_RELOAD);
    }

    /**
     * In a shell, ';' runs the next command whatever the previous one returned, unlike the &&
     * chains above.
     */
    public static final String COMMAND_SEPARATOR = ";";
    
    /**
     * Map from dsView TS type to maximum number of ports.
     */
    public static final Map DSVIEW_TYPE_TO_MAX_PORT_MAPPING; 
    static {
        // Raw map with Integer values, so readers must cast; keys use the avctTs prefix, not the
        // model names above, so get("avctTs1000") gives 16 and an unknown type gives null.
        DSVIEW_TYPE_TO_MAX_PORT_MAPPING = new HashMap();
        DSVIEW_TYPE_TO_MAX_PORT_MAPPING.put("avctTs100", new Integer(1));
        DSVIEW_TYPE_TO_MAX_PORT_MAPPING.put("avctTs400", new Integer(4));
        DSVIEW_TYPE_TO_MAX_PORT_MAPPING.put("avctTs800", new Integer(8));
        DSVIEW_TYPE_TO_MAX_PORT_MAPPING.put("avctTs1000", new Integer(16));
        DSVIEW_TYPE_TO_MAX_PORT_MAPPING.put("avctTs2000", new Integer(32));
        DSVIEW_TYPE_TO_MAX_PORT_MAPPING.put("avctTs3000", new Integer(48));
    }
    
}
