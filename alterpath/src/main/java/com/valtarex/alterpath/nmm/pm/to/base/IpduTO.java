/*
 * Groups the connection settings and contents of one ipdu: address, port, user name and password,
 * a firmware file, a controller map, and lists of outlets and cascaded units. The constructor
 * gives empty lists and fixed flag defaults, and the getters hand out the stored references
 * themselves, so callers share and may change the same lists.
 */
package com.valtarex.alterpath.nmm.pm.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IpduTO extends AbstractTransferObject implements Serializable {

    private static final long serialVersionUID = 3745866424883391055L;

    /**
     * Raw Map with no element types; the constructor leaves it null, so it stays null until set.
     */
    private Map controllerMap;
    
    private List outletList;
    
    private List ipduCascadeList;

    private File fwFile;

    private String name;

    private String ip;

    private String user;

    private String password;

    private int port;

    private boolean isBasePortEnable;
    
    private boolean isPMNG;

    private boolean pmSummarySupported;

    /**
     * Both lists start as empty ArrayLists so the getters return a usable list until a setter
     * replaces it; the base port starts enabled and both support flags disabled, while port stays
     * 0.
     */
    public IpduTO()
    {
        this.outletList = new ArrayList();
        this.ipduCascadeList = new ArrayList();
        this.fwFile = null;
        this.isBasePortEnable = true;
        this.isPMNG = false;
        this.pmSummarySupported = false;
    }

    public Map getControllerMap() {
        return controllerMap;
    }

    public void setControllerMap(Map controllerMap) {
        this.controllerMap = controllerMap;
    }

    public File getFwFile() {
        return fwFile;
    }

    public void setFwFile(File fwFile) {
        this.fwFile = fwFile;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this object.
     */
    public List getIpduCascadeList() {
        return ipduCascadeList;
    }

    /**
     * Replaces the reference as given, so passing null makes the getter return null.
     */
    public void setIpduCascadeList(List ipdu) {
        this.ipduCascadeList = ipdu;
    }

    public List getOutletList() {
        return outletList;
    }

    public void setOutletList(List outlet) {
        this.outletList = outlet;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isPmSummarySupported() {
        return pmSummarySupported;
    }

    public void setPmSummarySupported(boolean bSupported) {
        this.pmSummarySupported = bSupported;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBasePortEnable() {
        return isBasePortEnable;
    }

    public void setIsBasePortEnable(boolean isBasePortEnable) {
        this.isBasePortEnable = isBasePortEnable;
    }
    
    public boolean isPMNG() {
        return isPMNG;
    }

    public void setPMNG(boolean isPMNG) {
        this.isPMNG = isPMNG;
    }    
}
