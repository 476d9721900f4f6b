/*
 * Feeds one fixed session listing with two rows through SessMngtParser in both modes.
 * processLinesByName hands each row over as Properties keyed by header name. processLines hands it
 * over as an array cut at the header's column positions. A listing with a different header must
 * make the constructor throw IllegalArgumentException.
 */
package com.valtarex.alterpath.nmm.kvm.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.utils.TableParser;

/**
 * The "kvm w" session table, read as KvmUnitDAO.getActivePorts reads it.
 */
public class SessMngtParserTest {

    /**
     * The first line is a title and the second the header. The second row separates its last
     * column with a tab, which the position-based test relies on.
     */
    private static final String KVM_W =
            "KVM sessions\n"
            + "User     FROM           TO      Mode\n"
            + "admin    192.0.2.10     srv1    RW\n"
            + "john     local          srv2\tRO\n";

    @Test
    public void readsColumnsByNameWithoutHeaderPositions() throws Exception {
        final List targets = new ArrayList();
        // Built with false and read by name, the parser yields the rows in listing order, with the
        // title and header excluded.
        new SessMngtParser(KVM_W, false).processLinesByName(new TableParser.LineProcessorByName() {
            public void processLine(Properties columns) {
                targets.add(columns.getProperty("TO") + "/" + columns.getProperty("Mode"));
            }
        });
        assertEquals(List.of("srv1/RW", "srv2/RO"), targets);
    }

    @Test
    public void cutsColumnsAtHeaderPositions() throws Exception {
        final List rows = new ArrayList();
        new SessMngtParser(KVM_W).processLines(new TableParser.LineProcessor() {
            public void processLine(String[] columns) {
                rows.add(columns);
            }
        });
        assertEquals(2, rows.size());
        assertArrayEquals(new String[] {"admin", "192.0.2.10", "srv1", "RW"}, (String[]) rows.get(0));
        // the tab is expanded, so the last column still lines up with its header
        assertArrayEquals(new String[] {"john", "local", "srv2", "RO"}, (String[]) rows.get(1));
    }

    @Test
    public void refusesATableThatIsNotTheKvmSessions() {
        assertThrows(IllegalArgumentException.class,
                () -> new SessMngtParser("USER DEVICE\nroot ttyS1\n"));
    }
}
