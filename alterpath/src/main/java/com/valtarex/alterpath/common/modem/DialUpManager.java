package com.valtarex.alterpath.common.modem;

import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.nmm.common.DSViewHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for requesting dial-up connections, receiving dial-up notifications
 * and waking up threads that are waiting on a dial-up connection.
 */
public class DialUpManager {

    // eagerly created singleton
    private static DialUpManager instance = new DialUpManager();

    private static Logger log = LoggerUtil.getLogger();

    /**
     * Maps a unit oid (Long) to its DialUpEntry and is guarded by its own monitor. Each entry is
     * guarded by its own monitor as well. The entries lock may be taken while an entry lock is
     * held, but never the other way round, which rules out a lock-order deadlock.
     */
    private Map entries = new HashMap();

    private DialUpManager() {

    }

    public static DialUpManager getInstance() {
        return instance;
    }

    /**
     * Handles a dial request completion notification for the unit in entityMap and wakes every
     * thread waiting on that unit's entry.
     */
    public void dialRequestComplete(Map entityMap, Map sessionMap) {
        Long oid = (Long) entityMap.get("AvctOid");
        DialUpEntry entry = null;
        synchronized (entries) {
            entry = (DialUpEntry) entries.get(oid);
            if (entry == null) {
                /*
                 * the notification arrived without a pending establishDialConnection call. Create
                 * a new entry flagged with shouldTestDialUpConnection = true so that a waiting
                 * thread re-checks the dial-up session instead of trusting this notification.
                 */
                log.warning("the plug-in received a dialRequestComplete without calling establishDialConnection");
                entry = new DialUpEntry(oid);
                entry.setShouldTestDialUpConnection(true);
                entries.put(oid, entry);
            }
        }
        long timeToConnect = 0;
        String host = null;
        // The entry is locked only after the entries lock is released, which keeps the lock order
        // used in establishDialConnection.
        synchronized (entry) {
            entry.setIpAddress((String) sessionMap
                    .get("AvctUnitModemSessionRemoteIp"));
            String reason = (String) sessionMap.get("AvctDialupFailReason");
            // A failure is flagged either by a reason or by the avctDialupStatusFailed key. An
            // empty reason still marks a failure, because waiters treat any non-null failureReason
            // as failed.
            if (reason != null || sessionMap.containsKey("avctDialupStatusFailed")) {
                if (reason == null) {
                    reason = "";
                }
                entry.setFailureReason(reason);
            }
            // done is set before notifyAll so that a thread arriving later sees the result and
            // never starts waiting.
            entry.setDone(true);
            entry.notifyAll();
            // For an entry created just above, startTime is only a moment old, so the logged time
            // is near zero.
            timeToConnect = System.currentTimeMillis() - entry.getStartTime();
            host = entry.getIpAddress();
        }
        log.info("time to establish the dial-up connection to " + host + " was " + timeToConnect);
    }

    /**
     * Returns the dial-up address if a session already exists. It dials only when there is no
     * session and the primary network is unreachable. In every other case, including dial-up being
     * disabled, it returns AvctAddress.
     */
    public String establishDialConnectionIfNecessary(Map entityMap) throws CommunicationException {
        if (isDialUpEnabled(entityMap)) {
            // check if the dial up connection is already established
            String dialUpIpAddress = getDialUpIpAddress(entityMap);
            if (dialUpIpAddress == null && !isPrimaryNetworkUp(entityMap)) {
                // it isn't, let's enable it
                return establishDialConnection(entityMap);
            } else if (dialUpIpAddress != null) {
                return dialUpIpAddress;
            }
        }
        return (String) entityMap.get("AvctAddress");
    }

    /**
     * 
     * @param entityMap
     *        The UnitConfiguration data received from the DSView server.
     * @return The ip address of the dial-up network interface
     * @throws CommunicationException
     */
    public String establishDialConnection(Map entityMap) throws CommunicationException {
        return establishDialConnection(entityMap, true);
    }

