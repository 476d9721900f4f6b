/*
 * Stands in for an appliance: one command that its SSH server runs.
 */
package com.valtarex.alterpath.standin.appliance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

/**
 * Stands in for the appliance's shell on an exec channel: runs the command in the appliance's
 * sandbox ({@link ApplianceTree#start}) with the channel's input as its stdin, its stdout and
 * stderr apart, and returns its exit status.
 */
class SandboxCommand implements Command {

    private static final Logger log = Logger.getLogger(SandboxCommand.class.getName());

    private final ApplianceTree tree;
    private final String command;
    private InputStream in;
    private OutputStream out;
    private OutputStream err;
    private ExitCallback callback;
    private volatile Process process;

    SandboxCommand(ApplianceTree tree, String command) {
        this.tree = tree;
        this.command = command;
    }

    @Override
    public void setInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(OutputStream err) {
        this.err = err;
    }

    @Override
    public void setExitCallback(ExitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start(ChannelSession channel, Environment env) throws IOException {
        process = tree.start(command);
        Thread t = new Thread(this::run, "appliance-exec");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void destroy(ChannelSession channel) {
        Process p = process;
        if (p != null && p.isAlive()) {
            p.destroyForcibly();
        }
    }

    private void run() {
        Process p = process;
        int rc = -1;
        try {
            pump(in, p.getOutputStream(), true, "appliance-stdin");
            Thread stderr = pump(p.getErrorStream(), err, false, "appliance-stderr");
            copy(p.getInputStream(), out);
            stderr.join();
            rc = p.waitFor();
        }
        catch (IOException e) {
            log.log(Level.FINE, "exec " + command, e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        finally {
            if (p.isAlive()) {
                p.destroyForcibly();
            }
            callback.onExit(rc);
        }
    }

    private static Thread pump(InputStream from, OutputStream to, boolean closeAtEnd, String name) {
        Thread t = new Thread(() -> {
            try {
                copy(from, to);
            }
            catch (IOException e) {
                // the process ended or the channel closed
            }
            finally {
                if (closeAtEnd) {
                    try {
                        to.close();
                    }
                    catch (IOException e) {
                        // already closed
                    }
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = from.read(buf)) != -1) {
            to.write(buf, 0, n);
            to.flush();
        }
    }
}
