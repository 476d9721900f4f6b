/*
 * Carries the data of one OnSite unit on top of the common unit fields: software and hardware
 * versions, base port and connection settings, PPP data, a main profile, a station list, and
 * maximum KVM, serial and station port counts. setType fills the three port counts from three
 * digits that follow the type prefix, so setting the type also overwrites any counts set before
 * it. The no-arg constructor turns on the DLA flag in the parent, while the copy constructor
 * leaves that flag to whatever the parent copies.
 */
package com.valtarex.alterpath.nmm.onsite.to;

import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.onsite.resource.OnSiteConstants;
import com.valtarex.alterpath.nmm.onsite.to.ppp.PPPUCTO;

import java.util.List;
import java.util.logging.Logger;

/**
 * This object is used to represent all attributes related to a OnSite unit.
 * 
 */
public class OnSiteUnitUCTO extends AbstractUnitUCTO {

    private static Logger logger = Logger.getLogger(Utils.getClassName());

    private boolean getInformation = false;

    /**
     * 65535 is the largest value a 16-bit TCP or UDP port number can take; the basePort setter
     * does not compare against it.
     */
    public static final int ipLocalPortRangeMax = 65535;
    private String firmwareVersion;

    private String bootCodeVersion;

    private int basePort;

    private String connection;

    private String idleTimeout;

    private boolean enableAllPorts;

    private String portsAuthentication;

    private ProfileUCTO onSiteMainProfile;

    private String des;

    private String directAccess;

    private String escapeSeq;

    private String facility;

    private String ipSecurity;

    private String rdpPort;

    private String sunModifier;

    private String viewPort;

    private List stationList;

    private int maxSerialPorts;
    
    private int maxKvmPorts;
    
    private int maxStationPorts;
    
    private PPPUCTO ppp;
    
    private String hwVersion;
    
    /**
     * transient keeps this live link out of Java serialisation, so a deserialised unit has it null
     * until setComms is called again.
     */
    private transient DeviceComm comms;
    
    public OnSiteUnitUCTO() {
        super.setIsDlaEnabled(true);
    }
    
    public OnSiteUnitUCTO(UnitUCTO unit) {
    	super(unit);
    }

    public void setGetInformation(boolean value) {
        this.getInformation = value;
    }

    public boolean getInformation() {
        return getInformation;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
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
    
    public void setPpp(PPPUCTO ppp) {
    	this.ppp = ppp;
    }
    
    public PPPUCTO getPpp() {
    	return this.ppp;
    }

    public String getIdleTimeout() {
        return idleTimeout;
    }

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

    public ProfileUCTO getOnSiteMainProfile() {
        return this.onSiteMainProfile;
    }

    public void setOnSiteMainProfile(ProfileUCTO onSiteMainProfile) {
        this.onSiteMainProfile = onSiteMainProfile;
    }

    /**
     * Keeps the given reference; the raw List states no element type.
     */
    public void setStationList(List list) {
        this.stationList = list;
    }

    public List getStationList() {
        return this.stationList;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getDirectAccess() {
        return directAccess;
    }

    public void setDirectAccess(String directAccess) {
        this.directAccess = directAccess;
    }

    public String getEscapeSeq() {
        return escapeSeq;
    }

    public void setEscapeSeq(String escapeSeq) {
        this.escapeSeq = escapeSeq;
    }

    public String getFacility() {
        return facility;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public String getIpSecurity() {
        return ipSecurity;
    }

    public void setIpSecurity(String ipSecurity) {
        this.ipSecurity = ipSecurity;
    }

    public String getRdpPort() {
        return rdpPort;
    }

    public void setRdpPort(String rdpPort) {
        this.rdpPort = rdpPort;
    }

    public String getSunModifier() {
        return sunModifier;
    }

    public void setSunModifier(String sunModifier) {
        this.sunModifier = sunModifier;
    }

    public String getViewPort() {
        return viewPort;
    }

    public void setViewPort(String viewPort) {
        this.viewPort = viewPort;
    }

	public int getMaxSerialPorts() {
		return maxSerialPorts;
	}

	public void setMaxSerialPorts(int maxSerialPorts) {
		this.maxSerialPorts = maxSerialPorts;
	}
	
	public int getMaxKvmPorts() {
		return this.maxKvmPorts;
	}
	
	public void setMaxKvmPorts(int maxKvmPorts) {
		this.maxKvmPorts = maxKvmPorts;
	}

	public int getMaxStationPorts() {
		return maxStationPorts;
	}

	public void setMaxStationPorts(int maxStationPorts) {
		this.maxStationPorts = maxStationPorts;
	}
	
	// the type name encodes the KVM, serial and station port counts after the prefix
	public void setType(String type){
		// The parent stores the value first, and the digits are then read back through getType()
		// rather than from the argument.
		super.setType(type);
		// A null type skips parsing, so the port counts keep their previous values.
		if(type != null){
			// Skips as many characters as the prefix has, 10, without checking that they spell the
			// prefix; a type shorter than 10 characters throws StringIndexOutOfBoundsException.
			String ports = getType().substring(OnSiteConstants.ONSITE_DSVIEW_TYPE.length());
			// Each count is a single digit, and only the first three characters after the prefix
			// are used; fewer than three, or a non-digit, throws. Example: "avctOnSite841" leaves
			// "841", giving 8 KVM ports, 4 serial ports and 1 station port.
			this.setMaxKvmPorts(Integer.parseInt(ports.substring(0,1)));
			this.setMaxSerialPorts(Integer.parseInt(ports.substring(1,2)));
			this.setMaxStationPorts(Integer.parseInt(ports.substring(2,3)));
		}
	}

	public void setComms(DeviceComm comms) {
		this.comms = comms;
	}

	public DeviceComm getComms() {
		return comms;
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}
	
}
