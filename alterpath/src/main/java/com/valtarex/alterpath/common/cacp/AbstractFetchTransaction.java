/*
 * Base for transactions that fetch one string value. handleResponse stores subresponse "1", and
 * stringValue returns it after the status checks.
 */
package com.valtarex.alterpath.common.cacp;

abstract class AbstractFetchTransaction extends CacpTransaction {

    private String stringValue;

    protected AbstractFetchTransaction(String command) {
        super(null, command);
    }

    /**
     * Waits for the response, then checks for a missing node, then for general failure. Only after
     * both pass is an absent value reported as malformed.
     */
    public String stringValue() throws NodeNotFoundException, MalformedResponseException, CommandFailedException {
        needResponse();

        checkNodeNotFound();
        checkCompletion();

        if (null == stringValue) {
            throw new MalformedResponseException(this);
        }

        return stringValue;
    }

    // The fetched value is carried in subresponse "1".
    protected void handleResponse(CacpResponse response) {
        stringValue = response.subresponseStringForSubidentifier("1");

    }
}
