package com.valtarex.alterpath.common.exception;

/**
 * Failure of a resource (DAO) layer operation: an SSH command, a file on the appliance, a device
 * answer. Message, cause and error key go to ApplicationException, so a cause that is itself an
 * ApplicationException hands its error key on.
 */
public class ResourceException extends ApplicationException {

    private static final long serialVersionUID = -2086460154213946475L;

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(Throwable cause) {
        super(cause);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceException(String message, Throwable cause,
            String errorKey) {
        super(message, cause, errorKey);
    }
}
