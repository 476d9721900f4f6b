/*
 * Holds shared constants for power management: protocol names, unit family and vendor names, and
 * lowercase keywords for spotting IPDU errors in text. It also holds vendor licensing flags,
 * default settings keyed by power unit model, summary field names, table column indexes and
 * post-on delay limits. The two maps are filled in static blocks when the class loads.
 */
package com.valtarex.alterpath.nmm.pm.common;

import java.util.HashMap;
import java.util.Map;

public class PMConstants {
	public static final String STATUS_ENABLE="Enable";

	/**
	 * These two and IPDU_ERROR are lowercase, like every errorKeywords entry, while
	 * ErrorMessageHelper keys use mixed case such as "[Error]". A case-sensitive comparison with
	 * such mixed-case text will therefore not match them.
	 */
	public static final String IPDU_IS_NOT_READY = "ipdu is not ready";
	public static final String IPDU_IS_NOT_SET = "ipdu is not set";

	public static final String IPDU_ERROR = "[error]";
	/**
	 * PowerWizardBO uses this value when adding an IPDU port, and writes the same text "ipdu"
	 * literally when a removal keeps the protocol.
	 */
	public static final String IPDU_PROTOCOL = "ipdu";
	public static final String IPDU_PROTOCOL_NG = "pm_ng";

	/**
	 * PowerWizardBO does not refer to these; it tests lowercased unit types for the substrings
	 * "ts", "acs", "acs5", "kvmnet" and "onsite". The lowercased TS, ACS, ACS5000, KVMnet and
	 * OnSite contain the matching substring.
	 */
	public static final String CS_FAMILY_TS = "TS";
	public static final String CS_FAMILY_ACS = "ACS";
	public static final String CS_FAMILY_ACS5000 = "ACS5000";
	public static final String CS_FAMILY_KVM = "KVMnet";
	public static final String CS_FAMILY_IPMI = "IPMI";
	public static final String CS_FAMILY_ONSITE = "OnSite";
	public static final String CS_FAMILY_IPDU = "IPDU";
	/**
	 * These three vendor names are the keys of IPDU_NEEDS_LICENSE and equal the matching
	 * PMSUMMARY_VENDOR values.
	 */
	public static final String IPDU_TYPE_PM="Cyclades";
	public static final String IPDU_TYPE_SPC="SPC";
	public static final String IPDU_TYPE_SENTRY="ServerTech";

	/**
	 * The leading space is part of the value and counts in any exact comparison.
	 */
	public static final String THERE_IS_NO_IPDU = " no ipdu";
	public static final String COMMAND_NOT_AVAILABLE = "command not available";
	public static final String INVALID ="invalid";
	public static final String LOCKED_OUTLET ="Not possible, outlet locked";
	public static final String NAME_ALREADY_USED ="already being used";

	/**
	 * All entries are lowercase. "already being used" equals NAME_ALREADY_USED, and "not possible"
	 * is contained in the lowercase form of LOCKED_OUTLET, so text holding either phrase in
	 * lowercase still matches.
	 */
	public static final String [] errorKeywords= {IPDU_ERROR, IPDU_IS_NOT_SET, IPDU_IS_NOT_READY,
		"upgrade failed", "flash failed", INVALID, "outlet is locked", "outlet disabled",
		"outlet could not", "already being used", "not possible", "not a valid"};

	// whether each IPDU vendor needs a license
    public static final Map IPDU_NEEDS_LICENSE = new HashMap();
    static {
    	IPDU_NEEDS_LICENSE.put(IPDU_TYPE_PM, Boolean.FALSE);
    	IPDU_NEEDS_LICENSE.put(IPDU_TYPE_SPC, Boolean.FALSE);
    	// Only ServerTech maps to TRUE; a vendor not listed gives null from get, not FALSE.
    	IPDU_NEEDS_LICENSE.put(IPDU_TYPE_SENTRY, Boolean.TRUE);
    }

    /**
     * Values are strings, so callers must parse them. Apart from the three DEFAULT_ entries, the
     * keys are model names, and a model not listed here gets null from get.
     */
    public static final Map DEFAULT_SETTINGS_TABLE = new HashMap();

