package com.valtarex.alterpath.common.cacp;

/**
 * An object that encapsules a ALTERPATH login session. A
 * ALTERPATH session is established on a particular socket
 * via the LOGIN command.
 */
public class Session {
    /**
     * Set only by the constructor; the class has no setters, so the identity and privileges stay
     * fixed for the life of the session.
     */
    private String sessionID;
    private String username;
    private boolean canRead;
    private boolean canWrite;
    private boolean canExecute;
    
    /**
     * Package-private, so sessions are created only inside this package. The three flags are the
     * READ, WRITE and EXECUTE privileges reported by the matching accessors.
     */
    Session(String username, String sessionID, boolean canRead, boolean canWrite, boolean canExecute) {
        this.username = username;
        this.sessionID = sessionID;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.canExecute = canExecute;
    }
    
    /**
     * Returns <code>true</code> if the user who initiated this session
     * has READ privileges, <code>false</code> otherwise.
     * @return Returns <code>true</code> if the user who initiated this session
     * has READ privileges, <code>false</code> otherwise.
     */
    public boolean canRead() {
        return canRead;
    }
    
    /**
     * Returns <code>true</code> if the user who initiated this session
     * has WRITE privileges, <code>false</code> otherwise.
     * @return Returns <code>true</code> if the user who initiated this session
     * has WRITE privileges, <code>false</code> otherwise.
     */
    public boolean canWrite() {
        return canWrite;
    }
    
    /**
     * Returns <code>true</code> if the user who initiated this session
     * has EXECUTE privileges, <code>false</code> otherwise.
     * @return Returns <code>true</code> if the user who initiated this session
     * has EXECUTE privileges, <code>false</code> otherwise.
     */
    public boolean canExecute() {
        return canExecute;
    }
    
    /**
     * Returns the Username of the user who initiated this session
     * @return the Username of the user who initiated this session
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the identification number used by the server to mark this session.
     * @return sessionID
     */
    String sessionID() {
        // Package-private: public callers see the username and privileges but never the server's
        // session identifier.
        return sessionID;
    }

}
