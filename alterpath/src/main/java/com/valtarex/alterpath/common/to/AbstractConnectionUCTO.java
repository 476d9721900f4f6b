/*
 * Abstract ConnectionUCTO that declares get/set pairs for port state, description, location,
 * machine details and OS details.
 */
package com.valtarex.alterpath.common.to;

public abstract class AbstractConnectionUCTO extends ConnectionUCTO
{
    /**
     * ConnectionUCTO already implements this pair. Redeclaring it abstract forces every concrete
     * subclass to supply its own versions.
     */
    public abstract void setPortEnabled(boolean enabled);
    public abstract boolean getPortEnabled();

    public abstract void setDescription(String description);
    public abstract String getDescription();

    public abstract void setLocation(String location);
    public abstract String getLocation();

    public abstract void setMachineType(String machineType);
    public abstract String getMachineType();

    public abstract void setMachineName(String machineName);
    public abstract String getMachineName();

    public abstract void setOSType(String osType);
    public abstract String getOSType();

    public abstract void setOSVersion(String osVersion);
    public abstract String getOSVersion();

}
