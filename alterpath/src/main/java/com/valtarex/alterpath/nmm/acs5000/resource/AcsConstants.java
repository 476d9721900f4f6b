/*
 * Collects constants for the listed ACS models on top of NmmConstants: a model-to-part-number map,
 * device command strings, event label key parts, database mode names, SNMP and hostname defaults,
 * and a map of shell commands. Both maps are filled by static initialisers when the class loads.
 */
package com.valtarex.alterpath.nmm.acs5000.resource;

import com.valtarex.alterpath.nmm.common.NmmConstants;

import java.util.HashMap;

public abstract class AcsConstants extends NmmConstants
{
    // part number map for the different ACS models
    public static HashMap modelToPartNumberMap = new HashMap();
    
    
    /**
     * Each model maps to its name with a -001 suffix, so ACS5016 maps to ACS5016-001; a lookup
     * with a model that is not listed returns null.
     */
    static
    {
        modelToPartNumberMap.put("ACS5004", "ACS5004-001");
        modelToPartNumberMap.put("ACS5008", "ACS5008-001");
        modelToPartNumberMap.put("ACS5016", "ACS5016-001");
        modelToPartNumberMap.put("ACS5032", "ACS5032-001");
        modelToPartNumberMap.put("ACS5048", "ACS5048-001");
    }

    public final static String ZIMAGE_VERSION_CMD = "set_nports 9";
    public final static String FIRMWARE_VERSION_CMD = "set_nports 9";
    public final static String MAX_PORTS = "set_nports 2";

    public final static String TYPE_POWER = "IPDU";
    public final static int GUI_MAX_ALERTS = 10;

    public final static String ACS_EVENT = "acs5000Event";
    public final static String COMMON_ACS_EVENTS_PREFIX = "event.category.appliance." + ACS_EVENT;
    public final static String COMMON_ACS_EVENTS_POSTFIX = ".label.name";
    
    // Database mode constants.
    public final static String DBMODE_DLS_VALUE = "dls";
    public final static String DBMODE_NFS_VALUE = "nfs";
    public final static String DBMODE_LOCAL_VALUE = "local";
    
    public final static String ACS_FAMILY_SNMP_OID = ".1.3.6.1.4.1.2925.8";
    public final static String ACS_DSVIEW_TYPE = "avctAcs";
    public final static String DEFAULT_HOSTNAME = "ACS5000";
    
    public static HashMap baseDaoCommands = new HashMap();

    static
    {
        // sed writes the edited script to a temp file, and the && lets mv replace the original
        // only if that step succeeded, so a failed edit does not overwrite the script.
        baseDaoCommands.put("ACTIVATE_LOGPIPE_CONFIGURATION", "sudo sed s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/daemon.d/logpipe.sh " +
                             " > /tmp/logpipe.sh.tmp " +
                             " && sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh ");
        baseDaoCommands.put("ACTIVATE_EVENTGEN_LINK", "echo \"LINK=/dev/evt_pipe_logpipe\" > /tmp/event_notif.lnk " +
                " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk");
    }
}
