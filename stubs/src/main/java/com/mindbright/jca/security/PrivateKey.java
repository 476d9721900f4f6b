package com.mindbright.jca.security;

/**
 * Replacement of MindTerm's com.mindbright.jca.security.PrivateKey (MindTerm is served by no registry):
 * holds a java.security private key, which the other replacement classes hand on to java.security.
 */
public class PrivateKey
{
    private final java.security.PrivateKey key;

    public PrivateKey(java.security.PrivateKey key)
    {
        this.key = key;
    }

    public java.security.PrivateKey getKey()
    {
        return key;
    }
}
