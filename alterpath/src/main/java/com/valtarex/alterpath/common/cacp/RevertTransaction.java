/*
 * Sends a bare REVERT request; check() raises an exception unless the server answered OK.
 */
package com.valtarex.alterpath.common.cacp;

public class RevertTransaction extends SimpleTransaction {
    RevertTransaction() {
        super("REVERT");
    }

    public void check() throws CommandFailedException {
        needResponse();
        checkCompletion();
    }
}
