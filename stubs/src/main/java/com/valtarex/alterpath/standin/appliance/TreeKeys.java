/*
 * Stands in for an appliance: the host key and trusted certificates of its SSH server.
 */
package com.valtarex.alterpath.standin.appliance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Stands in for the appliance sshd's keys, read from the appliance's tree on each new connection:
 * the host key is /etc/CA/ssh_appliance_key (a PEM private key), and user admin logs in with the
 * key of any certificate in /etc/CA/trusted.pem (PEM certificates, one after another).
 */
class TreeKeys implements KeyPairProvider, PublickeyAuthenticator {

    private static final String USER = "admin";

    private static final Logger log = Logger.getLogger(TreeKeys.class.getName());

    private final Path root;

    TreeKeys(Path root) throws IOException {
        this.root = root.toRealPath();
    }

    @Override
    public Iterable<KeyPair> loadKeys(SessionContext session) throws IOException, GeneralSecurityException {
        Path key = ApplianceTree.inTree(root, root.resolve(ApplianceTree.HOST_KEY));
        try (InputStream in = Files.newInputStream(key)) {
            return SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName(key.toString()), in, null);
        }
    }

    @Override
    public boolean authenticate(String username, PublicKey key, ServerSession session) {
        if (!USER.equals(username)) {
            return false;
        }
        try (InputStream in = Files.newInputStream(ApplianceTree.inTree(root, root.resolve(ApplianceTree.TRUSTED)))) {
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                if (Arrays.equals(cert.getPublicKey().getEncoded(), key.getEncoded())) {
                    return true;
                }
            }
        }
        catch (IOException | GeneralSecurityException e) {
            log.log(Level.WARNING, "reading the trusted certificates", e);
        }
        return false;
    }
}
