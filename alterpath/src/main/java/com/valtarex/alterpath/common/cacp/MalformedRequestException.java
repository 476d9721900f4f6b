package com.valtarex.alterpath.common.cacp;

/**
 * The CACP server has reported that the last request was malformed.
 */
public class MalformedRequestException extends RuntimeException {
    /**
     * Unchecked, so getResponse and checkCompletion can throw it without declaring it.
     */
    CacpTransaction transaction;

    MalformedRequestException(CacpTransaction transaction) {
        super("The CACP server reported a malformed request.");
        this.transaction = transaction;
    }

    public String getMessage() {
        // Appends the full request text produced by the transaction's toString.
        return super.getMessage() + " (" + transaction.toString() + ")";
    }
}
