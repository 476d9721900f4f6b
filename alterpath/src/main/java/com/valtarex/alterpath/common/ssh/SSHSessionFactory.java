/*
 * Hands out SSH sessions to appliances from one shared instance, normally borrowed from a keyed
 * commons-pool pool whose key carries the address, unit oid, certificate and dial-up flag.
 * initialize must run first: it records the certificate provider class, which is loaded on the
 * first session, and builds the pool unless the usePool system property is "false". createSession
 * and createSessionWithMap both go through createSessionImpl. When dial-up is enabled and the
 * thread has no certificate, it looks up the appliance's dial-up state, may switch to the modem's
 * remote address, and after a failed connect dials once and retries. Two thread-locals pass a
 * per-thread certificate and a "do not terminate dial-up" flag to the code that creates and
 * destroys pooled sessions.
 */
package com.valtarex.alterpath.common.ssh;

import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.nmm.common.ConnectionEstablishmentException;
import com.valtarex.alterpath.nmm.common.DSViewHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class SSHSessionFactory {
	private boolean usePool;
		
	private boolean useDialUp;

	private GenericKeyedObjectPool pool;
	
	private CertificateAndKeyProvider certificateAndKeyProvider;
	
	private String certificateAndKeyProviderClassName;
	
	private static Logger log = LoggerUtil.getLogger();
	
	/**
	 * Sessions registered through addActiveSession; dumpActiveSessions casts each one to
	 * TracedSSHSession, so only traced wrappers belong here; every access locks the set itself.
	 */
	private Set activeSessions = new HashSet();	
	
	/**
	 * Per-thread certificate; when set, createSessionImpl skips the whole dial-up lookup and uses
	 * it as the key's certificate.
	 */
	private static ThreadLocal applianceCertificate = new ThreadLocal();	
	
	/**
	 * Holds Boolean.FALSE only while closeAllConnectionsTo(ip, false) clears the pool, and null
	 * otherwise, which shouldCallTerminateDialUpSession reads as true.
	 */
	private static ThreadLocal shouldCallTerminateDialUpSession = new ThreadLocal();
	
	public static String MINDTERM_UNKNOWN_ERROR_MSG = "Mindterm reported an unknown error executing ssh command ";
	
	private SSHSessionFactory() {
	}
	
	public void initialize(String certificateAndKeyProviderClassName) {
		this.certificateAndKeyProviderClassName = certificateAndKeyProviderClassName;
		// The pool is on unless the property is exactly "false", so an absent property or any
		// other value such as "FALSE" builds a pool.
		setUsePool(!"false".equals(System.getProperty("com.valtarex.common.ssh.usePool")));		
	}

	public void setUseDialUp(boolean useDialUp) {
		this.useDialUp = useDialUp;
	}
	
	public boolean isUseDialUp() {
		return useDialUp;
	}
	
	public void setUsePool(boolean usePool) {
		this.usePool = usePool;
		// Passing true builds a new pool on every call, closing any previous one; passing false
		// closes and drops the current one.
		if(usePool) {
			if(pool != null) {
				try {
					pool.close();
				}
				catch(Exception ex) {
					log.log(Level.WARNING, "error closing the ssh pool", ex);
				}
			}
			// The session factory and the pool are given references to each other before any
			// borrow happens.
			PoolableSSHSessionFactory poolFactory = new PoolableSSHSessionFactory();			
			pool = new GenericKeyedObjectPool(poolFactory);
			poolFactory.setPool(pool);
			// Sessions idle for 6 minutes (360000 ms) are evicted, checked every 30 seconds; idle
			// sessions are not tested, but each one is validated when it is borrowed.
			pool.setMinEvictableIdleTimeMillis(6 * 60 * 1000);
	        pool.setTimeBetweenEvictionRunsMillis(30 * 1000);
	        pool.setTestWhileIdle(false);
	        pool.setTestOnBorrow(true);
	        pool.setMaxIdle(10);
	        // Both branches allow 10 active sessions per key. At FINER an exhausted pool fails at
	        // once, so borrowObject catches NoSuchElementException and dumps the traced sessions;
	        // otherwise a borrower blocks up to 9 minutes (540000 ms).
	        if(log.isLoggable(Level.FINER)) {
	        	pool.setMaxActive(10);
	        	pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_FAIL);
	        	log.finer("maximum active sessions set to 10");
	        	log.finer("when the pool is exhausted it will raise an exception and print the list of all opened connections " +
	        			"with their respective stack traces at the moment they were obtained");
	        }
	        else {
	        	log.info("set log level to FINER to get log messages about unclosed sessions");
	        	pool.setMaxActive(10);
	        	pool.setMaxWait(9 * 60 * 1000);
	        }
		} else if(pool != null) {
			try {
				pool.close();
			}
			catch(Exception ex) {
				log.log(Level.WARNING, "error closing the ssh pool", ex);
			}
			pool = null;
		}
	}	
	
	private static SSHSessionFactory instance;
	
	/**
	 * Lazily created; after shutdown clears instance, the next call builds a fresh factory with no
	 * pool and no provider class, so initialize must be called again.
	 */
	public static SSHSessionFactory getInstance() {
		if(instance == null) {
			instance = new SSHSessionFactory();
		}
		
		return instance;
	}
	
	public SSHSession createSession(String hostname) throws CommunicationException {
		long start = System.currentTimeMillis();
		
		try {
			return createSessionImpl(hostname, null);
		}
		finally {
			if(log.isLoggable(Level.FINE)) {
				long end = System.currentTimeMillis();
				
				log.fine("time to get connection for " + hostname + " : " + (end - start));
			}
		}				
	}
	
	/**
	 * Go to database and get updated "controllerMap" for all the dial up data, check if port is open,
	 * if not dial-up and get the session to the device
	 * Use this API when the Map is NULL as it will go to the database. 
	 * @param hostname
	 * @param controllerMap
	 * @return
	 * @throws CommunicationException
	 */
	public SSHSession createSessionWithMap(String hostname, Map controllerMap) throws CommunicationException {		
		long start = System.currentTimeMillis();
		
		try {
			return createSessionImpl(hostname, controllerMap);
		}
		finally {
			if(log.isLoggable(Level.FINE)) {
				long end = System.currentTimeMillis();
				
				log.fine("time to get connection (with map) for " + hostname + " : " + (end - start));
			}
		}						
	}
	
	/**
	 * 
	 * @see #createSession
	 * @throws CommunicationException
	 */
	private SSHSession createSessionImpl(String ipAddress, Map controllerMap) throws CommunicationException {
		// Certificate precedence is the thread-local certificate, then the database certificate;
		// if neither exists, null is passed and the provider chooses.
		DSViewHelper helper = DSViewHelperFactory.getInstance();

		X509Certificate applianceCert = getThreadLocalApplianceCertificate();
		Map map = null;
		boolean dialUpEnabledForAppliance = false;
		boolean alreadyUsingADialUpConnection = false;
		Long unitOid = null;
		
		// The unit oid from the caller's map is kept for the pool key even when the map itself is
		// reloaded from the database below.
		if (controllerMap != null) {
			unitOid = (Long) controllerMap.get("AvctOid");
		}
		
		if(useDialUp && applianceCert == null) {
			try {
				
				// The caller's map is only reused when it has both an oid and a certificate;
				// otherwise the appliance record is loaded by address.
				if (controllerMap == null || (Long) controllerMap.get("AvctOid") == null) {
					log.log(Level.INFO, "no controllerMap, get certificate from database");
					map = helper.loadApplianceMap(ipAddress);					
				}
				else {
					if ((X509Certificate) controllerMap.get("AvctUnitCertificate") == null) {
						map = helper.loadApplianceMap(ipAddress);	
					}
					else {
						map = controllerMap;
					}
				}		
					
				if (map == null) {
					log.log(Level.INFO, "could not find appliance in the database, will use the appliance global certificate");		
					// With no database record, dial-up is not tried at all and the session is
					// borrowed from the pool with a null certificate.
					return createSession(ipAddress, unitOid, null);
				}
				
				// will always use the database certificate if it exists
				applianceCert = (X509Certificate) map.get("AvctUnitCertificate");
				
				DialupManagerService service = helper.getDSViewInterface().getDialupManagerService();				
	
				if(service.isDialupEnabled(map)) {
					dialUpEnabledForAppliance = true;
					Map dialStatus = service.isDialupSessionAvailable(map);

					// An empty status means no dial-up session exists for the appliance; a
					// non-empty status must carry the modem's remote IP or the call fails.
					if(!dialStatus.isEmpty()) {
						String newIP = (String) dialStatus.get("AvctUnitModemSessionRemoteIp");
						
						if(newIP != null) {
							// With an AvctAddress entry, the pooled sessions to the modem IP are
							// cleared and the original address is kept; without it, the existing
							// dial-up link is reused and the target becomes the modem IP.
							if(dialStatus.containsKey("AvctAddress")) {
								// close any sessions already open to the dial-up address
								closeAllConnectionsTo(newIP);
							}
							else {
								// dialup is already connected, will use the current dialup session 
								// to establish another connection to this device.
								ipAddress = newIP;
								alreadyUsingADialUpConnection = true;
							}
						}
						else {
							throw new CommunicationException("invalid map returned by isDialupSessionAvailable");
						}
					}
				}
			}
			catch(DSViewException ex) {
				log.log(Level.SEVERE, "error checking appliance dial-up status", ex);
				throw new CommunicationException("error checking appliance dial-up status", ex);
			}
		}
		
		// Runs at most twice: the first ConnectionEstablishmentException on a dial-up-enabled
		// appliance that is not yet on dial-up dials the modem, switches to the address it returns
		// and retries; any other failure throws.
		while(true) {	
			try {
				if(usePool) {
					// The dial-up flag is part of the key, so sessions opened over the modem are
					// pooled apart from sessions opened on the primary network.
					ConnectionKey key = new ConnectionKey(ipAddress, unitOid, applianceCert, map, alreadyUsingADialUpConnection);				
					return borrowObject(key);				
				}
				
				return createSessionImpl(ipAddress, unitOid, applianceCert, alreadyUsingADialUpConnection);		
			}
			catch(ConnectionEstablishmentException ex) {
				log.log(Level.SEVERE, "error connecting to " + ipAddress, ex);
				
				if(dialUpEnabledForAppliance && !alreadyUsingADialUpConnection) {
					// will try to dial-up to the device
					log.info("primary network is down, will try to dial-up to " + ipAddress);						
					ipAddress = DialUpManager.getInstance().establishDialConnection(map);
					alreadyUsingADialUpConnection = true;
				}			
				else {
					if(alreadyUsingADialUpConnection && usePool) {
						disconnectIfNotInUse(ipAddress, map);
					}
					
					// prevent dial-up again
					throw new CommunicationException("error establishing connection", ex);
				}
			}
		}		
	}
	
	/**
	 * @param hostname can not be null
	 * @param unitOid may be null
	 * @param applianceCert may be null
	 */
	public SSHSession createSession(String hostname, Long unitOid, X509Certificate applianceCert) throws CommunicationException {		
		// Always goes through the pool, even when usePool is false, and turns a failed connect
		// into a CommunicationException.
		ConnectionKey key = new ConnectionKey(hostname, unitOid, applianceCert);
		
		try {
			return borrowObject(key);
		}
		catch(ConnectionEstablishmentException ex) {
			throw new CommunicationException("error establishing connection", ex);
		}
	}
	
	/**
	 * Gets the certificates and private key from the configured provider
	 */
	private CertificatesAndKey getCertificatesAndPrivateKey(String ipAddress, Long unitOid, X509Certificate applianceCert) throws CommunicationException, ConnectionEstablishmentException {		
		try {
			// A DSViewException from the provider becomes a CommunicationException, so a missing
			// key never triggers the dial-up fallback, which only reacts to
			// ConnectionEstablishmentException.
			return getCertificateAndKeyProvider().getCertificatesAndPrivateKey(ipAddress, unitOid, applianceCert); 
		}
		catch(DSViewException ex) {
			String msg = "error getting certificates and key to open ssh connection";
			log.log(Level.SEVERE, msg, ex);
			throw new CommunicationException(msg, ex);
		}		
	}	
	
	/**
	 * Builds a session directly, bypassing the pool: it fetches certificates and key for the
	 * address, constructs the SSH2 session with them and marks whether it runs over dial-up; the
	 * elapsed time is logged at FINEST even when construction throws.
	 */
	SSH2SessionImpl createSessionImpl(
			String hostname, Long unitOid, X509Certificate applianceCert, boolean dialupConnection) 
			throws CommunicationException, ConnectionEstablishmentException {
		CertificatesAndKey certsAndKey = getCertificatesAndPrivateKey(hostname, unitOid, applianceCert);
		
		log.finest("will try to open SSH connection using keys " + hostname);
		
		long S = System.currentTimeMillis();
		
		try {
			SSH2SessionImpl session = new SSH2SessionImpl(hostname, certsAndKey.getCert(), certsAndKey.getKey(), certsAndKey.getServerCert());
			session.setDialupConnection(dialupConnection);	
			return session;
		}
		finally {
			if(log.isLoggable(Level.FINEST)) {	
				long E = System.currentTimeMillis();
				
				log.finest("time to open SSH connection to " + hostname + 
						" using keys " + (E - S));			
			}
		}				
	}
		
	public void closeAllConnectionsTo(String ipAddress) {
		closeAllConnectionsTo(ipAddress, true);
	}
	
	/**
	 * Clears the idle pooled sessions whose key holds only this address, and does nothing when
	 * pooling is off. Passing false sets the thread flag for the duration of the clear, so the
	 * code that destroys them can skip hanging up the dial-up link; the finally restores the
	 * default.
	 */
	public void closeAllConnectionsTo(String ipAddress, boolean askToTerminateDialupConnection) {
		if(pool != null) {			
			if (!askToTerminateDialupConnection) {
				shouldCallTerminateDialUpSession.set(Boolean.FALSE);	
			}
			
			try {
				pool.clear(new ConnectionKey(ipAddress)); 
			}
			finally {
				shouldCallTerminateDialUpSession.set(null);
			}
		}
	}
	
	/**
	 * Shutdown/Release all associated resources
	 */
	public void shutdown() {
		if(pool != null) {
			try {
				pool.close();
			}
			catch(Exception ex) {
				log.log(Level.WARNING, "error closing the ssh connection pool", ex);
			}
			pool = null;
		}
		
		instance = null;
		certificateAndKeyProvider = null;
	}	
	
	/**
	 * Instantiates the configured class reflectively with its no-arg constructor on first use and
	 * caches it until shutdown. A missing class name gives IllegalStateException, and any
	 * reflection failure gives RuntimeException.
	 */
	private CertificateAndKeyProvider getCertificateAndKeyProvider() {
		if (certificateAndKeyProvider == null) {
			if (certificateAndKeyProviderClassName == null) {
				throw new IllegalStateException(
					"SSHSessionFactory was not initialized properly. Need to set the CertificateAndKeyProvider.");
			}
			
			try {
				certificateAndKeyProvider = 
					(CertificateAndKeyProvider) Class.forName(certificateAndKeyProviderClassName).newInstance(); 
			}
			catch(Exception ex) {
				String msg = "error creating instance of " + certificateAndKeyProviderClassName;
				log.log(Level.SEVERE, msg, ex);
				throw new RuntimeException(msg, ex);
			}							
		}
		
		return certificateAndKeyProvider;
	}
	
	public void setAlwaysUseCertificates() {

	}
	
										
	/**
	 * Checked communication and connection exceptions pass through unchanged; exhaustion and every
	 * other pool error become RuntimeException, so callers cannot fall back to dial-up on them.
	 */
	private SSHSession borrowObject(ConnectionKey key) 
					throws CommunicationException, ConnectionEstablishmentException {	
		if(key.getIpAddress() == null) {
			throw new IllegalArgumentException("hostname can not be null");
		}
		
		if(pool == null) {
			throw new CommunicationException("connection pool was not initialized");
		}

		long start = System.currentTimeMillis();
		
		try {
			if(log.isLoggable(Level.FINE)) {
				log.fine("active connections " + key.getIpAddress() + ": " + pool.getNumActive(key) + " - " +
						"idle connections: " + pool.getNumIdle(key));
			
				long end = System.currentTimeMillis();
				
				log.fine("time to get active connections info " + key.getIpAddress() + " " + 
						(end - start));
			}

			SSHSession session = (SSHSession) pool.borrowObject(key);
			
			if(log.isLoggable(Level.FINER)) {
				// At FINER each borrowed session is wrapped in a TracedSSHSession, which is what
				// dumpActiveSessions later lists.
				return new TracedSSHSession(session, this);
			}
			
			return session;
		}			
		catch(CommunicationException ex) {
			throw ex;
		}		
		catch(ConnectionEstablishmentException ex) {
			throw ex;
		}
		catch(NoSuchElementException ex) {			
			log.log(Level.SEVERE, "the session pool is exhausted", ex);
			log.log(Level.SEVERE, "set log level for " + log.getName() + " to FINE to get more information about this problem");
			dumpActiveSessions();
			throw new RuntimeException("error getting a SSH connection from the pool (pool exhausted)", ex);
		} 
		catch(Exception ex) {
			log.log(Level.SEVERE, "error getting a SSH connection from the pool", ex);
			throw new RuntimeException("error getting a SSH connection from the pool", ex);
		} finally {
			long end = System.currentTimeMillis();
			// Logged at INFO on every borrow, whether it succeeds or fails.
			log.info("time to get connection for " + key.getIpAddress() + " from the pool: " + (end - start));
		}
	}
	
	void addActiveSession(SSHSession session) {
		synchronized(activeSessions) {
			activeSessions.add(session);
		}
	}
		
	void removeActiveSession(SSHSession session) {
		synchronized(activeSessions) {
			activeSessions.remove(session);
		}
	}
	
	private void dumpActiveSessions() {
		// Called only on pool exhaustion; it logs the per-key limit and each registered traced
		// session's toString.
		log.severe("max active sessions: " + pool.getMaxActive());
		
		StringBuffer sb = new StringBuffer();
		sb.append("sessions still active:\n");
		synchronized(activeSessions) {
			Iterator i = activeSessions.iterator();
		
			while(i.hasNext()) {
				TracedSSHSession session = (TracedSSHSession) i.next();
				sb.append("-> ").append(session.toString()).append("\n");
			}
		}
		
		log.severe(sb.toString());
		log.severe("end of active sessions dump");
	}
	
	public void setThreadLocalApplianceCertificate(X509Certificate cert) { 
		applianceCertificate.set(cert);
	}
	
	public X509Certificate getThreadLocalApplianceCertificate() { 
		return (X509Certificate)applianceCertificate.get();
	}
		
	public boolean shouldCallTerminateDialUpSession() {
		Boolean bool = (Boolean)shouldCallTerminateDialUpSession.get();
		// A missing value counts as true, so dial-up sessions are terminated unless
		// closeAllConnectionsTo(ip, false) is running on this thread.
		return (bool == null || bool.booleanValue());
	}
	
	// currently does nothing
	private void disconnectIfNotInUse(String hostname, Map map) {
	}
}
