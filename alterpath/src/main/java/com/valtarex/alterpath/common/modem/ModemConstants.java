/*
 * Shared constants for the modem code: the names used for modem mode, dial type, PPP
 * authentication and dial-back mode, plus lookup maps that turn stored codes, digit strings or
 * "true"/"false", into those names. Static initializer blocks fill each map when the class loads.
 */
package com.valtarex.alterpath.common.modem;

import java.util.HashMap;
import java.util.Map;

public abstract class ModemConstants {
    public static final String MODEM_MODE_PRIMARY = "primary";
    public static final String MODEM_MODE_BACKUP = "backup";
    public static final String MODEM_MODE_DISABLE = "disabled";
    public static final String DIALTYPE_ISDN = "isdn";
    public static final String DIALTYPE_ANALOG = "analog";
    public static final String PPP_AUTH_PAP = "pap";
    public static final String PPP_AUTH_CHAP = "chap";
    /**
     * In milliseconds, so 10000 is 10 seconds; DialUpManager passes it to Socket.connect when
     * probing the primary network.
     */
    public static final int timeout = 10000;
    public static final String APPLIANCE_DEFAULT_USER = "admin";
    /**
     * Each lookup map is a public, mutable HashMap keyed by strings; looking up a code it lacks,
     * such as "3", returns null.
     */
    public static final Map MODEM_MODE_MAPPING = new HashMap();
    public static final long FILE_UPLOAD_TIME_OUT = 30000L;
    static {
        MODEM_MODE_MAPPING.put("0", MODEM_MODE_DISABLE);
        MODEM_MODE_MAPPING.put("1", MODEM_MODE_BACKUP);
        MODEM_MODE_MAPPING.put("2", MODEM_MODE_PRIMARY);
    }
    public static final Map MODEM_PPP_AUTH_MAPPING = new HashMap();
    static {
        MODEM_PPP_AUTH_MAPPING.put("0", PPP_AUTH_PAP);
        MODEM_PPP_AUTH_MAPPING.put("1", PPP_AUTH_CHAP);
    }

    public static final Map DIALTYPE_TYPE_MAP = new HashMap();
    static {
        DIALTYPE_TYPE_MAP.put("0", DIALTYPE_ANALOG);
        DIALTYPE_TYPE_MAP.put("1", DIALTYPE_ISDN);
    }

    public static final String DIAL_BACK_MODE_ENABLE = "Enable";
    public static final String DIAL_BACK_MODE_DISABLE = "Disable";
    public static final Map DIAL_BACK_MODE_MAPPING = new HashMap();
    static {
        DIAL_BACK_MODE_MAPPING.put("false", DIAL_BACK_MODE_DISABLE);
        DIAL_BACK_MODE_MAPPING.put("true", DIAL_BACK_MODE_ENABLE);

    }
    public static final String PPP_AUTO_IP = "0.0.0.0";

    public static final String GET_MODEM_CONFIGURATION_SCRIPT_NAME = "dsviewModemInfo.sh";

	/**
	 * Built from the script name, giving /etc/dsview/dsviewModemInfo.sh.
	 */
	public static final String MODEM_SCRIPT_PATH = "/etc/dsview/"+ GET_MODEM_CONFIGURATION_SCRIPT_NAME;
	
	/**
	 * This command creates /tmp/.changedByDSView and CHECK_FLASH_REQUIRED_CMD tests for that same
	 * file, so the two paths must stay identical; test -f exits with status zero only when the
	 * file exists.
	 */
	public static final String SET_FLASH_REQUIRED_CMD = "echo > /tmp/.changedByDSView";

	public static final String CHECK_FLASH_REQUIRED_CMD = "test -f /tmp/.changedByDSView";
}
