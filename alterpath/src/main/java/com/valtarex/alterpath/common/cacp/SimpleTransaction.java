package com.valtarex.alterpath.common.cacp;

/**
 * Represents a CACP command that returns no data. Transactions of this form
 * are combined with one another and other transactions by the client.
 */
abstract class SimpleTransaction extends CacpTransaction {
    
    /**
     * Not called by application programmers
     * @param command
     */
    protected SimpleTransaction(String command) {
        // Every simple transaction passes null as the first CacpTransaction argument, and its
        // response carries no data to parse.
        super(null, command);
    }

    /**
     * This class has no data to be processed. 
     */
    protected void handleResponse(CacpResponse response) {};
}
