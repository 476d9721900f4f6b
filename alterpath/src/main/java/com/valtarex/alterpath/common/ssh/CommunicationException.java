package com.valtarex.alterpath.common.ssh;

/**
 * No SSH session to the appliance could be had: it cannot be reached, refused the login or the
 * dial-up link failed. Callers turn it into an ApplicationException with the
 * "general.communication.errorMessage" key.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 3259425826417650180L;

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
