/*
 * Holds ACS-specific constants shared on top of NmmConstants. They cover the model-name to
 * part-number lookup, the remote commands sent to query firmware, serial number and port count,
 * log-event key fragments, database-mode values, identifiers and default host names. The two maps
 * are public static and filled once in static initializers when the class loads, so every caller
 * sees the same mutable instances.
 */
package com.valtarex.alterpath.nmm.acs.resource;

import com.valtarex.alterpath.nmm.common.NmmConstants;

import java.util.HashMap;

public abstract class AcsConstants extends NmmConstants {

    /**
     * Raw map from model name strings such as "ACS16" to part-number strings. Any model not listed
     * gets null from get.
     */
    public static HashMap modelToPartNumberMap = new HashMap();

    static {
        modelToPartNumberMap.put("ACS1", "1000-007");
        modelToPartNumberMap.put("ACS4", "1000-008");
        modelToPartNumberMap.put("ACS8", "1000-009");
        modelToPartNumberMap.put("ACS16", "1000-0010");
        modelToPartNumberMap.put("ACS32", "1000-0011");
        modelToPartNumberMap.put("ACS64", "1000-0012");
        modelToPartNumberMap.put("ACS128", "1000-0013");
        modelToPartNumberMap.put("ACS256", "1000-0014");
    }

    public static final String ZIMAGE_VERSION_CMD = "set_nports 9";

    /**
     * Firmware version is read with the same remote command as the zImage version.
     */
    public static final String FIRMWARE_VERSION_CMD = ZIMAGE_VERSION_CMD;

    public static final String APPLIANCE_SN_CMD = "set_nports 20";

    public static final String MAX_PORTS = "set_nports 2";

    public static final String TYPE_POWER = "IPDU";

    public static final int GUI_MAX_ALERTS = 10;

    // Log Management
    public static final String ACS_EVENT = "acsEvent";

    /**
     * Event label keys are built as this prefix plus an event name plus COMMON_ACS_EVENTS_POSTFIX,
     * for example "event.category.appliance.acsEvent" + name + ".label.name".
     */
    public static final String COMMON_ACS_EVENTS_PREFIX = "event.category.appliance." + ACS_EVENT;

    public static final String COMMON_ACS_EVENTS_POSTFIX = ".label.name";

    // Database mode constants
    public static final String DBMODE_DLS_VALUE = "dls";

    public static final String DBMODE_LOCAL_VALUE = "local";

    public static final String ACS_FAMILY_SNMP_OID = ".1.3.6.1.4.1.2925.4";

    public static final String ACS_DSVIEW_TYPE = "avctAcs";

    public static final String DEFAULT_HOSTNAME = "CAS";

    public static final String DEFAULT_ACS5000_HOSTNAME = "ACS5000";
    
    public static HashMap baseDaoCommands;
    static {
    	
		// Named shell command lines. The first sets ENABLE=YES in logpipe.sh by writing a
		// sed-edited copy to /tmp and moving it back. The second writes a LINK line to a temp file
		// and moves it to /etc/event_notif.lnk. In both, the && stops the move if the first step
		// fails.
		baseDaoCommands = new HashMap();
		baseDaoCommands.put("ACTIVATE_LOGPIPE_CONFIGURATION", "sudo sed s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/daemon.d/logpipe.sh  > /tmp/logpipe.sh.tmp  && sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh ");
		baseDaoCommands.put("ACTIVATE_EVENTGEN_LINK", "echo \"LINK=/dev/evt_pipe_logpipe\" > /tmp/event_notif.lnk  && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk");
    }

}
