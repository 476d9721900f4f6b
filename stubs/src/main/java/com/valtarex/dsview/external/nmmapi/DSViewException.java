// Stands in for the host's API: the checked exception of every host call.
package com.valtarex.dsview.external.nmmapi;

public class DSViewException extends Exception
{
    public DSViewException()
    {
        super();
    }

    public DSViewException(String message)
    {
        super(message);
    }

    public DSViewException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DSViewException(Throwable cause)
    {
        super(cause);
    }

    /**
     * The code is kept in the message, e.g. "error 1001".
     */
    public DSViewException(int code)
    {
        super("error " + code);
    }

    public DSViewException(String message, int code, Throwable cause)
    {
        super(message + " (error " + code + ")", cause);
    }
}
