/*
 * Holds one station's settings: a numeric stationId and eleven text values that match, one for one
 * and in the same order, the names in OnSiteConstants.STATION_CONFIGS. Each setter stores its
 * argument as given and each getter returns it, with no parsing or range checks, so values such as
 * the timeouts stay in whatever text form the caller supplied.
 */
package com.valtarex.alterpath.nmm.onsite.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

public class OnSiteStationUCTO extends AbstractTransferObject {

	/**
	 * Defaults to 0 until setStationId is called; any int is accepted.
	 */
	private int stationId;
	
	/**
	 * Kept as text like the other settings; no unit or format is imposed.
	 */
	private String idleTimeout;
	
	private String screenSaverTime;
	
	private String cycleTime;
	
	private String kbdType;
	
	private String quitSeq;
	
	private String powerSeq;
	
	private String srvSynSeq;

	private String videoConfSeq;
	
	private String switchNextSeq;
	
	private String switchPrevSeq;
	
	private String portInfoSeq;
	
	/**
	 * Leaves every string null, so the getters return null for any setting that was never set.
	 */
	public OnSiteStationUCTO() { }
	
	public void setStationId(int stationId) {
		this.stationId = stationId;
	}
	
	public int getStationId() {
		return this.stationId;
	}
	
	
	public void setIdleTimeout(String idleTimeout) {
		this.idleTimeout = idleTimeout;
	}
	
	public String getIdleTimeout() {
		return this.idleTimeout;
	}
	
	
	public void setScreenSaverTime(String screenSaverTime) {
		this.screenSaverTime = screenSaverTime;
	}
	
	public String getScreenSaverTime() {
		return this.screenSaverTime;
	}
	
	
	public void setCycleTime(String cycleTime) {
		this.cycleTime = cycleTime;
	}
	
	public String getCycleTime() {
		return this.cycleTime;
	}
	
	
	public void setKbdType(String kbdType) {
		this.kbdType = kbdType;
	}
	
	public String getKbdType() {
		return this.kbdType;
	}
	
	
	public void setQuitSeq(String quitSeq){
		this.quitSeq = quitSeq;
	}
	
	public String getQuitSeq(){
		return this.quitSeq;
	}
	
	
	public void setPowerSeq(String powerSeq){
		this.powerSeq = powerSeq;
	}
	
	public String getPowerSeq(){
		return this.powerSeq;
	}
	
	
	public void setSrvSynSeq(String srvSynSeq){
		this.srvSynSeq = srvSynSeq;
	}
	
	public String getSrvSynSeq(){
		return this.srvSynSeq;
	}
	
	
	public void setVideoConfSeq(String videoConfSeq){
		this.videoConfSeq = videoConfSeq;
	}
	
	public String getVideoConfSeq(){
		return this.videoConfSeq;
	}
	
	
	public void setSwitchNextSeq(String switchNextSeq){
		this.switchNextSeq = switchNextSeq;
	}
	
	public String getSwitchNextSeq(){
		return this.switchNextSeq;
	}
	
	
	public void setSwitchPrevSeq(String switchPrevSeq){
		this.switchPrevSeq = switchPrevSeq;
	}
	
	public String getSwitchPrevSeq(){
		return this.switchPrevSeq;
	}
	
	
	public void setPortInfoSeq(String portInfoSeq){
		this.portInfoSeq = portInfoSeq;
	}
	
	public String getPortInfoSeq(){
		return this.portInfoSeq;
	}
	
	
}
