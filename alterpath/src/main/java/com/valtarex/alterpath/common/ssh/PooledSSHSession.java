/*
 * Wraps an SSH2SessionImpl so that a caller's disconnect returns it to the keyed pool instead of
 * ending the connection, while the other SSHSession calls go straight to the inner session. The
 * factory uses the package-private closeSession and disconnectInner for pool-side cleanup. It
 * closes the SSH client on passivation and validation, and disconnects the inner session on
 * destruction.
 */
package com.valtarex.alterpath.common.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Wraps the real SSH2SessionImpl and communicates the disconnects back to the
 * pool
 * 
 */
class PooledSSHSession implements SSHSession
{

    private static Logger log = Logger.getLogger(PooledSSHSession.class.getName());
    private SSH2SessionImpl session;
    private GenericKeyedObjectPool pool;
    private ConnectionKey key;
    private boolean inUse;

    PooledSSHSession(SSH2SessionImpl session, GenericKeyedObjectPool pool, ConnectionKey key)
    {
        this.session = session;
        this.pool = pool;
        this.key = key;
    }

    /**
     * Return the connection to the pool
     */
    public void disconnect()
    {
        try {
            // Returns the session under the key it was created with, and the pool then passivates
            // it, which closes the SSH client. Failures are only logged, so callers never see an
            // exception.
            pool.returnObject(key, this);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "error returning SSH instance to pool");
        }
    }

    /**
     * Closes the underlying SSH client
     */
    void closeSession()
    {
        session.closeSSHClient();
    }

    /**
     * Disconnects the underlying session
     */
    void disconnectInner()
    {
        // Ends the real connection; destroyObject calls this when the pool discards the session.
        session.disconnect();

        if (key.isDialUpConnection()) {
            pool.getNumActive(key);
            pool.getNumIdle(key);
        }
    }

    /**
     * This and the methods below delegate directly to the inner session.
     */
    public ExecResponse execute(String command, long timeout) throws TimeoutException, IOException
    {
        return session.execute(command, timeout);
    }

    public ExecResponse execute(String command, InputStream in, long timeout) throws IOException, TimeoutException
    {
        return session.execute(command, in, timeout);
    }

    public void sendFile(String localFile, String remoteFile, boolean recursive) throws IOException
    {
        session.sendFile(localFile, remoteFile, recursive);
    }

    public void receiveFile(String localFile, String remoteFile, boolean recursive) throws IOException
    {
        session.receiveFile(localFile, remoteFile, recursive);
    }

    public ExecStreams start(String command) throws IOException
    {
        return session.start(command);
    }

    public int waitFor(long timeout) throws TimeoutException
    {
        return session.waitFor(timeout);
    }

    public boolean sendFile(InputStream fileData, String remoteFileName, long timeout) throws IOException, TimeoutException
    {
        return session.sendFile(fileData, remoteFileName, timeout);
    }

    public InetAddress getLocalAddress()
    {
        return session.getLocalAddress();
    }

    public String getUserName()
    {
        return session.getUserName();
    }

    public InetAddress getRemoteAddress()
    {
        return session.getRemoteAddress();
    }

    public boolean isDialupConnection()
    {
        return session.isDialupConnection();
    }

    /**
     * The factory's validation calls this, then closes the client afterwards.
     */
    public boolean testConnection()
    {
        return session.testConnection();
    }
}
