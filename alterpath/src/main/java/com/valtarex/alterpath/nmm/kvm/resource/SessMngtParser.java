package com.valtarex.alterpath.nmm.kvm.resource;

import com.valtarex.alterpath.common.exception.ApplicationException;

/**
 * The session table of "kvm w", whose first line must begin with "KVM sessions"; every later line
 * is returned as data.
 */
public class SessMngtParser extends com.valtarex.alterpath.common.utils.SessMngtParser {

    public SessMngtParser(String data, boolean useHearderPos)
            throws ApplicationException {
        super(data, useHearderPos);
    }

    /**
     * Uses header positions by default.
     */
    public SessMngtParser(String data) throws ApplicationException {
        this(data, true);
    }

    protected void checkTitle(String line) {
        // Only the input is lowercased, so any casing such as "KVM Sessions" passes, and trailing
        // text on the line is allowed. If readNextLine returned null, this call throws
        // NullPointerException instead.
        if (!line.toLowerCase().startsWith("kvm sessions"))
            throw new IllegalArgumentException(
                    "this class requires that the first line of the output string be 'KVM sessions'");
    }
}
