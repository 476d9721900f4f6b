/*
 * Adds two version strings to the data held by AuthenticationTO; both are null until set and are
 * stored as given, never parsed.
 */
package com.valtarex.alterpath.common.to;

import com.valtarex.alterpath.common.to.base.authentication.AuthenticationTO;

/**
 * Transfer object carrying the firmware and boot code versions.
 */
public class VersionInfoUCTO extends AuthenticationTO
{
    /**
     * Package-private, so classes in this package can reach both fields directly.
     */
    String firmwareVersion;
    String bootCodeVersion;
    
    public void setFirmwareVersion(String fwVersion)
    {
        this.firmwareVersion = fwVersion;
    }

    public String getFirmwareVersion()
    {
        return this.firmwareVersion;
    }

    public void setBootCodeVersion(String boot)
    {
        this.bootCodeVersion = boot;
    }

    public String getBootCodeVersion()
    {
        return this.bootCodeVersion;
    }    
}
