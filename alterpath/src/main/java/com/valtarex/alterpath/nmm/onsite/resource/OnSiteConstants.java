/*
 * Gathers fixed values for the OnSite module: user-name limits, a model-to-part-number table,
 * device command strings, status codes and the setting names for stations and KVM ports. The two
 * HashMaps are filled by static initialiser blocks when the class is first loaded, so every entry
 * is present once class initialisation ends. The class has no instance members, so its values are
 * reached statically.
 */
package com.valtarex.alterpath.nmm.onsite.resource;

import com.valtarex.alterpath.nmm.common.NmmConstants;

import java.util.HashMap;

/**
 * Class used to hold the Constants for the OnSite NMM
 * 
 */
public abstract class OnSiteConstants extends NmmConstants {

	/**
	 * Appended to a user name; its 7 characters count against USER_NAME_MAX, as USER_NAME_TOO_LONG
	 * works out.
	 */
	public static final String USER_NAME_SUFFIX = "@dsview";

	public static final int USER_NAME_MAX = 31;

	/**
	 * Raw, mutable table from model name to part number, filled by the static block below; looking
	 * up an unlisted model returns null.
	 */
	public static HashMap modelToPartNumberMap = new HashMap();
	
	static{
		// model name -> part number
		modelToPartNumberMap.put("OnSite441","ATP7441");
		modelToPartNumberMap.put("OnSite841", "ATP7841");
		modelToPartNumberMap.put("OnSite881", "ATP7881");
		modelToPartNumberMap.put("OnSite882", "ATP7882");
	}

	public static final String ZIMAGE_VERSION_CMD = "set_nports 9";

	public static final String FIRMWARE_VERSION_CMD = "set_nports 9";

	public static final String MAX_PORTS = "set_nports 2";

	public static final String TYPE_POWER = "IPDU";

	// This constant defines the number of alerts that should be showed on the
	// GUI.
	public static final int GUI_MAX_ALERTS = 10;

	// OnSite events root elements
	public static final String ONSITE_EVENT = "onSiteEvent";

	public static final String COMMON_ONSITE_EVENTS_PREFIX = "event.category.appliance."
			+ ONSITE_EVENT;

	public static final String COMMON_ONSITE_EVENTS_POSTFIX = ".label.name";

    public static final String DBMODE_DLS_VALUE = "dls";
	
	public static final String DBMODE_LOCAL_VALUE = "local";

    public static final String ONSITE_FAMILY_SNMP_OID =".1.3.6.1.4.1.2925.7";
	
	/**
	 * Its length, 10 characters, is how many leading characters OnSiteUnitUCTO.setType skips
	 * before reading the port-count digits.
	 */
	public final static String ONSITE_DSVIEW_TYPE = "avctOnSite";
    
    // command name -> shell command
    public static HashMap baseDaoCommands = new HashMap();
    
    static {      
      
      //commands set
      baseDaoCommands.put("ACTIVATE_LOGPIPE_CONFIGURATION", "sudo sed s,\"^ENABLE=NO\",\"ENABLE=YES\",g /etc/daemon.d/logpipe.sh  > /tmp/logpipe.sh.tmp  && sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh ");
      // Like the entry above, this command writes to a temporary file first and then moves it into
      // place with sudo; the && runs the move only when the write succeeded. The entries are plain
      // strings, and nothing in this class runs them.
      baseDaoCommands.put(   "ACTIVATE_EVENTGEN_LINK",
              "echo \"LINK=/dev/evt_pipe_logpipe\" > /tmp/event_notif.lnk "
                      + " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk");
    }

	/**
	 * Room left for the name itself once the suffix is added: 31 - 7 = 24 characters.
	 */
	public final static int USER_NAME_TOO_LONG = OnSiteConstants.USER_NAME_MAX
			- USER_NAME_SUFFIX.length();
	
	/**
	 * The status codes use separate ranges (10-12 operational, 14-15 unit power, 20-24 power), so
	 * no value belongs to two groups.
	 */
	public static final int OPERATIONAL_STATUS_RESPONDING = 10;

    public static final int OPERATIONAL_STATUS_NOT_RESPONDING = 11;

    public static final int OPERATIONAL_STATUS_NOT_AVAILABLE = 12;
    
    public static final int UNIT_POWER_STATUS_ON = 14;

    public static final int UNIT_POWER_STATUS_OFF = 15;

    public static final int POWER_STATUS_ON = 20;

    public static final int POWER_STATUS_OFF = 21;

    public static final int POWER_STATUS_UNKNOWN = 22;

    public static final int POWER_STATUS_LOCKED_ON = 23;

    public static final int POWER_STATUS_LOCKED_OFF = 24;
    
    public final static int MAX_STATION_ONSV1 = 2;
    
    public final static int MAX_STATION_ONSV2 = 3;
    
    // station parameters that belongs to the KVMStation group 
	public static final String STATION_CONFIGS[] = {   "idletimeout", "screensavertime", "cycletime",
														"kbdtype", "quitseq", "powerseq", "srvsyncseq", 
														"videoconfseq", "switchnextseq", "switchprevseq",
														"portinfoseq" };
	
	/**
	 * Nineteen port setting names; the ip1 to ip4 pairs number four, matching the four-slot
	 * ipBrightness and ipContrast arrays in KvmProfileUCTO.
	 */
	public static final String PORT_CONFIGS[] = {"port", "active", "alias", "lclagc", "lclbright",
			"lclcontr", "remagc", "rembright", "remcontr", "ip1bright", "ip1contr", "ip2bright",
			"ip2contr", "ip3bright", "ip3contr", "ip4bright", "ip4contr", "lockoutmacro", "pmoutlet"};
	
}
