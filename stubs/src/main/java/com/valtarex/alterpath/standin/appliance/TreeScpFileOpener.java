/*
 * Stands in for an appliance: where its SCP server reads and writes files.
 */
package com.valtarex.alterpath.standin.appliance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.scp.common.helpers.DefaultScpFileOpener;
import org.apache.sshd.scp.common.helpers.ScpTimestampCommandDetails;

/**
 * Stands in for the appliance's SCP file access: a remote path is a path in the appliance's tree
 * (relative ones from /home/admin), and no transfer may leave the tree, not even through a
 * symbolic link that the appliance's shell made (a link's target is a path of this machine here).
 */
class TreeScpFileOpener extends DefaultScpFileOpener {

    private final Path root;

    TreeScpFileOpener(Path root) throws IOException {
        this.root = root.toRealPath();
    }

    @Override
    public Path resolveLocalPath(Session session, FileSystem fs, String commandPath) throws IOException {
        String p = commandPath.startsWith("/") ? commandPath.substring(1) : "home/admin/" + commandPath;
        return inTree(root.resolve(p));
    }

    @Override
    public Path resolveIncomingFilePath(Session session, Path localPath, String name, boolean preserve,
            Set<PosixFilePermission> permissions, ScpTimestampCommandDetails time) throws IOException {
        return inTree(super.resolveIncomingFilePath(session, inTree(localPath), name, preserve, permissions, time));
    }

    @Override
    public Path resolveIncomingReceiveLocation(Session session, Path path, boolean recursive, boolean shouldBeDir,
            boolean preserve) throws IOException {
        return inTree(super.resolveIncomingReceiveLocation(session, inTree(path), recursive, shouldBeDir, preserve));
    }

    @Override
    public Path resolveOutgoingFilePath(Session session, Path localPath, LinkOption... options) throws IOException {
        return inTree(super.resolveOutgoingFilePath(session, inTree(localPath), options));
    }

    @Override
    public InputStream openRead(Session session, Path file, long size, Set<PosixFilePermission> permissions,
            OpenOption... options) throws IOException {
        return super.openRead(session, inTree(file), size, permissions, options);
    }

    @Override
    public OutputStream openWrite(Session session, Path file, long size, Set<PosixFilePermission> permissions,
            OpenOption... options) throws IOException {
        return super.openWrite(session, inTree(file), size, permissions, options);
    }

    private Path inTree(Path path) throws IOException {
        return ApplianceTree.inTree(root, path);
    }
}