    /**
     * 
     * @param entityMap
     *        The UnitConfiguration data received from the DSView server.
     * @param firstTime
     *        Set to true when the method is being executed for the first time. Set to false when
     *        it is being executed as a retry.
     * @return The ip address of the dial-up network interface
     * @throws CommunicationException
     */
    public String establishDialConnection(Map entityMap, boolean firstTime)
            throws CommunicationException {
        Long oid = (Long) entityMap.get("AvctOid");
        // one last check just in case a dial session is already available
        String dialUpIpAddress = getDialUpIpAddress(entityMap, true);
        if (dialUpIpAddress != null) {
            return dialUpIpAddress;
        }
        // announce that a dial-up connection is needed before requesting it
        generateEvent(entityMap, "needADialUpConnectionEvent");
        // send a request for a dial connection
        establishDialConnectionImpl(entityMap);
        DialUpEntry entry = null;
        // The dial request is sent before the entry is registered. If the notification wins that
        // race, dialRequestComplete creates a done entry flagged for testing, and this thread
        // re-checks the session instead of waiting. Concurrent callers for the same unit share one
        // entry.
        synchronized (entries) {
            entry = (DialUpEntry) entries.get(oid);
            if (entry == null) {
                entry = new DialUpEntry(oid);
                entries.put(oid, entry);
            }
        }
        CommunicationException interruption = null;
        synchronized (entry) {
            // The thread waits with no timeout until dialRequestComplete marks the entry done.
            // An interruption restores the interrupt flag and ends the call with an exception.
            if (!entry.isDone()) {
                // there was no received notification, wait for a
                // dial-up
                // to be established
                entry.increaseCount();
                try {
                    while (!entry.isDone()) {
                        entry.wait();
                    }
                } catch (InterruptedException ex) {
                    log.log(Level.INFO, "error waiting for dial-up notification", ex);
                    interruption = new CommunicationException("interrupted waiting for dial-up notification", ex);
                } finally {
                    // In finally so the waiter count stays correct even after an interruption.
                    entry.decreaseCount();
                }
            }
            // check if the dial-up session was established
            dialUpIpAddress = entry.getIpAddress();
            String failureReason = entry.getFailureReason();
            // Removing the entry once no one waits lets the next dial start with a fresh entry
            // that is not done.
            if (!entry.isStillInUse()) {
                // no other thread needs this entry, remove it
                synchronized (entries) {
                    entries.remove(oid);
                }
            }
            if (interruption != null) {
                Thread.currentThread().interrupt();
                throw interruption;
            }
            // check if the dial up notification is valid
            if (entry.shouldTestDialUpConnection() && firstTime) {
                /*
                 * the notification was not requested through establishDialConnection, so check
                 * the dial-up session again and, if there is none, request a new one. This is
                 * done only when firstTime is true to avoid an endless retry loop.
                 */
                dialUpIpAddress = getDialUpIpAddress(entityMap);
                if (dialUpIpAddress == null) {
                    return establishDialConnection(entityMap, false);
                } else {
                    return dialUpIpAddress;
                }
            } else if (failureReason != null) {
                if (isDialBackFromTheWrongServer(entityMap)) {
                    throw new DialBackFromTheWrongServerException(failureReason);
                } else {
                    throw new CommunicationException(failureReason);
                }
            }
            // May be null if the thread woke without an address being set.
            return dialUpIpAddress;
        }
    }

