package com.valtarex.alterpath.common.ssh;

import java.nio.charset.StandardCharsets;

/**
 * The result of SSHSession.execute: the command's exit code and the raw bytes of its standard
 * output and error. The ISO-8859-1 strings keep every byte, so callers can decode them again in
 * another charset.
 */
public class ExecResponse
{
    private int code;
    private byte[] out;
    private byte[] err;

    public ExecResponse(int code, byte[] out, byte[] err)
    {
        this.code = code;
        this.out = out;
        this.err = err;
    }

    /**
     * The exit status of the command; 0 means success.
     */
    public int getCode()
    {
        return code;
    }

    public byte[] getOut()
    {
        return out;
    }

    public byte[] getErr()
    {
        return err;
    }

    /**
     * Standard output as ISO-8859-1 text, "" when there is none.
     */
    public String getISO8859_1OutString()
    {
        return out == null ? "" : new String(out, StandardCharsets.ISO_8859_1);
    }

    public String getISO8859_1ErrString()
    {
        return err == null ? "" : new String(err, StandardCharsets.ISO_8859_1);
    }
}
