/*
 * Runs a program on the CACP server through an EXEC request, optionally sending stdin lines as
 * section "1" of the request data. Nothing is decoded when the response arrives. getExecResponse()
 * first confirms that the transaction completed and succeeded. It then pulls stdout from
 * subresponse "1", stderr from "2" and the exit code from "exit" into an ExecResponse.
 */
package com.valtarex.alterpath.common.cacp;

import java.util.List;

public class ExecTransaction extends CacpTransaction {
    
    private static class CacpExecRequestStdin extends RequestData {
        CacpExecRequestStdin(List stdin) {
            addSection("1", stdin);
        }
    };
    
    /**
     * A null stdin list means no request data at all, so only the EXEC command line goes out.
     */
    ExecTransaction(String path, List stdin) {
        super((null != stdin) ? new CacpExecRequestStdin(stdin) : null,
              "EXEC "+path);
    }

    protected void handleResponse(CacpResponse response) {
    }

    /**
     * A missing stream yields an empty array rather than null, so ExecResponse callers get a
     * zero-length array for a silent program.
     */
    private String[] getStream(String id) throws MalformedResponseException {
        String[] retval = getResponse().subresponseArrayForSubidentifier(id);
        if (null == retval)
            return new String[0];
        else
            return retval;
    }

    /**
     * Read the stdout output from a program.
     */
    private String[] getStdout() throws MalformedResponseException {
        return getStream("1");
    }

    /**
     * Read the stderr output from a program.
     */
    private String[] getStderr() throws MalformedResponseException {
        return getStream("2");
    }

    /**
     * Read the exit code for a program.
     */
    private int getReturnCode() throws MalformedResponseException {
        String returnCodeResult;
        returnCodeResult = getResponse().subresponseStringForSubidentifier("exit");
        if (null == returnCodeResult)
            throw new MalformedResponseException("Exit code not present", this);
        int returnCode = 256; // "invalid", out-of-band value.
        try {
            returnCode = Integer.parseInt(returnCodeResult);
        } catch (NumberFormatException e) {
            // A non-numeric exit code such as "abc" is reported as a malformed response instead of
            // letting NumberFormatException escape.
            throw new MalformedResponseException("Exit code \""+
                                                 returnCodeResult+
                                                 "\" not parseable",
                                                 this);
        }
        return returnCode;
    }
    
    /**
     * Sanity-check the output from an \EXEC\ transaction.
     */
    public ExecResponse getExecResponse()
        throws MalformedResponseException, CommandFailedException
    {
        needResponse();
        checkCompletion();
        // checkCompletion runs before the streams are read, so a failed command throws
        // CommandFailedException and no subresponse is parsed.
        return new ExecResponse(getStdout(), getStderr(), getReturnCode());
    }
}
