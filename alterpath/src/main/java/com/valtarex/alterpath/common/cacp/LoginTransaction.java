package com.valtarex.alterpath.common.cacp;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Authenticate the user and return a session ID and a list of the
 * permissions available to the user.
 */
public class LoginTransaction extends CacpTransaction {
    private Session session;
    private String username;
    
    /**
     * Begin a login transaction.
     * @param username the username to log in with
     * @param password the password to authorize with
     * @param force whether or not to force the login, if the user is already
     * logged in.
     */
    LoginTransaction(String username, String password, boolean force) {
        // force gives "LOGINFORCE". Username and password each pass through CacpSocket.escape.
        super(null, "LOGIN" + (force ? "FORCE" : "")
                                          + " " + CacpSocket.escape(username)
                                          + " " + CacpSocket.escape(password));
        this.username = username;
    }

    protected void handleResponse(CacpResponse response) {
        // A non-OK response leaves session null. getSession reports the failure through
        // checkCompletion.
        if (! response.OK())
            return;
        List perms = null;
        String sessionID = null;
        String[] infoLines = response.subresponseArrayForSubidentifier("1");
        if (null == infoLines)
            return;
        List info = Arrays.asList(infoLines);
        for (Iterator it = info.iterator(); it.hasNext(); ) {
            String infoLine = (String)it.next();
            if (infoLine.startsWith("PERMS ")) {
                // "PERMS " is 6 characters: "PERMS read exec" gives [read, exec]. A later PERMS
                // line replaces an earlier one.
                perms = Arrays.asList(infoLine.substring(6).split(" "));
            } else if (infoLine.startsWith("SESSION ")) {
                // "SESSION " is 8 characters: "SESSION abc" gives "abc". A later SESSION line
                // replaces an earlier one.
                sessionID = infoLine.substring(8);
            }
        }
        if (null == perms)
            return;
        session = new Session(username, sessionID,
                              perms.contains("read"),
                              perms.contains("write"),
                              perms.contains("exec"));
    }

    /**
     * Extract the \Session\ object from a sanity-checked \LOGIN\
     * object.  The \Session\ object contains the session ID for use
     * in \RESUME\ commands.
     */
    Session getSession()
        throws CommandFailedException, MalformedResponseException
    {
        needResponse();
        checkCompletion();
        // Completed OK, but no session was built from the response.
        if (null == session)
            throw new MalformedResponseException(this);
        return session;
    }

    public void check()
        throws CommandFailedException, MalformedResponseException
    {
        // if everything is OK, this method will just complete
        getSession();
    }
}
