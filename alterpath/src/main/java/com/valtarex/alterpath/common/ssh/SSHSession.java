package com.valtarex.alterpath.common.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * An SSH session to an appliance, as handed out by SSHSessionFactory. Callers must give it back
 * with disconnect().
 */
public interface SSHSession
{
    /**
     * Ends the use of this session (a pooled session goes back to its pool).
     */
    public void disconnect();

    /**
     * Runs a command and waits at most timeout milliseconds for it to end.
     */
    public ExecResponse execute(String command, long timeout)
        throws TimeoutException, IOException;

    /**
     * Runs a command with stdin fed from in (null: no input).
     */
    public ExecResponse execute(String command, InputStream in, long timeout)
        throws IOException, TimeoutException;

    public void sendFile(String localFile, String remoteFile, boolean recursive)
        throws IOException;

    public void receiveFile(String localFile, String remoteFile, boolean recursive)
        throws IOException;

    /**
     * Starts a command and returns its streams at once; waitFor gives its exit code.
     */
    public ExecStreams start(String command) throws IOException;

    /**
     * Waits for the command begun by start() and returns its exit code.
     */
    public int waitFor(long timeout) throws TimeoutException;

    /**
     * Writes the data to remoteFileName on the appliance; true when that worked.
     */
    public boolean sendFile(InputStream fileData, String remoteFileName, long timeout)
        throws IOException, TimeoutException;

    public InetAddress getLocalAddress();

    public InetAddress getRemoteAddress();

    public String getUserName();

    public boolean isDialupConnection();

    /**
     * True when the session can still run commands.
     */
    public boolean testConnection();
}
