package com.valtarex.alterpath.nmm.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Certificate file helpers.
 */
public class CertUtil
{
    /**
     * Loads an X.509 certificate, PEM or DER. A bare file name is looked up in java.io.tmpdir, where
     * File.createTempFile puts the files that callers pass by name.
     */
    public static X509Certificate loadCertificateFromFile(String fileName) throws Exception
    {
        File file = new File(fileName);
        if (file.getParent() == null)
            file = new File(System.getProperty("java.io.tmpdir"), fileName);

        InputStream in = new FileInputStream(file);
        try
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally
        {
            in.close();
        }
    }
}
