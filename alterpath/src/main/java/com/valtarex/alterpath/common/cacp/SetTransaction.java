package com.valtarex.alterpath.common.cacp;

/**
 * Represents a CACP "SET" command. A {@link SubmitQueue} issues transactions of this
 * type in order to set values under the ALTERPATH Unified Configuration Database.
 */
public class SetTransaction extends SimpleTransaction {
    /**
     * This constructor is usually called not called directly by
     * application programmers. The factory class {@link SubmitQueue}
     * has a method which performs this function.
     */
    SetTransaction(Path path, String newValue) {
        // Only the value goes through CacpSocket.escape; the path is inserted as its toString
        // form, separated by single spaces.
        super("SET " + path + " " + CacpSocket.escape(newValue));
    }
    
    /**
     * Checks this queue for successful generation of this transaction,
     * throwing an exception if there's a problem.
     * @throws NodeNotFoundException
     * @throws SanityCheckFailedException
     * @throws CommandFailedException
     */
    public void check()
    throws NodeNotFoundException, SanityCheckFailedException, CommandFailedException {
        // The specific checks run before checkCompletion, so when one of them throws, its
        // exception is the one reported.
        needResponse();
        checkNodeNotFound();
        checkSanityCheck();
        checkCompletion();
    }
}
