package com.valtarex.alterpath.common.exception;

/**
 * Failure of a business (BO) layer operation. Message and cause go to ApplicationException, so a
 * cause that is itself an ApplicationException hands its error key on.
 */
public class BusinessException extends ApplicationException {

    private static final long serialVersionUID = 7519032364511470193L;

    public BusinessException(Throwable cause) {
        super(cause);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
