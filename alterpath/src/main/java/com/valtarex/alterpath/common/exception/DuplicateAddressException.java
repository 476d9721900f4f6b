/*
 * Checked exception that carries the conflicting IP address as its message.
 */
package com.valtarex.alterpath.common.exception;

public class DuplicateAddressException extends Exception {

    public DuplicateAddressException(String ipAddress) {
        super(ipAddress);
    }
}
