package com.valtarex.alterpath.nmm.kvm.resource;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.TableParser;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Parses a table whose first line must begin with "KVM sessions"; every later line is returned as
 * data.
 */
public class SessMngtParser extends TableParser {
    public static Logger logger;

    static {
        logger = LoggerUtil.getLogger();
    }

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

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.alterpath.common.utils.TableParser#readDataLines()
     */
    protected List readDataLines() {
        // Keeps the lines in input order and stops at the first null from readNextLine.
        List list = new LinkedList();
        String line;
        while ((line = readNextLine()) != null) {
            list.add(line);
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.alterpath.common.utils.TableParser#initPreHeaderData()
     */
    protected boolean initPreHeaderData() {

        String line = readNextLine();
        // Only the input is lowercased, so any casing such as "KVM Sessions" passes, and trailing
        // text on the line is allowed. If readNextLine returns null here, this call throws
        // NullPointerException instead.
        if (!line.toLowerCase().startsWith("kvm sessions"))
            throw new IllegalArgumentException(
                    "this class requires that the first line of the output string be 'KVM sessions'");

        // Never returns false; a bad first line is reported only by the exception above.
        return true; // everything was ok
    }

}
