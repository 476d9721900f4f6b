/*
 * Starts one appliance for the whole class and runs DSViewHelper against its file tree: enrolment
 * and clearing of certificates, known_hosts entries, and pre-authorised login certificates. The
 * static appliance and helper are shared by all three tests, so anything one test leaves behind is
 * visible to the next. This covers the trusted list, known_hosts and cached SSH connections. The
 * enrolment test ends with the global certificate trusted again. Checks read the appliance's files
 * directly under getRoot(). Login checks open fresh sessions through execute, after the factory's
 * cached connections to the address are closed.
 */
package com.valtarex.alterpath.nmm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.alterpath.common.ssh.ApplianceFixture;
import com.valtarex.alterpath.common.ssh.CertificatesAndKey;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What DSViewHelper installs on an appliance stand-in, and the certificates it issues.
 */
public class DSViewHelperTest
{
    private static final String ADDRESS = "127.0.0.63";

    private static ApplianceStandIn appliance;

    private static DSViewHelper helper;

    @BeforeAll
    static void start() throws Exception
    {
        // The appliance is started once per class, so the effects of each test on its files
        // accumulate across tests.
        appliance = ApplianceFixture.start(ADDRESS);
        helper = DSViewHelperFactory.getInstance();
    }

    @AfterAll
    static void stop()
    {
        // Cached connections in the shared SSHSessionFactory are closed before the appliance
        // stops, so none outlive it.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        appliance.stop();
    }

    @Test
    void enrolmentSwapsTheAppliancesKeysAndClearingRestoresThem() throws Exception
    {
        // Both are captured before enrolment. global is the trusted entry that clearing must
        // restore, and dsview is the host's own certificate that enrolment must leave as the only
        // trusted entry.
        X509Certificate global = helper.getApplianceGlobalCertificate();
        X509Certificate dsview = helper.getDSViewCertificate(null);
        // Raw map that prepareCertificates fills; the test takes the issued unit certificate from
        // it under the key AvctUnitCertificate.
        Map unitMap = new HashMap();

        // The final true selects secure enrolment. Afterwards the unit certificate handed back in
        // unitMap must equal the one written to etc/CA/cert.pem on the appliance.
        helper.prepareCertificates(ADDRESS, null, unitMap, helper.getDSViewInterface(), true);
        X509Certificate unitCert = (X509Certificate) unitMap.get("AvctUnitCertificate");
        assertEquals(unitCert, CertUtil.loadCertificateFromFile(new File(appliance.getRoot(), "etc/CA/cert.pem").getPath()));
        // secure mode: only the host's own key logs in
        assertEquals(List.of(dsview), List.copyOf(trusted()));
        // a new connection logs in with the host's key and checks the host key against the unit certificate
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        // Exit code 0 from the command shows that the new session was accepted while it checked
        // the host key against unitCert, the certificate just issued.
        assertEquals(0, execute(unitCert));

        // Clearing with the same unitCert must leave the global certificate as the single trusted
        // entry.
        helper.clearCertificatesFromAppliance(ADDRESS, null, unitCert, true);
        assertEquals(List.of(global), List.copyOf(trusted()));
        // Closed again so the next login cannot reuse the session opened under the unit
        // certificate, and must verify against global.
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        assertEquals(0, execute(global));
    }

    @Test
    void knownHostsHoldsOneEntryForTheServer() throws Exception
    {
        // The second call uses the same server, and it must not append a second entry.
        helper.addToKnownHosts(ADDRESS, null, "127.0.0.1");
        helper.addToKnownHosts(ADDRESS, null, "127.0.0.1");

        List lines = Files.readAllLines(new File(appliance.getRoot(), "root/.ssh/known_hosts").toPath());
        assertEquals(1, lines.size());
        // The entry is keyed as [host]:port followed by an RSA key, so the bracketed port is part
        // of what the helper writes.
        assertTrue(((String) lines.get(0)).startsWith("[127.0.0.1]:4122 ssh-rsa AAAA"));
    }

    @Test
    void preAuthorisationIssuesAUserCertificateSignedByTheHost() throws Exception
    {
        X509Certificate dsview = helper.getDSViewCertificate(null);

        // Without the serial flag the helper returns the global certificate itself as the login
        // certificate.
        CertificatesAndKey login = helper.getPreAuthorizedApplianceCertificate(ADDRESS, null, "admin", false, null);
        assertEquals(helper.getApplianceGlobalCertificate(), login.getCert());

        // With the serial flag the result is a new certificate. verify throws unless it was signed
        // with the host certificate's key. Its subject is CN=user and OU=the given value, it has a
        // key pair of its own, and the host certificate comes back as the server certificate.
        CertificatesAndKey serial = helper.getPreAuthorizedApplianceCertificate(ADDRESS, null, "john", true, "7",
                new HashMap(), dsview);
        serial.getCert().verify(dsview.getPublicKey());
        assertEquals("CN=john, OU=7", serial.getCert().getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC1779));
        assertFalse(serial.getCert().getPublicKey().equals(dsview.getPublicKey()));
        assertEquals(dsview, serial.getServerCert());
    }

    /**
     * Opens a new session that checks the host key against applianceCert and runs the shell
     * command true with a 30000 ms timeout. It returns the exit code and disconnects the session
     * even when execute throws.
     */
    private static int execute(X509Certificate applianceCert) throws Exception
    {
        SSHSession session = SSHSessionFactory.getInstance().createSession(ADDRESS, null, applianceCert);
        try {
            return session.execute("true", 30000).getCode();
        }
        finally {
            session.disconnect();
        }
    }

    /**
     * Parses every certificate in etc/CA/trusted.pem in file order, so callers can compare the
     * result as a list; the stream is closed whether parsing succeeds or fails.
     */
    private static Collection trusted() throws Exception
    {
        InputStream in = new FileInputStream(new File(appliance.getRoot(), "etc/CA/trusted.pem"));
        try {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        finally {
            in.close();
        }
    }
}
