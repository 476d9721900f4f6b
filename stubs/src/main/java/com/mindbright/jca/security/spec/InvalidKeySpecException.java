package com.mindbright.jca.security.spec;

/**
 * Replacement of MindTerm's com.mindbright.jca.security.spec.InvalidKeySpecException (MindTerm is served
 * by no registry): thrown by KeyFactory.generatePrivate when java.security rejects the key values.
 */
public class InvalidKeySpecException extends java.security.GeneralSecurityException
{
    public InvalidKeySpecException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
