package com.valtarex.alterpath.nmm.kvm.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
 * contains the devices information that need to be added
 * with the remote ports (KVM ports ENDs), for example dialup Kvm/Net
 *
 * there is a "set" and a "get" for all variables. 
 */
public class KvmPPPUCTO extends AbstractTransferObject {

    /**baud rate for the current port*/
    String baudRate;
    
    /**flow control for the current port*/
    String flowControl;
    
    /**parity for the current port*/
    String parity;
    
    /**data size for the current port*/
    String dataSize;
    
    /**stop bits for the current port*/
    String stopBits;
    
    /**modem initialization string*/
    String modemInitCmd;
    
    /**local IP addr on the port*/
    String localIpAddr;
    
    /**remote IP addr on the port*/
    String remoteIpAddr;
    
    /**MTU for ppp on the port*/
    String mtu;
    
    /**ppp options for the port */
    String pppOptions;
    
    /**authentication required   - is required or not required*/
    boolean authenticationRequired;

    /**
     * The setters store values as given, with no parsing or range check, and unset fields stay
     * null. The fields have package access, so classes in this package can also read and write
     * them without these methods.
     */
    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }
    public String getBaudRate() {
        return baudRate;
    }
    
    public void setFlowControl(String flowControl) {
        this.flowControl = flowControl;
    }
    public String getFlowControl() {
        return flowControl;
    }    
    
    public void setParity(String parity) {
        this.parity = parity;
    }    
    public String getParity() {
        return parity;
    }
         
    public void setDataSize(String dataSize) {
        this.dataSize = dataSize;
    }    
    public String getDataSize() {
        return dataSize;
    }
    
    public void setStopBits(String stopBits) {
        this.stopBits = stopBits;
    }    
    public String getStopBits() {
        return stopBits;
    }
    
    public void setModemInitCmd(String modemInitCmd) {
        this.modemInitCmd = modemInitCmd;
    }    
    public String getModemInitCmd() {
        return modemInitCmd;
    }    
    
    public void setLocalIpAddr(String localIpAddr) {
        this.localIpAddr = localIpAddr;
    }    
    public String getLocalIpAddr() {
        return localIpAddr;
    }
    
    public void setRemoteIpAddr(String remoteIpAddr) {
        this.remoteIpAddr = remoteIpAddr;
    }    
    public String getRemoteIpAddr() {
        return remoteIpAddr;
    }
    
    /**
     * The accessor names put MTU and PPPOptions in capitals, so the bean property names are "MTU"
     * and "PPPOptions", not "mtu" or "pppOptions".
     */
    public void setMTU(String mtu) {
        this.mtu = mtu;
    }    
    public String getMTU() {
        return mtu;
    }
    
    public void setPPPOptions(String pppOptions) {
        this.pppOptions = pppOptions;
    }    
    public String getPPPOptions() {
        return pppOptions;
    }
    
    /**
     * Defaults to false, meaning not required, until set.
     */
    public void setAuthenticationRequired(boolean authenticationRequired) {
        this.authenticationRequired = authenticationRequired;
    }    
    public boolean getAuthenticationRequired() {
        return authenticationRequired;
    }
}