    /**
     * Returns null unless the status is avctDialupStatusFailed. On failure it returns the reason,
     * or an empty string when none was given. Runtime failures are logged and rethrown, while
     * DSViewException propagates without logging.
     */
    public String testDialupSession(Map map) throws DSViewException {
        try {
            DialupManagerService service = DSViewHelperFactory.getInstance().getDSViewInterface()
                    .getDialupManagerService();
            Map ret = service.testDialupSession(map);
            String status = (String) ret.get("AvctDialupStatus");
            String failReason = null;
            if ("avctDialupStatusFailed".equals(status)) {
                failReason = (String) ret.get("AvctDialupFailReason");
                if (failReason == null) {
                    failReason = "";
                }
            }
            return failReason;
        } catch (RuntimeException ex) {
            log.log(Level.SEVERE, "error calling testDialupSession", ex);
            throw ex;
        } catch (Error ex) {
            log.log(Level.SEVERE, "error calling testDialupSession", ex);
            throw ex;
        }
    }

    /**
     * DSViewException is wrapped in a CommunicationException. Runtime exceptions and errors are
     * logged and rethrown unchanged.
     */
    private void establishDialConnectionImpl(Map map) throws CommunicationException {
        try {
            // Order a dial-up session for the target application
            DialupManagerService service = DSViewHelperFactory.getInstance().getDSViewInterface()
                    .getDialupManagerService();
            service.establishDialConnection(map);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error calling establishDialConnection", ex);
            throw new CommunicationException("error calling establishDialConnection", ex);
        } catch (RuntimeException ex) {
            log.log(Level.SEVERE, "error calling establishDialConnection", ex);
            throw ex;
        } catch (Error ex) {
            log.log(Level.SEVERE, "error calling establishDialConnection", ex);
            throw ex;
        }
    }

    /**
     * The map built here carries only AvctOid.
     */
    public boolean isUsingDialUp(long oid) {
        Map map = new HashMap();
        map.put("AvctOid", new Long(oid));
        return isUsingDialUp(map);
    }

    /**
     * False whenever dial-up is disabled for the plug-in or for the unit. No session lookup is
     * made in that case.
     */
    public boolean isUsingDialUp(Map map) {
        if (isDialUpEnabled(map)) {
            // the dial-up is enabled on the server, now check if it is being
            // used
            return (getDialUpIpAddress(map) != null);
        } else {
            return false;
        }
    }

    private String getDialUpIpAddress(Map map) {
        return getDialUpIpAddress(map, false);
    }

    /**
     * 
     * @param map
     * @return The ip address of the dial up network interface, or null if no dial up session is
     *         available or the primary network is available and
     *         returnDialUpAddressEvenIfPrimaryIsAvailable is false
     */
    private String getDialUpIpAddress(Map map,
            boolean returnDialUpAddressEvenIfPrimaryIsAvailable) {
        String ipAddress = null;
        DSViewHelper helper = DSViewHelperFactory.getInstance();
        Map dialStatus = null;
        try {
            DialupManagerService service;
            service = helper.getDSViewInterface().getDialupManagerService();
            dialStatus = service.isDialupSessionAvailable(map);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error getting dial-up ip address", ex);
            throw new RuntimeException("error getting dial-up ip address", ex);
        }
        if (!dialStatus.isEmpty()) {
            // a dial session is available
            String newIP = (String) dialStatus.get("AvctUnitModemSessionRemoteIp");
            if (newIP == null) {
                throw new IllegalStateException("invalid map returned by isDialupSessionAvailable");
            }
            if (!dialStatus.containsKey("AvctAddress")
                    || returnDialUpAddressEvenIfPrimaryIsAvailable) {
                // either the primary network is down or
                // returnDialUpAddressEvenIfPrimaryIsAvailable is true
                ipAddress = newIP;
            }
        }
        return ipAddress;
    }

