/*
 * ApplicationException subtype signalling lost backend connectivity. Each constructor forwards to
 * the matching parent constructor. The error key is therefore set explicitly, copied from an
 * ApplicationException cause when only a cause is given, or otherwise left as the parent's empty
 * default.
 */
package com.valtarex.alterpath.common.exception;

/**
 * Exception to signify the loss of connectivity with the backend
 */
public class NetworkLostException extends ApplicationException {

    private static final long serialVersionUID = 4621328647268539751L;

    public NetworkLostException(String message) {
        super(message);
    }

    public NetworkLostException(String message, String errorKey) {
        super(message, errorKey);
    }

    public NetworkLostException(Throwable cause) {
        super(cause);
    }

    public NetworkLostException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkLostException(String message, Throwable cause,
            String errorKey) {
        super(message, cause, errorKey);
    }
}
