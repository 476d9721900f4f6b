/*
 * Bundles the three streams of a started remote command: its output and error are read from, and
 * its input is written to.
 */
package com.valtarex.alterpath.common.ssh;

import java.io.InputStream;
import java.io.OutputStream;

public class ExecStreams
{
    private InputStream out;
    private InputStream err;
    private OutputStream in;

    /**
     * Package-private, so only classes in this package create instances.
     */
    ExecStreams(InputStream out, InputStream err, OutputStream in)
    {
        this.out = out;
        this.err = err;
        this.in = in;
    }
    
    public InputStream getOut()
    {
        return out;
    }

    public InputStream getErr()
    {
        return err;
    }

    public OutputStream getIn()
    {
        return in;
    }   
}
