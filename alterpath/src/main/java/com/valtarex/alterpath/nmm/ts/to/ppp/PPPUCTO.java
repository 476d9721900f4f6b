/*
 * Holds a unit's PPP dial-up settings as strings: modem mode, phone number, dial type, dial-back
 * mode and prefix, device, local and automatic addresses, and authentication, user name and
 * password. A one-time-password flag is held alongside them. Setters store values unchecked and
 * getters return them as stored, null until set, or false for the flag.
 */
package com.valtarex.alterpath.nmm.ts.to.ppp;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

public class PPPUCTO extends AbstractTransferObject
{
    //PPP
    String modemMode;
    /**
     * These fields have package access, so classes in this package can read or write them
     * directly, bypassing the accessors.
     */
    String PppPhone;
    String dialType;
    String dialBackMode;
    String dialBackPrefix;
    /**
     * Declares three fields at once; their setters take lower-case parameter names, which Java
     * treats as distinct from the capitalised fields, so each assignment still targets the field.
     */
    String PppDeviceIP, PppLocalIP, automaticPppIP;
    String pppAuth;
    String pppUserName;
    String pppPassword;
    /**
     * Defaults to false, and its getter uses a get-prefix rather than is.
     */
    boolean enableOTP;

    public PPPUCTO()
    {
    }

    public void setPppAuth(String pppAuth)
    {
        this.pppAuth = pppAuth;
    }

    public String getPppAuth()
    {
        return pppAuth;
    }

    public void setEnableOTP(boolean enableOTP)
    {
        this.enableOTP = enableOTP;
    }

    public boolean getEnableOTP()
    {
        return enableOTP;
    }

    public void setPppUserName(String pppUserName)
    {
        this.pppUserName = pppUserName;
    }

    public String getPppUserName()
    {
        return pppUserName;
    }

    public void setPppPassword(String pppPassword)
    {
        this.pppPassword = pppPassword;
    }

    public String getPppPassword()
    {
        return pppPassword;
    }

    public void setAutomaticPppIP(String automaticPppIP)
    {
        this.automaticPppIP = automaticPppIP;
    }

    public String getAutomaticPppIP()
    {
        return automaticPppIP;
    }

    public void setPppLocalIP(String pppLocalIP)
    {
        this.PppLocalIP = pppLocalIP;
    }

    public String getPppLocalIP()
    {
        return PppLocalIP;
    }

    public void setPppDeviceIP(String pppDeviceIP)
    {
        this.PppDeviceIP = pppDeviceIP;
    }

    public String getPppDeviceIP()
    {
        return PppDeviceIP;
    }

    /**
     * The parameter is spelled dialbackMode, differing in case from the field dialBackMode, and is
     * stored unchanged.
     */
    public void setDialBackMode(String dialbackMode)
    {
        this.dialBackMode = dialbackMode;
    }

    public String getDialBackMode()
    {
        return dialBackMode;
    }

    public void setDialBackPrefix(String dialBackPrefix)
    {
        this.dialBackPrefix = dialBackPrefix;
    }

    public String getDialBackPrefix()
    {
        return dialBackPrefix;
    }

    public void setDialType(String dialType)
    {
        this.dialType = dialType;
    }

    public String getDialType()
    {
        return dialType;
    }

    public void setModemMode(String modemMode)
    {
        this.modemMode = modemMode;
    }

    public String getModemMode()
    {
        return modemMode;
    }

    /**
     * Stores the number string as given; no format check is made, so empty or null values pass
     * through.
     */
    public void setPppPhone(String pppPhone)
    {
        this.PppPhone = pppPhone;
    }

    public String getPppPhone()
    {
        return PppPhone;
    }

}
