/*
 * Carries the settings and state of one unit between layers: firmware and boot code version
 * strings, general port options, a nested PPP settings object, and the operational and power
 * status codes. Every field is set and read through plain accessors with no checks, so each value
 * comes back exactly as the caller gave it, and no field depends on another.
 */
package com.valtarex.alterpath.nmm.ts.to;

import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.ts.to.ppp.PPPUCTO;

import java.util.logging.Logger;

public class TsUnitUCTO extends AbstractUnitUCTO
{
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * Defaults to false; the accessor pair is setGetInformation and getInformation rather than an
     * is-prefix, so the getter shares the field's name.
     */
    private boolean getInformation = false;

    /**
     * This is the highest port number TCP and UDP allow, since ports are 16-bit unsigned; being
     * public and static, it can be read without an instance.
     */
    public static final int ipLocalPortRangeMax = 65535;

    //firmware version
    private String firmwareVersion;
    private String bootCodeVersion;

    // General
    private int basePort;
    private String connection;
    private boolean enableAllPorts;
    private String portsAuthentication;

    //ppp 
    private PPPUCTO ppp;

    private int operationalStatus;
    private int powerStatus;

    public TsUnitUCTO()
    {
        super();
        // Runs after super() so the parent's defaults are set first; the constructor below does
        // not call this, so there the flag stays as super(groupUCTO) leaves it.
        super.setIsDlaEnabled(true);
    }

    public TsUnitUCTO(UnitUCTO groupUCTO)
    {
        super(groupUCTO);
    }

    /**
     * Overrides the parent accessor to keep the code in this class's own field; any int is
     * accepted and 0 is the default.
     */
    @Override
    public void setOperationalStatus(int operationalStatus)
    {
        this.operationalStatus = operationalStatus;
    }

    @Override
    public int getOperationalStatus()
    {
        return operationalStatus;
    }

    /**
     * Like operational status, this is held locally with no range check and defaults to 0.
     */
    @Override
    public void setPowerStatus(int powerStatus)
    {
        this.powerStatus = powerStatus;
    }

    @Override
    public int getPowerStatus()
    {
        return powerStatus;
    }

    public void setGetInformation(boolean getInformation)
    {
        this.getInformation = getInformation;
    }

    public boolean getInformation()
    {
        return getInformation;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public void setBootCodeVersion(String bootCodeVersion)
    {
        this.bootCodeVersion = bootCodeVersion;
    }

    public String getBootCodeVersion()
    {
        return bootCodeVersion;
    }

    public void setBasePort(int basePort)
    {
        this.basePort = basePort;
    }

    public int getBasePort()
    {
        return basePort;
    }

    public void setConnection(String connection)
    {
        this.connection = connection;
    }

    public String getConnection()
    {
        return connection;
    }

    /**
     * Stores the given reference without copying, so edits made through the caller's PPPUCTO show
     * up here; getPpp returns null until this is called.
     */
    public void setPpp(PPPUCTO ppp)
    {
        this.ppp = ppp;
    }

    public PPPUCTO getPpp()
    {
        return this.ppp;
    }

    public boolean getEnableAllPorts()
    {
        return enableAllPorts;
    }

    public void setEnableAllPorts(boolean enable)
    {
        this.enableAllPorts = enable;
    }

    public String getPortsAuthentication()
    {
        return portsAuthentication;
    }

    public void setPortsAuthentication(String portsAuthentication)
    {
        this.portsAuthentication = portsAuthentication;
    }

}
