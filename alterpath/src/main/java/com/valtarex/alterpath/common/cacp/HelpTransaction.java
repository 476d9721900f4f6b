package com.valtarex.alterpath.common.cacp;

/**
 * Fetches the help text associated with a node.
 */
public class HelpTransaction extends AbstractFetchTransaction {
    HelpTransaction(Path path) {
        // Built the same way as GET, with the HELP keyword.
        super("HELP "+path);
    }
}
