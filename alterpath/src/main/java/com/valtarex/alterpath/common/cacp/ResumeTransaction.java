/*
 * Resumes an existing session by sending its session ID, and hands back that same Session object
 * only after the server reports success.
 */
package com.valtarex.alterpath.common.cacp;

public class ResumeTransaction extends SimpleTransaction {
    private Session session;

    ResumeTransaction(Session session) {
        super("RESUME " + session.sessionID());
        this.session = session;
    }

    Session getSession() throws CommandFailedException {
        needResponse();
        checkCompletion();
        return session;
    }

    public void check() throws CommandFailedException {
        // if everything is OK, this method will just complete successfully
        getSession();
    }
}
