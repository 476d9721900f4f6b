/*
 * Holds one outlet's identity and settings as plain fields: the ipdu number and outlet number that
 * locate it, its name and user, and its state, turn, status and timing values. State and turn stay
 * raw strings, which the decorating subclass maps to message keys.
 */
package com.valtarex.alterpath.nmm.pm.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.Serializable;

public class OutletTO extends AbstractTransferObject implements Serializable {
    private static final long serialVersionUID = -5290772237236524221L;
    
    private int ipduNumber;
    
    private int outletNumber;
    
    private String name;
    
    private String state;
    
    private String turn;
    
    private String user;
    
    /**
     * The only numeric timing value; minimumOn, minimumOff and postOnDelayTime below are strings
     * stored without parsing.
     */
    private double interval;

    /**
     * Starts as "Enable" so status is non-null before any setter runs; the other strings start
     * null.
     */
    private String status = "Enable";
    
    private String minimumOn;
    private String minimumOff;
    private String postOnDelayTime;
    
    /* Wake up state of the outlet */
    private String wakeupState;
    
    public double getInterval() {
        return interval;
    }

    public void setInterval(double interval) {
        this.interval = interval;
    }

    public int getIpduNumber() {
        return ipduNumber;
    }

    public void setIpduNumber(int ipduNumber) {
        this.ipduNumber = ipduNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOutletNumber() {
        return outletNumber;
    }

    public void setOutletNumber(int outletNumber) {
        this.outletNumber = outletNumber;
    }

    /**
     * Overridden by the decorator subclasses, so through such a wrapper this returns a message key
     * rather than the stored value.
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Also overridden in the decorator subclasses; the wrapper reads the stored value of the
     * wrapped outlet through this method to choose its on or off key.
     */
    public String getTurn() {
        return turn;
    }

    public void setTurn(String turn) {
        this.turn = turn;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
    
    public String getMinimumOn() {
        return minimumOn;
    }

    public void setMinimumOn(String minimumOn) {
        this.minimumOn = minimumOn;
    }


    public String getMinimumOff() {
        return minimumOff;
    }

    public void setMinimumOff(String minimumOff) {
        this.minimumOff = minimumOff;
    }

    public String getPostOnDelayTime() {
        return postOnDelayTime;
    }

    public void setPostOnDelayTime(String postOnDelayTime) {
        this.postOnDelayTime = postOnDelayTime;
    }
    
    public String getWakeupState() {
        return wakeupState;
    }

    public void setWakeupState(String wakeupState) {
        this.wakeupState = wakeupState;
    }

}
