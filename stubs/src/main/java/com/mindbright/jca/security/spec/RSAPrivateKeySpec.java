package com.mindbright.jca.security.spec;

import java.math.BigInteger;

/**
 * Replacement of MindTerm's com.mindbright.jca.security.spec.RSAPrivateKeySpec (MindTerm is served by no
 * registry): the modulus and private exponent of an RSA private key.
 */
public class RSAPrivateKeySpec
{
    private final BigInteger modulus;
    private final BigInteger privateExponent;

    public RSAPrivateKeySpec(BigInteger modulus, BigInteger privateExponent)
    {
        this.modulus = modulus;
        this.privateExponent = privateExponent;
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public BigInteger getPrivateExponent()
    {
        return privateExponent;
    }
}
