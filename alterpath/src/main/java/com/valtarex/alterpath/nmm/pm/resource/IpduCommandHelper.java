/*
 * Runs power-management commands on a remote appliance through an SSH session kept by the parent
 * class, and turns their text output into maps and lists for callers. Read methods send pmSummary
 * subcommands and parse the output through command(String), which nests colon-separated names and
 * collects key=value pairs. Control methods send pmCommand subcommands through executePmCommand,
 * where exit code 1 counts as success. Configuration edits work on a cached copy of the remote PMD
 * file: retrieveConfigurationFile loads and caches it, the setters change the cached section,
 * uploadConfigurationFile writes it back and polls until the PDU answers, and close clears the
 * cache. Text that callers supply is single-quoted by shellArgs before it goes on a command line.
 */
package com.valtarex.alterpath.nmm.pm.resource;

import com.valtarex.alterpath.common.configfile.PmdConfigParser;
import com.valtarex.alterpath.common.configfile.PmdRemoteFileManager;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.to.IpduConfigurationSectionTO;
import com.valtarex.alterpath.nmm.pm.to.PmdConfigurationFileTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Uses two things from the parent class: the sshSession field, which every remote call here goes
 * through, and the command(String, boolean) overload, whose rows come back as string arrays of
 * columns.
 */
public class IpduCommandHelper extends CycladesIpduSession {

	/**
	 * getIpduInformationForExtendedData looks for this text in the powerdata command's error
	 * stream. When it is found, the same text becomes the exception message, so callers can match
	 * on this constant.
	 */
	public final static String PM_SUMMARY_NOT_SUPPORTED = "No such file";

    private final static String summaryCommand = "/bin/pmSummary";
    private final static String pmCommand = "/bin/pmCommand";

    private static Logger log = Logger.getLogger(Utils.getClassName());

    private SSHUtils sshUtils;
    private PmdRemoteFileManager pmdRemoteFileManager;
    /**
     * Stays null until the first retrieveConfigurationFile and works as the loaded flag.
     * uploadConfigurationFile does nothing while it is null, and close sets it back to null so the
     * next retrieval reads the file again.
     */
    private Map configurationFileMap;
    private PmdConfigurationFileTO pmdConfigurationFileTO;
    /**
     * Set only when the file is first loaded. After that, the setters change the section of the
     * pduId passed on that first call, whatever pduId they are given, until close clears the
     * cache.
     */
    private IpduConfigurationSectionTO ipduConfigurationSectionTO;
    /**
     * The PDU sections of the loaded configuration. Keys are plain PDU ids or feed names of the
     * form pduId[n].
     */
    private Map ipdusMap;

    /**
     * Maps a phase letter to the index used in feed keys. For example, "Y" and "B" both map to
     * "2", so retrieveConfigurationFile("P1", "Y") looks for the key "P1[2]".
     */
    public static final Map PHASE_TO_NUMBER = new HashMap();

    static {
        PHASE_TO_NUMBER.put("X", "1");
        PHASE_TO_NUMBER.put("Y", "2");
        PHASE_TO_NUMBER.put("Z", "3");
        // phases may also be named A, B and C
        PHASE_TO_NUMBER.put("A", "1");
        PHASE_TO_NUMBER.put("B", "2");
        PHASE_TO_NUMBER.put("C", "3");
    }

    /**
     * Does not call open, so sshSession is whatever the parent class holds when a command runs.
     */
    public IpduCommandHelper() {
    }

    /**
     * Calls the parent's open with the address and controller map, so the session is ready when
     * the constructor returns.
     */
    public IpduCommandHelper(String ip, Map controllerMap) throws ApplicationException {
        super.open(ip, controllerMap);
    }

    /**
     * Returns the section that the caller should edit: the feed section when inputfeedname is a
     * known phase letter, and otherwise the cached section of the first loaded PDU.
     */
    public IpduConfigurationSectionTO retrieveConfigurationFile(String pduId,
            String inputfeedname) throws ApplicationException {
        String feedname = null;

        // A new SSHUtils and file manager are made on every call, even when the file is already
        // cached. The upload uses the manager from the latest call.
        sshUtils = new SSHUtils(sshSession);
        pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);

        if (null == configurationFileMap) {
            // 1. retrieving a TreeMap object which represents the data inside
            // the configuration file
            try {
                configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();
            } catch (Exception e) {
                throw new ApplicationException(e);
            }

            // 2. getting PmdConfigurationFileTO object from TreeMap object
            pmdConfigurationFileTO = (PmdConfigurationFileTO) configurationFileMap
                    .get("PmdConfigurationFileTO");

            // 3. getting IpduConfigurationSectionTO object from
            // PmdConfigurationFileTO object
            ipdusMap = (HashMap) pmdConfigurationFileTO.getIpdu();
            ipduConfigurationSectionTO = (IpduConfigurationSectionTO) ipdusMap.get(pduId);

            // A PDU missing from the file gets an empty section carrying its id. Step 4 stores it
            // in the map, so a later upload writes it out.
            if (ipduConfigurationSectionTO == null) {
                ipduConfigurationSectionTO = new IpduConfigurationSectionTO();
                ipduConfigurationSectionTO.setIpduId(pduId);
            }

            // 4. updating the ipdu map
            ipdusMap.put(pduId, ipduConfigurationSectionTO);
        }
        // Only a letter in PHASE_TO_NUMBER yields a feed name. For example, "Z" with pduId "P1"
        // gives "P1[3]", while an input such as "1" is ignored and the PDU section is returned.
        if (null != inputfeedname && null != (IpduCommandHelper.PHASE_TO_NUMBER.get(inputfeedname))) {
            feedname = pduId + "[" + (String) (IpduCommandHelper.PHASE_TO_NUMBER.get(inputfeedname))
                    + "]";
        }

