package com.valtarex.alterpath.common.cacp;

import com.valtarex.alterpath.common.utils.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * All state-changing operations in CACP
 * are generated as part of SUBMIT commands. The effect of such commands
 * isn't perceived by the user until a SUBMIT command is executed by
 * the system. This facilitates the implementation of state-changing operations
 * affecting multiple Unified Configuration Database entries.
 * <p>
 * This class represents a queue of entries to be SUBMITTED as a block.
 * It is convenient to use the constructors of the various 
 * <code>Transaction</code> classes to generate the desired
 * CACP commands.
 */
public class SubmitQueue {
    /**
     * Keeps queued transactions in insertion order. A transaction's 1-based position is its
     * sub-identifier both when writing commands and when matching responses, so the order must not
     * change in between.
     */
    List transactionList;
    
    public SubmitQueue() {
        transactionList = new LinkedList();
    }

    /**
     * Generates a SET command to put the string <code>newValue</code>
     * into the ALTERPATH Unified Configuration Database at the location
     * specified by <code>nodePath</code>
     * @param nodePath
     * @param newValue
     * @return A descriptor for the transaction so queued
     */
    public SetTransaction set(Path nodePath, String newValue) {
        SetTransaction t = new SetTransaction(nodePath, newValue);   
        // Only SET is logged here, and it logs the value before escaping.
        Utils.logger.info("set: nodePath = [" + nodePath + "] newValue = [" + newValue + "]");
        // Marks the transaction as part of a SUBMIT block, not a command sent on its own.
        t.setIsSubtransaction(true);
        transactionList.add(t);
        return t;
    }
    
    /**
     * Generates an ADD command to create a new subcontainer named
     * <code>newName</code> under the container specified by 
     * <code>containerPath</code>
     * @param containerPath
     * @param newName
     * @return A descriptor for the transaction so queued
     */
    public AddTransaction add(Path containerPath, String newName) {
        AddTransaction t = new AddTransaction(containerPath, newName);
        t.setIsSubtransaction(true);
        transactionList.add(t);
        return t;
    }
    
    /**
     * Generates an DEL command to delete the node <code>nodeName</code>
     * @param containerPath
     * @param nodeName
     * @return A descriptor for the transaction so queued
     */
    public DelTransaction del(Path containerPath, String nodeName) {
        DelTransaction t = new DelTransaction(containerPath, nodeName);
        t.setIsSubtransaction(true);
        transactionList.add(t);
        return t;
    }
    
     /**
      * Generates a RENAME transaction
      * @param targetNode
      * @param newName
      * @return A descriptor for the transaction so queued
      */
    public RenameTransaction rename(Path targetNode, String newName) {
        RenameTransaction t = new RenameTransaction(targetNode, newName);   
        t.setIsSubtransaction(true);
        transactionList.add(t);
        return t;
    }

    /**
     * This method is not called by application programmers.
     * @param id
     * @return The subtransactions
     */
    String toStringWithId(String id) {
        // An empty queue contributes no subcommands to the SUBMIT.
        if (transactionList.isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Iterator it = transactionList.iterator();
        int i = 1;
        while (it.hasNext()) {
            CacpTransaction t = (CacpTransaction) it.next();
            // Sub-identifiers are the parent id, a dot and the 1-based position; for example, id
            // "7" gives "7.1", "7.2" and so on.
            sb.append(t.toStringWithId(id + "." + i));
            i++;
        }
        return sb.toString();
    }
    
    public boolean isEmpty() {
        return transactionList.isEmpty();
    }
    

    /**
     * This method is not called by application programmers.
     * @param response
     */
    void setResponse(CacpResponse response) {
        Iterator it = transactionList.iterator();
        int i = 1;
        while (it.hasNext()) {
            CacpTransaction t = (CacpTransaction) it.next();
            String responseString;
            // Looks up the sub-response by position alone. A transaction with no matching
            // sub-response is left without a response.
            responseString = response.subresponseStringForSubidentifier(Integer.toString(i));
            if (null != responseString) {
                // Rebuilds the id as "<responseID>.<i>", mirroring the ids written by
                // toStringWithId.
                t.setResponse(new CacpResponse(response.responseID() + "." + i, responseString));
            }
            i++;
        }
    }
}
