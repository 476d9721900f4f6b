package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.CertificatesAndKey;
import com.valtarex.alterpath.common.ssh.CertificatesAndKeysCache;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The plug-in's access to its host: the host's keys and certificates (DSViewHelperImpl reads them from
 * the repository), its server element, and the certificates an appliance needs to accept the host.
 * <p>
 * An appliance that is not enrolled presents the global key as its host key and accepts the global
 * key. Enrolment gives it its own key and certificate (signed with the host's key) and makes it trust
 * the host's certificate; from then on the plug-in logs in with the host's key.
 */
public abstract class DSViewHelper
{
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * The appliance's host key, its certificate, the certificates whose keys may log in as admin,
     * and the hosts its ssh client knows.
     */
    private static final String APPLIANCE_KEY_FILE = "/etc/CA/ssh_appliance_key";
    private static final String APPLIANCE_CERTIFICATE_FILE = "/etc/CA/cert.pem";
    private static final String TRUSTED_CERTIFICATES_FILE = "/etc/CA/trusted.pem";
    private static final String KNOWN_HOSTS_FILE = "/root/.ssh/known_hosts";

    private static final long TIMEOUT = 60 * 1000;

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static String dsPluginVersion;

    public abstract X509Certificate getDSViewGlobalCertificate(Long unitOid) throws DSViewException;

    public abstract X509Certificate getDSViewCertificate(Long unitOid) throws DSViewException;

    public abstract PrivateKey getDSViewGlobalPrivateKey(Long unitOid) throws DSViewException;

    public abstract PrivateKey getDSViewPrivateKey(Long unitOid) throws DSViewException;

    public abstract void removeCache(Long unitOid);

    public abstract void addCache(Long unitOid, CertificatesAndKeysCache certificatesAndkeysCache);

    public abstract String getUsername();

    public abstract DSViewInterface getDSViewInterface();

    public abstract Map loadApplianceMap(String ipAddress) throws DSViewException;

    public abstract CertificatesAndKey loadApplianceCertAndKey(String ipAddress) throws DSViewException;

    public abstract X509Certificate getApplianceCertificate(String ipAddress) throws DSViewException;

    /**
     * The host's server element: AvctOid, AvctSshPort, AvctSyslogPort, its certificates and keys.
     */
    public Map getDsViewServerMap() throws DSViewException
    {
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctDSView");
        return getDSViewInterface().getRepositoryService().getElement(queryMap);
    }

    /**
     * The certificate of the global key, which every appliance that is not enrolled presents.
     */
    public X509Certificate getApplianceGlobalCertificate() throws DSViewException
    {
        return (X509Certificate) getDsViewServerMap().get("AvctGlobalCertificate");
    }

    public CertificatesAndKey getPreAuthorizedApplianceCertificate(String ipAddress, Long unitOid,
            String user, boolean preAuthorize, X509Certificate applianceCert)
            throws DSViewException, ConnectionEstablishmentException
    {
        return getPreAuthorizedApplianceCertificate(ipAddress, unitOid, user, preAuthorize, null, null,
                applianceCert);
    }

    /**
     * The certificate and key to log in to the appliance with, and the appliance certificate (from the
     * repository when none is given) to check its host key against. Without preAuthorize it is the
     * global pair for an appliance that presents the global certificate, else the host's own pair.
     * With preAuthorize a fresh key is issued, with a certificate for the user and port signed with
     * the host's key.
     */
    public CertificatesAndKey getPreAuthorizedApplianceCertificate(String ipAddress, Long unitOid,
            String user, boolean preAuthorize, String port, Map properties, X509Certificate applianceCert)
            throws DSViewException, ConnectionEstablishmentException
    {
        X509Certificate serverCert = applianceCert;
        if (serverCert == null)
            serverCert = getApplianceCertificate(ipAddress);

        if (preAuthorize)
        {
            String subject = "CN=" + user + (port == null ? "" : ", OU=" + port);
            KeyPair keyPair = generateKeyPair();
            X509Certificate cert = issueCertificate(subject, keyPair.getPublic(), getDSViewCertificate(unitOid),
                    getDSViewPrivateKey(unitOid), DAY);
            return new CertificatesAndKey(cert, keyPair.getPrivate(), serverCert);
        }

        if (serverCert.equals(getDSViewGlobalCertificate(unitOid)))
            return new CertificatesAndKey(getDSViewGlobalCertificate(unitOid), getDSViewGlobalPrivateKey(unitOid),
                    serverCert);
        return new CertificatesAndKey(getDSViewCertificate(unitOid), getDSViewPrivateKey(unitOid), serverCert);
    }

    /**
     * Enrols the appliance's keys: a new key pair and certificate for the unit become its host key
     * and certificate, and the host's certificate joins its trusted list (in secure mode it replaces
     * the global certificate there). The unit certificate and key go into unitMap.
     */
    public void prepareCertificates(String ipAddress, Long unitOid, Map unitMap, DSViewInterface dsviewInterface,
            boolean secureMode) throws DSViewException
    {
        X509Certificate dsviewCert = getDSViewCertificate(unitOid);
        KeyPair unitKeys = generateKeyPair();
        X509Certificate unitCert = issueCertificate("CN=" + ipAddress, unitKeys.getPublic(), dsviewCert,
                getDSViewPrivateKey(unitOid), 20 * 365 * DAY);

        List remove = new ArrayList();
        if (secureMode)
            remove.add(getDSViewGlobalCertificate(unitOid));

        installCertificates(ipAddress, unitOid, null, unitKeys.getPrivate(), unitCert, dsviewCert, remove);

        unitMap.put("AvctUnitCertificate", unitCert);
        unitMap.put("AvctUnitCertificatePrivateKey", unitKeys.getPrivate());
    }

    /**
     * Gives the appliance back its factory keys: the global key and certificate, and a trusted list
     * with the global certificate but not the host's.
     */
    public void clearCertificatesFromAppliance(String ipAddress, Long unitOid, X509Certificate applianceCert,
            boolean secureMode) throws DSViewException
    {
        X509Certificate globalCert = getDSViewGlobalCertificate(unitOid);
        List remove = new ArrayList();
        remove.add(getDSViewCertificate(unitOid));

        installCertificates(ipAddress, unitOid, applianceCert, getDSViewGlobalPrivateKey(unitOid), globalCert,
                globalCert, remove);
    }

    /**
     * Writes the host key, the appliance certificate and the trusted list, logged in with the key
     * that the appliance certificate given (or found in the repository) calls for.
     */
    private void installCertificates(String ipAddress, Long unitOid, X509Certificate applianceCert,
            PrivateKey hostKey, X509Certificate hostCert, X509Certificate trust, List distrust)
            throws DSViewException
    {
        SSHSession session = null;
        try
        {
            session = SSHSessionFactory.getInstance().createSession(ipAddress, unitOid, applianceCert);

            List trusted = new ArrayList();
            ExecResponse r = session.execute("sudo cat " + TRUSTED_CERTIFICATES_FILE, TIMEOUT);
            if (r.getCode() == 0 && r.getOut().length > 0)
                trusted.addAll(CertificateFactory.getInstance("X.509").generateCertificates(
                        new ByteArrayInputStream(r.getOut())));
            trusted.removeAll(distrust);
            if (!trusted.contains(trust))
                trusted.add(trust);

            StringBuffer pem = new StringBuffer();
            for (int i = 0; i < trusted.size(); i++)
                pem.append(toPem("CERTIFICATE", ((X509Certificate) trusted.get(i)).getEncoded()));

            writeFile(session, TRUSTED_CERTIFICATES_FILE, pem.toString(), "022");
            writeFile(session, APPLIANCE_CERTIFICATE_FILE, toPem("CERTIFICATE", hostCert.getEncoded()), "022");
            // PKCS#8
            writeFile(session, APPLIANCE_KEY_FILE, toPem("PRIVATE KEY", hostKey.getEncoded()), "077");
        } catch (DSViewException ex)
        {
            throw ex;
        } catch (Exception ex)
        {
            logger.log(Level.SEVERE, "error installing certificates on " + ipAddress, ex);
            throw new DSViewException("error installing certificates on " + ipAddress, ex);
        } finally
        {
            if (session != null)
                session.disconnect();
        }
    }

    /**
     * Adds the syslog server, with the host's key, to the hosts the appliance's ssh client knows (the
     * data-logging tunnel logs in there), in place of any entry it had.
     */
    public void addToKnownHosts(String applianceIp, Long unitOid, String serverIp) throws ApplicationException
    {
        SSHSession session = null;
        try
        {
            String port = (String) getDsViewServerMap().get("AvctSshPort");
            String host = port == null || "22".equals(port.trim()) ? serverIp : "[" + serverIp + "]:" + port.trim();
            String key = Base64.getEncoder().encodeToString(MindtermUtil.generateSignature(
                    getDSViewPrivateKey(unitOid), getDSViewCertificate(unitOid)).getPublicKeyBlob());
            String line = host + " ssh-rsa " + key + "\n";

            session = SSHSessionFactory.getInstance().createSession(applianceIp);
            String file = quote(KNOWN_HOSTS_FILE);
            String cmd = "t=/tmp/known_hosts.$$; sudo mkdir -p " + quote(KNOWN_HOSTS_FILE.substring(0,
                    KNOWN_HOSTS_FILE.lastIndexOf('/'))) + " && sudo touch " + file + " && { sudo awk -v h="
                    + quote(host + " ") + " 'index($0, h) != 1' " + file + "; cat; } > $t && sudo cp -f $t " + file
                    + "; r=$?; rm -f $t; exit $r";
            ExecResponse r = session.execute(cmd, new ByteArrayInputStream(line.getBytes("ISO-8859-1")), TIMEOUT);
            if (r.getCode() != 0)
                throw new ApplicationException("error adding " + serverIp + " to the known hosts of " + applianceIp
                        + ": " + r.getISO8859_1ErrString());
        } catch (ApplicationException ex)
        {
            throw ex;
        } catch (Exception ex)
        {
            throw new ApplicationException("error adding " + serverIp + " to the known hosts of " + applianceIp,
                    ex, "general.communication.errorMessage");
        } finally
        {
            if (session != null)
                session.disconnect();
        }
    }

    public String getDSPluginVersion()
    {
        return dsPluginVersion;
    }

    public static void setDSPluginVersion(String version)
    {
        dsPluginVersion = version;
    }

    private static void writeFile(SSHSession session, String file, String text, String umask) throws Exception
    {
        ExecResponse r = session.execute("sudo sh -c " + quote("umask " + umask + "; cat > " + quote(file)),
                new ByteArrayInputStream(text.getBytes("ISO-8859-1")), TIMEOUT);
        if (r.getCode() != 0)
            throw new DSViewException("error writing " + file + ": " + r.getISO8859_1ErrString());
    }

    private static String quote(String arg)
    {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private static String toPem(String type, byte[] der)
    {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static KeyPair generateKeyPair() throws DSViewException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception ex)
        {
            throw new DSViewException("error generating a key pair", ex);
        }
    }

    /**
     * A certificate for the key, valid from now for the given time, signed with the issuer's key.
     */
    private static X509Certificate issueCertificate(String subject, PublicKey key, X509Certificate issuer,
            PrivateKey issuerKey, long validity) throws DSViewException
    {
        try
        {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer.getSubjectX500Principal(),
                    new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + validity),
                    new X500Principal(subject), key);
            return new JcaX509CertificateConverter().getCertificate(builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
        } catch (Exception ex)
        {
            throw new DSViewException("error issuing a certificate for " + subject, ex);
        }
    }
}
