/*
 * Thrown when the server answers a request with the node-exists response type.
 */
package com.valtarex.alterpath.common.cacp;

public class NodeExistsException extends CacpException {
    NodeExistsException(CacpTransaction transaction) {
        super("A request to add an already-existing node was reported by the CACP server.", transaction);
    }
}
