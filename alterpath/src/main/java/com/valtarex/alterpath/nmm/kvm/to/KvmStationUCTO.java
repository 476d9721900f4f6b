package com.valtarex.alterpath.nmm.kvm.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
* This class contains kvmd.conf station adopted parameters.
*
*
* this class has only private variables, so there is
* a "set" and a "get" for all variables. 
*/

public class KvmStationUCTO extends AbstractTransferObject {
    
    /**
     * Only stationId is numeric and reads 0 until set. Every other setting is kept as the given
     * string and is null when never set.
     */
    private int stationId;
    private String idleTimeout;
	private String screenSaverTime; 
	private String cycleTime;
	private String kbdType;
	private String quitSeq;
	private String powerSeq;
	/**
	 * Spelled srvSynSeq, while the matching STATION_CONFIGS entry is "srvsyncseq"; any lookup that
	 * maps those entries to accessors by name must allow for this.
	 */
	private String srvSynSeq;
	private String videoConfSeq;
	private String switchNextSeq;
	private String switchPrevSeq;
	private String portInfoSeq;
	
	/**
	 * @param stationId The stationId to set.
	 */
	public void setStationId(int stationId) {
		// The id is not checked, so nothing here prevents two stations from sharing one.
		this.stationId = stationId;
	}
	/**
	 * @return Returns the stationId.
	 */
	public int getStationId() {
		return stationId;
	}
    /**
     * @param idleTimeout The idleTimeout to set.
     */
    public void setIdleTimeout(String idleTimeout) {
        this.idleTimeout = idleTimeout;
    }
    /**
     * @return Returns the idleTimeout.
     */
    public String getIdleTimeout() {
        return idleTimeout;
    }
    /**
     * @param screenSaverTime The screenSaverTime to set.
     */
    public void setScreenSaverTime(String screenSaverTime) {
        this.screenSaverTime = screenSaverTime;
    }
    /**
     * @return Returns the screenSaverTime.
     */
    public String getScreenSaverTime() {
        return screenSaverTime;
    }
    /**
     * @param cycleTime The cycleTime to set.
     */
    public void setCycleTime(String cycleTime) {
        this.cycleTime = cycleTime;
    }
    /**
     * @return Returns the cycleTime.
     */
    public String getCycleTime() {
        return cycleTime;
    }
    /**
     * @param kbdType The kbdType to set.
     */
    public void setKbdType(String kbdType) {
        this.kbdType = kbdType;
    }
    /**
     * @return Returns the kbdType.
     */
    public String getKbdType() {
        return kbdType;
    }
    /**
     * @param quitSeq The quitSeq to set.
     */
    public void setQuitSeq(String quitSeq) {
        this.quitSeq = quitSeq;
    }
    /**
     * @return Returns the quitSeq.
     */
    public String getQuitSeq() {
        return quitSeq;
    }
    /**
     * @param powerSeq The powerSeq to set.
     */
    public void setPowerSeq(String powerSeq) {
        this.powerSeq = powerSeq;
    }
    /**
     * @return Returns the powerSeq.
     */
    public String getPowerSeq() {
        return powerSeq;
    }
    /**
     * @param srvSynSeq The srvSynSeq to set.
     */
    public void setSrvSynSeq(String srvSynSeq) {
        this.srvSynSeq = srvSynSeq;
    }
    /**
     * @return Returns the srvSynSeq.
     */
    public String getSrvSynSeq() {
        return srvSynSeq;
    }
    /**
     * @param videoConfSeq The videoConfSeq to set.
     */
    public void setVideoConfSeq(String videoConfSeq) {
        this.videoConfSeq = videoConfSeq;
    }
    /**
     * @return Returns the videoConfSeq.
     */
    public String getVideoConfSeq() {
        return videoConfSeq;
    }
    /**
     * @param switchNextSeq The switchNextSeq to set.
     */
    public void setSwitchNextSeq(String switchNextSeq) {
        this.switchNextSeq = switchNextSeq;
    }
    /**
     * @return Returns the switchNextSeq.
     */
    public String getSwitchNextSeq() {
        return switchNextSeq;
    }
    /**
     * @param switchPrevSeq The switchPrevSeq to set.
     */
    public void setSwitchPrevSeq(String switchPrevSeq) {
        this.switchPrevSeq = switchPrevSeq;
    }
    /**
     * @return Returns the switchPrevSeq.
     */
    public String getSwitchPrevSeq() {
        return switchPrevSeq;
    }
    /**
     * @param portInfoSeq The portInfoSeq to set.
     */
    public void setPortInfoSeq(String portInfoSeq) {
        this.portInfoSeq = portInfoSeq;
    }
    /**
     * @return Returns the portInfoSeq.
     */
    public String getPortInfoSeq() {
        return portInfoSeq;
    }
        
    
}
