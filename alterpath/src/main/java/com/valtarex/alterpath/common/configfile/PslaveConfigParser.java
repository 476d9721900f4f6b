package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.util.logging.Logger;

public class PslaveConfigParser 
{
    public static final int DEFAULT_TIMEOUT = 200000;

    private Logger log = LoggerUtil.getLogger();

    private static final String ACS_NNM_HEADER       = "#### Lines below added by DSVIEW. Please do not edit this section.  ####";
    private static final String ACS_NNM_TAIL         = "#### End of lines added by DSVIEW. Please do not edit this section.  ####";

    private static final int MINIMUM_SPACE           = 25;
    private static final int MAX_ALERT_STRINGS       = 10;

    private static final String PSLAVE_FILE = "/etc/portslave/pslave.conf";

    public boolean isProfile(String prefix, String name) {
        return (name.equals(prefix + ".speed") || name.equals(prefix + ".datasize") ||
                name.equals(prefix + ".stopbits") || name.equals(prefix + ".parity") ||
                name.equals(prefix + ".break_sequence") || name.equals(prefix + ".dcd") ||
                name.equals(prefix + ".flow") || name.equals(prefix + ".alarm") ||
                name.equals(prefix + ".DB_mode") || name.equals(prefix + ".protocol") ||
                name.equals(prefix + ".authtype"));
    }

    public String split(String str, boolean firstPart) {
        int i = str.indexOf(".");

        if (i != -1) {
            if (firstPart) {
                return str.substring(0, i);
            } else {
                return str.substring(i + 1);
            }
        }
        return str;
    }
}
