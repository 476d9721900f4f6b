package com.valtarex.alterpath.nmm.kvm.resource;

import com.valtarex.alterpath.nmm.common.NmmConstants;

import java.util.HashMap;

/**
 * Holds constants only and is abstract, so it is never instantiated. Because it extends
 * NmmConstants, the shared constants are also reachable through this class.
 */
public abstract class KvmConstants extends NmmConstants {
    
    /**
     * Maps a model name to a part number string and is filled once when the class loads. The map
     * is public and mutable, so a change made by any caller is seen by all users.
     */
    public static HashMap modelToPartNumberMap = new HashMap();

    static {
        modelToPartNumberMap.put("KVMNET16", "0000-000");
        modelToPartNumberMap.put("KVMNET32", "0000-000");
    }    
    
    public static final String MAX_PORTS_CMD = "sudo apctl ports";

    /**
     * The suffix is 7 characters long, so USER_NAME_TOO_LONG below works out to 31 - 7 = 24.
     */
    public static final String USER_NAME_SUFFIX = "@dsview";

    //max length for the user name
    public static final int USER_NAME_MAX = 31;

    //this is 31 bytes - the size of the user suffix added by nmm
    public static final int USER_NAME_TOO_LONG = 31 - USER_NAME_SUFFIX.length(); 

    /**
     * The status codes fall in separate ranges (10-12, 14-15, 20-24), so a value alone shows which
     * group it belongs to.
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
    
    
    // maximum number of configuration parameters that kvmd.conf can have. 
    public static final int MAX_GENERAL_KVMD_CONF = 9;
    //maximum number of station configuration parameters that applies to KVM/NET
    public static final int MAX_STATION_KVMNET = 3;
    //maximum number of station configuration parameters that applies to KVM/Plus
    public static final int MAX_STATION_KVMPLUS = 7;
    
    //maximum number of configuration parameters for each KVMPort. 
    public static final int MAX_PORT_CONFIGS = 17;
    
    public static final String KVM_EVENT = "kvmEvent";

    //station configuration parameters order in kvmd.conf
    public static final String STATION_CONFIGS[] = new String[]{
    	"idletimeout",
    	"screensavertime",
    	"cycletime",
    	"kbdtype",
    	"quitseq",
    	"powerseq",
    	"srvsyncseq",
    	"videoconfseq",
    	"switchnextseq",
    	"switchprevseq",
    	"portinfoseq" 	
    };
    //port configuration parameters order in kvmd.conf
    public static final String PORT_CONFIGS[] = new String[]{
    	"port",
    	"active",
    	"alias",
    	"lclagc",
    	"lclbright",
    	"lclcontr",
    	"remagc",
    	"rembright",
    	"remcontr",
    	"ip1bright",
    	"ip1contr",
    	"ip2bright",
    	"ip2contr",
    	"ip3bright",
    	"ip3contr",
    	"ip4bright",
    	"ip4contr",
    	"lockoutmacro",    
    	"pmoutlet"    
    };
    
    public static final String KVM_PPP_PROCOL = "ppp_only";
    /**
     * Allows 1 to 16 characters that start and end with a letter or digit, with '_', '-' and '.'
     * only in between. "a" and "kvm-01" match, while "-kvm", "kvm." and any 17-character name do
     * not.
     */
    public static final String KVM_NAME_VALID_REG_EXP = "^([0-9a-zA-Z][0-9a-zA-Z_\\-\\.]{0,14})?[0-9a-zA-Z]$";
}
