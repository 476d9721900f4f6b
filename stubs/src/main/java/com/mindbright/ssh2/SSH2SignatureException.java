package com.mindbright.ssh2;

/**
 * Replacement of MindTerm's com.mindbright.ssh2.SSH2SignatureException (MindTerm is served by no
 * registry): a key that SSH2Signature cannot use.
 */
public class SSH2SignatureException extends SSH2Exception
{
    public SSH2SignatureException(String message)
    {
        super(message);
    }

    public SSH2SignatureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
