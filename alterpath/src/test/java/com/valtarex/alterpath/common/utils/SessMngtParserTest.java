/*
 * Feeds a sess_mngt table through SessMngtParser and collects each row handed to the LineProcessor
 * callback. The title line and the header line produce no row. The single data line comes out
 * split on runs of blanks into seven columns, with the port kept on the From address.
 */
package com.valtarex.alterpath.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The ACS "sess_mngt" table, read as SessionDAO reads it: its title is not the KVM one.
 */
public class SessMngtParserTest {

    @Test
    public void readsTheSessionTableUnderAnyTitle() throws Exception {
        String table = "Active sessions\n"
                + "User   Device From              Duration Type  Mode Pid\n"
                + "admin  ttyS3  192.0.2.10:51234  0:05:12  ssh   RW   812\n";
        final List rows = new ArrayList();
        new SessMngtParser(table).processLines(new TableParser.LineProcessor() {
            public void processLine(String[] columns) {
                rows.add(columns);
            }
        });
        assertEquals(1, rows.size());
        assertArrayEquals(new String[] { "admin", "ttyS3", "192.0.2.10:51234", "0:05:12", "ssh", "RW", "812" },
                (String[]) rows.get(0));
    }
}
