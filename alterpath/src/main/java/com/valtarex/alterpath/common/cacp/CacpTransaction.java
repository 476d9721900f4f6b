package com.valtarex.alterpath.common.cacp;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Representation of a transaction with a CACP server.  This is
 * basically a packet of data to be sent to the CACP server.  In the
 * simple case, a packet of data can be represented just as well by a
 * string, but more complex requests (\EXEC\ transactions, for one)
 * require a more complex representation (\EXEC\ for example, requires
 * a two-layer representation -- one level representing the command
 * and the other representing data to be passed to the program).
 *
 * The transaction object also needs to be suitable for synchronous
 * use.  One thread can block in \waitForResponse()\ while another
 * thread delivers the response and notifies the waiting threads and
 * registered listeners.
 */
public abstract class CacpTransaction {
    
    /**
     * Set through setID. toString falls back to the literal "id" while this is null.
     */
    String id;
    private RequestData requestData;
    /**
     * Moves only forward: STATE_CREATED, then STATE_SENT in send, then STATE_COMPLETE in either
     * setResponse overload.
     */
    private int state;
    private String command;
    private CacpResponse response;
    private ConnectionFailedException cause;
    /**
     * Created on the first addTransactionListener. It stays null when nobody listens, and
     * doNotification skips it then.
     */
    private List listenerList;
    private static final int STATE_CREATED = 0;
    private static final int STATE_SENT = 1;
    private static final int STATE_COMPLETE = 3;
    /**
     * A subtransaction can't be sent, listened on or waited on directly. setResponse accepts it in
     * any state.
     */
    private boolean isSubtransaction;

    protected CacpTransaction(RequestData requestData,
                              String command) {
        this.requestData = requestData;
        this.command = command;
        isSubtransaction = false;
        listenerList = null;
        state = STATE_CREATED;
    }
    
    void setIsSubtransaction(boolean isSubtransaction) {
        this.isSubtransaction = isSubtransaction;
    }

    /**
     * Return the request data part of this transaction, with IDs, as it
     * will be sent to the CACP server.
     */
    String subresponseToStringWithId(String id) {
        // No request data means the request is only the command line.
        if (null == requestData)
            return "";
        return requestData.toStringWithID(id);
    }

    /**
     * Return the request part of this transaction as it will be sent to the
     * CACP server.
     */
    String toStringWithId(String id) {
        // Example: stdin lines "a","b" with id "7" give "7.1 a\n7.1 b\n7 EXEC path\n". The data
        // lines come before the command line.
        String theId = (null != id) ? id : "id";
        return subresponseToStringWithId(theId) + theId + ' '
               + command + '\n';
    }

    /**
     * Return the request part of this transaction as it will be sent to the
     * CACP server.
     */
    public String toString() {
        return toStringWithId(id);
    }

    /**
     * Return the request and the response for a transaction.  Useful
     * for error reporting.
     */
    String transactionToString() {
        return toString() + " => " + response;
    }

    /**
     * Write this transaction to a connection without waiting for a
     * response.  Subtransactions cannot be sent directly.
     */
    synchronized void send(CacpSocket socket)
        throws RequestTooLongException, ConnectionFailedException
    {
        // Checked before writing, so a rejected subtransaction never reaches the socket and its
        // state is unchanged.
        if (isSubtransaction)
            throw new IllegalStateException("An attempt was made to " +
                                            "directly send a subtransaction.");
        socket.write(this);
        // Set only after write returns. If write throws, the state stays STATE_CREATED:
        // waitForResponse then throws, and setResponse rejects the transaction.
        state = STATE_SENT;
    }
    
    void setID(String id) {
        this.id = id;
    }

    String getCommand() {
        return command;
    }

    /**
     * Check whether the CACP server has responded to this request.
     */
    protected synchronized boolean haveResponse() {
        return STATE_COMPLETE == state;
    }

    /**
     * If the CACP server has not yet responded to a request, throw an
     * exception to notify the caller.  If the request completed but no
     * response was stored because of an exception, the exception
     * notifies the caller of this, also.
     */
    protected synchronized void needResponse() {
        // Completion is checked first. A completed transaction with a null response was ended
        // through the exception overload or with a null response.
        if (! haveResponse())
            throw new IllegalStateException("An attempt was made to obtain " +
                                            "the response for a transaction "+
                                            "which has not yet completed.");
        if (null == response)
            throw new IllegalStateException("An attempt was made to obtain " +
                                            "the response for a transaction " +
                                            "which was aborted due to an " +
                                            "exception.");
    }

    synchronized void addTransactionListener(CacpTransactionListener listener) {
        if (isSubtransaction)
            throw new IllegalStateException("Can't add a transaction " +
                                            "listener to a subtransaction " +
                                            "-- listen on the SUBMIT " +
                                            "transaction instead.");
        // Listeners must be in the list before send changes the state. The list is only read by
        // doNotification.
        if (STATE_CREATED != state)
        	throw new IllegalStateException("All CacpTransactionListeners " +
                                            "must be added before the request " +
                                            "is sent.");
        if (null == listenerList)
            listenerList = new LinkedList();
        listenerList.add(listener);
    }

    /**
     * Decode the return value from the CACP server and store the
     * extracted information in the CACP transaction object.
     */
    protected abstract void handleResponse(CacpResponse response);

