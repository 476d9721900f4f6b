/*
 * Holds one unit's modem settings as a mutable bean: mode, PPP credentials and addresses, dial
 * type, dial-back numbers, one-time-password values and ISDN secure-number settings, most kept as
 * a plain field with a getter and a setter. Two getters derive their value from the attached
 * UnitUCTO instead of a field, so the unit must be set, through the one-argument constructor or
 * setUnit, before getAdminUserName or getCsName is called. Next to the current PPP user, PPP
 * password and OTP values it keeps previous values in separate fields, which this class only
 * stores and returns.
 */
package com.valtarex.alterpath.common.modem;

import com.valtarex.alterpath.common.to.UnitUCTO;

public class ModemConfiguration {
    /**
     * The unit these settings belong to; getAdminUserName and getCsName dereference it, and it
     * stays null after the no-argument constructor until setUnit is called.
     */
    private UnitUCTO unit;

    private String modemMode;

    private String pppUsername;

    private String pppAuth;

    private String pppPassword;

    private String dialType;

    private String dialBackMode;

    private String dialBackPrefix;

    private String pppDeviceIP;

    private String pppLocalIP;

    private String pppPhone;

    private boolean otpEnabled;

    private String otpPwd;

    private String otpUser;

    /**
     * The previous OTP values have public setters but package-private getters, so only code in
     * this package can read them back.
     */
    private String prevOtpPwd;

    private String prevOtpUser;

    private boolean prevotpEnabled;

    private boolean otpPendingRefresh;

    private String analogDialBackPhoneNumber;

    private String isdnDialBackPhoneNumber;

    private String prevPPPUser;

    private String prevPPPPasswd;

    /**
     * Zero unless setExternalModemPort is called.
     */
    private int externalModemPort = 0;

    private boolean isdnSecureMode;

    private String isdnSecureNumbers;

    public ModemConfiguration(UnitUCTO cs) {
        setUnit(cs);
    }

    /**
     * Leaves unit null, so getAdminUserName and getCsName throw NullPointerException until setUnit
     * has been called.
     */
    public ModemConfiguration() {

    }

    public String getModemMode() {
        return modemMode;
    }

    /**
     * Falls back to ModemConstants.APPLIANCE_DEFAULT_USER when the unit's admin name is null or
     * has length zero, so an empty name yields "admin"; a name made only of spaces is returned
     * unchanged because only the length is tested.
     */
    public String getAdminUserName() {
        return getUnit().getAdminUserName() != null && getUnit().getAdminUserName().length() != 0 ? getUnit()
                .getAdminUserName() : ModemConstants.APPLIANCE_DEFAULT_USER;
    }

    public String getPppUsername() {
        return pppUsername;
    }

    /**
     * Uses the unit's oid as the name, so a unit with oid 42 gives "42".
     */
    public String getCsName() {
        return Long.toString(getUnit().getOid());
    }

    public String getPppAuth() {
        return pppAuth;
    }

    public String getPppPassword() {
        return pppPassword;
    }

    public String getDialType() {
        return dialType;
    }

    public String getDialBackMode() {
        return dialBackMode;
    }

    public String getDialBackPrefix() {
        return dialBackPrefix;
    }

    public String getPppDeviceIP() {
        return pppDeviceIP;
    }

    public String getPppLocalIP() {
        return pppLocalIP;
    }

    public String getPppPhone() {
        return pppPhone;
    }

    /**
     * Returns the same field as isOtpEnabled; both accessor names read one value.
     */
    public boolean getOtpEnabled() {
        return isOtpEnabled();
    }

    public String getOtpPwd() {
        return otpPwd;
    }

    public String getOtpUser() {
        return otpUser;
    }

    /**
     * Package-private, unlike the matching public setter.
     */
    String getPrevOtpPwd() {
        return prevOtpPwd;
    }

    String getPrevOtpUser() {
        return prevOtpUser;
    }

    boolean getPrevOtpEnabled() {
        return isPrevotpEnabled();
    }

