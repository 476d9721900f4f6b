package com.mindbright.ssh2;

/**
 * Replacement of MindTerm's com.mindbright.ssh2.SSH2Exception (MindTerm is served by no registry).
 */
public class SSH2Exception extends Exception
{
    public SSH2Exception(String message)
    {
        super(message);
    }

    public SSH2Exception(String message, Throwable cause)
    {
        super(message, cause);
    }
}
