package com.valtarex.alterpath.nmm.common;

import com.mindbright.jca.security.KeyFactory;
import com.mindbright.jca.security.NoSuchAlgorithmException;
import com.mindbright.jca.security.spec.InvalidKeySpecException;
import com.mindbright.jca.security.spec.RSAPrivateKeySpec;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2KeyFingerprint;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2SignatureException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

/**
 * Utility functions to work with mindterm API
 * 
 *
 */
public class MindtermUtil
{
    /**
     * Convert a Java.security cryptography private key into a Mindterm private key
     * @param privateKey
     * @return
     * @throws InvalidKeySpecException
     */
    public static com.mindbright.jca.security.PrivateKey convert(
            java.security.PrivateKey privateKey) throws InvalidKeySpecException
    {
        // Only RSA keys are accepted; any other key type throws ClassCastException. Only the
        // modulus and private exponent are carried over, so CRT values are not kept.
        RSAPrivateKey pk = (RSAPrivateKey) privateKey;
        RSAPrivateKeySpec rsapks = new RSAPrivateKeySpec(pk.getModulus(), pk
                .getPrivateExponent());

        KeyFactory rsaKeyFact = null;
        try
        {
            rsaKeyFact = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException ex)
        {
            // this should not happen!
            throw new RuntimeException("no RSA algorithm available", ex);
        }
        com.mindbright.jca.security.PrivateKey mindtermPrivateKey = null;

        mindtermPrivateKey = rsaKeyFact.generatePrivate(rsapks);
        return mindtermPrivateKey;
    }
    
    /**
     * Obtain a Mindterm public key out of a X509 certificate
     * @param cert
     * @return
     * @throws CertificateEncodingException
     */
    public static com.mindbright.jca.security.PublicKey getPublicKey(
            X509Certificate cert) throws CertificateEncodingException
    {
        com.mindbright.security.x509.X509Certificate mindtermCert = null;
        
        // Rebuilds the certificate from its DER encoding, because Mindterm key types are separate
        // from java.security ones.
        mindtermCert = new com.mindbright.security.x509.X509Certificate(
                cert.getEncoded());
        
        com.mindbright.jca.security.PublicKey mindtermPublicKey = mindtermCert
                .getPublicKey();
        
        return mindtermPublicKey;
    }
    
    /**
     * Creates an ssh-rsa signature initialized with the private key and the certificate's public key
     * @param privateKey
     * @param cert
     * @return
     * @throws SSH2Exception
     * @throws InvalidKeySpecException
     * @throws CertificateEncodingException
     */
    public static SSH2Signature generateSignature(
            java.security.PrivateKey privateKey, X509Certificate cert)
            throws SSH2Exception, InvalidKeySpecException,
            CertificateEncodingException
    {
        SSH2Signature sign = null;

        // The signer gets the converted private key, while the public key comes from the
        // certificate. The two must form a pair for signatures to verify.
        sign = SSH2Signature.getInstance("ssh-rsa");
        sign.initSign(MindtermUtil.convert(privateKey));
        sign.setPublicKey(MindtermUtil.getPublicKey(cert));
        
        return sign;
    }
    
    /**
     * @param signature
     * @return
     * @throws SSH2SignatureException 
     */
    public static String calculateBubbleBabble(SSH2Signature signature)
            throws SSH2SignatureException
    {
        // Fingerprint of the public key blob, which generateSignature sets from the certificate.
        byte[] blob = signature.getPublicKeyBlob();
        
        return SSH2KeyFingerprint.bubbleBabble(blob);
    }

}
