/*
 * Represents one named entry under a MultiContainer and routes its changes through that
 * container's shared SubmitQueue. The constructor queues an ADD for CREATE or a DEL for DELETE,
 * and queues nothing for EDIT. The set, rename and delete methods add further transactions to the
 * same queue, and submit sends the whole queue, including changes made through other entries of
 * the container. The read method loads values with LIST, ATTR and GET calls, and get works only
 * after read has succeeded on an entry built with EDIT.
 */
package com.valtarex.alterpath.common.cacp.multi;

import com.valtarex.alterpath.common.cacp.CacpException;
import com.valtarex.alterpath.common.cacp.CacpTransaction;
import com.valtarex.alterpath.common.cacp.CommandFailedException;
import com.valtarex.alterpath.common.cacp.ConnectionFailedException;
import com.valtarex.alterpath.common.cacp.DelTransaction;
import com.valtarex.alterpath.common.cacp.MalformedResponseException;
import com.valtarex.alterpath.common.cacp.NodeAttributes;
import com.valtarex.alterpath.common.cacp.Path;
import com.valtarex.alterpath.common.cacp.RenameTransaction;
import com.valtarex.alterpath.common.cacp.RequestTooLongException;
import com.valtarex.alterpath.common.cacp.SetTransaction;

import java.util.LinkedList;
import java.util.List;

public class MultiEntry {
    private String name;
    private Path[] node;
    private String[] value;
    private boolean extant;
    private MultiContainer container;
    private CacpTransaction mainCommand;
    
    /**
     * The ADD or DEL queued here is kept in mainCommand so that later rename and delete calls
     * refuse to queue a second one; extant is false for both, so get always throws on such
     * entries.
     */
    MultiEntry(MultiContainer parentContainer, String name, int action) {
        this.container = parentContainer;
        this.name = name;
        mainCommand = null;
        switch (action) {
        case MultiContainer.CREATE:
            mainCommand = container._add(name);
            extant = false;
            break;
        case MultiContainer.EDIT:
            extant = true;
            break;
        case MultiContainer.DELETE:
            mainCommand = container._del(name);
            extant = false;
            break;
        default:
            throw new IllegalArgumentException("Unrecognized \"action\" for MultiContainer construction.");
        }
    }

    /**
     * The target path is container, then this entry's name, then key; nothing changes on the
     * server until submit.
     */
    public SetTransaction set(Path key, String value) {
        return container._set(name, key, value);
    }

    public SetTransaction set(String key, String value) {
        return set(new Path(new String[] { key }), value);
    }

    /**
     * 
     * @param key 
     * @return The value of the node, if the node is present as a result of a previous call to <code>read</code>, <code>null</code> otherwise
     */
    public String get(Path key) {
        // nodeIndex throws IllegalStateException when the entry is not extant or read has not
        // filled node, and returns -1 for keys that are not get-able.
        int index = nodeIndex(key);
        if (index < 0) {
            return null;
        }
        // Index i of value belongs to node[i], because read filters both lists in the same loop.
        return value[nodeIndex(key)];
    }

    public String get(String key) {
        return get(new Path(new String[]{key}));
    }

    /**
     * The local name changes at once, so a later set on this object targets the new name even
     * before the rename is submitted.
     */
    public RenameTransaction rename(String newName) {
        if (null != mainCommand) {
            throw new RuntimeException("Can't RENAME a node that's just been ADDed or RENAMEd");
        }
        String oldName = name;
        name = newName;
        return container._rename(oldName, newName);
    }
    
    /**
     * Submits the changes queued on the containing MultiContainer.
     * @throws ConnectionFailedException 
     * @throws CommandFailedException 
     * @throws MalformedResponseException 
     * @throws RequestTooLongException 
     */
    public void submit()
    throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException {
        // The container replaces its queue even when submission throws, so queued transactions are
        // not sent again.
        container.submit();
    }

    public void read() throws ConnectionFailedException {
        Path targetPath = container.getPathForEntryWithName(name);
        try {
            // Connection failures are thrown; other failures are printed and node is cleared, so a
            // later get throws IllegalStateException.
            node = container.list(targetPath);
        } catch (Exception e) {
            e.printStackTrace();
            node = null;
            if (e instanceof ConnectionFailedException) {
                throw (ConnectionFailedException) e;
            }
            return;
        }
        // Joins targetPath with each child path returned by LIST, giving full paths for the ATTR
        // and GET requests.
        Path[] subNodes = Path.prependPath(targetPath, node);
        NodeAttributes[] attributes = null;
        
        try {
            attributes = container.attr(subNodes);
        } catch (Exception e) {
            node = null;
            e.printStackTrace();
            if (e instanceof ConnectionFailedException) {
                throw (ConnectionFailedException) e;
            }
            return;
        }
        
        int getAble = 0;
        List getAbleNodes = new LinkedList();
        List getAbleNames = new LinkedList();
        // Children with a null attribute, or whose attributes do not allow get, are dropped;
        // attributes is indexed like subNodes.
        for (int i = 0; i < subNodes.length; i++) {
            if (null != attributes[i]) {
                if (attributes[i].canGet()) {
                    getAbleNodes.add(subNodes[i]);
                    getAbleNames.add(node[i]);
                }
            }
        }

        subNodes = (Path[]) getAbleNodes.toArray(new Path[0]);
        // value is indexed like the get-able nodes only, so node keeps just those.
        node = (Path[]) getAbleNames.toArray(new Path[0]);
        try {
            // If GET fails, node and value are both cleared, so the entry is left unread rather
            // than half-filled.
            value = container.get(subNodes);
        } catch (Exception e) {
            node = null;
            value = null;
            e.printStackTrace();
            if (e instanceof ConnectionFailedException) {
                throw (ConnectionFailedException) e;
            }
            return;
        }
    }
    
    /**
     * Reads the entry again on every call and returns null for any name that is not get-able; if
     * read fails without a connection error, get throws IllegalStateException.
     */
    String[] quickGet(String[] names)  throws ConnectionFailedException,CacpException{
    	read();
    	String[] retval=new String[names.length];
    	for(int i=0;i<names.length;i++)
    		retval[i]=get(names[i]);
    	return retval;
    }

    private int nodeIndex(Path p) {
        if (!extant) {
            throw new IllegalStateException("An attempt was made to get the value from a MultiContainer which doesn't yet exist (\"" + this + "\".");
        }
        if (null == node) {
            throw new IllegalStateException("An attempt was made to get the value from a MultiContainer without calling \"read\".");
        }
        for (int i = 0; i < node.length; i++) {
            // Keys are matched with Path.equals against the relative child paths kept by read.
            if (node[i].equals(p)) {
                return i;
            }
        }
        return -1;
    }

    public DelTransaction delete() {
        // Applies only while no ADD or DEL is already queued for this entry; recording the DEL
        // makes a second delete or rename throw.
        if (null != mainCommand) {
            throw new RuntimeException("Can't DELETE a node that's just been ADDed or RENAMEd");
        }
        DelTransaction t = container._del(name);
        mainCommand = t;
        return t;
    }

    /**
     * Returns null for an EDIT entry that has not been deleted.
     */
    public CacpTransaction getMainCommand() {
        return mainCommand;
    }
    
    public String getName() {
        return name;
    }
}
