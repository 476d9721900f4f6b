/*
 * Mutable holder for two certificate and private key pairs, a global pair and a second pair. The
 * constructor sets all four, and setters can replace them afterwards. Nothing links a certificate
 * to its key: each setter replaces one field only, so a caller updating a pair must set both the
 * certificate and the key.
 */
package com.valtarex.alterpath.common.ssh;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CertificatesAndKeysCache
{
    private X509Certificate dsviewGlobalCertificate;
    private PrivateKey dsviewGlobalPrivateKey;
    private X509Certificate dsviewCertificate;
    private PrivateKey dsviewPrivateKey;

    public X509Certificate getDsviewGlobalCertificate()
    {
        return dsviewGlobalCertificate;
    }

    /**
     * Stores all four values as given, nulls included, with no check that each certificate matches
     * its key.
     */
    public CertificatesAndKeysCache(X509Certificate dsviewGlobalCertificate, PrivateKey dsviewGlobalPrivateKey, X509Certificate dsviewCertificate, PrivateKey dsviewPrivateKey)
    {
        this.dsviewGlobalCertificate = dsviewGlobalCertificate;
        this.dsviewGlobalPrivateKey = dsviewGlobalPrivateKey;
        this.dsviewCertificate = dsviewCertificate;
        this.dsviewPrivateKey = dsviewPrivateKey;
    }

    public void setDsviewGlobalCertificate(X509Certificate dsviewGlobalCertificate)
    {
        this.dsviewGlobalCertificate = dsviewGlobalCertificate;
    }

    public PrivateKey getDsviewGlobalPrivateKey()
    {
        return dsviewGlobalPrivateKey;
    }

    public void setDsviewGlobalPrivateKey(PrivateKey dsviewGlobalPrivateKey)
    {
        this.dsviewGlobalPrivateKey = dsviewGlobalPrivateKey;
    }

    public X509Certificate getDsviewCertificate()
    {
        return dsviewCertificate;
    }

    public void setDsviewCertificate(X509Certificate dsviewCertificate)
    {
        this.dsviewCertificate = dsviewCertificate;
    }

    public PrivateKey getDsviewPrivateKey()
    {
        return dsviewPrivateKey;
    }

    public void setDsviewPrivateKey(PrivateKey dsviewPrivateKey)
    {
        this.dsviewPrivateKey = dsviewPrivateKey;
    }
}
