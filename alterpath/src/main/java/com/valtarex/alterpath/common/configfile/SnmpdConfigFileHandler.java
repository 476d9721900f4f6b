/*
 * Reads and rewrites an snmpd configuration file for a unit. parse copies the file text into a
 * buffer and fills the unit's SNMPTO from it: the system name, contact, location and description,
 * the first read-only and read-write communities, and the manager addresses tied to those
 * communities. merge then adds the unit's SNMPTO to the same map under the "snmp" key. fileWriter
 * replays the buffered text, swapping in the syscontact and sysname values and replacing the first
 * communities' lines with directives generated from the SNMPTO. The calls must run in that order,
 * since fileWriter rejects a map that lacks either entry.
 */
package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.to.AbstractTransferObject;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.common.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnmpdConfigFileHandler extends AbstractDefaultConfigFileHandler {

    private static final Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * Map key under which parse stores the raw file text as a StringBuffer; fileWriter reads it
     * back by the same key.
     */
    private static final String FILE_CONTENT = "file";

    /**
     * Map key under which merge stores the SNMPTO that fileWriter uses to generate the new
     * community directives.
     */
    private static final String SNMP_OBJECT = "snmp";

    @Override
    public Map parse(InputStream inFile, AbstractTransferObject unit) throws IOException, ParseException {
        // The unit is cast without a check; a null unit skips all reading and yields a map with an
        // empty buffer, which fileWriter would later reject.
        UnitUCTO unitucto = (UnitUCTO) unit;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, Utils.getClassName() + ": parse method called");
        }

        // Every line, comments and blanks included, is appended with a newline so fileWriter can
        // reproduce the file's layout.
        StringBuffer fileContent = new StringBuffer();
        if (unitucto != null) {
            BufferedReader input = new BufferedReader(new InputStreamReader(inFile));
            try {
                SNMPTO snmp = unitucto.getSnmp();
                boolean foundTheFirstReadCommunity = false;
                boolean foundTheFirstRWCommunity = false;

                // The unit's existing SNMPTO is filled in place when present, so fields with no
                // matching line keep their earlier values, while the manager list is replaced by
                // the one built here.
                if (snmp == null) {
                    snmp = new SNMPTO();
                }
                List managers = new ArrayList();

                String line = null;
                String[] split = null;

                while ((line = input.readLine()) != null) {
                    fileContent.append(line);
                    fileContent.append("\n");

                    // Blank and comment lines are tested before trimming, so an indented '#' line
                    // is trimmed and then checked against the keywords like any other line.
                    if ((line.length() == 0) || line.startsWith("#")) continue;

                    line = line.trim();

                    if (line.startsWith("syslocation")) {
                        // The limit of 2 keeps everything after the first whitespace run as the
                        // value, e.g. "syslocation Rack 4 row B" gives "Rack 4 row B"; a keyword
                        // with no value leaves the field unchanged.
                        split = line.split("\\s++", 2);
                        if (split.length == 2) {
                            snmp.setSystemLocation(split[1]);
                        }
                    } else if (line.startsWith("syscontact")) {
                        split = line.split("\\s++", 2);
                        if (split.length == 2) {
                            snmp.setSystemContact(split[1]);
                        }
                    } else if (line.startsWith("sysdescr")) {
                        split = line.split("\\s++", 2);
                        if (split.length == 2) {
                            snmp.setSystemDescription(split[1]);
                        }
                    } else if (line.startsWith("sysname")) {
                        split = line.split("\\s++", 2);
                        if (split.length == 2) {
                            snmp.setSystemName(split[1]);
                        }
                    } else if (line.startsWith("rwcommunity")) {
                        // Splits into at most keyword, community, source and a remainder; only
                        // lines that have at least a source are used.
                        split = line.split("\\s++", 4);

                        // Only the first usable rwcommunity line sets the read-write community; a
                        // literal "" community is stored as the empty string.
                        if (!foundTheFirstRWCommunity && (split.length >= 3)) {
                            if (split[1] == null || split[1].equals("\"\"")) { // no RW community
                                snmp.setReadWriteCommunity("");
                            } else {
                                snmp.setReadWriteCommunity(split[1]); // first RW community
                            }
                            foundTheFirstRWCommunity = true;
                        }

                        if (split.length >= 3 && (snmp.getReadWriteCommunity().equals(split[1])
                            || (snmp.getReadWriteCommunity().length() == 0 && split[1].equals("\"\"")))) {
                            addManager(managers, split[2]);
                        }

                    } else if (line.startsWith("rocommunity")) {
                        split = line.split("\\s++", 4);

                        // The first usable rocommunity line sets the read community in the same
                        // way as the read-write case.
                        if (!foundTheFirstReadCommunity && (split.length >= 3)) {
                            if (split[1] == null || split[1].equals("")) { // no RO community
                                snmp.setReadCommunity("");
                            } else {
                                snmp.setReadCommunity(split[1]); // first RO community
                            }
                            foundTheFirstReadCommunity = true;
                        }

                        // Sources of rocommunity lines with that same community join the shared
                        // manager list, so a host listed under both communities appears once.
                        if (split.length >= 3 && snmp.getReadCommunity().equals(split[1])) {
                            addManager(managers, split[2]);
                        }
                    }
                }

                snmp.setManagers(managers);
                unitucto.setSnmp(snmp);
                input = null;
            } catch (Exception e) {
                // Any exception while reading or parsing, runtime ones included, is logged and
                // rethrown as a ParseException; fields already set on an existing SNMPTO stay set.
                logger.log(Level.SEVERE, "Unexpected Error message during the parse of snmpd.conf file", e);
                throw new ParseException("SNMP Parse error", e);
            } finally {
                input = null;
            }
        }

        Map map = new HashMap();
        map.put(FILE_CONTENT, fileContent);

        return map;
    }

    @Override
    public void merge(AbstractTransferObject unitucto, Map to) {
        // Stores the unit's SNMPTO, possibly null, in the map returned by parse, so fileWriter
        // receives both the old text and the new values.
        SNMPTO snmp = ((UnitUCTO) unitucto).getSnmp();
        to.put(SNMP_OBJECT, snmp);
    }

    @Override
    public void fileWriter(OutputStream out, Map parsedMap) throws IOException {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, Utils.getClassName() + ": fileWriter method called");
        }

        StringBuffer inFile = (StringBuffer) parsedMap.get(FILE_CONTENT);
        SNMPTO filledSnmpObject = (SNMPTO) parsedMap.get(SNMP_OBJECT);
        // Both map entries are required, and an empty buffer counts as missing, so a file with no
        // lines cannot be rewritten.
        if (inFile == null || inFile.length() == 0)
            throw new java.lang.IllegalArgumentException("SNMP file content is missing.");

        if (filledSnmpObject == null) throw new java.lang.IllegalArgumentException("SNMP Object is missing.");

        BufferedReader input = new BufferedReader(new StringReader(inFile.toString()));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        String line = null;

        boolean isSystemLocationMerged = false;
        boolean isSystemContactMerged = false;
        boolean isSystemDescriptionMerged = false;
        boolean isSystemNameMerged = false;
        boolean isFirstRWDirective = false;
        // Ensures the generated community block is written once: before the first community line,
        // or at the end when the file has none.
        boolean dsviewConfigurationWritten = false;

        String firstReadCommunity = null;
        String firstReadWriteCommunity = null;

        String[] split = null;
        try {
            while ((line = input.readLine()) != null) {

                // add comments and blank lines as is
                if ((line.length() == 0) || line.startsWith("#")) {
                    writer.write(line);
                    writer.write("\n");
                    continue;
                }

                line = line.trim();

                // Only the first syscontact and sysname lines are replaced. Later duplicates fall
                // through to the last branch and are copied unchanged, as are syslocation and
                // sysdescr lines.
                if (!isSystemContactMerged && line.startsWith("syscontact")) {
                    writeSystemGroup("syscontact", filledSnmpObject.getSystemContact(), line, writer);
                    isSystemContactMerged = true;
                } else if (!isSystemNameMerged && line.startsWith("sysname")) {
                    writeSystemGroup("sysname", filledSnmpObject.getSystemName(), line, writer);
                    isSystemNameMerged = true;
                } else if (line.startsWith("rwcommunity")) {
                    if (!dsviewConfigurationWritten) {
                        writeDsViewConfiguration(writer, filledSnmpObject);
                        dsviewConfigurationWritten = true;
                    }

                    if (firstReadWriteCommunity == null) {
                        split = line.split("\\s++", 4);
                        firstReadWriteCommunity = split[1];
                    }

                    if (line.indexOf(firstReadWriteCommunity) > 0) {
                        // do not write the line
                        continue;
                    }

                    writer.write(line);
                } else if (line.startsWith("rocommunity")) {
                    if (!dsviewConfigurationWritten) {
                        writeDsViewConfiguration(writer, filledSnmpObject);
                        dsviewConfigurationWritten = true;
                    }

                    // Read-only lines are handled the same way, using the first rocommunity line's
                    // community.
                    if (firstReadCommunity == null) {
                        split = line.split("\\s++", 4);
                        firstReadCommunity = split[1];
                    }

                    if (line.indexOf(firstReadCommunity) > 0) {
                        // do not write the line
                        continue;
                    }

                    writer.write(line);
                } else {
                    writer.write(line);
                }

                writer.write("\n");
            }

            // lines were not found
            if (!isSystemContactMerged) {
                writeSystemGroup("syscontact", filledSnmpObject.getSystemContact(), "", writer);
                writer.write("\n");
            }
            if (!isSystemNameMerged) {
                writeSystemGroup("sysname", filledSnmpObject.getSystemName(), "", writer);
                writer.write("\n");
            }

            // With no community lines in the file at all, the generated block goes at the end.
            if (!dsviewConfigurationWritten) {
                writeDsViewConfiguration(writer, filledSnmpObject);
            }
            writer.flush();
        } finally {
            // Closing the writer also closes the caller's output stream; close errors are ignored
            // once the flush has happened.
            try {
                writer.close();
                input.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes "key value" when a value is set, otherwise the original line so the file keeps its
     * setting; the caller adds the newline.
     */
    private void writeSystemGroup(String sysKey, String value, String defaultLine, BufferedWriter writer)
        throws IOException {
        if (value != null) {
            writer.write(sysKey);
            writer.write(" ");
            writer.write(value);
        } else {
            if (defaultLine != null && defaultLine.length() != 0) {
                writer.write(defaultLine);
            }
        }
    }

    private void addManager(List managers, String ipAndmask) {

        int maskIndex = -1;

        if (ipAndmask == null || ipAndmask.equals("default")) {
            if (!managers.contains("")) {
                managers.add(""); // default manager
            }
        } else if ((maskIndex = ipAndmask.indexOf("/")) > 0) {
            String ip = ipAndmask.substring(0, maskIndex).trim();
            if (!managers.contains(ip)) {
                managers.add(ip);
            }
        }
    }

    /**
     * Generates the community directives from the SNMPTO and writes nothing when managers and both
     * communities are absent or blank.
     */
    private void writeDsViewConfiguration(BufferedWriter writer, SNMPTO to) throws IOException {
        String readCommunity = to.getReadCommunity();
        List manager = to.getManagers();
        String writeCommunity = to.getReadWriteCommunity();

        boolean isManagerPresent = (manager != null && manager.size() != 0);
        boolean isReadCommunityPresent = (readCommunity != null && readCommunity.trim().length() != 0);
        boolean isWriteCommunityPresent = (writeCommunity != null && writeCommunity.trim().length() != 0);

        if (!isManagerPresent && !isReadCommunityPresent && !isWriteCommunityPresent) {
            return;
        }

        if (!isReadCommunityPresent && isManagerPresent) {
            readCommunity = "\"\""; // tell the box that we don't care about any community
        }
        if (!isWriteCommunityPresent && isManagerPresent) {
            writeCommunity = "\"\""; // tell the box that we don't care about any community
        }

        // when managers is empty write only one rocommunity and rwcommunity
        if (!isManagerPresent) {
            if (isReadCommunityPresent) {
                writer.write("rocommunity");
                writer.write(" ");
                writer.write(readCommunity);
                writer.write(" ");
                writer.write("default");
                writer.write("\n");
            }
            if (isWriteCommunityPresent) {
                writer.write("rwcommunity");
                writer.write(" ");
                writer.write(writeCommunity);
                writer.write(" ");
                writer.write("default");
                writer.write("\n");
            }
            return;
        }

        String aManager;
        String ipv6suffix;
        for (ListIterator it = manager.listIterator(); it.hasNext();) {
            aManager = (String) it.next();
            ipv6suffix = "";

            if (aManager == null || aManager.length() == 0) {
                aManager = "default";
            } else {
                if (IPAddressUsable.isIPv6AddressUsable(aManager)) {
                    ipv6suffix = "6";
                    aManager = aManager + "/128";
                } else {
                    aManager = aManager + "/32";
                }
            }

            if (isReadCommunityPresent) {
                writer.write("rocommunity" + ipv6suffix);
                writer.write(" ");
                writer.write(readCommunity);
                writer.write(" ");
                writer.write(aManager);
                writer.write("\n");
            }

            if (isWriteCommunityPresent) {
                writer.write("rwcommunity" + ipv6suffix);
                writer.write(" ");
                writer.write(writeCommunity);
                writer.write(" ");
                writer.write(aManager);
                writer.write("\n");
            }
        }
    }

    @Override
    public String getFileName() {
        return "/etc/snmp/snmpd.conf";
    }

    @Override
    public String getReLoadCommand() {
        // Shell line that reads the ENABLE value from the SNMP daemon script, stops the SNMP
        // service when it is NO and restarts it otherwise, then unsets its temporary variable.
        return "b1=`egrep \"^ENABLE\" /etc/daemon.d/snmpd.sh | cut -d ' ' -f1 | cut -d '=' -f2`;if [ \"x$b1\" = \"xNO\" ]; then sudo /bin/daemon.sh stop SNMP; else sudo /bin/daemon.sh restart SNMP; fi ; unset b1";
    }

}
