package com.valtarex.alterpath.common.cacp;

/**
 * A CACP command failed in some way that's no more detailed than
 * ``it didn't work.''
 */
public class CommandFailedException extends CacpException {
    /**
     * Thrown by checkCompletion for any nonzero type other than 1.
     */
    CommandFailedException(String errString, CacpTransaction transaction) {
        super(errString, transaction);
    }
};
