/*
 * Sends a bare LOGOUT request; check() raises an exception unless the server answered OK.
 */
package com.valtarex.alterpath.common.cacp;

public class LogoutTransaction extends SimpleTransaction {
    LogoutTransaction() {
        super("LOGOUT");
    }

    public void check()
        throws CommandFailedException
    {
        needResponse();
        checkCompletion();
    }
}
