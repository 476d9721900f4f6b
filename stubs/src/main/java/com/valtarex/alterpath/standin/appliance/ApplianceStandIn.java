/*
 * Stands in for an appliance: one ACS48 console server that the plug-in manages over SSH.
 */
package com.valtarex.alterpath.standin.appliance;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/**
 * Stands in for one ACS48 appliance (firmware V_3.3.0-8) at a loopback address of this machine,
 * so that the plug-in's code can run against it. Run as root (chroot and namespaces).
 *
 * <pre>
 * ApplianceStandIn a = new ApplianceStandIn("127.0.0.2", globalCert, globalKey);
 * a.start();      // copies the seed tree, boots it, listens on 127.0.0.2:22 (SSH) and :3871
 * a.getRoot();    // the appliance's own file tree, e.g. new File(a.getRoot(), "etc/pmd.conf")
 * a.setKind("ts"); // before start(): a TS, KVM ("kvm") or OnSite ("onsite") unit instead, its
 *                  // overlays tree-unit and tree-ts, tree-kvm or tree-onsite copied over the ACS seed tree
 * a.stop();       // closes both listeners and deletes the tree
 * </pre>
 *
 * <ul>
 * <li>SSH (Apache MINA sshd) on port 22: user {@code admin}, public-key login only. A key is
 * accepted when it is the key of a certificate in {@code /etc/CA/trusted.pem}; the host key is
 * {@code /etc/CA/ssh_appliance_key} (PEM), whose certificate is {@code /etc/CA/cert.pem}. Both are
 * read from the tree on each new connection. A factory-new appliance carries the global pair:
 * start() writes the global certificate into cert.pem and trusted.pem, and the global key into
 * ssh_appliance_key.</li>
 * <li>Each exec runs {@code /bin/sh -c <command>} chrooted into the tree in new pid, mount, uts,
 * ipc and net namespaces, as user admin's shell would (HOME /home/admin): stdin piped, stdout
 * and stderr apart, the exit status returned. The shell tools are Debian's busybox-static
 * (/bin/busybox, copied into the tree's /bin with a link per applet); the appliance's own tools
 * are shell scripts in the tree (see {@link ApplianceTree}). SCP transfers land in the same
 * tree and cannot leave it ({@link TreeScpFileOpener}).</li>
 * <li>Port 3871 accepts connections and closes them: discovery only probes it.</li>
 * </ul>
 *
 * For the AIDP responder: {@link #getModelCode()}, {@link #getMacAddress()} and
 * {@link #getAddress()} give what the appliance announces; {@link #answerAidp} starts a responder
 * for the appliance's own record.
 */
public class ApplianceStandIn {

    /** The SSH port the plug-in assumes. */
    public static final int SSH_PORT = 22;

    /** The port discovery probes (ADSAP2). */
    public static final int PROBE_PORT = 3871;

    /** The AIDP model code of an ACS48. */
    public static final int MODEL_CODE_ACS48 = 0x57;

    private static final Logger log = Logger.getLogger(ApplianceStandIn.class.getName());

    private volatile String address;
    private final String mac;
    private final X509Certificate globalCert;
    private final PrivateKey globalKey;

    private String kind;
    private ApplianceTree tree;
    private SshServer sshd;
    private ServerSocket probe;
    private final List<AidpResponder> aidp = new ArrayList<>();

    /**
     * @param loopbackIp the address to listen on, 127.0.0.N
     * @param globalCert the global certificate the appliance is seeded with
     * @param globalKey the global private key (RSA) the appliance is seeded with
     */
    public ApplianceStandIn(String loopbackIp, X509Certificate globalCert, PrivateKey globalKey) {
        // only loopback traffic: a literal 127.x.y.z, no name lookup
        if (loopbackIp == null || !loopbackIp.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            throw new IllegalArgumentException("not a loopback address: " + loopbackIp);
        }
        this.address = loopbackIp;
        this.mac = ApplianceTree.macAddressFor(loopbackIp);
        this.globalCert = globalCert;
        this.globalKey = globalKey;
    }

    /**
     * Copies the seed tree afresh, boots it, then opens port 22 and port 3871.
     */
    public synchronized void start() throws IOException {
        tree = ApplianceTree.create(address, globalCert, globalKey, kind);
        try {
            listen();
            log.info("appliance stand-in " + address + " started, tree " + tree.getRoot());
        }
        catch (IOException e) {
            stop();
            throw e;
        }
    }

