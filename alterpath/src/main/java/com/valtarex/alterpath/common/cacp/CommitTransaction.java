/*
 * Sends a bare COMMIT request; check() raises an exception unless the server answered OK.
 */
package com.valtarex.alterpath.common.cacp;

public class CommitTransaction extends SimpleTransaction {
    CommitTransaction() {
        super("COMMIT");
    }

    public void check()
        throws CommandFailedException
    {
        needResponse();
        checkCompletion();
    }
}
