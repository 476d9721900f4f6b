/*
 * Supplies the commons-pool keyed pool with SSH sessions, keyed by ConnectionKey address.
 * makeObject opens a real session through the SSHSessionFactory singleton and wraps it in a
 * PooledSSHSession holding this factory's pool, so setPool must be called before the pool creates
 * objects. On return the pool passivates a session by closing its SSH client. Validation tests the
 * link and closes the client again, and destroyObject fully disconnects the inner session.
 */
package com.valtarex.alterpath.common.ssh;

import com.valtarex.alterpath.nmm.common.ConnectionEstablishmentException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Internal class that manages SSH sessions in a pool.
 * 
 */
public class PoolableSSHSessionFactory implements KeyedPoolableObjectFactory
{
    private static String className = PoolableSSHSessionFactory.class.getName();
    private static Logger log = Logger.getLogger(className);

    private GenericKeyedObjectPool pool;

    PoolableSSHSessionFactory()
    {

    }

    public void setPool(GenericKeyedObjectPool pool)
    {
        this.pool = pool;
    }

    /**
     * Create a new SSH session and wraps it in a PooledSSHSession
     */
    public Object makeObject(Object key) throws Exception
    {
        ConnectionKey connKey = (ConnectionKey) key;

        log.entering(className, "makeObject " + connKey.getIpAddress());

        SSH2SessionImpl innerSession = openConnection((ConnectionKey) key);

        // The pool reference lets the wrapper's disconnect return it to this same pool under the
        // same key.
        return new PooledSSHSession(innerSession, pool, connKey);
    }

    public void destroyObject(Object key, Object obj) throws Exception
    {
        ConnectionKey connKey = (ConnectionKey) key;

        log.entering(className, "destroyObject " + connKey.getIpAddress() + " " + obj.hashCode());

        PooledSSHSession session = (PooledSSHSession) obj;

        session.disconnectInner();
    }
    
    public boolean validateObject(Object key, Object obj)
    {
        return validateObjectImpl(key, obj, true);
    }
    
    /**
     * Returns testConnection's result. If the test throws, the first call retries once with
     * doubleCheck false, and a second failure returns false so the pool discards the session.
     * Example: the first test throws and the retry succeeds, so the result is true.
     */
    public boolean validateObjectImpl(Object key, Object obj, boolean doubleCheck)
    {
        try {
            PooledSSHSession session = (PooledSSHSession) obj;

            boolean ok = session.testConnection();

            // Closes the client after testing, as passivateObject does.
            session.closeSession();

            return ok;
        } catch (Exception ex) {
            if (doubleCheck) {
                log.log(Level.WARNING, "Error testing connection in the pool. This is not a big deal. Will first try to test it again.");
                return validateObjectImpl(key, obj, false);
            } else {
                // Logs the full stack trace only at FINE; otherwise it logs a short SEVERE message
                // without the exception.
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Error testing connection in the pool. This is not a big deal. Will try to open a new connection.", ex);
                }
                else {
                    log.log(Level.SEVERE, "Error testing connection in the pool. This is not a big deal. Will try to open a new connection.");
                }
                return false;
            }
        }
    }

    public void activateObject(Object key, Object obj) throws Exception
    {
        PooledSSHSession session = (PooledSSHSession) obj;

        // nothing to do on activation
    }

    public void passivateObject(Object key, Object obj) throws Exception
    {
        PooledSSHSession session = (PooledSSHSession) obj;

        // Closes only the SSH client; the inner session is disconnected later by destroyObject.
        session.closeSession();
    }

    private SSH2SessionImpl openConnection(ConnectionKey connKey) throws CommunicationException, ConnectionEstablishmentException
    {
        return SSHSessionFactory.getInstance().createSessionImpl(connKey.getIpAddress(), connKey.getUnitOid(), connKey.getApplianceCert(), connKey.isDialUpConnection());
    }
}
