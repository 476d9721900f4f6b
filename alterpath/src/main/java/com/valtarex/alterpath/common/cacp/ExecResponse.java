package com.valtarex.alterpath.common.cacp;

public class ExecResponse {
    private String[] stdout;
    private String[] stderr;
    /**
     * Parsed from the "exit" subresponse by ExecTransaction.
     */
    private int returnCode;

    /**
     * The arrays are stored as given, and the getters return those same arrays.
     */
    ExecResponse(String[] stdout, String[] stderr, int returnCode) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.returnCode = returnCode;
    }

    /**
     * Data sent by the program to stdout.
     * @return a list of strings, one per line
     */
    public String[] getStdout() {
        return stdout;
    }

    /**
     * Data sent by the program to stderr.
     * @return a list of strings, one per line
     */
    public String[] getStderr() {
        return stderr;
    }

    /**
     * The exit code from the program that was run.
     * @return the exit code
     */
    public int getReturnCode() {
        return returnCode;
    }
}
