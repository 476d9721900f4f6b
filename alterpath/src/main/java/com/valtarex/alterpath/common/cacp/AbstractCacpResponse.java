/*
 * Holds one CACP response line, split into a status code and optional text, together with the ID
 * of the response. The constructor parses the line once and the accessors expose the parts.
 * getResponseType maps the code and text onto the RESPONSE_* constants by testing for OK, then
 * BAD, then known phrases in the text. toString renders the parts back as "id code text" plus a
 * newline.
 */
package com.valtarex.alterpath.common.cacp;

abstract class AbstractCacpResponse {

    private String responseCode; // code

    private String responseText; // description / text

    private String responseID;

    private boolean ok;

    static final int RESPONSE_ERROR = -1; // invalid response

    /**
     * These values are what getResponseType returns; each error kind is recognised from the
     * response text.
     */
    static final int RESPONSE_OK = 0;

    static final int RESPONSE_BAD = 1;

    static final int RESPONSE_SANITY_CHECK_FAILED = 2;

    static final int RESPONSE_NODE_NOT_FOUND = 3;

    static final int RESPONSE_NODE_EXISTS = 4;

    // Parses the response line into its code and optional text.
    AbstractCacpResponse(String responseID, String responseLine) {
        // find the first space
        int index = responseLine.indexOf(' ');
        // Only the first space splits the line, so the text keeps any later spaces: "NO File
        // exists" gives code "NO" and text "File exists".
        if (index < 0) {
            // there was only one word in the line, it's the status
            responseCode = responseLine;
            responseText = null;
        } else {
            responseCode = responseLine.substring(0, index);
            responseText = responseLine.substring(index + 1);
        }
        // Success requires the code to equal "OK" exactly, including case.
        ok = responseCode.equals("OK");
        this.responseID = responseID;
    }

    /**
     * @return a String representation of the object.
     */
    public String toString() {
        // A null ID is rendered as the literal word "id".
        if (null != responseID) {
            return toStringWithId(responseID);
        }

        return toStringWithId("id");
    }

    /**
     * @param responseID
     * @return a String representation of this object
     */
    public String toStringWithId(String responseID) {
        if (null != responseText) {
            return responseID + " " + responseCode + " " + responseText + "\n";
        } else {
            return responseID + " " + responseCode + "\n";
        }
    }

    String responseID() {
        return responseID;
    }

    String responseCode() {
        return responseCode;
    }

    String responseText() {
        return responseText;
    }

    boolean OK() {
        return ok;
    }

    /**
     * The order of tests matters. OK wins first, then BAD. A response with no text is
     * RESPONSE_ERROR before any phrase search, which needs non-null text. Example: "NO No such
     * file or directory" gives RESPONSE_NODE_NOT_FOUND. Text matching no known phrase gives
     * RESPONSE_ERROR.
     */
    int getResponseType() {

        if (ok) {
            return RESPONSE_OK;
        }

        if (responseCode.equals("BAD")) {
            return RESPONSE_BAD;
        }
        if (null == responseText) {
            return RESPONSE_ERROR;
        }
        if (responseText.indexOf("sanity check failed") >= 0) {
            return RESPONSE_SANITY_CHECK_FAILED;
        }
        if (responseText.indexOf("No such file or directory") >= 0) {
            return RESPONSE_NODE_NOT_FOUND;
        }
        if (responseText.indexOf("File exists") >= 0) {
            return RESPONSE_NODE_EXISTS;
        }
        return RESPONSE_ERROR;
    }

}
