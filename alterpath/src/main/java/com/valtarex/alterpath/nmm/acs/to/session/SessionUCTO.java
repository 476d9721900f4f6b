/*
 * Describes one session on a unit, holding type, port, user, device, client IP and process id as
 * plain values, along with a start time and a duration that is kept both as text and as a
 * millisecond count.
 */
package com.valtarex.alterpath.nmm.acs.to.session;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

public class SessionUCTO extends AbstractTransferObject
{
    private String sessionType;
    private String port;
    private String user;
    private String device;
    private String duration;
    private String ip;
    private int pid;
    private long sessionStartTime;
    private long durationinMillSecond;

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

    /**
     * The text duration and durationinMillSecond are separate fields, and setting one does not
     * update the other, so callers must keep them consistent.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * The process id is 0 until this is called.
     */
    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setSessionStartTime(long sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * Despite its parameter name duration, this writes only the millisecond field, not the String
     * duration.
     */
    public void setDurationinMillSecond(long duration) {
        this.durationinMillSecond = duration;
    }

    public long getDurationinMillSecond() {
        return durationinMillSecond;
    }
}
