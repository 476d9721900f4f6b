/*
 * Thrown when the server answers a request with the node-not-found response type.
 */
package com.valtarex.alterpath.common.cacp;

public class NodeNotFoundException extends CacpException {
    NodeNotFoundException(CacpTransaction transaction) {
        super("A request on a nonexistent node was reported by the CACP server.", transaction);
    }
}
