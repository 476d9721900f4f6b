// Stands in for the host (the management server that loads the add-on): its services, held in
// memory. On construction it makes two RSA key pairs with self-signed X.509 certificates, its own
// and the global one that factory-new appliances carry, and puts its own element (classification
// avctDSView) into the repository with them and with its SSH and syslog ports.
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InMemoryHost implements DSViewInterface
{
    public static final String NAME = "host";
    public static final String SSH_PORT = "4122";
    public static final String SYSLOG_PORT = "4514";

    private final HostRepositoryService repositoryService = new HostRepositoryService();
    private final HostNotificationService notificationService = new HostNotificationService();
    private final HostLicenseManagerService licenseManagerService = new HostLicenseManagerService();
    private final HostUtilityService utilityService = new HostUtilityService();
    private final HostDialupManagerService dialupManagerService;
    private final Long oid;
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final X509Certificate globalCertificate;
    private final PrivateKey globalPrivateKey;

    public InMemoryHost() throws GeneralSecurityException
    {
        KeyPair own = newKeyPair();
        KeyPair global = newKeyPair();
        certificate = selfSigned(own, "CN=" + NAME);
        privateKey = own.getPrivate();
        globalCertificate = selfSigned(global, "CN=" + NAME + " global");
        globalPrivateKey = global.getPrivate();

        Map element = new HashMap();
        element.put("AvctClassification", "avctDSView");
        element.put("AvctName", NAME);
        element.put("AvctSshPort", SSH_PORT);
        element.put("AvctSyslogPort", SYSLOG_PORT);
        element.put("AvctCertificate", certificate);
        element.put("AvctPrivateKey", privateKey);
        element.put("AvctGlobalCertificate", globalCertificate);
        element.put("AvctGlobalPrivateKey", globalPrivateKey);
        oid = repositoryService.store(element);
        dialupManagerService = new HostDialupManagerService(oid, NAME);
    }

    /**
     * Makes the host's context factory and installs it, so that
     * NmmAddonContextFactory.getNmmAddonContextFactory() returns it.
     */
    public HostContextFactory installContextFactory()
    {
        HostContextFactory factory = new HostContextFactory(this);
        NmmAddonContextFactory.setNmmAddonContextFactory(factory);
        return factory;
    }

    public HostRepositoryService getRepositoryService()
    {
        return repositoryService;
    }

    public HostDialupManagerService getDialupManagerService()
    {
        return dialupManagerService;
    }

    public HostLicenseManagerService getLicenseManagerService()
    {
        return licenseManagerService;
    }

    public HostNotificationService getNotificationService()
    {
        return notificationService;
    }

    public HostUtilityService getUtilityService()
    {
        return utilityService;
    }

    /**
     * The oid of the host's own element in the repository.
     */
    public Long getOid()
    {
        return oid;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public X509Certificate getGlobalCertificate()
    {
        return globalCertificate;
    }

    public PrivateKey getGlobalPrivateKey()
    {
        return globalPrivateKey;
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A certificate for the key pair, signed with its own private key, valid from a day ago for
     * ten years.
     */
    private static X509Certificate selfSigned(KeyPair keyPair, String name) throws GeneralSecurityException
    {
        X500Name subject = new X500Name(name);
        long now = System.currentTimeMillis();
        Date notBefore = new Date(now - 24L * 3600 * 1000);
        Date notAfter = new Date(now + 10L * 365 * 24 * 3600 * 1000);
        BigInteger serial = new BigInteger(63, new SecureRandom());
        try
        {
            return new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
        catch (OperatorCreationException ex)
        {
            throw new GeneralSecurityException("cannot sign the certificate", ex);
        }
    }
}
