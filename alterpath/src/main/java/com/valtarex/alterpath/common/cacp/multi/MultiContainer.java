package com.valtarex.alterpath.common.cacp.multi;

import com.valtarex.alterpath.common.cacp.AddTransaction;
import com.valtarex.alterpath.common.cacp.CacpClient;
import com.valtarex.alterpath.common.cacp.CommandFailedException;
import com.valtarex.alterpath.common.cacp.ConnectionFailedException;
import com.valtarex.alterpath.common.cacp.DelTransaction;
import com.valtarex.alterpath.common.cacp.MalformedResponseException;
import com.valtarex.alterpath.common.cacp.NodeAttributes;
import com.valtarex.alterpath.common.cacp.NodeNotFoundException;
import com.valtarex.alterpath.common.cacp.Path;
import com.valtarex.alterpath.common.cacp.RenameTransaction;
import com.valtarex.alterpath.common.cacp.RequestTooLongException;
import com.valtarex.alterpath.common.cacp.SetTransaction;
import com.valtarex.alterpath.common.cacp.SubmitQueue;

/**
 * This class serves as the interface to a container.
 *   
 */
public class MultiContainer {
    private CacpClient client;
    private Path container;
    private SubmitQueue submitQueue;
    private MultiContainer parentContainer;
    
    /**
     * Action codes for the MultiEntry constructor; only CREATE and EDIT have factory methods here.
     */
    static final int CREATE = 0;
    static final int EDIT = 1;
    static final int DELETE = 2;
    
    /**
     * Creates a new <code>MultiContainer</code> instance.
     * @param client
     * @param container
     */
    public MultiContainer(CacpClient client, Path container) {
        this.container = container;
        this.client = client;
        // One queue per container, shared by every entry made from it, so a submit sends the
        // changes of all those entries together.
        submitQueue = new SubmitQueue();
    }

    /**
     * Constructs a new MultiEntry contained in this container, with a name specified by <code>newName</code>.
     * 
     * @param newName
     * @return The empty MultiEntry
     */
    public MultiEntry create(String newName) {
        // Queues the ADD right away; nothing reaches the server until submit.
        return new MultiEntry(this, newName, CREATE);
    }
    
    /**
     * Returns a MultiEntry for editing the existing entry of this container named <code>name</code>.
     * 
     * @param name
     * @return The MultiEntry
     */
    public MultiEntry edit(String name) {
        // Queues nothing; the entry is treated as existing, so read and get are allowed on it.
        return new MultiEntry(this, name, EDIT);
    }
    
    /**
     * Constructs a list of the names of the MultiEntries immediately contained in this container, or throws
     * a <code>ConnectionFailedException</code> if it can't be accessed.
     * 
     * @return A list of the names of <code>this</code>'s child MultiEntries
     * @throws ConnectionFailedException
     * @throws MalformedResponseException
     * @throws RequestTooLongException
     * @throws CommandFailedException
     * @throws NodeNotFoundException
     */
    public String[] list() throws ConnectionFailedException, MalformedResponseException, RequestTooLongException, CommandFailedException, NodeNotFoundException {
        Path[] pathResult = client.list(container);
        String[] stringResult = new String[pathResult.length];
        for (int i = 0; i < pathResult.length; i++) {
            // Keeps only the first component of each listed path; for example, a returned path
            // ["port1"] becomes "port1".
            stringResult[i] = pathResult[i].toArray()[0];
        }
        return stringResult;
    }

    AddTransaction _add(String newName) {
        return submitQueue.add(container, newName);
    }

    DelTransaction _del(String nodeName) {
        return submitQueue.del(container, nodeName);
    }

    RenameTransaction _rename(String oldName, String newName) {
        Path targetNode = new Path(container);
        targetNode.appendComponent(oldName);
        return submitQueue.rename(targetNode, newName);
    }

    /**
     * Targets container, then name, then every key component; for example, container ["a"], name
     * "b" and key ["c","d"] give a/b/c/d.
     */
    SetTransaction _set(String name, Path key, String value) {
        Path target = new Path(container);
        target.appendComponent(name);
        target.append(key);
        return submitQueue.set(target, value);
    }

    /**
     * @param name
     * @return The path of the MultiEntry <code>name</code> under this container
     */
    Path getPathForEntryWithName(String name) {
        Path path = new Path(container);
        path.appendComponent(name);
        return path;
    }
    
    NodeAttributes[] attr(Path[] nodePaths) throws ConnectionFailedException, RequestTooLongException, MalformedResponseException {
        return client.attr(nodePaths);
    }
    
    String[] get(Path[] nodePaths) throws ConnectionFailedException, RequestTooLongException, MalformedResponseException {
        return client.get(nodePaths);
    }
    
    String[] help(Path[] nodePaths)
    throws
        ConnectionFailedException,
        RequestTooLongException,
        MalformedResponseException {
        return client.help(nodePaths);
    }
    
    Path[] list(Path path)
    throws
        ConnectionFailedException,
        RequestTooLongException,
        MalformedResponseException,
        CommandFailedException, NodeNotFoundException {
        return client.list(path);
    }

    void submit() throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException {
        try {
            client.submit(submitQueue);
        } finally {
            // Replaced in finally, so even a failed submit discards the queued transactions; they
            // are not resent. Transactions already returned still belong to the old queue.
            submitQueue = new SubmitQueue();
        }
    }
}
