/*
 * Holds the shared string and int constants of the firmware code: folder and file names for
 * extracted packages, device paths and shell command lines, device type codes, fw.properties keys
 * and reboot settings. The class is abstract and has only static final members, so it is used by
 * reference and never instantiated. ExtractFwPackage and UntarFwPackage build paths by joining a
 * *_DIR value directly with a file name. UntarFwPackage reads fw.properties through the key
 * constants listed further down.
 */
package com.valtarex.alterpath.nmm.firmware;

public abstract class FirmwareConstants
{
    /***************************************************************************************
     * CONSTANTS
     **************************************************************************************/

    /*
     * Directory in which the FW files(*.bin) are available
     */
    public static final String FW_DESTINATION_DIR = "FLASH_ext/";

    /**
     * Like FW_DESTINATION_DIR, every folder constant here ends in a slash, because callers append
     * file names such as FW_PROPERTIES to it with no separator of their own.
     */
    public static final String ACS_FW_DESTINATION_DIR = "ACS_fw/";

    public static final String ACS5000_FW_DESTINATION_DIR = "ACS5000_fw/";

    public static final String TS_FW_DESTINATION_DIR = "TS_fw/";

    public static final String ONBOARD_FW_DESTINATION_DIR = "ONBOARD_fw/";

    public static final String ONSITE_FW_DESTINATION_DIR = "ONSITE_fw/";

    public static final String KVMNET_FW_DESTINATION_DIR = "KVMNET_fw/";

    public static final String KVMPLUS_FW_DESTINATION_DIR = "KVMPLUS_fw/";

    public static final String PM_FW_DESTINATION_DIR = "PM_fw/";

    /*
     * .fw file inside the .flash file extracted
     */
    public static final String KVM_FW_PACKAGE = "Kvmnet.tgz";

    /**
     * All package names end in .tgz, which UntarFwPackage.getInputStream matches
     * case-insensitively to decide whether to wrap the file in a GZIPInputStream.
     */
    public static final String ACS_FW_PACKAGE = "Acs.tgz";

    public static final String ACS5000_FW_PACKAGE = "Acs5000.tgz";

    public static final String TS_FW_PACKAGE = "Ts.tgz";

    public static final String ONBOARD_FW_PACKAGE = "Onboard.tgz";

    public static final String ONSITE_FW_PACKAGE = "Onsite.tgz";

    public static final String PM_FW_PACKAGE = "Pm.tgz";

    public static final String ACS_ZIMAGE_LOCATION = "/mnt/flash/zImage";

    /**
     * The pipeline splits /proc/bdinfo on '!' characters and keeps field 9.
     */
    public static final String ZIMAGE_VERSION_CMD = "cat /proc/bdinfo | cut -d '!' -f 9";
    
    public static final String TS_ZIMAGE_VERSION_CMD = " what /proc/flash/zImage";

    /**
     * The /proc/flash paths here and the /mnt/flash paths below share the same three file names:
     * boot_alt, boot_ori and zImage; ACS_ZIMAGE_LOCATION holds the same string as ZIMAGE_MNT_FILE.
     */
    public static final String BOOT_ALTFILE = "/proc/flash/boot_alt";

    public static final String BOOT_ORI_FILE = "/proc/flash/boot_ori";

    public static final String ZIMAGE_FILE = "/proc/flash/zImage";

    public static final String BOOT_MNT_FILE = "/mnt/flash/boot_alt";

    public static final String BOOT_MNT_ORI_FILE = "/mnt/flash/boot_ori";

    public static final String ZIMAGE_MNT_FILE = "/mnt/flash/zImage";

    public static final String KVMBIN_TMP_PATH = "/tmp/tmp_kvm";

    public static final String KVMTERM_TMP_PATH = "/tmp_Term";

    public static final String PMBIN_TMP_PATH = "/tmp/pmfirmware";

    public static final String ACSBIN_TMP_PATH = "/tmp/tmp_acs";

