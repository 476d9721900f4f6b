package com.mindbright.security.x509;

import com.mindbright.jca.security.PublicKey;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Replacement of MindTerm's com.mindbright.security.x509.X509Certificate (MindTerm is served by no
 * registry): reads a DER encoded certificate through java.security.cert.
 */
public class X509Certificate
{
    private final java.security.cert.X509Certificate cert;

    /**
     * @throws IllegalArgumentException if der is not an X.509 certificate
     */
    public X509Certificate(byte[] der)
    {
        try
        {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException ex)
        {
            throw new IllegalArgumentException("not an X.509 certificate", ex);
        }
    }

    public PublicKey getPublicKey()
    {
        return new PublicKey(cert.getPublicKey());
    }
}
