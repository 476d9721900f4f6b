/*
 * Builds a DEL request from a container path and an escaped node name; check() tries
 * node-not-found and sanity-check errors before the generic failure.
 */
package com.valtarex.alterpath.common.cacp;

public class DelTransaction extends SimpleTransaction {
    DelTransaction(Path containerPath, String nodeName) {
        super("DEL "+containerPath+" "+CacpSocket.escape(nodeName));
    }

    public void check()
        throws NodeNotFoundException, SanityCheckFailedException, CommandFailedException
    {
        needResponse();
        checkNodeNotFound();
        checkSanityCheck();
        checkCompletion();
    }
}