    public static final String TSBIN_TMP_PATH = "/tmp/tmp_ts";

    public static final String ONBOARDBIN_TMP_PATH = "/tmp/tmp_onboard";

    

    public static final String ONSITEBIN_TMP_PATH = "/tmp/tmp_onsite";

    /**
     * Path of a shell script; it takes no arguments within this string.
     */
    public static final String IMPORT_FW_BLOB = "/var/apm/bin/apm_get_blob.sh";

    /**
     * These upload command lines end in a trailing space, often after an option such as -f or -D,
     * so the caller finishes the command by appending an argument.
     */
    public static final String UPLOAD_TERM = "/bin/kvm upload -t term -p all -D ";

    public static final String UPLOAD_TERM_ALL = "/bin/kvm upload -t term -p all ";
    
    public static final String ONSITE_UPLOAD_TERM_ALL = "/bin/kvm upload -t term -p all -f ";
    

    public static final String UPLOAD_SWITCH = "/bin/kvm upload -t switch -f ";

    /**
     * Only the number after -s changes between these variants; ONSV1_UPLOAD_IP1_SWITCH and
     * ONSV1_UPLOAD_IP2_SWITCH below are identical to UPLOAD_SWITCH1 and UPLOAD_SWITCH2.
     */
    public static final String UPLOAD_SWITCH1 = "/bin/kvm upload -t switch -r -s 1 -f ";

    public static final String UPLOAD_SWITCH2 = "/bin/kvm upload -t switch -r -s 2 -f ";

    public static final String UPLOAD_RPMAIN = "/bin/kvm upload -t rpmain -s 2 -f ";

    public static final String UPLOAD_RPLOCAL = "/bin/kvm upload -t rplocal -s 2 -f ";

    public static final String UPLOAD_IPMODULE = "/bin/vcard_upgrade.exp ";

    public static final String ONS_UPLOAD_LOCAL_SWITCH = "/bin/kvm upload -t switch -s 1 -f ";

    public static final String ONSV1_UPLOAD_IP1_SWITCH = "/bin/kvm upload -t switch -r -s 1 -f ";

    public static final String ONSV1_UPLOAD_IP2_SWITCH = "/bin/kvm upload -t switch -r -s 2 -f ";

    public static final String ONSV2_UPLOAD_IP1_SWITCH = "/bin/kvm upload -t switch -s 2 -f ";

    public static final String ONSV2_UPLOAD_IP2_SWITCH = "/bin/kvm upload -t switch -s 3 -f ";

    public static final String PLUS_UPLOAD_SWITCH3 = "/bin/kvm upload -t switch -r -s 3 -f ";

    public static final String PLUS_UPLOAD_SWITCH4 = "/bin/kvm upload -t switch -r -s 4 -f ";

    public static final String PLUS_UPLOAD_SWITCH5 = "/bin/kvm upload -t switch -r -s 5 -f ";

    public static final String PLUS_UPLOAD_SWITCH6 = "/bin/kvm upload -t switch -r -s 6 -f ";

    public static final String PLUS_ZIMAGE_CMD = "/bin/createimage --force ";

    public static final String PROBE_IPMODULE_STATION = "/bin/vcard_probe ";

    public static final String PROBE_IPMODULES = "/bin/vcard_probe.exp ";

    public static final String KVMZIMAGE_BIN = "KVMZimage.bin";

    public static final String KVMSWITCH_BIN = "KVMswitch.bin";

    public static final String KVMRPMAIN_BIN = "KVMRPMain.bin";

    public static final String KVMRPLOCAL_BIN = "KVMRPLocal.bin";

    public static final String KVMIPMODULE_BIN = "KVMIpmodule.bin";

    public static final String KVMTERM_BIN = "KVMTerm.bin";

    public static final String ONSITEZIMAGE_BIN = "OnSiteZimage.bin";

    public static final String ONSITESWITCH_BIN = "OnSiteswitch.bin";

