/*
 * Sends an ATTR command for a node path. handleResponse turns the reply's subresponses into a
 * NodeAttributes object, and getAttributes returns it after the status checks.
 */
package com.valtarex.alterpath.common.cacp;

import java.util.LinkedList;
import java.util.List;

public class AttrTransaction extends CacpTransaction {

    /**
     * Stays null when "ops" is missing or "len" is not a number; getAttributes reports that as a
     * malformed response.
     */
    NodeAttributes attributes;

    /**
     * @param path
     */
    AttrTransaction(Path path) {
        super(null, "ATTR " + path);
    }

    // Builds the node attributes from the "ops", "len" and "choices.N" subresponses.
    protected void handleResponse(CacpResponse response) {
        String ops = response.subresponseStringForSubidentifier("ops");
        if (null == ops) {
            return;
        }

        attributes = new NodeAttributes(ops);

        String len = response.subresponseStringForSubidentifier("len");
        if (null != len) {
            try {
                attributes.setLengthLimit(Integer.parseInt(len));
            } catch (NumberFormatException e) {
                // A non-numeric length discards the partly built attributes rather than returning
                // them without a limit.
                attributes = null;
                return;
            }
        }

        // Choices are read as choices.1, choices.2 and so on until the first missing number. With
        // choices.1, choices.2 and choices.4 present, only two choices are kept. Without
        // choices.1, setChoices is never called.
        String choice = response.subresponseStringForSubidentifier("choices.1");
        if (null != choice) {
            List choices = new LinkedList();

            int i = 1;
            while (null != choice) {
                choices.add(choice);
                ++i;
                choice = response.subresponseStringForSubidentifier("choices." + i);
            }
            attributes.setChoices((String[]) choices.toArray(new String[0]));
        }
    }// end handleResponse

    /**
     * Waits for the response, then checks for a missing node and general failure, before treating
     * absent attributes as malformed.
     */
    public NodeAttributes getAttributes() throws NodeNotFoundException, MalformedResponseException, CommandFailedException {
        needResponse();
        checkNodeNotFound();
        checkCompletion();
        if (null == attributes) {
            throw new MalformedResponseException(this);
        }
        return attributes;
    }
}
