/*
 * Unchecked exception whose only constructor takes a message string.
 */
package com.valtarex.alterpath.common.exception;

public class UnSupportedRuntimeException extends RuntimeException {

    public UnSupportedRuntimeException(String msg) {
        super(msg);
    }
}
