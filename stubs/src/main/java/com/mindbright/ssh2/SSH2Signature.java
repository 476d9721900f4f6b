package com.mindbright.ssh2;

import com.mindbright.jca.security.PrivateKey;
import com.mindbright.jca.security.PublicKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

/**
 * Replacement of MindTerm's com.mindbright.ssh2.SSH2Signature (MindTerm is served by no registry), for
 * the "ssh-rsa" algorithm only: initSign prepares a java.security SHA1withRSA signer and
 * getPublicKeyBlob gives the public key in the SSH wire encoding of RFC 4253 section 6.6
 * (string "ssh-rsa", mpint e, mpint n).
 */
public class SSH2Signature
{
    private static final String SSH_RSA = "ssh-rsa";

    private Signature signer;
    private PublicKey publicKey;

    private SSH2Signature()
    {
    }

    public static SSH2Signature getInstance(String algorithm) throws SSH2Exception
    {
        if (!SSH_RSA.equals(algorithm))
            throw new SSH2Exception("unsupported signature algorithm " + algorithm);
        return new SSH2Signature();
    }

    public void initSign(PrivateKey privateKey) throws SSH2SignatureException
    {
        try
        {
            signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(privateKey.getKey());
        } catch (GeneralSecurityException ex)
        {
            throw new SSH2SignatureException("cannot sign with this key", ex);
        }
    }

    public void setPublicKey(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    public byte[] getPublicKeyBlob() throws SSH2SignatureException
    {
        if (publicKey == null || !(publicKey.getKey() instanceof RSAPublicKey))
            throw new SSH2SignatureException("no RSA public key set");
        RSAPublicKey key = (RSAPublicKey) publicKey.getKey();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        try
        {
            writeString(out, SSH_RSA.getBytes("US-ASCII"));
            writeString(out, mpint(key.getPublicExponent()));
            writeString(out, mpint(key.getModulus()));
        } catch (IOException ex)
        {
            throw new IllegalStateException(ex); // a ByteArrayOutputStream does not fail
        }
        return blob.toByteArray();
    }

    private static void writeString(DataOutputStream out, byte[] data) throws IOException
    {
        out.writeInt(data.length);
        out.write(data);
    }

    // Two's complement, most significant byte first, no needless leading byte; zero is empty
    private static byte[] mpint(BigInteger value)
    {
        return value.signum() == 0 ? new byte[0] : value.toByteArray();
    }
}
