/*
 * Immutable holder that pairs a client certificate and private key with the server certificate,
 * returned by CertificateAndKeyProvider for a connection.
 */
package com.valtarex.alterpath.common.ssh;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Holds the client certificate, private key and server certificate
 */
public class CertificatesAndKey
{

    private X509Certificate clientCert;
    private PrivateKey clientKey;
    private X509Certificate serverCert;

    public CertificatesAndKey(X509Certificate clientCert, PrivateKey clientKey, X509Certificate serverCert)
    {
        this.clientCert = clientCert;
        this.clientKey = clientKey;
        this.serverCert = serverCert;
    }
    
    /**
     * Returns the client certificate, not the server one, which comes from getServerCert.
     */
    public X509Certificate getCert()
    {
        return clientCert;
    }
    
    public PrivateKey getKey()
    {
        return clientKey;
    }

    public X509Certificate getServerCert()
    {
        return serverCert;
    }    
}
