/*
 * Stands in for an appliance: its file system, and the sandbox its shell runs in.
 */
package com.valtarex.alterpath.standin.appliance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Stands in for an appliance's file system: a fresh copy of the seed tree (the classpath folder
 * {@code tree} next to this class: plain text files, with the appliance's tools as busybox sh
 * scripts), and the sandbox that runs its shell.
 *
 * <p>At creation the copy gets: busybox ({@value #BUSYBOX}) in /bin with a link per applet that
 * the tree has no script for; /etc/profile, which points the shell at the tree's scripts where
 * busybox has an applet of the same name (busybox's sh runs its applets first); /dev/null; the
 * address in {@code conf.eth_ip} of /etc/portslave/pslave.conf; the MAC address in
 * /proc/standin/hwaddr; the global certificate in /etc/CA/cert.pem and /etc/CA/trusted.pem and the
 * global key in /etc/CA/ssh_appliance_key. Then /etc/init.d/rcS boots it.</p>
 *
 * <p>The tools keep their state in the tree: /var/run/standin/sessions (sess_mngt, w_cas, kill),
 * /var/run/standin/pdus and outlets (pmd, pmCommand, pmSummary), /var/run/standin/daemons (daemon.sh,
 * ps), /mnt/flash/config.tgz (saveconf, restoreconf), /var/log/standin.log (every reload, save
 * and event).</p>
 */
class ApplianceTree {

    static final String BUSYBOX = "/bin/busybox";

    /** The host key, its certificate and the trusted certificates, relative to the root. */
    static final String HOST_KEY = "etc/CA/ssh_appliance_key";
    static final String CERTIFICATE = "etc/CA/cert.pem";
    static final String TRUSTED = "etc/CA/trusted.pem";

    private static final String SEED = "tree";
    private static final String PATH = "/bin:/sbin:/usr/bin:/usr/sbin:/usr/local/bin:/usr/local/sbin";
    private static final String[] BIN_DIRS = {
        "bin", "sbin", "usr/bin", "usr/sbin", "usr/local/bin", "usr/local/sbin" };
    private static final String[] EMPTY_DIRS = {
        "dev", "tmp", "home/admin", "root", "var/lock", "var/log", "var/run/standin", "mnt/flash", "etc/CA" };

    private static final Logger log = Logger.getLogger(ApplianceTree.class.getName());

    private final File root;

    private ApplianceTree(File root) {
        this.root = root;
    }

    File getRoot() {
        return root;
    }

    /**
     * Copies the seed tree to a new folder, fits it out for the address and keys, and boots it.
     * For a kind ("ts", "kvm" or "onsite") the overlays tree-unit (what the three share) and
     * tree-&lt;kind&gt; are copied over the seed tree first.
     */
    static ApplianceTree create(String address, X509Certificate cert, PrivateKey key, String kind) throws IOException {
        if (!new File(BUSYBOX).canExecute()) {
            throw new IOException(BUSYBOX + " is missing: install Debian's busybox-static");
        }
        Path root = Files.createTempDirectory("appliance-" + address + "-");
        ApplianceTree tree = new ApplianceTree(root.toFile());
        try {
            copySeed(root, SEED);
            if (kind != null) {
                copySeed(root, SEED + "-unit");
                copySeed(root, SEED + "-" + kind);
            }
            for (String d : EMPTY_DIRS) {
                Files.createDirectories(root.resolve(d));
            }
            Files.setPosixFilePermissions(root.resolve("tmp"), PosixFilePermissions.fromString("rwxrwxrwx"));
            run(root.getParent().toFile(), 10, "mknod", "-m", "666", root.resolve("dev/null").toString(), "c", "1", "3");
            makeScriptsExecutable(root);
            installBusybox(root);

            Path pslave = root.resolve("etc/portslave/pslave.conf");
            String conf = new String(Files.readAllBytes(pslave), StandardCharsets.ISO_8859_1);
            Files.write(pslave, conf.replaceFirst("(?m)^conf\\.eth_ip\\s.*$", "conf.eth_ip " + address)
                    .getBytes(StandardCharsets.ISO_8859_1));
            write(root.resolve("proc/standin/hwaddr"), macAddressFor(address) + "\n");
            String pem = pem("CERTIFICATE", cert.getEncoded());
            write(root.resolve(CERTIFICATE), pem);
            write(root.resolve(TRUSTED), pem);
            write(root.resolve(HOST_KEY), pem("PRIVATE KEY", key.getEncoded()));
            Files.setPosixFilePermissions(root.resolve(HOST_KEY), PosixFilePermissions.fromString("rw-------"));

            int rc = tree.exec("/etc/init.d/rcS", 60);
            if (rc != 0) {
                throw new IOException("the appliance's boot script ended with " + rc);
            }
            return tree;
        }
        catch (IOException | CertificateEncodingException | RuntimeException e) {
            tree.delete();
            throw (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Starts {@code /bin/sh -c <command>} as admin's shell in the sandbox: chrooted into the
     * tree, in new pid, mount, uts, ipc and net namespaces, with the appliance's PATH.
     */
    Process start(String command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("unshare", "--pid", "--fork", "--kill-child", "--mount", "--uts",
                "--ipc", "--net", "chroot", root.getPath(),
                "/bin/sh", "-c", ". /etc/profile; cd \"$HOME\" 2>/dev/null; eval \"$1\"", "sh", command);
        Map<String, String> env = pb.environment();
        env.clear();
        env.put("PATH", PATH);
        env.put("HOME", "/home/admin");
        env.put("USER", "admin");
        env.put("LOGNAME", "admin");
        env.put("SHELL", "/bin/sh");
        pb.directory(root);
        return pb.start();
    }

    /**
     * Runs a command in the sandbox with no input, logging its output; returns its exit status.
     */
    int exec(String command, int timeoutSeconds) throws IOException {
        Process p = start(command);
        p.getOutputStream().close();
        try {
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("timed out: " + command);
            }
        }
        catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted: " + command, e);
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1)
                + new String(p.getErrorStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        int rc = p.exitValue();
        if (rc != 0) {
            log.warning(command + " ended with " + rc + ": " + out);
        }
        else if (!out.isEmpty()) {
            log.fine(command + ": " + out);
        }
        return rc;
    }

    /** Deletes the tree. */
    void delete() {
        if (!root.exists()) {
            return;
        }
        try {
            Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e) {
            log.log(Level.WARNING, "deleting " + root, e);
        }
    }

    /**
     * The path itself when it, and what any link on its way points at, lies in the tree whose
     * real path is root: the appliance's links point at paths of the appliance, which this machine
     * would read as its own.
     */
    static Path inTree(Path root, Path path) throws IOException {
        Path p = path.toAbsolutePath().normalize();
        Path existing = p;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        // toRealPath follows every link and fails on a dangling one
        if (!p.startsWith(root) || existing == null || !existing.toRealPath().startsWith(root)) {
            throw new AccessDeniedException(path.toString(), null, "outside the appliance's tree");
        }
        return p;
    }

    /** A locally administered MAC address made from the loopback address 127.a.b.c. */
    static String macAddressFor(String address) {
        String[] o = address.split("\\.");
        return String.format("02:00:7F:%02X:%02X:%02X",
                Integer.parseInt(o[1]), Integer.parseInt(o[2]), Integer.parseInt(o[3]));
    }

    private static void copySeed(Path root, String name) throws IOException {
        URL seed = ApplianceTree.class.getResource(name);
        if (seed == null) {
            throw new IOException("seed tree " + name + " is not on the classpath");
        }
        if ("jar".equals(seed.getProtocol())) {
            JarURLConnection c = (JarURLConnection) seed.openConnection();
            c.setUseCaches(false);
            String prefix = c.getEntryName() + "/";
            try (JarFile jar = c.getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    if (!entry.getName().startsWith(prefix) || entry.isDirectory()) {
                        continue;
                    }
                    Path target = root.resolve(entry.getName().substring(prefix.length()));
                    Files.createDirectories(target.getParent());
                    try (InputStream in = jar.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return;
        }
        Path from;
        try {
            from = Paths.get(seed.toURI());
        }
        catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = root.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                }
                else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void makeScriptsExecutable(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p) && Files.size(p) > 2) {
                    byte[] head = new byte[2];
                    try (InputStream in = Files.newInputStream(p)) {
                        if (in.read(head) == 2 && head[0] == '#' && head[1] == '!') {
                            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxr-xr-x"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies busybox into /bin (a copy, so nothing in the sandbox can change this machine's) and
     * links each applet the tree has no script for; writes /etc/profile for the others.
     */
    private static void installBusybox(Path root) throws IOException {
        Files.copy(Paths.get(BUSYBOX), root.resolve("bin/busybox"));
        Files.setPosixFilePermissions(root.resolve("bin/busybox"), PosixFilePermissions.fromString("rwxr-xr-x"));
        Process p = new ProcessBuilder(BUSYBOX, "--list").redirectErrorStream(true).start();
        TreeSet<String> applets = new TreeSet<>();
        for (String a : new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).split("\\s+")) {
            if (!a.isEmpty()) {
                applets.add(a);
            }
        }
        applets.remove("busybox");
        List<String> profile = new ArrayList<>();
        profile.add("# Stand-in appliance: busybox's sh runs its own applets before any program of that name,");
        profile.add("# so these functions point it at the appliance's own tools.");
        for (String dir : BIN_DIRS) {
            File[] tools = root.resolve(dir).toFile().listFiles();
            if (tools == null) {
                continue;
            }
            for (File tool : tools) {
                if (applets.remove(tool.getName())) {
                    profile.add(tool.getName() + "() { /" + dir + "/" + tool.getName() + " \"$@\"; }");
                }
            }
        }
        for (String a : applets) {
            Files.createSymbolicLink(root.resolve("bin/" + a), Paths.get("busybox"));
        }
        Files.write(root.resolve("etc/profile"), profile, StandardCharsets.US_ASCII);
    }

    private static void run(File dir, int timeoutSeconds, String... command) throws IOException {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        try {
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new IOException(String.join(" ", command) + " failed: "
                        + new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
    }
}
