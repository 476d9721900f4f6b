package com.valtarex.alterpath.common.modem;

import com.valtarex.alterpath.common.exception.ApplicationException;

/**
 * A step of the modem configuration upload failed on the appliance. It is an
 * ApplicationException so that the error key some steps give (such as
 * "error.dialup.message.noISDNCard") passes on when ModemUploadManager wraps it, and reaches the
 * dial-up page, which shows the key's message.
 */
public class UploadException extends ApplicationException {

    private static final long serialVersionUID = 5412870326957204661L;

    public UploadException(String message) {
        super(message);
    }

    /**
     * A null key stays null, like ApplicationException's own two-string constructor.
     */
    public UploadException(String message, String errorKey) {
        super(message, errorKey);
    }

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