    public static final String ONSITEIPMODULE_BIN = "OnSiteIpmodule.bin";
    
    public static final String ONSITETERM_BIN = "OnSiteterm";
    
    /**
     * Lists five of the KVM .bin names, in this order; KVMTERM_BIN is not among them.
     */
    public static final String[] KVMBINARIES =
        { KVMZIMAGE_BIN, KVMRPLOCAL_BIN, KVMRPMAIN_BIN, KVMSWITCH_BIN, KVMIPMODULE_BIN };

    public static final String KVM_TARBALL = "KVMTerm.tgz";

    public static final String KVM_ZIMAGE_TARBALL = "KVMZimage.tgz";

    public static final String UPLOAD_IPDU = "/bin/pmfwupgrade ";

    public static final String PMZIMAGE_BIN = "PMZimage.bin";

    public static final String ONBOARD_UBOOT_VERSION_CMD = "/bin/uboot-version"; 
    
    /**
     * Reads field 4 of the same '!'-separated /proc/bdinfo record whose field 3 is read by
     * DEVICE_TYPE and field 9 by ZIMAGE_VERSION_CMD.
     */
    public static final String BOARDID_CMD = "cat /proc/bdinfo | cut -d '!' -f 4";
    
    /*
     * General command to determine which device type the FW is running on
     */
    public final static String DEVICE_TYPE = "cat /proc/bdinfo | cut -d '!' -f 3";
    
    /*
     * Types of the Devices on which this plugin works
     */
    public final static int DEV_TYPE_TS = 0;
    /**
     * Together with DEV_TYPE_TS these codes run from 0 to 9 with no value repeated, so a code maps
     * to at most one device type.
     */
    public final static int DEV_TYPE_ACS = 1;
    public final static int DEV_TYPE_IBM_BLADE = 2;
    public final static int DEV_TYPE_KVMNET = 3;
    public final static int DEV_TYPE_IPMI = 4;
    public final static int DEV_TYPE_ONSITE = 5;
    public final static int DEV_TYPE_IPDU = 6;
    public final static int DEV_TYPE_KVMNET_PLUS = 7;
    public final static int DEV_TYPE_ONBOARD = 8;
    public final static int DEV_TYPE_ACS5000 = 9;
    
    /*
     * Default or special board IDs
     */
    public final static int ACS_DEFAULT_BOARDID = 15; 
    public final static int KVM_DEFAULT_BOARDID = 27;
    public final static int ONBOARD_DEFAULT_BOARDID = 0;

    /*
     * String to determine which is the Device Family based on device type.
     */
    public final static String TS_FAMILY = "TS";
    public final static String ACS_FAMILY = "ACS";
    public final static String ACS5000_FAMILY = "ACS5000";
    public final static String ONBOARD_FAMILY = "ONB";
    public final static String ONSITE_FAMILY = "OnSite";
    public final static String KVMNET_FAMILY = "KVM/NET";
    public final static String KVMPLUS_FAMILY = "KVMP";
    
    /*
     * Firmware property names
     */
    public static final String FW_PROPERTIES = "fw.properties";    
    /**
     * UntarFwPackage.validateFileData reads these keys. The checksum value holds colon-separated
     * MD5 hex strings in the order notes, manual, fw, then an optional boot entry. The file.* keys
     * give the names of the files those checksums belong to.
     */
    public static final String FW_CHECKSUM = "checksum";
    public static final String FW_FILE_NOTES = "file.notes";
    public static final String FW_FILE_MANUAL = "file.manual";
    public static final String FW_FILE_FW = "file.fw";
    public static final String FW_FILE_BOOT = "file.boot";
    public static final String FW_PLUGINVERSION= "pluginversion";
    
    /*
     * Reboot constants
     */
    public final static int UNIT_REBOOT_TIMEOUT = 300;
    public final static String UNIT_REBOOT_CMD = "reboot";
    public final static int DEVICE_REBOOT_POLL_PERIOD = 10;

}
