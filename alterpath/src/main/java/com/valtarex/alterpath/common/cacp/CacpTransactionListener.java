package com.valtarex.alterpath.common.cacp;

/**
 * Callback notified when a transaction's response has been received.
 */
public abstract class CacpTransactionListener {
    /**
     * Called under the transaction's lock from doNotification, before waiting threads wake.
     */
    public abstract void responseReceived(CacpTransaction transaction);
}
