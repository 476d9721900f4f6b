/*
 * Checked exception that carries the conflicting device name as its message.
 */
package com.valtarex.alterpath.common.exception;

public class DuplicateDeviceNameException extends Exception {

    public DuplicateDeviceNameException(String deviceName) {
        super(deviceName);
    }
}
