/*
 * Sends a NOOP request; check() only confirms the server answered with success.
 */
package com.valtarex.alterpath.common.cacp;

public class NoopTransaction extends SimpleTransaction {
    NoopTransaction() {
        super("NOOP");
    }

    public void check() throws CommandFailedException {
        needResponse();
        checkCompletion();
    }
}
