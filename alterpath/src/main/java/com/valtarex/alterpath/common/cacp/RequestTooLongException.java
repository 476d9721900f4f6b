package com.valtarex.alterpath.common.cacp;

/**
 * An attempt was made to send a request which was too long to send
 * over the wire.
 */
public class RequestTooLongException extends CacpException {
    RequestTooLongException(CacpTransaction transaction) {
        // Carries the transaction so handlers can report which request was too long.
        super("The request is too long.", transaction);
    }
}
