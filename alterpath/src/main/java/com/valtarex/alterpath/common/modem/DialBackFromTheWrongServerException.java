package com.valtarex.alterpath.common.modem;

import com.valtarex.alterpath.common.ssh.CommunicationException;

/**
 * This exception is thrown by the establishDialConnection method when a dial-up connection fails
 * while dial-back is enabled and the unit's dial configuration belongs to a different DSView
 * server than the current one.
 */
public class DialBackFromTheWrongServerException extends CommunicationException {
    /**
     * Carries the dial failure reason as its message; its own type lets callers tell this case
     * from other communication failures.
     */
    public DialBackFromTheWrongServerException(String message) {
        super(message);
    }
}
