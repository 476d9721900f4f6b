/*
 * Wraps another SSHSession to help find sessions that are never closed, and forwards every
 * SSHSession call unchanged to the wrapped instance. The constructor records the caller's stack
 * and the creation time, then registers the wrapper with its factory. disconnect removes the
 * wrapper from the factory before closing the real session. toString turns the recorded stack into
 * a printable trace headed by the session's age, so each still-registered wrapper shows where it
 * was opened.
 */
package com.valtarex.alterpath.common.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;

/**
 * Used for the debug feature to track whether connections are being closed or not.<br>
 * This class wraps a SSHSession and forwards messages, the difference, when you call
 * toString() you'll get some stack trace elements showing you were this session was obtained
 */
public class TracedSSHSession implements SSHSession
{
    /**
     * Frames captured when the wrapper was built. The first frame is this constructor itself,
     * followed by the code that asked for the session.
     */
    private StackTraceElement[] stackTrace;
    /**
     * Creation time in milliseconds since the epoch, which toString uses to report the age.
     */
    private long timestamp;
    private SSHSession session;
    /**
     * Registry that this wrapper adds itself to on construction and removes itself from on
     * disconnect.
     */
    private SSHSessionFactory factory;

    /**
     * Constructor
     *
     * @param session the session to wrap
     */
    TracedSSHSession(SSHSession session, SSHSessionFactory factory)
    {
        this.session = session;

        // Creating a Throwable without throwing it snapshots the current call stack.
        Throwable t = new Throwable();
        this.stackTrace = t.getStackTrace();
        this.timestamp = System.currentTimeMillis();
        this.factory = factory;
        // Registration comes after every field is set, so the factory sees a complete wrapper. A
        // null factory throws here, after the session field has already been assigned.
        factory.addActiveSession(this);
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#disconnect()
     */
    public void disconnect()
    {
        // Removing the wrapper first means it leaves the active set even if the underlying
        // disconnect throws.
        this.factory.removeActiveSession(this);
        this.session.disconnect();
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#execute(java.lang.String, long)
     */
    public ExecResponse execute(String command, long timeout)
        throws TimeoutException, IOException
    {
        return this.session.execute(command, timeout);
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#execute(java.lang.String, java.io.InputStream, long)
     */
    public ExecResponse execute(
        String command,
        InputStream in,
        long timeout)
        throws IOException, TimeoutException
    {
        return this.session.execute(command, in, timeout);
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#sendFile(java.lang.String, java.lang.String, boolean)
     */
    public void sendFile(String localFile, String remoteFile, boolean recursive)
        throws IOException
    {
        this.session.sendFile(localFile, remoteFile, recursive);
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#receiveFile(java.lang.String, java.lang.String, boolean)
     */
    public void receiveFile(
        String localFile,
        String remoteFile,
        boolean recursive)
        throws IOException
    {
        this.session.receiveFile(localFile, remoteFile, recursive);
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#start(java.lang.String)
     */
    public ExecStreams start(String command) throws IOException
    {
        return this.session.start(command);
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#waitFor(long)
     */
    public int waitFor(long timeout) throws TimeoutException
    {
        return this.session.waitFor(timeout);
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#sendFile(java.io.InputStream, java.lang.String, long)
     */
    public boolean sendFile(
        InputStream fileData,
        String remoteFileName,
        long timeout)
        throws IOException, TimeoutException
    {
        return this.session.sendFile(fileData, remoteFileName, timeout);
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#getLocalAddress()
     */
    public InetAddress getLocalAddress()
    {
        return this.session.getLocalAddress();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The age is in whole seconds and is truncated, so 2999 ms reports as 2.
        long diff = (System.currentTimeMillis() - this.timestamp) / 1000;

        // The anonymous subclass makes toString return just the message. The first printed line
        // therefore reads "this connection was obtained N seconds ago in", with no class-name
        // prefix.
        Throwable t = new Throwable("this connection was obtained " + diff +
                                    " seconds ago in")
        {
            public String toString()
            {
                return getMessage();
            }
        };

        // Swaps in the construction-time stack, so the printed frames show where the session was
        // obtained rather than where toString was called.
        t.setStackTrace(this.stackTrace);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);

        // The result has several lines: the heading, then one tab-indented "at" line for each
        // recorded frame.
        return sw.toString();
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#getUserName()
     */
    public String getUserName()
    {
        return this.session.getUserName();
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#getRemoteAddress()
     */
    public InetAddress getRemoteAddress()
    {
        return this.session.getRemoteAddress();
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#isDialupConnection()
     */
    public boolean isDialupConnection()
    {
        return this.session.isDialupConnection();
    }

    /**
     * @see com.valtarex.alterpath.common.ssh.SSHSession#testConnection()
     */
    public boolean testConnection()
    {
        return this.session.testConnection();
    }
}
