package com.valtarex.alterpath.common.utils;

import com.valtarex.alterpath.common.exception.ApplicationException;

import java.util.LinkedList;
import java.util.List;

/**
 * Parses a session table: a title line, a header line, then one line per session, each returned
 * as data. The ACS "sess_mngt" output and the KVM "kvm w" output have this shape;
 * nmm.kvm.resource.SessMngtParser also requires the KVM title.
 */
public class SessMngtParser extends TableParser {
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
        checkTitle(line);

        // Never returns false; a bad first line is reported only by an exception of checkTitle.
        return true; // everything was ok
    }

    /**
     * Called with the title line, before the header is read; any title passes here.
     */
    protected void checkTitle(String line) {
    }

}
