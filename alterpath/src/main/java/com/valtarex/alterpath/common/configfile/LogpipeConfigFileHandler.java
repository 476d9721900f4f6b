/*
 * Reads the logpipe configuration text into a StringBuffer and, when a unit is given, also pulls
 * the global interval, the DLS max size and the tunnel settings into a DLSCommunicationTO attached
 * to that unit. The buffer is returned in a map under FILE_CONTENT_KEY. merge then edits known
 * lines of that same buffer in place from the unit's configuration, and fileWriter writes the
 * edited buffer out. The expected order is parse, then merge, then fileWriter, all sharing one
 * map.
 */
package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.to.AbstractTransferObject;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.dls.DLSCommunicationTO;
import com.valtarex.alterpath.common.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogpipeConfigFileHandler extends AbstractDefaultConfigFileHandler {

    private static final Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * Map key for the whole file text, shared by parse, merge and fileWriter; its value equals the
     * path returned by getFileName.
     */
    private static final String FILE_CONTENT_KEY = "/etc/logpipe/logpipe.conf";

    /**
     * Fallback local tunnel port that merge sets before reading the port from the existing
     * tunnel_cmd line; it stays in place if that read fails.
     */
    private static final int DEFAULT_UNIT_LOCAL_PORT = 4524;

    /**
     * The whole group is optional, so an empty string matches; the first character cannot be a
     * hyphen, and later characters may be.
     */
    private static final String TUNNEL_USER_PATTERN = "([A-Za-z0-9._][A-Za-z0-9._-]*)?";

    /**
     * Also admits colon, square brackets and percent, so bracketed addresses with a zone suffix
     * pass; as with the user pattern, empty matches and a leading hyphen does not.
     */
    private static final String TUNNEL_HOST_PATTERN = "([A-Za-z0-9_.:\\[\\]%][A-Za-z0-9_.:\\[\\]%-]*)?";

    /**
     * parse the logpipe.conf to create DLSCommunication Transfer object
     *
     * @return map holding the whole file content under the file content key
     */
    @Override
    public Map parse(InputStream inFile, AbstractTransferObject unit) throws IOException,
            ParseException {
        // The cast sits outside the try block, so a non-UnitUCTO argument fails with
        // ClassCastException rather than ParseException.
        UnitUCTO unitucto = (UnitUCTO) unit;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, Utils.getClassName() + ": parse method called");
        }

        StringBuffer buffer = new StringBuffer();
        BufferedReader input = new BufferedReader(new InputStreamReader(inFile));
        try {
            if (unitucto != null) {
                DLSCommunicationTO dlsConfig = new DLSCommunicationTO();
                String line = null;
                boolean isGlobalSection = false;
                boolean isPipeSection = false;
                boolean dlsSection = false;
                boolean tunnelSection = true;
                boolean done = false;
                while ((line = input.readLine()) != null) {

                    // Every line is appended before any filtering, including blank lines and lines
                    // after done, so the buffer always holds the complete file for merge to edit.
                    buffer.append(line);
                    buffer.append("\n");

                    line = line.trim();
                    // Once max_buf has been read, done is set and the remaining lines are only
                    // copied into the buffer, not parsed.
                    if (line.length() == 0 || done) {
                        continue;
                    }
                    // Whitespace is stripped before comparing, so "global {" and "global{" both
                    // open the section.
                    if (!isGlobalSection && "global{".equals(line.replaceAll("\\s++", ""))) {
                        isGlobalSection = true;
                    }
                    else if (isGlobalSection && line.startsWith("interval")) {
                        long value = getValue(line);
                        dlsConfig.setInterval((int) value);
                    }
                    else if (isGlobalSection && line.equals("}")) {
                        isGlobalSection = false;
                    }
                    else if (!isPipeSection && "pipe{".equals(line.replaceAll("\\s++", ""))) {
                        isPipeSection = true;
                    }
                    else if (isPipeSection && "dls{".equals(line.replaceAll("\\s++", ""))) {
                        dlsSection = true;
                    }
                    else if (isPipeSection && dlsSection && line.startsWith("max_size")) {
                        // getValue returns 0 for a value that is not a plain digit string, so a
                        // malformed max_size is stored as 0 rather than failing.
                        long value = getValue(line);
                        dlsConfig.setMax_size(value);
                        String[] split = line.split(":");
                    }
                    else if (isPipeSection && dlsSection && line.equals("}")) {
                        dlsSection = false;
                    }
                    else if (isPipeSection && "tunnel{".equals(line.replaceAll("\\s++", ""))) {
                        tunnelSection = true;
                    }
                    else if (isPipeSection && tunnelSection && line.startsWith("tunnel_cmd")) {
                        // The limit of 2 splits only at the first colon, keeping the host:port
                        // colons of the command intact in cmd[1].
                        String[] cmd = line.split(":", 2);
                        if (cmd.length == 2) {
                            int indexSshdPort = cmd[1].indexOf("-p");
                            int index = cmd[1].indexOf("-L");
                            if (indexSshdPort > 0 && index > 0) {
                                String remoteSSHDPort = cmd[1].substring(indexSshdPort + 2, index).trim();
                                dlsConfig.setRemoteServerSSHDport(Integer.parseInt(remoteSSHDPort));
                            }
                            if (index > 0) {
                                cmd[1] = cmd[1].substring(index + 2);
                                String[] portpart = cmd[1].split(":");
                                if (portpart != null && portpart.length > 0) {
                                    dlsConfig.setUnitLocalPort(Integer.parseInt(portpart[0].trim()));

                                }
                                // Only exactly three colon-separated parts set the syslog port, so
                                // a forwarding target containing extra colons leaves it unset. The
                                // third part is cut at its first space, giving "514"; if no space
                                // follows, substring throws and the parse ends with
                                // ParseException.
                                if (portpart != null && portpart.length == 3) {
                                    portpart[2] = portpart[2].substring(0, portpart[2].indexOf(" "));
                                    dlsConfig.setRemoteServerSyslogPort(Integer.parseInt(portpart[2].trim()));
                                }
                            }
                            // Everything after the first "@" in the remaining command, to the end
                            // of the line, is taken as the syslog server address, "h" in the
                            // example.
                            if ((index = cmd[1].indexOf("@")) > 0) {
                                dlsConfig.setSyslogServerIP(cmd[1].substring(index + 1));
                            }
                        }

                    }
                    else if (isPipeSection && tunnelSection && line.startsWith("tunnel_timeout")) {
                        long value = getValue(line);
                        dlsConfig.setTunnelTimeout(value);
                    }
                    else if (isPipeSection && tunnelSection && line.startsWith("tunnel_threshold")) {
                        long value = getValue(line);
                        dlsConfig.setTunnelThreshold(value);
                    }
                    else if (isPipeSection && tunnelSection && line.startsWith("alert_low")) {
                        long value = getValue(line);
                        dlsConfig.setLowBufferfulAlert(value);
                    }
                    else if (isPipeSection && tunnelSection && line.startsWith("alert_med")) {
                        long value = getValue(line);
                        dlsConfig.setMedBufferfulAlert(value);
                    }
                    else if (isPipeSection && tunnelSection && line.startsWith("max_buf")) {
                        long value = getValue(line);
                        dlsConfig.setMaxBufferSize(value);
                        done = true;
                    }
                }
                unitucto.setDlsCommConfiguration(dlsConfig);
            }
            else {
                String line = null;
                while ((line = input.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }
            }
        }
        catch (IOException exp) {
            logger.log(Level.SEVERE, "reading logpipe file error", exp);
            throw exp;
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Unknown parse exception", exp);
            throw new ParseException("Unknown parse exception");
        }
        finally {
            try {
                // Closing the reader also closes the caller's input stream.
                input.close();
            }
            catch (IOException exp) {
                logger.log(Level.SEVERE, "I/O close error ", exp);
            }
        }
        // The map is returned even when no unit was given, so merge and fileWriter can work on the
        // raw text.
        Map map = new HashMap();
        map.put(LogpipeConfigFileHandler.FILE_CONTENT_KEY, buffer);
        return map;
    }

    /**
     * Merge the unit's DLSCommunicationTO data into the parsed file content.
     *
     * @param parsedMap
     *            The parsed map used as a original file.
     * @param unitucto
     *            The unit whose DLSCommunicationTO object is used as new data
     */
    @Override
    public void merge(AbstractTransferObject unitucto, Map parsedMap) {
        // Requires the map produced by parse; the buffer is edited in place, so the caller's map
        // holds the merged text afterwards.
        StringBuffer inFile = (StringBuffer) parsedMap.get(LogpipeConfigFileHandler.FILE_CONTENT_KEY);
        if (inFile != null) {
            int startIndex;
            UnitUCTO unit = (UnitUCTO) unitucto;
            DLSCommunicationTO configuration = unit.getDlsCommConfiguration();
            if (configuration != null) {
                // Each key is searched from where the previous one was found, so keys are expected
                // in file order. If "interval" is absent, startIndex becomes -1, which indexOf
                // treats as 0. Each replacement runs from the key to the next newline, leaving the
                // newline itself in place.
                if ((startIndex = inFile.indexOf("interval")) > 0 && configuration.getInterval() > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    inFile.replace(startIndex, lineIndex, "interval: " + configuration.getInterval());
                }
                // If the pipe count is not positive, startIndex keeps its previous value and the
                // tunnel_cmd search continues from there.
                if (configuration.getMaximumPipeCount() > 0 && (startIndex = inFile.indexOf("count", startIndex)) > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    inFile.replace(startIndex, lineIndex, "count: " + configuration.getMaximumPipeCount());
                }
                if ((startIndex = inFile.indexOf("tunnel_cmd", startIndex)) > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    if (configuration.getUnitLocalPort() <= 0) {
                        configuration.setUnitLocalPort(LogpipeConfigFileHandler.DEFAULT_UNIT_LOCAL_PORT);
                        String cmd = inFile.substring(startIndex, lineIndex);
                        cmd = cmd.substring(cmd.indexOf("-L") + 2);
                        String localPort = cmd.substring(0, cmd.indexOf(":")).trim();
                        try {
                            configuration.setUnitLocalPort(Integer.parseInt(localPort));
                        }
                        catch (Exception exp) {
                            logger.log(Level.WARNING, "unable to get the unit local port line " + cmd, exp);
                        }
                    }
                    // A value that fails its pattern throws IllegalArgumentException before the
                    // line is rebuilt, but the interval and count edits already made stay in the
                    // buffer; null values are not checked and are written as "null".
                    checkTunnelArgument("unit address", unit.getAddress(), TUNNEL_HOST_PATTERN);
                    checkTunnelArgument("DLS user name", configuration.getDlsUserName(), TUNNEL_USER_PATTERN);
                    checkTunnelArgument("syslog server address", configuration.getSyslogServerIP(), TUNNEL_HOST_PATTERN);
                    String tunnel_cmd = "tunnel_cmd: " + BaseDAO.getCommand("LOGPIPE_TUNNEL_CMD")
                            + " -N -p "
                            + configuration.getRemoteServerSSHDport()
                            + " -L "
                            + configuration.getUnitLocalPort()
                            + ":127.0.0.1:"
                            + configuration.getRemoteServerSyslogPort()
                            + " -i /etc/CA/ssh_appliance_key -b "
                            + unit.getAddress()
                            + " "
                            + configuration.getDlsUserName()
                            + "@"
                            + configuration.getSyslogServerIP();
                    inFile.replace(startIndex, lineIndex, tunnel_cmd);
                }
                if ((startIndex = inFile.indexOf("tunnel_timeout", startIndex)) > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    inFile.replace(startIndex, lineIndex, "tunnel_timeout: " + configuration.getTunnelTimeout());
                }
                if ((startIndex = inFile.indexOf("tunnel_threshold", startIndex)) > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    inFile.replace(startIndex, lineIndex, "tunnel_threshold: " + configuration.getTunnelThreshold());
                }
                if ((startIndex = inFile.indexOf("alert_low", startIndex)) > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    inFile.replace(startIndex, lineIndex, "alert_low: " + configuration.getLowBufferfulAlert());
                }
                if ((startIndex = inFile.indexOf("alert_med", startIndex)) > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    inFile.replace(startIndex, lineIndex, "alert_med: " + configuration.getMedBufferfulAlert());
                }
                if ((startIndex = inFile.indexOf("alert_high", startIndex)) > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    // The alert_high line takes its value from getMaxBufferSize, the same value
                    // written to max_buf below.
                    inFile.replace(startIndex, lineIndex, "alert_high: " + configuration.getMaxBufferSize());
                }
                if ((startIndex = inFile.indexOf("max_buf", startIndex)) > 0) {
                    int lineIndex = inFile.indexOf("\n", startIndex);
                    inFile.replace(startIndex, lineIndex, "max_buf: " + configuration.getMaxBufferSize());
                }
            }
        }
        else {
            throw new IllegalArgumentException("Map does not contain file content.");
        }
    }

    /**
     * Write the Merged map to the file.
     *
     * @param out
     *            Output stream for writting the data
     * @param meargedmap
     *            The map that need to be write in to the output stream.
     * @throws IOException
     *             if writing to the stream fails.
     */
    @Override
    public void fileWriter(OutputStream out, Map meargedmap) throws IOException {
        // No charset is given, so the platform default encoding is used.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        StringBuffer buffer = (StringBuffer) meargedmap.get(LogpipeConfigFileHandler.FILE_CONTENT_KEY);
        if (buffer != null) {
            try {
                writer.write(buffer.toString());
                writer.flush();
            }
            catch (IOException exp) {
                logger.log(Level.SEVERE, Utils.getClassName()
                        + ": fileWriter method IOException exception", exp);
                throw exp;
            }
            finally {
                try {
                    // Closing the writer closes the caller's output stream too.
                    writer.close();
                }
                catch (IOException exp) {
                    logger.log(Level.SEVERE, Utils.getClassName()
                            + ": fileWriter method IOException exception", exp);
                }
            }
        }
        else {
            throw new IllegalArgumentException("Map does not contain file content.");
        }
    }

    /**
     * Method to get relod Command
     *
     * @return the command restarting the logpipe daemon
     */
    @Override
    public String getReLoadCommand() {
        return "sudo /bin/daemon.sh restart LOGPIPE";
    }

    /**
     * Method to get File name
     */
    @Override
    public String getFileName() {
        return FileTypeConstantsIntf.LOGPIPE_FILE;
    }

    /**
     * A null value is accepted without checking; a non-null value must match the whole pattern,
     * since String.matches anchors at both ends.
     */
    private static void checkTunnelArgument(String name, String value, String pattern) {
        if (value != null && !value.matches(pattern)) {
            throw new IllegalArgumentException("Invalid " + name + ": " + value);
        }
    }

    /**
     * For "interval: 30" the split gives "interval" and " 30", which trims to 30. "interval: abc",
     * a missing colon or any extra colon all give 0.
     */
    private long getValue(String line) {
        if (line != null) {
            String[] split = line.split(":");
            if (split.length == 2 && split[1].trim().matches("\\d++")) {
                return Long.parseLong(split[1].trim());
            }

        }
        return 0;
    }
}
