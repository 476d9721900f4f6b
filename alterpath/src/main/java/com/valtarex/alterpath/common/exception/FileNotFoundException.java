/*
 * ResourceException subtype whose only constructor passes the message to its superclass.
 */
package com.valtarex.alterpath.common.exception;

public class FileNotFoundException extends ResourceException {

    public FileNotFoundException(String msg) {
        super(msg);
    }
}
