package com.valtarex.alterpath.common.modem;

/**
 * class used by the DialUpManager to keep track of pending dial-up events
 * 
 */
public class DialUpEntry {
    /**
     * A new entry starts not done and with no waiters. startTime is taken here, so the completion
     * log measures from the moment the entry was created.
     */
    public DialUpEntry(Long oid) {
        this.oid = oid;
        setDone(false);
        startTime = System.currentTimeMillis();
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * DialUpManager changes count only while holding this entry's lock. The class has no locking
     * of its own.
     */
    public void increaseCount() {
        count++;
    }

    public void decreaseCount() {
        count--;
    }

    /**
     * True while some thread is still waiting on this entry. The last thread to leave removes the
     * entry from the manager's map.
     */
    public boolean isStillInUse() {
        return count > 0;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setShouldTestDialUpConnection(boolean shouldTestDialUpConnection) {
        this.shouldTestDialUpConnection = shouldTestDialUpConnection;
    }

    public boolean shouldTestDialUpConnection() {
        return shouldTestDialUpConnection;
    }

    private int count; // the number of waiting threads

    private String ipAddress; // the ip address received in the
    // dial request completion notification

    private String failureReason;

    private Long oid; // the oid of the unit this entry belongs to

    private boolean done;

    private long startTime;

    private boolean shouldTestDialUpConnection;

}
