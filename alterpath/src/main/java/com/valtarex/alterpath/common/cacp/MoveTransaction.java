/*
 * Builds a MOVE request from a container path and two escaped child names; check() tries each
 * specific error type before the generic failure.
 */
package com.valtarex.alterpath.common.cacp;

public class MoveTransaction extends SimpleTransaction {
    MoveTransaction(Path containerPath, String oldName, String newName) {
        super("MOVE "+containerPath+" "+CacpSocket.escape(oldName)+" "+CacpSocket.escape(newName));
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
