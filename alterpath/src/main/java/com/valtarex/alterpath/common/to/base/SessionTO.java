/*
 * Describes one session: target device, user, type, process id and IP as strings, plus an elapsed
 * duration string. setDuration also derives the start time by subtracting the parsed duration from
 * the current clock. The five-argument constructor stores duration directly and leaves
 * sessionStartTime at 0.
 */
package com.valtarex.alterpath.common.to.base;

import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionTO
{
    private static Logger logger = LoggerUtil.getLogger();
    private String targetDevice;
    private String duration;
    private String user;
    private String type;
    private String pid;
    private long sessionStartTime;
    private String ip;
    
    public SessionTO()
    {
        
    }

    public SessionTO(String targetDevice, String duration, String user, String type, String pid)
    {
        this.targetDevice = targetDevice;
        this.duration = duration;
        this.user = user;
        this.type = type;
        this.pid = pid;
    }

    public String getTargetDevice()
    {
        return targetDevice;
    }

    public void setTargetDevice(String targetDevice)
    {
        this.targetDevice = targetDevice;
    }

    public String getDuration()
    {
        return duration;
    }

    /**
     * The text is stored before parsing. If parsing throws IllegalArgumentException, this field
     * keeps the bad text while sessionStartTime keeps its previous value. Example: "01:30:15" read
     * at time T gives a start of T minus 5415000 ms.
     */
    public void setDuration(String duration)
    {
        this.duration = duration;
        long durationMs = getDurationInMillSecond(duration);
        long currentTime = System.currentTimeMillis();
        setSessionStartTime(currentTime - durationMs);
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getPid()
    {
        return pid;
    }

    public void setPid(String pid)
    {
        this.pid = pid;
    }
    
    public void setSessionStartTime(long sessionStartTime)
    {
        this.sessionStartTime = sessionStartTime;
    }

    public long getSessionStartTime()
    {
        return sessionStartTime;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }
    
    private long getDurationInMillSecond(String duration)
    {
        try {
            // Accepts hours:minutes or hours:minutes:seconds. The limit of 3 leaves any further
            // colons in the seconds part, so "1:2:3:4" fails on "3:4". "2:05" gives 7200000 +
            // 300000 = 7500000 ms.
            String[] splittedHour = duration.split(":", 3);
            long secMs = 0;
            if (splittedHour.length == 3) {
                secMs = Long.valueOf(splittedHour[2])*1000;
            }
            long minMs = Long.valueOf(splittedHour[1])*60*1000;
            long hourMs = Long.valueOf(splittedHour[0])*60*60*1000;
            return secMs + minMs + hourMs;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error converting duration field", ex);
            IllegalArgumentException nex = new IllegalArgumentException("invalid duration field '" + duration + "'");
            nex.initCause(ex);
            throw nex;
        }
    }
}
