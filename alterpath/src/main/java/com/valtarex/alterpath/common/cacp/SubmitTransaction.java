package com.valtarex.alterpath.common.cacp;

/**
 * Represents a CACP "SUBMIT" command. A {@link SubmitQueue} issues transactions of this
 * type in order to execute net effect of a list of transactions.
 * 
 */
public class SubmitTransaction extends CacpTransaction {
    private SubmitQueue submitQueue;
    
    /**
     * This constructor is usually called not called directly by
     * application programmers. The factory class {@link SubmitQueue}
     * has a method which performs this function.
     */
    SubmitTransaction(SubmitQueue newSubmitQueue) {
        // The command text is just "SUBMIT"; the queued subcommands are written by
        // subresponseToStringWithId under the same id.
        super(null, "SUBMIT");
        submitQueue = newSubmitQueue;
    }
    
    /**
     * This method is not called by application programmers.
     * @param response
     */
    protected void handleResponse(CacpResponse response) {
        // The queue splits this response into one response per queued transaction, matched by
        // position.
        submitQueue.setResponse(response);
    }
    
    /**
     * This method is not called by application programmers.
     * @param id
     * @return The subtransactions
     */
    String subresponseToStringWithId(String id) {
        return submitQueue.toStringWithId(id);
    }

    /**
     * Checks this queue for successful generation of this transaction,
     * throwing an exception if there's a problem.
     * @throws CommandFailedException
     */
    public void check() throws CommandFailedException {
        // Only overall completion is checked here; node-not-found and sanity failures are checked
        // on each subtransaction's own check.
        needResponse();
        checkCompletion();
    }
}