        // Returns the stored object itself, so edits to it are already part of ipdusMap when the
        // file is uploaded.
        if (null != feedname && ipdusMap.containsKey(feedname)) {
            return ((IpduConfigurationSectionTO) (ipdusMap.get(feedname)));
        } else {
            // An unknown feed gets a new section that is not put in ipdusMap. It reaches the file
            // only if the caller passes it back to uploadConfigurationFile with the feed name.
            if (null != feedname) {
                IpduConfigurationSectionTO newIpduConfigurationSectionTO = new IpduConfigurationSectionTO();
                newIpduConfigurationSectionTO.setIpduId(feedname);
                return newIpduConfigurationSectionTO;
            }
        }

        return ipduConfigurationSectionTO;
    }

    /**
     * Writes the cached configuration back to the appliance and then waits for the PDU to answer.
     * Without an earlier retrieval there is nothing cached, and the call returns without doing
     * anything.
     */
    public void uploadConfigurationFile(IpduConfigurationSectionTO ipduConfigurationSectionTO,
            String inputfeedname) throws ApplicationException {
        boolean uploadOk = false;

        if (null != configurationFileMap) {
            // inputfeedname should be something like pduid[id]
            if (null != inputfeedname) {
                // Without a feed name, the passed section is not added to the map. The upload then
                // carries whatever ipdusMap already holds, such as the cached section the setters
                // changed.
                ipdusMap.put(inputfeedname, ipduConfigurationSectionTO);
            }

            pmdConfigurationFileTO.setIpdu(ipdusMap);
            // The id of the uploaded section is the name polled through isPduReady after the
            // write.
            String pdu = ipduConfigurationSectionTO.getIpduId();
            configurationFileMap.put("PmdConfigurationFileTO", pmdConfigurationFileTO);

            // The whole configuration map is written into memory, and the buffer is handed to the
            // file manager, which sends it.
            PmdConfigParser pmdConfigParser = new PmdConfigParser();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                pmdConfigParser.fileWriter(output, configurationFileMap);
                pmdRemoteFileManager.setOutput(output);
                uploadOk = pmdRemoteFileManager.uploadRemoteFile(true);
                if (!uploadOk) {
                    // A false result is reported with the same message key as I/O failures. The
                    // catch below wraps this exception again under that key.
                    throw new ApplicationException("controller.settings.executesave.error");
                }
                // Polls at most 10 times with 3 seconds between checks, so at most about 30
                // seconds of sleeping. If the PDU never shows up, the method still returns
                // normally. An error from isPduReady aborts the loop and is wrapped.
                for (int i = 0; i < 10 && !isPduReady(pdu); i++) {
                    Thread.sleep(3000);
                }

            } catch (IOException e) {
                throw new ApplicationException("controller.settings.executesave.error", e);
            } catch (ApplicationException e) {
                throw new ApplicationException("controller.settings.executesave.error", e);
            } catch (InterruptedException e) {
                throw new ApplicationException("controller.settings.executesave.error", e);
            }
        }

    }

    @Override
    public void close() {
        // A failure in the parent's close is only printed. The cached fields below are cleared
        // either way, so the next retrieval reloads the file.
        try {
            super.close();
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        sshUtils = null;
        pmdRemoteFileManager = null;
        configurationFileMap = null;
        pmdConfigurationFileTO = null;
        ipduConfigurationSectionTO = null;
        ipdusMap = null;
    }

    /* GETTERS */

    /**
     * @param id
     *            is an ipdu id
     * @return list of outlets information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getOutletsInfo(String id) throws ApplicationException {
        // Like the other getters, this returns one parsed map per non-empty output line, built by
        // command(String).
        return command(summaryCommand + " outlets " + shellArgs(id));
    }

    /**
     * @param id
     *            is an ipdu id
     * @param outlet
     *            number
     * @return outlet information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getOutletInfo(String id, String outlet)
            throws ApplicationException {
        // The id and outlet become one word, for example 'P1:3'. If either contains whitespace, it
        // is split into several quoted words instead.
        return command(summaryCommand + " outlet " + shellArgs(id + ":" + outlet));
    }

    /**
     * @param id
     *            is an ipdu id
     * @return List with one Map having PDU information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getPduInfo(String id) throws ApplicationException {
        return command(summaryCommand + " pdu " + shellArgs(id));
    }

    /**
     * @return list of maps with pdus information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getPdusInfo() throws ApplicationException {
        // Takes no argument, so the appliance is asked about every PDU in one run.
        return command(summaryCommand + " pdus");
    }

    /**
     * @param id
     *            is an ipdu id
     * @return list of maps with currents information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getCurrentsInfo(String id) throws ApplicationException {
        return command(summaryCommand + " currents " + shellArgs(id));
    }

    /**
     * @param pduId
     *            is an ipdu id
     * @param type
     *            can be outlet, bank, pdu or phase
     * @param id
     *            current number
     * @return current information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getCurrentInfo(String pduId, String type, String id)
            throws ApplicationException {
        // Builds one argument of the form pduId:type:id, for example 'P1:outlet:4'.
        return command(summaryCommand + " current " + shellArgs(pduId + ":" + type + ":" + id));
    }

    /**
     * @param id
     *            is an ipdu id
     * @return information about all voltages
     * @throws ApplicationException
     */
    public List<Map<String, String>> getVoltagesInfo(String id) throws ApplicationException {
        return command(summaryCommand + " voltages " + shellArgs(id));
    }

    /**
     * @param id
     *            is an ipdu id
     * @return list of maps with power information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getPowerInfo(String id) throws ApplicationException {
        return command(summaryCommand + " power " + shellArgs(id));
    }

    /**
     * @param id
     *            is an ipdu id
     * @return sensors information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getSensorsInfo(String id) throws ApplicationException {
        return command(summaryCommand + " sensors " + shellArgs(id));
    }

    /**
     * @param id
     *            is an ipdu id
     * @param sensor
     *            is sensor name
     * @return sensor information
     * @throws ApplicationException
     */
    public List<Map<String, String>> getSensorInfo(String id, String sensor)
            throws ApplicationException {
        // The sensor name is joined to the id with a colon before quoting, for example 'P1:temp1'.
        return command(summaryCommand + " sensor " + shellArgs(id + ":" + sensor));
    }

    /**
     * @param controllerMap
     *            , targetMap
     * @return outlets and pdu information from ipdu.<br>
     *         Ip address and target identification is available in the
     *         controllerMap.<br>
     *         Target relationship is available in the targetMap to get port and
     *         cascade information.
     * @throws ApplicationException
     */
    public Map getIpduInformationForExtendedData(Map controllerMap, Map targetMap)
            throws ApplicationException {
        Map conn = null;
        // The target's AvctAConnections take precedence; the unit mappings of targetMap are used
        // only when it is absent. Either way only the first connection is read, and an empty list
        // throws IndexOutOfBoundsException.
        List connections = (List) targetMap.get("AvctAConnections");

        if (connections == null)
        {
            connections = (ArrayList) NmmHelper.getUserSideUnitMappings(targetMap);
            if (connections != null) {
                conn = (Map) connections.get(0);
                if (conn == null) {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        else
        {
            conn = (Map) connections.get(0);
            if (conn == null) {
                return null;
            }
        }

        // The identifier is expected to look like pmsInDaisyChain__SerialPort3__PM2. The code
        // removes the prefix and turns __PM into a comma, giving "3,2", which is then split at
        // commas into port 3 and unit 2.
        String ipduIdentifier = (String) conn.get("AvctIdentifier");

        if (ipduIdentifier == null) {
            return null;
        }
        String[] ipduIdParsed = Utils.stringParseByAnyChar(ipduIdentifier.replaceAll(
                "pmsInDaisyChain__SerialPort", "").replaceAll("__PM", ","), ',');

        if (ipduIdParsed.length < 2) {
            return null;
        }

        // Non-numeric parts make parseInt throw NumberFormatException, which this method does not
        // catch.
        int ipduPort = Integer.parseInt(ipduIdParsed[0]);
        int ipduNumber = Integer.parseInt(ipduIdParsed[1]);
        // The command must be like this:
        // /bin/pmSummary powerdata port:pdu o
        String cmd = summaryCommand + " powerdata " + ipduPort + ":" + ipduNumber + " o";
        // Holds the map at each nesting level, with level 0 being the result. The four slots allow
        // at most three colon-separated names before the key/value part. A line with five or more
        // columns indexes past the array and throws.
        Map[] dataMap = {
                null, null, null, null
        };
        Map returnMap = new HashMap();

        try {
            // The timeout of 120000 ms allows two minutes for the command.
            ExecResponse execResponse = sshSession.execute(cmd, null, 120000L);
            BufferedReader in = new BufferedReader(new StringReader(
                    new String(execResponse.getOut())));
            BufferedReader err = new BufferedReader(new StringReader(new
                    String(execResponse.getErr())));
          
            // check for no such file first
            String line;
            // The whole error stream is read before any output is parsed, so an unsupported
            // command fails before a partial map is built.
            while ((line = err.readLine()) != null) {
            	if (line.indexOf(PM_SUMMARY_NOT_SUPPORTED) != -1) {
            		throw new ApplicationException(PM_SUMMARY_NOT_SUPPORTED);
            	}
            }
            
            // For example, "outlet:1:current=2.5;power=300" splits into outlet, 1 and the pair
            // list, so the result gets returnMap["outlet"]["1"] = {current=2.5, power=300}. A line
            // with no colon puts its pairs directly into returnMap.
            while ((line = in.readLine()) != null) {
                String[] cols = line.split(":");
                if (cols == null || cols.length == 0 || line.equals("")) {
                    continue;
                }

                // Every line starts again from the root, so each line's path is absolute.
                dataMap[0] = returnMap;
                int i;
                for (i = 0; i < cols.length - 1; i++) {
                    // An existing nested map is reused, so lines that share a prefix merge into
                    // the same branch.
                    if (dataMap[i].get(cols[i]) == null) {
                        dataMap[i].put(cols[i], new HashMap());
                        dataMap[i + 1] = (HashMap) dataMap[i].get(cols[i]);
                    } else {
                        dataMap[i + 1] = (HashMap) dataMap[i].get(cols[i]);
                    }
                }
                int keyValuesMapIndex = i;
                String[] statement = cols[keyValuesMapIndex]
                        .split(";");

                // The check triggers only when the last column consists of semicolons alone. For
                // example, ";".split(";") yields no elements.
                if (statement.length < 1) {
                    throw new ApplicationException("I wasn't able to parse the line :" + cols[i]);
                }

                for (i = 0; i < statement.length; i++) {
                    String[] keyVal = statement[i].split("=");
                    // A piece without exactly one equals sign, such as "flag" or "a=b=c", is
                    // skipped. Keys and values are trimmed, but the namespace names are not.
                    if (keyVal.length == 2)
                        dataMap[keyValuesMapIndex].put(keyVal[0].trim(), keyVal[1].trim());
                }
            }
            return returnMap;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (com.valtarex.alterpath.common.ssh.TimeoutException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * @param controllerMap
     * @return ipdu status Map
     * @throws ApplicationException
     */
    public Map getIpduStatus(Map controllerMap) throws ApplicationException {
        String cmd = summaryCommand + " status";

        String line;
        Map dataMap = new HashMap();
        // Counts lines per port and restarts whenever the port changes. The numbering therefore
        // assumes that lines for one port are consecutive, and it is this count, not the outlet
        // field, that goes into the key.
        int outletOffset = 0;
        String savedPort = null;
        try {
            ExecResponse execResponse = sshSession.execute(cmd, null, 120000L);
            BufferedReader in = new BufferedReader(new StringReader(
                    new String(execResponse.getOut())));
            Map ipdusMap = new HashMap();
            while ((line = in.readLine()) != null) {
                String port_no = null;
                String ipdu_no = null;
                String isServerTechPdu = null;
                String outlet_no = null;
                String status = null;
                String[] cols = line.split("=");
                if (cols == null || cols.length == 0 || line.trim().length() == 0)
                    continue;
                // Lines without exactly one equals sign are dropped. For example, "x=" splits into
                // one part and "a=b=c" into three.
                if (cols.length != 2)
                    continue;
                status = cols[1];

                String[] fields = cols[0].split(",");
                if (fields.length != 4)
                    continue;
                port_no = fields[0];
                ipdu_no = fields[1];
                isServerTechPdu = fields[2];
                outlet_no = fields[3];

                if (!port_no.equals(savedPort)) {
                    savedPort = port_no;
                    outletOffset = 0;
                }

                outletOffset++;

                String powerConnType = null;
                // A third field of "1" marks the connection type avctPmd. Any other value gives
                // avctSpc.
                if (isServerTechPdu.equals("1")) {
                    ipdusMap.put(port_no + ":" + ipdu_no, "avctPmd");
                    powerConnType = "avctPmd";
                } else {
                    powerConnType = "avctSpc";
                    ipdusMap.put(port_no + ":" + ipdu_no, "avctPmd");
                }

                // Rebuilds the identifier form that getIpduInformationForExtendedData and the
                // status methods below parse back into port and unit.
                String parentPortID = "pmsInDaisyChain__SerialPort" + port_no
                        + "__PM" + ipdu_no;

                // For port 3, unit 2, flag 1 and the third line seen for port 3, the key is
                // avctRoot|3,avctPmd,pmsInDaisyChain__SerialPort3__PM2|3,avctPower,3.
                String outletRelationShip = "avctRoot" + "|"
                        + port_no + "," + powerConnType + "," + parentPortID + "|"
                        + outletOffset + "," + "avctPower" + ","
                        + outletOffset;

                Map mapElemStatus = new HashMap();
                mapElemStatus.put("AvctPowerStatus", status);
                mapElemStatus.put("avctSessionStatus", new HashMap());
                mapElemStatus.put("AvctOperationalStatus",
                        "avctResponding");
                // Two lines that produce the same key leave only the later status.
                dataMap.put(
                        outletRelationShip.trim(), // xpath
                        mapElemStatus); // map
            }
            return dataMap;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (com.valtarex.alterpath.common.ssh.TimeoutException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * In DSView, the target name for a PDU is the same as the IP address of the
     * controller. So, we take the outlet names from the connections and execute
     * the command "/bin/pmSummary status ..." to get the status of ALL the
     * outlets in one SSH channel. By this approach, we don't have to run the
     * command once per outlet
     * 
     * @param unit
     * @param connections
     * @return
     * @throws DSViewException
     */
    public Map getStatusInformation(Map unit, List connections) throws DSViewException {
        Map statusData = new HashMap();

        String cmd = summaryCommand + " status ";
        Map connectionsMap = new HashMap();
        String connection;
        Iterator iterator = connections.iterator();
        while (iterator.hasNext()) {
            connection = (String) iterator.next();
            String[] col = Utils.stringParseByAnyChar(connection, ',');

            // A third field without a bar makes lastIndexOf return -1, so substring throws
            // StringIndexOutOfBoundsException.
            String[] ipduIdParsed = Utils.stringParseByAnyChar(col[2]
                    .substring(0, col[2].lastIndexOf("|")).replaceAll(
                            "pmsInDaisyChain__SerialPort", "").replaceAll(
                            "__PM", ","),
                    ',');

            // One connection without a port/unit pair makes the whole method return null, so the
            // other connections get no status either.
            if (ipduIdParsed.length < 2) {
                return null;
            }

            int ipduPort = Integer.parseInt(ipduIdParsed[0]);
            int ipduNumber = Integer.parseInt(ipduIdParsed[1]);

            String port = col[0].substring(col[0].lastIndexOf("|") + 1);
            String outletNumber = col[4];

            // Each connection adds one quoted port:unit:outlet word, for example '3:2:3'. With an
            // empty list, the command is sent with no outlet words.
            cmd += " " + shellArgs(ipduPort + ":" + ipduNumber + ":" + outletNumber);

            // The lookup key joins the port text, the parsed unit number and the outlet. Output
            // fields must print the same text for a line to find its connection.
            connectionsMap.put(port + ":" + ipduNumber + ":" + outletNumber, connection);
        }

        try {
            ExecResponse execResponse = sshSession.execute(cmd, null, 120000L);
            BufferedReader in = new BufferedReader(new StringReader(
                    new String(execResponse.getOut())));
            String line;
            while ((line = in.readLine()) != null) {
                String port_no = null;
                String ipdu_no = null;
                String isServerTechPdu = null;
                String outlet_no = null;
                String status = null;
                String[] cols = line.split("=");
                if (cols == null || cols.length == 0 || line.trim().length() == 0)
                    continue;
                if (cols.length != 2)
                    continue;
                status = cols[1];

                String[] fields = cols[0].split(",");
                if (fields.length != 4)
                    continue;
                port_no = fields[0];
                ipdu_no = fields[1];
                isServerTechPdu = fields[2];
                outlet_no = fields[3];

                Map mapElemStatus = new HashMap();
                mapElemStatus.put("AvctPowerStatus", status);
                mapElemStatus.put("avctSessionStatus", new HashMap());
                mapElemStatus.put("AvctOperationalStatus",
                        "avctResponding");

                // An output line that matches no connection yields a null connection. Its status
                // is then stored under the null key, which HashMap permits.
                connection = (String) connectionsMap.get(port_no + ":" + ipdu_no + ":" + outlet_no);

                statusData.put(connection, mapElemStatus);
            }
            return statusData;
        } catch (IOException e) {
            e.printStackTrace();
            throw new DSViewException(e.getMessage());
        } catch (com.valtarex.alterpath.common.ssh.TimeoutException e) {
            e.printStackTrace();
            throw new DSViewException(e.getMessage());
        }
    }

    /**
     * Groups the outlets of the connections by port and runs
     * "/bin/pmCommand port status outlets" once per port.
     * 
     * @param unit
     * @param connections
     * @return
     * @throws DSViewException
     */
    public Map getStatusCommand(Map unit, List connections) throws DSViewException {
        Map statusData = new HashMap();
        Map<String, ArrayList> portMap = new HashMap<String, ArrayList>();
        Map connectionsMap = new HashMap();
        String connection;
        Iterator iterator = connections.iterator();
        while (iterator.hasNext()) {
            connection = (String) iterator.next();
            String[] col = Utils.stringParseByAnyChar(connection, ',');

            // The unit pair is parsed only to check that the connection names a PDU. If any
            // connection fails this check, the method returns null.
            String[] ipduIdParsed = Utils.stringParseByAnyChar(col[2]
                    .substring(0, col[2].lastIndexOf("|")).replaceAll(
                            "pmsInDaisyChain__SerialPort", "").replaceAll(
                            "__PM", ","),
                    ',');

            if (ipduIdParsed.length < 2) {
                return null;
            }

            String port = col[0].substring(col[0].lastIndexOf("|") + 1);
            String outletNumber = col[4];

            ArrayList<String> outletList = portMap.get(port);
            if (outletList == null) {
                outletList = new ArrayList<String>();
                portMap.put(port, outletList);
            }
            outletList.add(outletNumber);

            // The key holds only the port and outlet. Two connections on one port with the same
            // outlet number therefore keep only the later one.
            connectionsMap.put(port + ":" + outletNumber, connection);
        }

        // For port "3" with outlets [1, 4], the command is /bin/pmCommand '3' status '1,4'. Ports
        // are visited in HashMap order.
        for (Map.Entry<String, ArrayList> entry : portMap.entrySet()) {
            StringBuilder sb = new StringBuilder();
            String port = entry.getKey();
            ArrayList<String> outletList = entry.getValue();
            boolean first = true;
            for (String outlet : outletList) {
                if (!first) {
                    sb.append(",");
                } else {
                    first = false;
                }
                sb.append(outlet);
            }

            String cmd = pmCommand + " " + shellArgs(port) + " status " + shellArgs(sb.toString());
            try {
                List<String[]> lines = command(cmd, true);
                for (String[] column : lines) {
                    // Rows with fewer than three columns are skipped. Column 0 is read as the
                    // outlet number and column 2 as the status text.
                    if (column.length >= 3) {
                        String outletNumber = column[0];
                        String status = convertToDSViewPowerStatus(column[2]);

                        Map mapElemStatus = new HashMap();
                        mapElemStatus.put("AvctPowerStatus", status);
                        mapElemStatus.put("avctSessionStatus", new HashMap());
                        mapElemStatus.put("AvctOperationalStatus",
                                "avctResponding");

                        connection = (String) connectionsMap.get(port + ":" + outletNumber);

                        statusData.put(connection, mapElemStatus);
                    }
                }
            } catch (ApplicationException e) {
                e.printStackTrace();
                throw new DSViewException(e.getMessage());
            }
        }
        return statusData;
    }

    /**
     * The match is case-sensitive on the prefix. For example, "ON (locked)" maps to avctLockedOn,
     * "OFF" maps to avctOff, and "on" or "cycling" map to avctUnknown.
     */
    private String convertToDSViewPowerStatus(String applianceOutletStatus) {
        String powerStatus = "avctUnknown";
        if (applianceOutletStatus.startsWith("ON")) {
            if (applianceOutletStatus.contains("locked")) {
                powerStatus = "avctLockedOn";
            } else {
                powerStatus = "avctOn";
            }
        } else if (applianceOutletStatus.startsWith("OFF")) {
            if (applianceOutletStatus.contains("locked")) {
                powerStatus = "avctLockedOff";
            } else {
                powerStatus = "avctOff";
            }
        }
        return powerStatus;
    }

    /**
     * In DSView, the target name for a PDU is the same as the IP address of the
     * controller. This method returns a map with a map for each PDU. The inner
     * map has the fields outlet (outlet number), name (outlet name) and status
     * (outlet status). Example: PDU A2 has outlets 2, 3 and 5 with
     * corresponding status on, off and on, respectively. The map returned is:
     * {"A2" -> [{"outlet" -> 2, "name" -> "test2", "status" -> "ON"},
     * {"outlet" -> 3, "name" -> "test3", "status" -> "OFF"}, {"outlet" -> 5,
     * "name" -> "test5", "status" -> "ON"}]}
     * 
     * @return
     * @throws ApplicationException
     */

    public Map getAllOutlets() throws ApplicationException {
        String cmd = "/bin/pmCommand status all";
        List<String[]> lines = command(cmd, true);
        Map<String, List<Map<String, String>>> allOutlets = new HashMap<String, List<Map<String, String>>>();
        // Each row needs at least three columns, or indexing column 2 throws. Rows whose first
        // column has no bracket are skipped.
        for (String[] column : lines) {
            int separator = column[0].indexOf('[');
            if (separator != -1) {
                String pduId = column[0].substring(0, separator);
                List<Map<String, String>> pduOutlets = allOutlets.get(pduId);
                if (pduOutlets == null) {
                    pduOutlets = new ArrayList<Map<String, String>>();
                    allOutlets.put(pduId, pduOutlets);
                }
                // For "A2[5]", the PDU is "A2" and the outlet is "5". The last character is
                // assumed to be the closing bracket and is dropped.
                String outletNumber = column[0].substring(separator + 1, column[0].length() - 1);
                Map<String, String> outletMap = new HashMap<String, String>();
                outletMap.put("outlet", outletNumber);
                outletMap.put("name", column[1]);
                // The status text is stored as the appliance prints it, without the conversion
                // that getStatusCommand applies.
                outletMap.put("status", column[2]);
                pduOutlets.add(outletMap);
            }
        }
        return allOutlets;
    }

    /**
     * Builds one map per output row of "pmCommand listipdus", holding the name, port, cascade
     * number and vendor. Each row needs at least four columns.
     */
    public List listIpdus() throws ApplicationException {
        String cmd = "/bin/pmCommand listipdus";
        List<String[]> lines = command(cmd, true);
        List<Map<String, String>> ipdus = new ArrayList<Map<String, String>>();
        for (String[] column : lines) {
            String pduId = column[0];
            // For "ttyS3-B", the location becomes "3-B", which gives port "3" and cascade letter
            // 'B'. Since 'B' - 'A' + 1 = 2, the cascade number is 2. A location without a hyphen
            // makes substring throw.
            String location = column[1].replaceAll("ttyS", "");
            int separator = location.indexOf('-');
            String portNumber = location.substring(0, separator);
            char cascadeLetter = location.charAt(separator + 1);
            int ipduNumber = cascadeLetter - 'A' + 1;
            String vendor = column[2];
            String numOutlets = column[3];
            Map<String, String> pduMap = new HashMap<String, String>();
            pduMap.put("name", pduId);
            pduMap.put("port", portNumber);
            pduMap.put("ipdun", String.valueOf(ipduNumber));
            pduMap.put("vendor", vendor);
            ipdus.add(pduMap);
        }
        return ipdus;
    }

    /* SETTERS */
    public void setPollRate(String pduId, String pollrate) throws ApplicationException {
        // This operation will use PmdRemoteFileManager
        retrieveConfigurationFile(pduId, null);

        // Changes only the cached section. Nothing reaches the appliance until
        // uploadConfigurationFile runs.
        ipduConfigurationSectionTO.setPollrate(pollrate);

    }

    public void setDefaultVoltage(String pduId, String defaultVoltage)
            throws ApplicationException {
        // This operation will use PmdRemoteFileManager
        retrieveConfigurationFile(pduId, null);
        // Like setPollRate, this edits the cached section loaded on the first retrieval.
        ipduConfigurationSectionTO.setDefaultVoltage(defaultVoltage);
    }

    public void setPowerFactor(String pduId, String powerFactor) throws ApplicationException {
        retrieveConfigurationFile(pduId, null);
        ipduConfigurationSectionTO.setPowerFactor(powerFactor);
    }

    /**
     * Any value other than "3" or "1" stores an empty string. A null phase throws
     * NullPointerException at equals.
     */
    public void setNumPhases(String pduId, String phase) throws ApplicationException {
        retrieveConfigurationFile(pduId, null);
        if (phase.equals("3")) {
            ipduConfigurationSectionTO.setNumPhases("3");
        } else if (phase.equals("1")) {
            ipduConfigurationSectionTO.setNumPhases("1");
        } else {
            ipduConfigurationSectionTO.setNumPhases("");
        }
    }

    public void invertDisplay(String pduId) throws ApplicationException {
        // The two display methods differ only in the fixed argument, 180 here and 0 in
        // normalizeDisplay. The refresh overloads add refresh as an extra quoted word.
        executePmCommand(pmCommand + " display " + shellArgs(pduId) + " 180");
    }

    public void invertDisplay(String pduId, String refresh) throws ApplicationException {
        executePmCommand(pmCommand + " display " + shellArgs(pduId) + " 180 " + shellArgs(refresh));
    }

    public void normalizeDisplay(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " display " + shellArgs(pduId) + " 0");
    }

    public void normalizeDisplay(String pduId, String refresh) throws ApplicationException {
        executePmCommand(pmCommand + " display " + shellArgs(pduId) + " 0 " + shellArgs(refresh));
    }

    public void enableBuzzer(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " buzzer on " + shellArgs(pduId));
    }

    public void disableBuzzer(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " buzzer off " + shellArgs(pduId));
    }

    public void enableSyslog(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " syslog on " + shellArgs(pduId));
    }

    public void disableSyslog(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " syslog off " + shellArgs(pduId));
    }

    public void enableCurrentProtection(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " currentprotection on " + shellArgs(pduId));
    }

    public void disableCurrentProtection(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " currentprotection off " + shellArgs(pduId));
    }

    public void wakeUpOn(String pduId, String element) throws ApplicationException {
        // The element is wrapped as pduId[element] and quoted as one word, for example 'P1[1-3]'.
        // The shell treats the double space before "on" as a single separator.
        executePmCommand(pmCommand + " wakeup " + shellArgs(pduId + "[" + element + "]") + "  on");

    }

    public void wakeUpOff(String pduId, String element) throws ApplicationException {
        executePmCommand(pmCommand + " wakeup " + shellArgs(pduId + "[" + element + "]") + "  off");
    }

    public void wakeUpLast(String pduId, String element) throws ApplicationException {
        executePmCommand(pmCommand + " wakeup " + shellArgs(pduId + "[" + element + "]") + "  last");
    }

    public void socketOn(String elementList) throws ApplicationException {
        // The list is passed through unchanged unless it contains whitespace. For example, "P1[1]
        // P2[4]" becomes the two arguments 'P1[1]' 'P2[4]'.
        executePmCommand(pmCommand + " on " + shellArgs(elementList));
    }

    public void socketOff(String elementList) throws ApplicationException {
        executePmCommand(pmCommand + " off " + shellArgs(elementList));
    }

    public void socketCycle(String elementList) throws ApplicationException {
        executePmCommand(pmCommand + " cycle " + shellArgs(elementList));
    }

    public void socketLock(String elementList) throws ApplicationException {
        executePmCommand(pmCommand + " lock " + shellArgs(elementList));
    }

    public void socketUnlock(String elementList) throws ApplicationException {
        executePmCommand(pmCommand + " unlock " + shellArgs(elementList));
    }

    public void setMinimumOn(String pduId, String element, String interval)
            throws ApplicationException {
        // The outlet selector and the interval are quoted separately, giving for example 'P1[2]'
        // '30'.
        executePmCommand(pmCommand + " minimumon " + shellArgs(pduId + "[" + element + "]") + " "
                + shellArgs(interval));
    }

    public void setMinimumOff(String pduId, String element, String interval)
            throws ApplicationException {
        executePmCommand(pmCommand + " minimumoff " + shellArgs(pduId + "[" + element + "]") + " "
                + shellArgs(interval));
    }

    public void setAlarm(String pduId, String threshold, String element)
            throws ApplicationException {
        executePmCommand(pmCommand + " alarm " + shellArgs(pduId) + " " + shellArgs(threshold) + " "
                + shellArgs(element));
    }

    public void resetCurrent(String pduId, String element) throws ApplicationException {
        executePmCommand(pmCommand + " current reset " + shellArgs(pduId) + " " + shellArgs(element));
    }

    public void resetHwOCP(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " hwocp " + shellArgs(pduId) + " reset");
    }

    public void resetTemperature(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " temperature reset " + shellArgs(pduId));
    }

    public void setColdstartDelay(String pduId, String duration) throws ApplicationException {
        executePmCommand(pmCommand + " coldstart " + shellArgs(pduId) + " " + shellArgs(duration));
    }

    public void setCurrentThresholds(String pduId, String element, String highcritical,
            String highwarning, String lowwarning, String lowcritical) throws ApplicationException {

        // An element that is blank or equal to pduId is cleared, so the threshold applies to the
        // PDU itself. A null pduId throws when element is not null.
        if (null == element || element.trim().length() == 0 || element.trim().equals(pduId.trim()))
            element = "";
        if (null == highcritical || highcritical.trim().length() == 0)
            highcritical = "";
        if (null == highwarning || highwarning.trim().length() == 0)
            highwarning = "";
        if (null == lowwarning || lowwarning.trim().length() == 0)
            lowwarning = "";
        if (null == lowcritical || lowcritical.trim().length() == 0)
            lowcritical = "";

        // An empty value adds no word, only its separating spaces. With pduId P1, a blank element,
        // highcritical 20 and the rest blank, the arguments are just 'P1' '20'.
        executePmCommand(pmCommand + " currentthreshold " + shellArgs(pduId) + " " + shellArgs(element) + " "
                + shellArgs(highcritical) + " " + shellArgs(highwarning) + " " + shellArgs(lowwarning)
                + " " + shellArgs(lowcritical));

    }

    public void setPowerOffDelay(String pduId, String outletList, String delay)
            throws ApplicationException {
        executePmCommand(pmCommand + " poweroffdelay " + shellArgs(pduId + "[" + outletList + "]") + " "
                + shellArgs(delay));
    }

    public void setPowerOnDelay(String pduId, String outletList, String delay)
            throws ApplicationException {
        executePmCommand(pmCommand + " powerondelay " + shellArgs(pduId + "[" + outletList + "]") + " "
                + shellArgs(delay));
    }

    public void setOutletName(String oldName, String newName) throws ApplicationException {
        // Both names are quoted. A new name containing spaces is split into several arguments.
        executePmCommand(pmCommand + " name " + shellArgs(oldName) + " " + shellArgs(newName));
    }

    public void setPduUnitsF(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " sensors scale " + shellArgs(pduId) + " F");
    }

    public void setPduUnitsC(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " sensors scale " + shellArgs(pduId) + " C");
    }

    public void resetPowerInfo(String pduId, String element) throws ApplicationException {
        executePmCommand(pmCommand + " powerinfo reset " + shellArgs(pduId) + " " + shellArgs(element));
    }

    public void resetCumulativePower(String pduId, String element) throws ApplicationException {
        executePmCommand(pmCommand + " cumulativepower reset " + shellArgs(pduId) + " "
                + shellArgs(element));
    }

    public void resetPowerFactor(String pduId, String element) throws ApplicationException {
        executePmCommand(pmCommand + " powerfactor reset " + shellArgs(pduId) + " " + shellArgs(element));
    }

    public void resetVoltageInfo(String pduId, String element) throws ApplicationException {
        executePmCommand(pmCommand + " voltageinfo reset " + shellArgs(pduId) + " " + shellArgs(element));
    }

    public void resetSensor(String pduId, String id) throws ApplicationException {
        executePmCommand(pmCommand + " sensors reset " + shellArgs(pduId) + " " + shellArgs(id));
    }

    public void resetSensors(String pduId) throws ApplicationException {
        // shellArgs turns a single space into nothing, so the command ends after the quoted pduId
        // with no sensor argument.
        resetSensor(pduId, " ");
    }

    public void setTemperatureUnitCelcius(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " sensors scale temperature " + shellArgs(pduId) + " C");
    }

    public void setTemperatureUnitFahrenheit(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " sensors scale temperature " + shellArgs(pduId) + " F");
    }

    public void setAirflowUnitFeet(String pduId) throws ApplicationException {
        // The unit text is appended unquoted. The shell treats ft/s and m/s as plain words.
        executePmCommand(pmCommand + " sensors unit airflow " + shellArgs(pduId) + " ft/s");
    }

    public void setAirflowUnitMeters(String pduId) throws ApplicationException {
        executePmCommand(pmCommand + " sensors unit airflow " + shellArgs(pduId) + " m/s");
    }

    public void setSensorThresholds(String pduId, String sensor, String highcritical,
            String highwarning, String lowwarning, String lowcritical) throws ApplicationException {

        // As with current thresholds, a blank value drops out of the argument list instead of
        // being sent as an empty argument.
        if (null == highcritical || highcritical.trim().length() == 0)
            highcritical = "";
        if (null == highwarning || highwarning.trim().length() == 0)
            highwarning = "";
        if (null == lowwarning || lowwarning.trim().length() == 0)
            lowwarning = "";
        if (null == lowcritical || lowcritical.trim().length() == 0)
            lowcritical = "";

        executePmCommand(pmCommand + " sensors threshold " + shellArgs(pduId) + " " + shellArgs(sensor) + " "
                + shellArgs(highcritical) + " " + shellArgs(highwarning) + " " + shellArgs(lowwarning)
                + " " + shellArgs(lowcritical));
    }

    public void setCycleInterval(String pduId, String cycleInterval) throws ApplicationException {
        executePmCommand(pmCommand + " cycleinterval " + shellArgs(pduId) + " " + shellArgs(cycleInterval));
    }

    public void setSequenceInterval(String pduId, String seqInterval) throws ApplicationException {
        executePmCommand(pmCommand + " seqinterval " + shellArgs(pduId) + " " + shellArgs(seqInterval));
    }

    /**
     * 
     * @param statement
     * @param currentMap
     * @return Map representing a namespace
     */
    private Map parseNameSpace(String statement, Map currentMap) {
        String[] nameSpace = statement.split(":", 2);
        if (nameSpace.length < 2) {
            return currentMap;
        }
        // if is same key reuse the same map
        Map newMap;

        if (currentMap.containsKey(nameSpace[0])) {
            newMap = (Map) currentMap.get(nameSpace[0]);
        } else {
            newMap = new HashMap();
            currentMap.put(nameSpace[0], newMap);
        }

        return parseNameSpace(nameSpace[1], newMap);

    }

    /**
     * executes a command in the channel established and parses each output
     * line into a Map of key/value pairs
     * 
     * @return
     * @throws ApplicationException
     */
    @Override
    public List command(String cmd) throws ApplicationException {
        List<String> resultsList = new ArrayList<String>();
        List<Map<String, String>> parsedResultsList = new ArrayList<Map<String, String>>();
        ExecResponse execResponse = null;

        try {
            execResponse = sshSession.execute(cmd, null, 120000L);
            BufferedReader in = new BufferedReader(new StringReader(
                    new String(execResponse.getOut())));
            String line;

            while ((line = in.readLine()) != null) {
                // Only truly empty lines are skipped. A line of spaces still produces an empty
                // map.
                if (line.length() == 0) {
                    continue;
                }

                // The namespaces of one line add up, because each statement starts from the map
                // the previous one reached. For "a:b=1;d:e=2", the pair e=2 lands in
                // root["a"]["d"], and a following "c=3" would go into that same map.
                Map parsedResultsMap = new HashMap();
                Map currentMap = parsedResultsMap;

                String[] statement = line.split(";");

                // This triggers for a line made only of semicolons, which split turns into zero
                // elements.
                if (statement.length < 1) {
                    throw new ApplicationException(
                            "I wasn't able to parse the results from command: " + cmd + "\nResults: "
                                    + resultsList);
                }

                for (int i = 0; i < statement.length; i++) {
                    currentMap = parseNameSpace(statement[i], currentMap);

                    // Only the text after the last colon is split at =; the names before it
                    // were already consumed by parseNameSpace.
                    if (statement[i].lastIndexOf(":") > 0) {
                        statement[i] = statement[i].substring(statement[i].lastIndexOf(":") + 1);
                    }
                    String[] keyVal = statement[i].split("=");
                    // Statements without exactly one equals sign add nothing. Keys and values are
                    // trimmed.
                    if (keyVal.length == 2)
                        currentMap.put(keyVal[0].trim(), keyVal[1].trim());
                }

                // The result holds one map per non-empty line, in output order.
                parsedResultsList.add(parsedResultsMap);
            }

            return parsedResultsList;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (com.valtarex.alterpath.common.ssh.TimeoutException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * Splits a value on whitespace and single-quotes each word so that the
     * remote shell passes every word literally as one argument.
     */
    private static String shellArgs(String value) {
        StringBuilder sb = new StringBuilder();
        for (String token : String.valueOf(value).trim().split("\\s+")) {
            if (token.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append('\'').append(token.replace("'", "'\\''")).append('\'');
        }
        return sb.toString();
    }

    /**
     * Disconnect errors are printed and not passed on. A null session is ignored.
     */
    private void releaseSSHSession(SSHSession session) {
        try {
            if (session != null) {
                session.disconnect();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * Unlike executePmCommand, this treats exit code 0 as success. Any other code throws with the
     * error stream read as ISO-8859-1.
     */
    private void executeCommand(String cmd) throws ApplicationException {

        try {
            ExecResponse execResponse = sshSession.execute(cmd, null, 120000L);
            if (execResponse.getCode() != 0) {
                throw new ApplicationException(execResponse.getISO8859_1ErrString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (com.valtarex.alterpath.common.ssh.TimeoutException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * Runs a pmCommand; an exit code other than 1 or an error keyword in the
     * output is reported as failure.
     */
    private void executePmCommand(String cmd) throws ApplicationException {
        try {
            // The timeout of 240000 ms gives control commands four minutes, twice the time allowed
            // for queries.
            ExecResponse execResponse = sshSession.execute(cmd, null, 240000L);
            if (execResponse.getCode() != 1) {
                throw new ApplicationException(execResponse.getISO8859_1ErrString());
            }

            String response = execResponse.getISO8859_1OutString();
            // The output is lower-cased before the search. A keyword containing uppercase letters
            // therefore never matches.
            for (String error : PMConstants.errorKeywords) {
                if (response.toLowerCase().indexOf(error) >= 0)
                    throw new ApplicationException(response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (com.valtarex.alterpath.common.ssh.TimeoutException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * Returns true when the pmSummary pdu output contains the PDU name as a substring, so "P1"
     * also matches output naming "P10". An exit code other than 1 throws, which ends the polling
     * in uploadConfigurationFile.
     */
    private boolean isPduReady(String pdu) throws ApplicationException {
        try {
            ExecResponse execResponse = sshSession.execute(summaryCommand + " pdu " + shellArgs(pdu), null,
                    240000L);
            if (execResponse.getCode() != 1) {
                throw new ApplicationException(execResponse.getISO8859_1ErrString());
            }

            String response = execResponse.getISO8859_1OutString();
            if (response.contains(pdu))
                return true;
            else
                return false;

        } catch (IOException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (com.valtarex.alterpath.common.ssh.TimeoutException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * Treats exit code 1 as success, like the pmCommand runner. The command's output is not read.
     */
    private void executePowerdataCommand(String cmd) throws ApplicationException {
        try {
            ExecResponse execResponse = sshSession.execute(cmd, null, 120000L);
            if (execResponse.getCode() != 1) {
                throw new ApplicationException(execResponse.getISO8859_1ErrString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        } catch (com.valtarex.alterpath.common.ssh.TimeoutException e) {
            e.printStackTrace();
            throw new ApplicationException(e.getMessage());
        }

    }

} // end IpduCommandHelper
