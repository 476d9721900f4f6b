/*
 * Builds a RENAME request from the target path and an escaped new name; check() raises
 * node-exists, node-not-found and sanity-check errors before the generic failure.
 */
package com.valtarex.alterpath.common.cacp;

public class RenameTransaction extends SimpleTransaction {
    RenameTransaction(Path targetNode, String newName) {
        super("RENAME "+targetNode+" "+CacpSocket.escape(newName));
    }

    public void check()
        throws NodeExistsException, NodeNotFoundException, SanityCheckFailedException, CommandFailedException
    {
        needResponse();
        checkNodeExists();
        checkNodeNotFound();
        checkSanityCheck();
        checkCompletion();
    }
}
