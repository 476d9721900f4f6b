/*
 * Checked exception that carries a message and an int error code; the cause-taking constructor
 * leaves the code at 0.
 */
package com.valtarex.alterpath.nmm.common;

public class AidpException extends Exception
{
    private int errorCode;

    public AidpException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public AidpException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
