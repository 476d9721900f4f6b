package com.mindbright.jca.security;

/**
 * Replacement of MindTerm's com.mindbright.jca.security.NoSuchAlgorithmException (MindTerm is served by
 * no registry): thrown by KeyFactory.getInstance when java.security has no factory for the algorithm.
 */
public class NoSuchAlgorithmException extends java.security.GeneralSecurityException
{
    public NoSuchAlgorithmException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
