package com.valtarex.alterpath.common.cacp;

/**
 * An I/O error occurred in communicating with the remote CACP server,
 * either because the connection to the remote CACP server failed or
 * because the connection hasn't been established in the first place.
 */
public class ConnectionFailedException extends Exception {
    /**
     * Public no-argument constructor; the message is null.
     */
    public ConnectionFailedException() {
    	
    }
    ConnectionFailedException(String errString) {
        super(errString);
    }
    /**
     * waitForResponse uses this to wrap the exception stored by setResponse.
     */
    ConnectionFailedException(String errString, Throwable cause) {
        super(errString, cause);
    }
    ConnectionFailedException(Throwable cause) {
        super(cause);
    }
};