    /**
     * throws an exception if dial-up is enabled and the primary network cannot be reached
     * 
     * @throws DSViewException
     */
    public void willPerformNonInteractiveOperation(Map map) throws DSViewException {
        if (isDialUpEnabled(map)) {
            try {
                testADSAP2Socket(map, ModemConstants.timeout);
            }
            // catching 'Exception' because testADSAP2Socket declares it
            catch (Exception ex) {
                // The stack trace is logged only at FINE. Otherwise a single warning line is
                // written.
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "error checking primary network connection", ex);
                } else {
                    log.log(Level.WARNING, "error checking primary network connection");
                }
                throw new DSViewException(1009);
            }
        }
    }

    /**
     * Succeeds only if a TCP connect to AvctAddress on port 3871 completes within timeout ms. A
     * null address makes InetSocketAddress throw IllegalArgumentException. The socket is closed in
     * every case.
     */
    private void testADSAP2Socket(Map map, int timeout) throws Exception {
        String ipAddress = (String) map.get("AvctAddress");
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ipAddress, 3871),
                    timeout);
            if (log.isLoggable(Level.INFO)) {
                String address = socket.getLocalAddress().getHostAddress();
                log.info("connection to " + ipAddress + " established thru " + address);
            }
        } finally {
            socket.close();
        }
    }

    /**
     * Any exception, including an unresolvable or missing address, counts as down. A call can
     * block for up to ModemConstants.timeout ms (10 s).
     */
    public boolean isPrimaryNetworkUp(Map map) {
        boolean isPrimaryNetworkUp = false;
        try {
            testADSAP2Socket(map, ModemConstants.timeout);
            isPrimaryNetworkUp = true;
        }
        // catching 'Exception' because testADSAP2Socket declares it
        catch (Exception ex) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "error checking primary network connection", ex);
            } else {
                log.log(Level.WARNING, "error checking primary network connection");
            }
        }
        return isPrimaryNetworkUp;
    }

    /**
     * True without any probing when dial-up is disabled. The primary network is probed only when
     * there is no dial-up session.
     */
    public boolean isDialUpOrPrimaryWorking(Map map) {
        // by default assume that the dial-up is not enabled. This means that
        // the primary network is working
        boolean isDialUpOrPrimaryWorking = true;
        if (isDialUpEnabled(map)) {
            // the dial up is enabled, check if a dial-up session is ready
            if (getDialUpIpAddress(map) == null) {
                // there is no dial-up available, check if the primary network is up
                isDialUpOrPrimaryWorking = isPrimaryNetworkUp(map);
            }
        }
        return isDialUpOrPrimaryWorking;
    }

    /**
     * The plug-in switch is checked first, so the DSView server is queried only when the plug-in
     * uses dial-up. Lookup failures surface as RuntimeException.
     */
    private boolean isDialUpEnabled(Map map) {
        boolean isDialUpEnabled = false;
        boolean plugInUsesDialUp = SSHSessionFactory.getInstance().isUseDialUp();
        if (plugInUsesDialUp) {
            // the dial up manager will only do its stuff if the plug-in
            // uses dial-up logic.
            DSViewHelper helper = DSViewHelperFactory.getInstance();
            try {
                DialupManagerService service;
                service = helper.getDSViewInterface().getDialupManagerService();
                isDialUpEnabled = service.isDialupEnabled(map);
            } catch (DSViewException ex) {
                log.log(Level.SEVERE, "error getting DialupManagerService", ex);
                throw new RuntimeException("error getting DialupManagerService", ex);
            }
        }
        return isDialUpEnabled;
    }

    public void primaryNetworkUp(Map map) throws DSViewException {
        if (isDialUpEnabled(map)) {
            DSViewHelper helper = DSViewHelperFactory.getInstance();
            DialupManagerService service = helper.getDSViewInterface().getDialupManagerService();
            service.primaryNetworkUp(map);
        }
    }

    public boolean isDialBackEnabled(Map map) {
        boolean isDialbackEnabled = false;
        boolean plugInUsesDialUp = SSHSessionFactory.getInstance().isUseDialUp();
        if (plugInUsesDialUp) {
            // the dial up manager will only do its stuff if the plug-in
            // uses dial-up logic.
            DSViewHelper helper = DSViewHelperFactory.getInstance();
            try {
                DialupManagerService service;
                service = helper.getDSViewInterface().getDialupManagerService();
                if (service.isDialbackEnabled(map)) {
                    isDialbackEnabled = true;
                }
            } catch (DSViewException ex) {
                log.log(Level.SEVERE, "error getting DialupManagerService", ex);
                throw new RuntimeException("error getting DialupManagerService", ex);
            }
        }
        return isDialbackEnabled;
    }

    /**
     * True only when dial-back is enabled and the dial configuration's AvctServerOid differs from
     * the current server's AvctOid. Comparison uses equals, so both values must be of the same
     * type to match.
     */
    public boolean isDialBackFromTheWrongServer(Map map) {
        boolean isDialBackFromTheWrongServer = false;
        boolean plugInUsesDialUp = SSHSessionFactory.getInstance().isUseDialUp();
        if (plugInUsesDialUp) {
            // the dial up manager will only do its stuff if the plug-in
            // uses dial-up logic.
            DSViewHelper helper = DSViewHelperFactory.getInstance();
            try {
                DialupManagerService service;
                service = helper.getDSViewInterface().getDialupManagerService();
                if (service.isDialbackEnabled(map)) {
                    Map dialConfig = service.getDialConfiguration(map);
                    Map server = helper.getDsViewServerMap();
                    Object dialOid = dialConfig.get("AvctServerOid");
                    Object serverOid = server.get("AvctOid");
                    if (!dialOid.equals(serverOid)) {
                        isDialBackFromTheWrongServer = true;
                    }
                }
            } catch (DSViewException ex) {
                log.log(Level.SEVERE, "error getting DialupManagerService", ex);
                throw new RuntimeException("error getting DialupManagerService", ex);
            }
        }
        return isDialBackFromTheWrongServer;
    }

    /**
     * Unlike the checks above, this queries the server even when the plug-in does not use dial-up.
     */
    public Map loadDialUpConfiguration(Map map) {
        Map dialConfig = null;
        DSViewHelper helper = DSViewHelperFactory.getInstance();
        try {
            DialupManagerService service;
            service = helper.getDSViewInterface().getDialupManagerService();
            dialConfig = service.getDialConfiguration(map);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error getting DialupManagerService", ex);
            throw new RuntimeException("error getting DialupManagerService", ex);
        }
        return dialConfig;
    }

    /**
     * Skipped when the session factory reports the session is already being terminated.
     * doneWithDialUpConnectionEvent is generated only after terminateDialupSession returns
     * normally.
     */
    private void terminateDialUpSession(Map map) {
        if (!SSHSessionFactory.getInstance().shouldCallTerminateDialUpSession()) {
            log.info("will not call terminateDialUpSession because it is already being terminated");
        } else {
            DSViewHelper helper = DSViewHelperFactory.getInstance();
            try {
                DialupManagerService service;
                service = helper.getDSViewInterface().getDialupManagerService();
                service.terminateDialupSession(map);
                generateEvent(map, "doneWithDialUpConnectionEvent");
            } catch (DSViewException ex) {
                log.log(Level.SEVERE, "error getting DialupManagerService", ex);
                throw new RuntimeException("error getting DialupManagerService", ex);

            }
        }
    }

    /**
     * Never throws: every failure, including errors, is only logged. The whole unit map is
     * embedded in the event as AvctEventUnit.
     */
    public void generateEvent(Map unitMap, String eventId) {
        try {
            Map eventMap = new HashMap();
            eventMap.put("AvctClassification", "avctEvent");
            eventMap.put("AvctEventName", eventId);
            eventMap.put("AvctEventUnit", unitMap);
            DSViewHelper helper = DSViewHelperFactory.getInstance();
            helper.getDSViewInterface().getRepositoryService().addElement(eventMap);
        } catch (DSViewException dsviewException) {
            // can't write the event back to the DS
            log.log(Level.SEVERE, "Encountered problem adding event", dsviewException);
        } catch (Throwable ex) {
            // any other failure is only logged
            log.log(Level.SEVERE, "Encountered problem adding event", ex);
        }

    }

}
