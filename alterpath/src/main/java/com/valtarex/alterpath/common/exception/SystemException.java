package com.valtarex.alterpath.common.exception;

/**
 * Unchecked: the environment the add-on runs in is missing something it cannot do without, such
 * as the host's DSViewInterface.
 */
public class SystemException extends RuntimeException {

    private static final long serialVersionUID = -4517212384735043398L;

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
