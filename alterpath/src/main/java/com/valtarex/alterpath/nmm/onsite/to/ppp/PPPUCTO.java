/*
 * Carries PPP dial-up settings as plain strings, plus one boolean flag for OTP. Each setter stores
 * its argument unchanged and each getter returns it unchanged. Nothing is validated, parsed or
 * converted in between, so callers must agree on the string formats themselves.
 */
package com.valtarex.alterpath.nmm.onsite.to.ppp;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

public class PPPUCTO extends AbstractTransferObject
{
	/**
	 * The fields have package-private access, so code in this package can read or write them
	 * directly without the accessors. Fields that start with an uppercase "Ppp" still appear as
	 * bean properties such as pppPhone, because property names come from the accessor names.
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
    
    /**
     * The getter uses the "get" prefix rather than "is"; JavaBeans introspection accepts either
     * form for a boolean, so enableOTP is still a readable property.
     */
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

    public void setPppLocalIP(String PppLocalIP)
    {
        this.PppLocalIP = PppLocalIP;
    }

    public String getPppLocalIP()
    {
        return PppLocalIP;
    }

    public void setPppDeviceIP(String PppDeviceIP)
    {
        this.PppDeviceIP = PppDeviceIP;
    }

    public String getPppDeviceIP()
    {
        return PppDeviceIP;
    }
    
    /**
     * The parameter is spelled dialbackMode, but the value is stored in the field dialBackMode.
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

    public void setPppPhone(String PppPhone)
    {
        this.PppPhone = PppPhone;
    }

    public String getPppPhone()
    {
        return PppPhone;
    }
    
}
