/*
 * Reports a server reply that could not be interpreted, passing the transaction on to
 * CacpException; the two-argument form puts the detail in parentheses.
 */
package com.valtarex.alterpath.common.cacp;

/**
 * The CACP server returned a malformed response.
 */
public class MalformedResponseException extends CacpException {
    MalformedResponseException(CacpTransaction transaction) {
        super("A malformed response was received from the server.", transaction);
    }
    MalformedResponseException(String message, CacpTransaction transaction) {
        super("A malformed response was received from the server ("+message+").", transaction);
    }
}
