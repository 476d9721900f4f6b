package com.valtarex.alterpath.nmm.kvm.to;

import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

/** 
 * Unit transfer object describing a KVM.
 * 
 */
public class KvmUnitUCTO extends AbstractUnitUCTO {    
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * Holds the caller's stream as given. This class never opens, reads or closes it, so closing
     * it stays with the caller.
     */
    private InputStream fWInputStream = null;

    private String firmwareVersion;
    private String bootCodeVersion;
    private String portsAuthentication;
    private String facility;
    private String escapeSeq;
    private String sunModifier;
    private String ipSecurity;
    private String des;
    private String directAccess;
    private String viewPort;
    private String rdpPort;
    private String connection;
    private String idleTimeout;
    private boolean enableAllPorts;
    
    // it has the station configuration parameters
    private List stationList;
    //it has the cascaded devices list 
    private List cascadedDeviceList;
        
    /**
     * All settings stay null, enableAllPorts stays false and both lists stay null until set.
     */
    public KvmUnitUCTO() {
    }
    
    /**
     * builds this UCTO from the given unit.
     * 
     * @param unit
     */
    public KvmUnitUCTO(UnitUCTO unit) {
        // Only the shared unit fields come from the given unit; every KVM-specific field, the
        // stream and both lists start unset.
        super(unit);
    }  
    
    /**
     * The accessors use FwInputStreamFile while the field is fWInputStream, so the bean property
     * is fwInputStreamFile.
     */
    public void setFwInputStreamFile(InputStream firmWareFile) {
    	fWInputStream = firmWareFile;
    }    
    public InputStream getFwInputStreamFile() {
    	return fWInputStream;
    }
    /**
     * @param firmwareVersion The firmwareVersion to set.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
    /**
     * @return Returns the firmwareVersion.
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    /**
     * @param bootCodeVersion The bootCodeVersion to set.
     */
    public void setBootCodeVersion(String bootCodeVersion) {
        this.bootCodeVersion = bootCodeVersion;
    }
    /**
     * @return Returns the bootCodeVersion.
     */
    public String getBootCodeVersion() {
        return bootCodeVersion;
    }
    
    /**
     * @return Returns the idle time out.
     */
    public String getIdleTimeout() {
        return idleTimeout;
    }
    
    /**
     * @param idleTimeout The idle time out. 
     */
    public void setIdleTimeout(String idleTimeout) {
        this.idleTimeout = idleTimeout;
    }
    
    /**
     * @return Returns the portsAuthentication.
     */
    public String getPortsAuthType() {
        return portsAuthentication;
    }
    /**
     * @param portsAuthentication The portsAuthentication to set.
     */
    public void setPortsAuthType(String portsAuthentication) {
        this.portsAuthentication = portsAuthentication;
    }
    /**
     * @return Returns the escapeSeq.
     */
    public String getEscapeSeq() {
        return escapeSeq;
    }
    /**
     * @param escapeSeq The escapeSeq to set.
     */
    public void setEscapeSeq(String escapeSeq) {
        this.escapeSeq = escapeSeq;
    }
    /**
     * @return Returns the sunModifier.
     */
    public String getSunModifier() {
        return sunModifier;
    }
    /**
     * @param sunModifier The sunModifier to set.
     */
    public void setSunModifier(String sunModifier) {
        this.sunModifier = sunModifier;
    }
    /**
     * @return Returns the des.
     */
    public String getDes() {
        return des;
    }
    /**
     * @param des The des to set.
     */
    public void setDes(String des) {
        this.des = des;
    }
    /**
     * @return Returns the viewPort.
     */
    public String getViewPort() {
        return viewPort;
    }
    /**
     * @param viewPort The viewPort to set.
     */
    public void setViewPort(String viewPort) {
        this.viewPort = viewPort;
    }
    /**
     * @return Returns the rdpPort.
     */
    public String getRdpPort() {
        return rdpPort;
    }
    /**
     * @param rdpPort The rdpPort to set.
     */
    public void setRdpPort(String rdpPort) {
        this.rdpPort = rdpPort;
    }
    /**
     * @return Returns the connection.
     */
    public String getConnection() {
        return connection;
    }
    /**
     * @param connection The connection to set.
     */
    public void setConnection(String connection) {
        this.connection = connection;
    }
    /**
     * @return Returns the facility.
     */
    public String getFacility() {
        return facility;
    }
    /**
     * @param facility The facility to set.
     */
    public void setFacility(String facility) {
        this.facility = facility;
    }
    /**
     * @return Returns the ipSecurity.
     */
    public String getIpSecurity() {
        return ipSecurity;
    }
    /**
     * @param ipSecurity The ipSecurity to set.
     */
    public void setIpSecurity(String ipSecurity) {
        this.ipSecurity = ipSecurity;
    }
    /**
     * @return Returns the directAccess.
     */
    public String getDirectAccess() {
        return directAccess;
    }
    /**
     * @param directAccess The directAccess to set.
     */
    public void setDirectAccess(String directAccess) {
        this.directAccess = directAccess;
    }
    
    /**
     * The property name is allPortIsEnabled, taken from these accessors, not enableAllPorts.
     */
    public boolean getAllPortIsEnabled() {
        return enableAllPorts;
    }    
    public void setAllPortIsEnabled(boolean enableAllPorts) {
        this.enableAllPorts = enableAllPorts;
    }
    
    /**
     * The list is kept by reference and returned as is, so later changes to the caller's list, or
     * to the returned list, show up here.
     */
    public void setStationList(List stationList) {
    	this.stationList = stationList;
    }
    public List getStationList() {
    	return stationList;
    }
    
    /**
     * Shares the reference the same way as the station list, and is null until set.
     */
    public void setCascadedDeviceList(List cascadedDeviceList) {
    	this.cascadedDeviceList = cascadedDeviceList;
    }
    public List getCascadedDeviceList() {
    	return cascadedDeviceList;
    }
}
