/*
 * Single-method interface that takes an address, unit oid and peer certificate and returns the
 * client certificate, key and server certificate for that connection.
 */
package com.valtarex.alterpath.common.ssh;

import com.valtarex.alterpath.nmm.common.ConnectionEstablishmentException;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.security.cert.X509Certificate;

/**
 * Get the certificate and private key for the connection
 */
public interface CertificateAndKeyProvider
{
    public CertificatesAndKey getCertificatesAndPrivateKey(String address, Long oid, X509Certificate peerCert)  throws DSViewException, ConnectionEstablishmentException;
}
