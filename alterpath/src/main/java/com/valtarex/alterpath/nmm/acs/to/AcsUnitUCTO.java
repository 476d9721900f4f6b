/*
 * Data holder for one ACS unit that adds firmware and boot code versions, port settings, a main
 * profile, a nested PPP settings object and a syslog server to the shared unit fields, each kept
 * as a plain field behind a getter and setter. The no-argument constructor turns the DLA flag on,
 * while the copying constructor leaves that to the superclass.
 */
package com.valtarex.alterpath.nmm.acs.to;

import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.to.ppp.PPPUCTO;

import java.util.logging.Logger;

public class AcsUnitUCTO extends AbstractUnitUCTO
{
    private static Logger logger = Logger.getLogger(Utils.getClassName());
    private boolean getInformation = false; /* Flag for Get Information operation */
    /**
     * Upper bound of the 16-bit TCP/UDP port range; setBasePort stores its value as given and does
     * not compare it with this bound.
     */
    public static final int ipLocalPortRangeMax = 65535;
    private String firmwareVersion;
    private String bootCodeVersion;
    private int basePort;
    private String connection;
    private String idleTimeout;
    private boolean enableAllPorts;
    private String portsAuthentication;
    private String portsProtocol;
    private ProfileUCTO acsMainProfile;
    private PPPUCTO ppp;
    private String dbufSyslogServer;

    /**
     * A unit built this way has DLA enabled through the superclass setter, and every other field
     * keeps its Java default: null strings, 0 base port and false flags.
     */
    public AcsUnitUCTO() {
        // dla supported by default
        super.setIsDlaEnabled(true);
    }

    /**
     * Copies the common unit fields through the superclass constructor; the DLA flag is not forced
     * on here, so it holds whatever the superclass leaves it as.
     */
    public AcsUnitUCTO(UnitUCTO unit) {
        super(unit);
    }

    public void setGetInformation(boolean getInformation) {
        this.getInformation = getInformation;
    }

    /**
     * Returns false until setGetInformation(true) is called; this getter pairs with
     * setGetInformation, not with a setInformation method.
     */
    public boolean getInformation() {
        return this.getInformation;
    }
    
    public void setFirmwareVersion(String firmwareVersion) {
    	this.firmwareVersion  = firmwareVersion;
    }
    
    public String getFirmwareVersion() {
    	return this.firmwareVersion;
    }
    
    public void setBootCodeVersion(String bootCodeVersion) {
    	this.bootCodeVersion = bootCodeVersion;
    }

    public String getBootCodeVersion() {
    	return this.bootCodeVersion;
    }
    public void setBasePort(int basePort) {
        this.basePort = basePort;
    }
    
    public int getBasePort() {
        return this.basePort;
    }
    public void setConnection(String connection) {
        this.connection = connection;
    }
    
    public String getConnection() {
        return this.connection;
    }

    /**
     * Keeps the passed reference, so later changes to that PPP object show through getPpp.
     */
    public void setPpp(PPPUCTO ppp) {
        this.ppp = ppp;
    }

    public PPPUCTO getPpp() {
        return ppp;
    }

    public String getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * The timeout is kept as text and is not parsed or range-checked here.
     */
    public void setIdleTimeout(String idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public boolean getEnableAllPorts() {
        return enableAllPorts;
    }

    public void setEnableAllPorts(boolean enableAllPorts) {
        this.enableAllPorts = enableAllPorts;
    }

    public String getPortsAuthentication() {
        return portsAuthentication;
    }

    public void setPortsAuthentication(String portsAuthentication) {
        this.portsAuthentication = portsAuthentication;
    }

    public void setPortsProtocol(String protocol) {
        this.portsProtocol = protocol;
    }

    public String getPortsProtocol() {
        return portsProtocol;
    }

    /**
     * @return the acsMainProfile
     */
    public ProfileUCTO getAcsMainProfile() {
        return acsMainProfile;
    }

    /**
     * @param acsMainProfile the acsMainProfile to set
     */
    public void setAcsMainProfile(ProfileUCTO acsMainProfile) {
        this.acsMainProfile = acsMainProfile;
    }

    public String getDbufSyslogServer() {
        return dbufSyslogServer;
    }

    public void setDbufSyslogServer(String dbufSyslogServer) {
        this.dbufSyslogServer = dbufSyslogServer;
    }
}