    /**
     * Reads the same field as isOtpPendingRefresh but is visible only inside this package.
     */
    boolean getOtpPendingRefresh() {
        return isOtpPendingRefresh();
    }

    public UnitUCTO getUnit() {
        return unit;
    }

    public void setUnit(UnitUCTO unit) {
        this.unit = unit;
    }

    public void setModemMode(String modemMode) {
        this.modemMode = modemMode;
    }

    public void setPppUsername(String pppUsername) {
        this.pppUsername = pppUsername;
    }

    public void setPppAuth(String pppAuth) {
        this.pppAuth = pppAuth;
    }

    public void setPppPassword(String pppPassword) {
        this.pppPassword = pppPassword;
    }

    public void setDialType(String dialType) {
        this.dialType = dialType;
    }

    public void setDialBackMode(String dialBackMode) {
        this.dialBackMode = dialBackMode;
    }

    public void setDialBackPrefix(String dialBackPrefix) {
        this.dialBackPrefix = dialBackPrefix;
    }

    public void setPppDeviceIP(String pppDeviceIP) {
        this.pppDeviceIP = pppDeviceIP;
    }

    public void setPppLocalIP(String pppLocalIP) {
        this.pppLocalIP = pppLocalIP;
    }

    public void setPppPhone(String pppPhone) {
        this.pppPhone = pppPhone;
    }

    public boolean isOtpEnabled() {
        return otpEnabled;
    }

    public void setOtpEnabled(boolean otpEnabled) {
        this.otpEnabled = otpEnabled;
    }

    public void setOtpPwd(String otpPwd) {
        this.otpPwd = otpPwd;
    }

    public void setOtpUser(String otpUser) {
        this.otpUser = otpUser;
    }

    public void setPrevOtpPwd(String prevOtpPwd) {
        this.prevOtpPwd = prevOtpPwd;
    }

    public void setPrevOtpUser(String prevOtpUser) {
        this.prevOtpUser = prevOtpUser;
    }

    public boolean isPrevotpEnabled() {
        return prevotpEnabled;
    }

    public void setPrevotpEnabled(boolean prevotpEnabled) {
        this.prevotpEnabled = prevotpEnabled;
    }

    public boolean isOtpPendingRefresh() {
        return otpPendingRefresh;
    }

    public void setOtpPendingRefresh(boolean otpPendingRefresh) {
        this.otpPendingRefresh = otpPendingRefresh;
    }

    public String getAnalogDialBackPhoneNumber() {
        return analogDialBackPhoneNumber;
    }

    public void setAnalogDialBackPhoneNumber(String analogDialBackPhoneNumber) {
        this.analogDialBackPhoneNumber = analogDialBackPhoneNumber;
    }

    public String getIsdnDialBackPhoneNumber() {
        return isdnDialBackPhoneNumber;
    }

    public void setIsdnDialBackPhoneNumber(String isdnDialBackPhoneNumber) {
        this.isdnDialBackPhoneNumber = isdnDialBackPhoneNumber;
    }

    public String getPrevPPPPasswd() {
        return prevPPPPasswd;
    }

    public void setPrevPPPPasswd(String prevPPPPasswd) {
        this.prevPPPPasswd = prevPPPPasswd;
    }

    public String getPrevPPPUser() {
        return prevPPPUser;
    }

    public void setPrevPPPUser(String prevPPPUser) {
        this.prevPPPUser = prevPPPUser;
    }

    public int getExternalModemPort() {
        return externalModemPort;
    }

    public void setExternalModemPort(int externalModemPort) {
        this.externalModemPort = externalModemPort;
    }

    public boolean isIsdnSecureMode() {
        return isdnSecureMode;
    }

    public void setIsdnSecureMode(boolean isdnSecureMode) {
        this.isdnSecureMode = isdnSecureMode;
    }

    public String getIsdnSecureNumbers() {
        return isdnSecureNumbers;
    }

    public void setIsdnSecureNumbers(String isdnSecureNumbers) {
        this.isdnSecureNumbers = isdnSecureNumbers;
    }
}