    synchronized void setResponse(CacpResponse response) {
        // Subtransactions skip this check because they are never sent on their own.
        if (!isSubtransaction && STATE_SENT != state)
            throw new IllegalStateException("setResponse was called on a " +
            "transaction that was in state " + state + ".");
        
        // handleResponse runs under this lock, and only for a non-null response.
        state = STATE_COMPLETE;
        this.response = response;
        // A null response still marks the transaction complete. waitForResponse then reports a
        // lost connection.
        if (null != response)
            handleResponse(response);
    }

    synchronized void setResponse(ConnectionFailedException exception) {
        if (!isSubtransaction && STATE_SENT != state)
            throw new IllegalStateException("setResponse was called on a " +
            "transaction that was in state " + state + ".");
        
        state = STATE_COMPLETE;
        // response is not set here, so needResponse reports an aborted transaction.
        this.cause = exception;
    }

    /**
     * Notify the registered listeners and any threads waiting on this
     * transaction.
     */
    synchronized void doNotification() {
        // Listeners run while this lock is held and before waiting threads wake, so a slow
        // listener delays them.
        if (null != listenerList) {
            Iterator it = listenerList.iterator();
            while (it.hasNext())
                ((CacpTransactionListener)it.next()).responseReceived(this);
        }
        // Waiters wake only here. setResponse does not notify, so callers must call this after it.
        notifyAll();
    }

    /**
     * Wait for a response on this transaction from the CACP server.
     */
    public synchronized void waitForResponse() throws ConnectionFailedException
    {
        if (isSubtransaction)
            throw new IllegalStateException("Can't wait for a response on " +
                                            "a subtransaction -- wait on " +
                                            "the SUBMIT transaction instead.");
        
        if (STATE_CREATED == state)
            throw new RuntimeException("An attempt was made to obtain " +
                                       "the response for a request which " +
                                       "has not been sent.");        
        // Waits only while STATE_SENT. An already completed transaction falls straight through to
        // the checks.
        while (STATE_SENT == state) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new ConnectionFailedException("The read from the " +
                                                    "CACP server was " +
                                                    "interrupted.");
            }
        }
        // cause is checked before response, so a stored connection failure is rethrown with its
        // cause attached.
        if (null != cause)
            throw new ConnectionFailedException("An attempt was made to " +
                                                "obtain the response for a " +
                                                "transaction waiting on a " +
                                                "failed or closed connection.",
                                                cause);
        // Reached when the transaction completed with a null response and no stored cause.
        if (null == response)
            throw new ConnectionFailedException("The connection to the " +
                                                "CACP server was lost while " +
                                                "waiting for a response.");
    }

    /**
     * Get the response received for this transaction from the
     * CACP server.
     */
    synchronized CacpResponse getResponse() throws MalformedResponseException {
        if (null == response)
            throw new IllegalStateException("getResponse was called on a transaction " +
                                            "for which no response was " +
                                            "received ("+this+")");
        // 1: malformed request
        if (response.getResponseType() == AbstractCacpResponse.RESPONSE_BAD)
            throw new MalformedRequestException(this);
        return response;
    }

    /**
     * Convert a \CacpResponse\ object in a CACP transaction to a
     * subclassed \CacpException\ object with a more detailed
     * specification of the error condition.
     *
     * @throws MalformedRequestException
     * @throws CommandFailedException    the CACP server reported a failure,
     *                                   but no detailed error information 
     *                                   could be extracted from the response
     */
    protected void checkCompletion() throws CommandFailedException {
        // 0: OK
        if (response.getResponseType() == AbstractCacpResponse.RESPONSE_OK)
            return;
        if (response.getResponseType() == AbstractCacpResponse.RESPONSE_BAD)
            throw new MalformedRequestException(this);
        // A null response text gives a generic message instead of quoting the text.
        if (null == response.responseText())
            throw new CommandFailedException("A command failed but no reason " +
                                             "was given by the CACP server.",
                                             this);
        throw new CommandFailedException("A command failed with error \"" +
                                         response.responseText()+"\"",
                                         this);
    }

    /**
     * Convert a \CacpResponse\ object in a CACP transaction to a
     * subclassed \CacpException\ object with a more detailed
     * specification of the error condition.
     *
     * Throws: SanityCheckFailedException
     */
    protected void checkSanityCheck() throws SanityCheckFailedException {
        // Reads response directly, so needResponse must have passed first. Any other type returns
        // silently.
        if (response.getResponseType() == AbstractCacpResponse.RESPONSE_SANITY_CHECK_FAILED)
            throw new SanityCheckFailedException(this);
    }

    /**
     * Convert a \CacpResponse\ object in a CACP transaction to a
     * subclassed \CacpException\ object with a more detailed
     * specification of the error condition.
     *
     * Throws: NodeExistsException
     */
    protected void checkNodeExists() throws NodeExistsException {
        // Reads response directly, so needResponse must have passed first. Any other type returns
        // silently.
        if (response.getResponseType() == AbstractCacpResponse.RESPONSE_NODE_EXISTS)
            throw new NodeExistsException(this);
    }

    /**
     * Convert a \CacpResponse\ object in a CACP transaction to a
     * subclassed \CacpException\ object with a more detailed
     * specification of the error condition.
     *
     * Throws: NodeNotFoundException
     */
    protected void checkNodeNotFound() throws NodeNotFoundException {
        // Reads response directly, so needResponse must have passed first. Any other type returns
        // silently.
        if (response.getResponseType() == AbstractCacpResponse.RESPONSE_NODE_NOT_FOUND)
            throw new NodeNotFoundException(this);
    }
}
