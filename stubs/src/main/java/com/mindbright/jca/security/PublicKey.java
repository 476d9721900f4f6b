package com.mindbright.jca.security;

/**
 * Replacement of MindTerm's com.mindbright.jca.security.PublicKey (MindTerm is served by no registry):
 * holds a java.security public key, which the other replacement classes hand on to java.security.
 */
public class PublicKey
{
    private final java.security.PublicKey key;

    public PublicKey(java.security.PublicKey key)
    {
        this.key = key;
    }

    public java.security.PublicKey getKey()
    {
        return key;
    }
}