    // Opens port 22 and port 3871 on the address
    private void listen() throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(address);
        sshd.setPort(SSH_PORT);
        TreeKeys keys = new TreeKeys(tree.getRoot().toPath());
        sshd.setKeyPairProvider(keys);
        sshd.setPublickeyAuthenticator(keys);
        sshd.setPasswordAuthenticator(null);
        sshd.setKeyboardInteractiveAuthenticator(null);
        sshd.setCommandFactory(new ScpCommandFactory.Builder()
                .withFileOpener(new TreeScpFileOpener(tree.getRoot().toPath()))
                .withDelegate((channel, command) -> new SandboxCommand(tree, command))
                .build());
        sshd.start();
        openProbe();
    }

    /**
     * Closes both listeners and deletes the tree.
     */
    public synchronized void stop() {
        aidp.forEach(AidpResponder::close);
        aidp.clear();
        try {
            if (sshd != null) {
                sshd.stop(true);
            }
        }
        catch (IOException e) {
            log.log(Level.WARNING, "stopping sshd of " + address, e);
        }
        sshd = null;
        try {
            if (probe != null) {
                probe.close();
            }
        }
        catch (IOException e) {
            log.log(Level.WARNING, "closing port " + PROBE_PORT + " of " + address, e);
        }
        probe = null;
        if (tree != null) {
            tree.delete();
        }
        tree = null;
    }

    /**
     * Makes the next start() a unit of another kind: "ts", "kvm" or "onsite" copies the overlays
     * tree-unit (shared) and tree-ts, tree-kvm or tree-onsite over the ACS seed tree; null (the
     * default) keeps the ACS48.
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    /** The appliance's file tree (its "/"), or null when it is not started. */
    public File getRoot() {
        ApplianceTree t = tree;
        return t == null ? null : t.getRoot();
    }

    /** The loopback address the appliance listens on. */
    public String getAddress() {
        return address;
    }

    /** The MAC address of eth0, as ifconfig shows it (xx:xx:xx:xx:xx:xx). */
    public String getMacAddress() {
        return mac;
    }

    /** The AIDP model code: an ACS48. */
    public int getModelCode() {
        return MODEL_CODE_ACS48;
    }

    /**
     * Answers the AIDP requests sent to a loopback address (an IPv6 group of
     * com.valtarex.protocols.aidp.Aidp, or the broadcast address of an IPv4 subnet) on the port
     * com.valtarex.protocols.aidp.port with this appliance's record, until stop(). A configured
     * record carries the appliance's address, as IPv4 (mask 255.0.0.0) and as the IPv4-mapped IPv6
     * address ::ffff:address; an unconfigured one (a factory-new unit) none. A set of a static
     * address moves the appliance there (SSH and port 3871; a loopback address only); for DHCP it
     * leases the appliance its current address.
     */
    public synchronized AidpResponder.Appliance answerAidp(InetAddress to, boolean configured)
            throws IOException, ExceptionInvalidArgument {
        AidpResponder.Appliance record = new AidpResponder.Appliance(getModelCode(), mac);
        if (configured) {
            record.setIpv4(address, "255.0.0.0", "0.0.0.0");
            record.setIpv6("::ffff:" + address, 128, "::");
        }
        aidp.add(new AidpResponder(to, Integer.getInteger("com.valtarex.protocols.aidp.port", 13871).intValue(),
                this::configured, record));
        return record;
    }

    private synchronized void configured(AidpResponder.Appliance record, int mode) throws Exception {
        if (mode == 2) {
            record.setIpv4(address, "255.0.0.0", "0.0.0.0");
        }
        else if (mode == 8) {
            record.setIpv6("::ffff:" + address, 128, "::");
        }
        else if (!address.equals(mode == 1 ? record.getIp() : record.getIp6())) {
            String to = mode == 1 ? record.getIp() : record.getIp6();
            if (!to.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                throw new IllegalArgumentException("not a loopback address: " + to);
            }
            sshd.stop(true);
            probe.close();
            address = to;
            listen();
            // the appliance's own configuration of its address
            Path pslave = tree.getRoot().toPath().resolve("etc/portslave/pslave.conf");
            String conf = new String(Files.readAllBytes(pslave), StandardCharsets.ISO_8859_1);
            Files.write(pslave, conf.replaceFirst("(?m)^conf\\.eth_ip\\s.*$", "conf.eth_ip " + address)
                    .getBytes(StandardCharsets.ISO_8859_1));
            log.info("appliance stand-in moved to " + address);
        }
    }

    private void openProbe() throws IOException {
        probe = new ServerSocket(PROBE_PORT, 50, InetAddress.getByName(address));
        Thread t = new Thread(this::acceptProbes, "appliance-probe-" + address);
        t.setDaemon(true);
        t.start();
    }

    private void acceptProbes() {
        ServerSocket s = probe;
        while (s != null && !s.isClosed()) {
            try (Socket c = s.accept()) {
                // a probe only checks that the port answers
            }
            catch (IOException e) {
                // closed by stop()
            }
        }
    }
}
