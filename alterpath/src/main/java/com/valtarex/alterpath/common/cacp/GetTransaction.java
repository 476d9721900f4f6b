/*
 * Fetches a node's value by sending GET followed by the encoded path.
 */
package com.valtarex.alterpath.common.cacp;

public class GetTransaction extends AbstractFetchTransaction {
    GetTransaction(Path path) {
        super("GET "+path);
    }
}
