package com.mindbright.jca.security;

import com.mindbright.jca.security.spec.InvalidKeySpecException;
import com.mindbright.jca.security.spec.RSAPrivateKeySpec;

/**
 * Replacement of MindTerm's com.mindbright.jca.security.KeyFactory (MindTerm is served by no registry):
 * hands on to java.security.KeyFactory.
 */
public class KeyFactory
{
    private final java.security.KeyFactory factory;

    private KeyFactory(java.security.KeyFactory factory)
    {
        this.factory = factory;
    }

    public static KeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException
    {
        try
        {
            return new KeyFactory(java.security.KeyFactory.getInstance(algorithm));
        } catch (java.security.NoSuchAlgorithmException ex)
        {
            throw new NoSuchAlgorithmException(ex.getMessage(), ex);
        }
    }

    public PrivateKey generatePrivate(RSAPrivateKeySpec spec) throws InvalidKeySpecException
    {
        try
        {
            return new PrivateKey(factory.generatePrivate(new java.security.spec.RSAPrivateKeySpec(
                    spec.getModulus(), spec.getPrivateExponent())));
        } catch (java.security.spec.InvalidKeySpecException ex)
        {
            throw new InvalidKeySpecException(ex.getMessage(), ex);
        }
    }
}
