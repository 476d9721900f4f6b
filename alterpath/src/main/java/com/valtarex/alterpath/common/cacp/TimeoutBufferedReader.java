package com.valtarex.alterpath.common.cacp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A drop-in replacement for <code>BufferedReader</code> that
 * times out after a certain number of milliseconds. (Currently set at
 * two minutes).
 * <p>
 * This class is a convenience, since CACP moves line-at-a-time 
 * from clients and servers, so we can spare ourselves some trouble
 * by only supporting the <code>readLine</code> method.
 * 
 */
class TimeoutBufferedReader {
    
    BufferedReader br = null;
    
    /**
     * Overwritten at each readLine, so the thread interrupted is the one currently calling readLine, not
     * the one that created this object.
     */
    Thread mainThread = Thread.currentThread();
    
    TimeoutBufferedReader(BufferedReader br) {
        this.br = br;
    }

    TimeoutBufferedReader(Reader r) {
        this(new BufferedReader(r));
    }

        /**
         * Reads a line, timing out after two minutes if
         * no reply is received.
         * @return A line read from the associated Reader
         * @throws IOException
         * @throws InterruptedException If the read times out
         */
    String readLine() throws IOException, InterruptedException {
        mainThread = Thread.currentThread();
        Thread timeoutThread = null;
        String result = null;
        try {
            // A new watchdog thread runs for each line. If it sleeps the full 120000 ms (two
            // minutes) without being interrupted, it interrupts the reading thread.
            timeoutThread = new Thread("CacpReader timeout thread") {
                public void run() {
                    try {
                        sleep(120000L);
                    }
                    catch (InterruptedException e) {return;}
                    mainThread.interrupt();
                }
            };
            timeoutThread.start();
            // The line is read on a separate thread so that the interrupt above ends the wait
            // even when the underlying read blocks and ignores interrupts.
            final String[] line = new String[1];
            final IOException[] failure = new IOException[1];
            Thread readerThread = new Thread("CacpReader read thread") {
                public void run() {
                    try {
                        line[0] = br.readLine();
                    }
                    catch (IOException e) {failure[0] = e;}
                }
            };
            readerThread.setDaemon(true);
            readerThread.start();
            readerThread.join();
            if (null != failure[0])
                throw failure[0];
            result = line[0];
        }
        finally {
            // Runs whether the read returned or threw, so the watchdog is stopped after every
            // read.
            if (null != timeoutThread)
                timeoutThread.interrupt();
        }
        
        return result;
    }
}
