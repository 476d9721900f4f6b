/*
 * Holds one unit's PPP dial-up settings as strings, covering modem mode, phone, dial and dial-back
 * options, device, local and automatic IPs, authentication, user name and password, plus a
 * one-time-password flag, each exposed by a plain getter and setter.
 */
package com.valtarex.alterpath.nmm.acs.to.ppp;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

public class PPPUCTO extends AbstractTransferObject
{
    
    /**
     * Fields have package access, so classes in this package can read or write them without the
     * accessors; every String starts as null and enableOTP as false.
     */
    String modemMode; 
    String PppPhone; 
    String dialType; 
    String dialBackMode; 
    String dialBackPrefix; 
    String PppDeviceIP; 
    String PppLocalIP;     
    String automaticPppIP; 
    String pppAuth; 
    String pppUserName; 
    String pppPassword;     
    boolean enableOTP;

    public void setPppAuth(String pppAuth) {
        this.pppAuth = pppAuth;
    }

    public String getPppAuth() {
        return pppAuth;
    }

    public void setEnableOTP(boolean enableOTP) {
        this.enableOTP = enableOTP;
    }

    public boolean getEnableOTP() {
        return enableOTP;
    }

    public void setPppUserName(String pppUserName) {
        this.pppUserName = pppUserName;
    }

    public String getPppUserName() {
        return pppUserName;
    }

    /**
     * Keeps the password exactly as passed, with no encoding or masking in this class.
     */
    public void setPppPassword(String pppPassword) {
        this.pppPassword = pppPassword;
    }

    public String getPppPassword() {
        return pppPassword;
    }

    public void setAutomaticPppIP(String automaticPppIP) {
        this.automaticPppIP = automaticPppIP;
    }

    public String getAutomaticPppIP() {
        return automaticPppIP;
    }

    /**
     * IP values are stored as unvalidated text; no address format is checked here.
     */
    public void setPppLocalIP(String PppLocalIP) {
        this.PppLocalIP = PppLocalIP;
    }

    public String getPppLocalIP() {
        return PppLocalIP;
    }

    public void setPppDeviceIP(String PppDeviceIP) {
        this.PppDeviceIP = PppDeviceIP;
    }

    public String getPppDeviceIP() {
        return PppDeviceIP;
    }

    /**
     * Dial-back mode and prefix are set independently, and neither setter reads or changes the
     * other.
     */
    public void setDialBackMode(String dialbackMode) {
        this.dialBackMode = dialbackMode;
    }

    public String getDialBackMode() {
        return dialBackMode;
    }

    public void setDialBackPrefix(String dialBackPrefix) {
        this.dialBackPrefix = dialBackPrefix;
    }

    public String getDialBackPrefix() {
        return dialBackPrefix;
    }

    public void setDialType(String dialType) {
        this.dialType = dialType;
    }

    public String getDialType() {
        return dialType;
    }

    public void setModemMode(String modemMode) {
        this.modemMode = modemMode;
    }

    public String getModemMode() {
        return modemMode;
    }

    public void setPppPhone(String PppPhone) {
        this.PppPhone = PppPhone;
    }

    public String getPppPhone() {
        return PppPhone;
    }
}
