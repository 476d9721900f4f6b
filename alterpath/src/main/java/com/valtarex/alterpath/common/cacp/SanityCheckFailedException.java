/*
 * Thrown when the server answers with the sanity-check-failed response type.
 */
package com.valtarex.alterpath.common.cacp;

public class SanityCheckFailedException extends CacpException {
    SanityCheckFailedException(CacpTransaction transaction) {
        super("A sanity check failure was reported by a CACP server.", transaction);
    }
}
