package com.valtarex.alterpath.common.configfile;

/**
 * This interface is used as a constants interface for all file used for the configuration purpose.
 * All the constants in this interface provide with the static type modifier.
 */
public interface FileTypeConstantsIntf {

    /**
     * Absolute paths on the appliance. Each handler's getFileName returns one of these; for
     * example, the logpipe handler returns LOGPIPE_FILE.
     */
    public static final String PSLAVE_FILE  = "/etc/portslave/pslave.conf";

    public static final String EVENT_FILE   = "/etc/event_notif.conf";

    public static final String LOGPIPE_FILE = "/etc/logpipe/logpipe.conf";

    public static final String AUTHENTICATION_FILE = "/etc/adsap2.conf";

    public static final String PPP_FILE = "/tmp/pppucto.tmp";

    public static final String SNMPD_FILE = "/etc/snmp/snmpd.conf";

    /**
     * A different file from EVENT_FILE: /etc/event_trap.conf, not /etc/event_notif.conf.
     */
    public static final String EVENT_NOTIFICATION = "/etc/event_trap.conf";

    public static final String KVMD_FILE = "/etc/kvmd.conf";

    public static final String KVMD_SLAVES_FILE = "/etc/kvmd.slaves";

    public static final String HOSTNAME_FILE = "/etc/hostname";
    
    public static final String PMD_FILE = "/etc/pmd.conf";
    
    public static final String PMD_LICENSES_FILE = "/etc/.servertech";
    
    public static final String PMD_KEY = "/etc/CA/cert.pem";

    public static final String SYSLOG_FILE = "/etc/syslog-ng/syslog-ng.conf";
}
