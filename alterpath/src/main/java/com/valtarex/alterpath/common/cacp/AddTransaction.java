package com.valtarex.alterpath.common.cacp;

public class AddTransaction extends SimpleTransaction {

    AddTransaction(Path containerPath, String newName) {
        // Only the new name is escaped. The container path is sent as its string form.
        super("ADD" + " " + containerPath + " " + CacpSocket.escape(newName));
    }

    /**
     * Check that the transaction completed successfully.
     * 
     * @throws NodeExistsException
     *             Thrown if the node to create already exists.
     * @throws NodeNotFoundException
     *             Thrown if the node specified by the path argument does
     *             not exist.
     * @throws SanityCheckFailedException
     *             Thrown if the node to create makes the resulting session
     *             invalid.
     * @throws CommandFailedException
     *             Thrown for any other error condition.
     */
    public void check() throws NodeExistsException, NodeNotFoundException, SanityCheckFailedException, CommandFailedException {
        needResponse();
        // The specific checks run before checkCompletion, so a known failure raises its own
        // exception. Any other failed reply then raises CommandFailedException.
        checkNodeExists();
        checkNodeNotFound();
        checkSanityCheck();
        checkCompletion();
    }

}
