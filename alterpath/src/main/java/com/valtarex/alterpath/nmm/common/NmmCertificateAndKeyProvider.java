/*
 * Supplies certificates and a private key for certificate-authenticated sessions by passing each
 * request to a DSViewHelper. The helper is taken from DSViewHelperFactory on first use and cached
 * in the instance. Each request asks for a pre-authorized appliance certificate for the fixed user
 * admin with the flag false, forwarding the server address, unit id and appliance certificate.
 * DSViewException and ConnectionEstablishmentException pass through to the caller.
 */
package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.ssh.CertificateAndKeyProvider;
import com.valtarex.alterpath.common.ssh.CertificatesAndKey;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.security.cert.X509Certificate;
import java.util.logging.Logger;

/**
 * This class is currently used Node Manager to establish encrypted session communications that use certificate authentication
 * 
 *
 */
public class NmmCertificateAndKeyProvider implements
        CertificateAndKeyProvider
{
    private static final Logger logger = LoggerUtil.getLogger();

    private DSViewHelper dsviewHelper;
    
    public NmmCertificateAndKeyProvider()
    {
        super();
    }
    
    /**
     * @see com.valtarex.alterpath.common.ssh.CertificateAndKeyProvider#getCertificatesAndPrivateKey(String, Long, X509Certificate)
     */
    public CertificatesAndKey getCertificatesAndPrivateKey(
            String serverIpAddress, Long unitOid,
            X509Certificate applianceCert) throws DSViewException,
            ConnectionEstablishmentException
    {
        return getDsviewHelper().getPreAuthorizedApplianceCertificate(
                serverIpAddress, unitOid, "admin", false,
                applianceCert);
    }

    private DSViewHelper getDsviewHelper()
    {
        if (dsviewHelper == null)
        {
            dsviewHelper = DSViewHelperFactory.getInstance();
        }

        return dsviewHelper;
    }
    
}
