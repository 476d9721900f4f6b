package com.valtarex.alterpath.common.cacp;

import java.util.LinkedList;

/**
 * This class is the single point for the sending of 
 * {@link TransactionListener} notification events. Its
 * main purposes are to keep CACP sockets from staying
 * tied up if a human programmer foolishly implements
 * the <code>TransactionListener</code> callbacks in such
 * a way as to require arbitrary computation time (or to cause
 * the application to wait for human interaction). It also
 * lets pending transactions be cleaned up before the object
 * is caused to dispose of itself.
 * <p>
 * This is strictly an internal class for use by 
 * <code>com.valtarex.alterpath.common.cacp</code>
 */
final class TransactionListenerDispatchQueue extends Thread {

    /**
     * FIFO of transactions awaiting doNotification, guarded by its own monitor.
     */
    private LinkedList list = new LinkedList();
    private boolean closing;
    
    /**
     * Shuts down the listener dispatch thread after all of its
     * events have been delivered.
     */
    synchronized void signalClosing() {
        // Sets the flag and wakes the dispatcher under the list's lock. Queued items still drain,
        // because getNextTransaction returns null for closing only when the list is empty.
        synchronized(list) {
            closing = true;
            list.notify();
        }
        
    }

    private CacpTransaction getNextTransaction() {
        CacpTransaction transaction = null;
        synchronized(list) {
            if (0 == list.size()) {
                if (closing) {
                    return null;
                }
                try {
                    // Waits once, not in a loop: if woken with the list still empty, null is
                    // returned and run ends.
                    list.wait();                            
                } catch (InterruptedException e) {
                    // Interrupting this thread also ends dispatch, leaving any queued transactions
                    // undelivered.
                    return null;                            
                }
            }
            if (list.size() > 0) {
                transaction = (CacpTransaction) list.removeFirst();
            }
            return transaction;
        }
    }
    
    public void run() {
        for (;;) {
            CacpTransaction transaction = getNextTransaction();
            if (null == transaction) {
                return;
            }
            
            // Notifications run on this thread, one at a time in queue order, so a slow listener
            // delays later notifications but not the socket.
            transaction.doNotification();
        }
    }

    /**
     * Requests notification of a transaction
     * 
     * @param transaction
     */
    void add(CacpTransaction transaction) {
        synchronized(list) {
            list.addLast(transaction);
            list.notify();
        }
    }

    /**
     * There should be one of these for every <code>CacpSocket</code>.
     * 
     * @param socketIdentifier Identifies the socket that is associated with this event queue
     */
    TransactionListenerDispatchQueue(char socketIdentifier) {
        // Daemon, so it doesn't keep the JVM alive. It starts in the constructor, so every
        // instance is already running when returned.
        this.setDaemon(true);
        this.setName("CacpSocket transaction listener dispatch thread for socket '" + socketIdentifier + "'");
        this.start();
    }
}