    static {
	    DEFAULT_SETTINGS_TABLE.put("DEFAULT_POLLTIME", "30000");
	    DEFAULT_SETTINGS_TABLE.put("DEFAULT_VOLTAGE", "127");
	    DEFAULT_SETTINGS_TABLE.put("DEFAULT_PWRFACTOR", "1.0");

	    DEFAULT_SETTINGS_TABLE.put("PM10/15A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM10/20A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM10/30A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM10/L20A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM10/L30A", "120");

	    DEFAULT_SETTINGS_TABLE.put("PM10i/15A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM10i/20A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM10i/L30A", "208");
	    DEFAULT_SETTINGS_TABLE.put("PM10i/30A", "208");

	    DEFAULT_SETTINGS_TABLE.put("PM20/15A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM20/20A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM20/30A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM20/L20A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM20/L30A", "120");

	    DEFAULT_SETTINGS_TABLE.put("PM20i/20A", "120");
	    DEFAULT_SETTINGS_TABLE.put("PM20i/L30A", "208");
	    DEFAULT_SETTINGS_TABLE.put("PM20i/30A", "208");

	    DEFAULT_SETTINGS_TABLE.put("PM42/30A", "208");
	    DEFAULT_SETTINGS_TABLE.put("PM45/30A", "208");

	    DEFAULT_SETTINGS_TABLE.put("PM20i/16A", "230");
	    DEFAULT_SETTINGS_TABLE.put("PM20i/32Au", "230");
	    DEFAULT_SETTINGS_TABLE.put("PM20i/32A", "230");

	    DEFAULT_SETTINGS_TABLE.put("PM10i/16A", "230");
	    DEFAULT_SETTINGS_TABLE.put("PM10i/10A", "230");
	    DEFAULT_SETTINGS_TABLE.put("PM10i/32A", "230");
	    DEFAULT_SETTINGS_TABLE.put("PM10i/32Au", "230");
    }

	/**
	 * Summary field names. PMSUMMARY_STATUS pairs with the unlicensed and offline values below,
	 * and PMSUMMARY_VENDOR pairs with the four vendor values.
	 */
	public static final String PMSUMMARY_NAME="name";
	public static final String PMSUMMARY_STATUS="status";
	public static final String PMSUMMARY_STATUS_UNLICENSED="unlicensed";
	public static final String PMSUMMARY_STATUS_OFFLINE="offline";

	public static final String PMSUMMARY_VENDOR="vendor";
	public static final String PMSUMMARY_VENDOR_SERVERTECH="ServerTech";
	public static final String PMSUMMARY_VENDOR_SPC="SPC";
	public static final String PMSUMMARY_VENDOR_CYCLADES="Cyclades";
	public static final String PMSUMMARY_VENDOR_VALTAREX="Valtarex";

	public static final String PMSUMMARY_MODEL="model";
	public static final String PMSUMMARY_NUM_OUTLETS="outlets";
	public static final String PMSUMMARY_OUTLET="outlet";
	public static final String PMSUMMARY_VERSION="version";
	public static final String PMSUMMARY_CURRENT="current";
	public static final String PMSUMMARY_ALARM="alarm";
	public static final String PMSUMMARY_PORT="port";
	public static final String PMSUMMARY_IPDU_NUMBER="ipdun";
	public static final String PMSUMMARY_TYPE="type";
	public static final String PMSUMMARY_ID="id";
	public static final String PMSUMMARY_VALUE="value";
	public static final String PMSUMMARY_MIN="min";
	public static final String PMSUMMARY_MAX="max";
	public static final String PMSUMMARY_UNIT="unit";
	public static final String PMSUMMARY_THRESHOLD="threshold";
	public static final String PMSUMMARY_HIGH_CRITICAL="hi_crit";
	public static final String PMSUMMARY_HIGH_WARNING="hi_warn";
	public static final String PMSUMMARY_LOW_WARNING="lo_warn";
	public static final String PMSUMMARY_LOW_CRITICAL="lo_crit";

	/**
	 * Consecutive column positions 0 to 4 of one row in a PDUs table, so a row needs at least 5
	 * entries.
	 */
	public static final int PDUS_TABLE_PDU_ID=0;
	public static final int PDUS_TABLE_PORT_NUMBER=1;
	public static final int PDUS_TABLE_PDU_NUMBER=2;
	public static final int PDUS_TABLE_STATUS=3;
	public static final int PDUS_TABLE_VENDOR=4;

	//reboot delay to power control
	public static final int PM_POSTONDELAY_MIN = 0;
	/**
	 * The delay limits differ by vendor: 0 to 100 for this family and 0 to 900 for ServerTech.
	 */
	public static final int PM_POSTONDELAY_MAX=100;
	public static final int SERVERTECH_POSTONDELAY_MIN = 0;
	public static final int SERVERTECH_POSTONDELAY_MAX=900;
}
