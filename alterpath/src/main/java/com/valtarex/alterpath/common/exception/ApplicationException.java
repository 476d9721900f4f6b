package com.valtarex.alterpath.common.exception;

/**
 * Generic base class for application exceptions carrying an error key
 */
public class ApplicationException extends Exception {

    private static final long serialVersionUID = 4621328647268539751L;
    /**
     * Defaults to an empty key, so constructors that take no key never leave getErrorKey returning
     * null.
     */
    private String errorKey = "";

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, String errorKey) {
        super(message);
        this.errorKey = errorKey;
    }

    public ApplicationException(Throwable cause) {
        super(cause);
        setUpKey(cause);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
        setUpKey(cause);
    }

    public ApplicationException(String message, Throwable cause,
            String errorKey) {
        super(message, cause);
        this.errorKey = errorKey;
    }

    /**
     * Only an ApplicationException cause passes its key on. Any other cause keeps the empty
     * default, so wrapping preserves the original lookup key.
     */
    private void setUpKey(Throwable cause) {
        if (cause instanceof ApplicationException) {
            ApplicationException ae = (ApplicationException) cause;
            this.errorKey = ae.errorKey;
        }
    }

    /**
     * Gets key which can be used to pull language specific error message
     */
    public String getErrorKey() {
        return errorKey;
    }

    /**
     * Sets key which can be used to pull language specific error message
     */
    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }
}
