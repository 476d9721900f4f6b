/*
 * Reads and changes the state of a serial console server over SSH. Simple getters run one shell
 * command on the unit, through CommUtils or an SSH session, and trim or map its output. Port, unit
 * and authentication settings go through the TsPslaveConfigParser singleton, which parses and
 * uploads the portslave configuration. assembleUnit chains the getters to fill a TsUnitUCTO, and
 * getStatus rebuilds the connection list from pslave.conf and the serial DCD lines. The load and
 * store configuration methods move a .tgz archive between a remote /tmp file and the caller, and
 * methods that open their own session release or disconnect it in a finally block.
 */
package com.valtarex.alterpath.nmm.ts.resource;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.resource.UnitDAO;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.firmware.FirmwareManager;
import com.valtarex.alterpath.nmm.ts.common.NMMProperties;
import com.valtarex.alterpath.nmm.ts.common.TsCommUtils;
import com.valtarex.alterpath.nmm.ts.configfile.TsPslaveConfigParser;
import com.valtarex.alterpath.nmm.ts.to.TsConnectionUCTO;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no instance fields; every method works only from the unit or address passed in, so one
 * instance can serve any number of units.
 */
public class TsUnitDAO extends BaseDAO implements UnitDAO {

    private static String CNAME = "TsUnitDAO";

    public static Logger log = Logger.getLogger(Utils.getClassName());

    public static TsUnitUCTO testUnit;

    public static long TIMEOUT = 15000;

    /**
     * Overwritten by each getInstance call.
     */
    public static TsUnitDAO singleton = null;

    public static ResourceBundle properties = null;

    private static String PARSE_ERROR = "unrecognized command output format";

    /**
     * Dumps the whole portslave configuration with sudo; getStatus parses the output into a
     * key/value map.
     */
    private static final String PORTS_COMMAND = "sudo cat /etc/portslave/pslave.conf";

    /**
     * Builds a new TsUnitDAO on every call and also stores it in the static singleton field, so
     * that field holds whichever instance was made last.
     */
    public UnitDAO getInstance() throws ApplicationException {
        singleton = new TsUnitDAO();

        return singleton;
    }

    /**
     * Fills the caller's unit in place through assembleUnit and returns that same object; any
     * failure reaches the caller as ApplicationException.
     */
    public TsUnitUCTO getUnitInformation(TsUnitUCTO unit)
            throws ApplicationException {

         log.info("getUnitInformation() ");

        TsUnitUCTO retUnit = assembleUnit(unit);
        return retUnit;
    }

    /**
     * Returns the same unit unchanged; cached sessions are closed after the reboot command so
     * later calls to this address open new ones.
     */
    public TsUnitUCTO reboot(TsUnitUCTO unit) throws ApplicationException {
        log.info("reboot() ");

        CommUtils.executeRebootCommand(unit, "sudo /sbin/reboot");

        // clear any ssh session cached for this unit
        SSHSessionFactory.getInstance()
                .closeAllConnectionsTo(unit.getAddress());

        return unit;
    }

    /**
     * Merges the caller's unit into the unit's current portslave configuration: a bare unit
     * holding only name and address asks the parser for the existing file content, and
     * uploadConfiguration applies the caller's values on top of that content.
     */
    public void saveUnitInformation(TsUnitUCTO unit)
            throws ApplicationException {
        TsUnitUCTO originalUnit = new TsUnitUCTO();
        originalUnit.setName(unit.getName());
        originalUnit.setAddress(unit.getAddress());

        TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();
        InputStream originalUnitData = parser
                .getObjectForMergeAndFileContent(originalUnit);
        parser.uploadConfiguration(originalUnitData, unit);
    }

    /**
     * Parses the portslave configuration into the given unit with getIPDUInfo false, so no IPDU
     * details are requested.
     */
    public void getPortsInformation(TsUnitUCTO unit) throws ApplicationException {
        TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();
        boolean getIPDUInfo = false;
        parser.parseIntoObjectDataStructure(unit, getIPDUInfo);
    }
        
    /**
     * Same as saveUnitInformation; the base content is fetched from the unit itself.
     */
    public void savePortsInformation(TsUnitUCTO unit) throws ApplicationException {
        saveUnitInformation( unit ); 
    }

    /**
     * Uses the caller-supplied inputData as the base content, so this method does not fetch the
     * current configuration first.
     */
    public void savePortsInformation(TsUnitUCTO filledTSObject,
            InputStream inputData) throws ApplicationException {
        TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();
        parser.uploadConfiguration(inputData, filledTSObject);
    }

    /**
     * Each version costs a separate remote lookup, and the firmware lookup also runs getFamily
     * first.
     */
    public VersionInfoUCTO getVersionInfo(TsUnitUCTO unit)
            throws ApplicationException {
        VersionInfoUCTO vinfo = new VersionInfoUCTO();
        vinfo.setFirmwareVersion(getFirmwareVersion(unit));
        vinfo.setBootCodeVersion(getBootCodeVersion(unit));
        return vinfo;
    }

    /**
     * Builds a fixed in-memory unit for the given address, with three online serial connections P1
     * to P3 on ports 1 to 3, each mapped to an avctOn target; nothing is sent to the device.
     */
    private TsUnitUCTO assembleTestUnit(TsUnitUCTO unit)
            throws ApplicationException {

        log.info("assemble test unit type = avctUnit");

        String address = unit.getAddress();
        
        TsUnitUCTO nunit = new TsUnitUCTO();
        
        nunit.setAddress(address);
        nunit.setClassification("avctUnit");
        nunit.setName("Test Unit for TS");
        nunit.setType("tsUnit");
        nunit.setPartNumber("007007007");
        nunit.setDescription("Test unit for ts...");

        // Adds to the list and map the new TsUnitUCTO already holds, then sets them back on the
        // unit at the end.
        List l = nunit.getConnectionList();
        Map m = nunit.getTargetMap();

        TsConnectionUCTO conn1 = new TsConnectionUCTO();
        conn1.setClassification("avctConnection");
        conn1.setId("1");
        conn1.setAlias("P1");
        conn1.setAEndPort(1);
        conn1.setZEndPort(1);
        conn1.setZEndLabel("Serial");
        conn1.setConnectionType("avctSerial");
        conn1.setStatus("avctOnline");

        l.add(conn1);

        TargetUCTO targ1 = new TargetUCTO("avctUnit", "targ1", "avctOn");

        // Connection objects are the map keys, so each target is found through its connection.
        m.put(conn1, targ1);

        TsConnectionUCTO conn2 = new TsConnectionUCTO();
        conn2.setClassification("avctConnection");
        conn2.setId("2");
        conn2.setAlias("P2");
        conn2.setAEndPort(2);
        conn2.setZEndPort(2);
        conn2.setZEndLabel("Serial");
        conn2.setConnectionType("avctSerial");
        conn2.setStatus("avctOnline");

        l.add(conn2);

        TargetUCTO targ2 = new TargetUCTO("avctUnit", "targ2", "avctOn");

        m.put(conn2, targ2);

        TsConnectionUCTO conn3 = new TsConnectionUCTO();
        conn3.setClassification("avctConnection");
        conn3.setId("3");
        conn3.setAlias("P3");
        conn3.setAEndPort(3);
        conn3.setZEndPort(3);
        conn3.setZEndLabel("Serial");
        conn3.setConnectionType("avctSerial");
        conn3.setStatus("avctOnline");

        l.add(conn3);

        TargetUCTO targ3 = new TargetUCTO("avctUnit", "targ3", "avctOn");

        m.put(conn3, targ3);

        nunit.setConnectionList(l);
        nunit.setTargetMap(m);

        return nunit;

    }

    /**
     * Reads the plugin.dsview.type property; assembleUnit stores it as the unit type, which
     * getMaxPortFromType later uses to look up the port count.
     */
    public String getDSViewType() throws ApplicationException {
        NMMProperties nmmProps = NMMProperties.getInstance();

        String type = nmmProps.getProperty("plugin.dsview.type");

        return type;
    }

    /**
     * Joins the model from /proc/bdinfo and CommUtils.getUniqueName with a space, e.g. model M and
     * unique name U give "M U".
     */
    public String getName(UnitUCTO unit) throws ApplicationException {
        String uniqueName;

        uniqueName = CommUtils.getUniqueName(unit);

        String model = getModel(unit);
        String name = model + " " + uniqueName;

        return name;
    }

    public String getMacAddress(UnitUCTO unit) throws ApplicationException {
        // The raw output goes through CommUtils.trimWhiteSpaceAndCRNewLine, as getFamily, getModel
        // and getMaxPort also do.
        String out = CommUtils.linuxGetMacAddress(unit);

        return CommUtils.trimWhiteSpaceAndCRNewLine(out);
    }

    /**
     * /proc/bdinfo holds '!'-separated fields; the family is field 3, and the board id read by
     * getModel is field 4.
     */
    public String getFamily(UnitUCTO unit) throws ApplicationException {
        String out = CommUtils.execute( unit,
                "cat /proc/bdinfo | cut -d '!' -f 3");
        return CommUtils.trimWhiteSpaceAndCRNewLine(out);
    }

    public String getModel(UnitUCTO unit) throws ApplicationException {
        String boardid = CommUtils.execute(unit,
                "cat /proc/bdinfo | cut -d '!' -f 4");
        boardid = CommUtils.trimWhiteSpaceAndCRNewLine(boardid);
        // A board id missing from TsConstants.boardIdToModelMap gives null, which
        // checkNMMMatchesModel treats as a mismatch and getPartNumber passes on to its own lookup.
        String out = (String) TsConstants.boardIdToModelMap.get(boardid);

        return out;
    }

    public String getPartNumber(UnitUCTO unit) throws ApplicationException {
        unit.getAddress();
        String model = this.getModel(unit);

        // A second lookup keyed by the model, so the part number depends on the board id being
        // mapped first.
        String partNumber = TsConstants.modelToPartNumberMap
                .get(model);

        return partNumber;
    }

    /**
     * Runs the family, model and firmware lookups (the last one runs getFamily again) and formats
     * them as family + " HW" + model + " SW" + firmware, e.g. F, M and 1.0 give "F HWM SW1.0".
     */
    public String getDescription(TsUnitUCTO unit) throws ApplicationException {
        unit.getAddress();
        String family = getFamily(unit);
        String model = getModel(unit);
        String fwVersion = getFirmwareVersion(unit);
        String description = family + " HW" + model + " SW" + fwVersion;
        return description;
    }

    public String getFirmwareVersion(TsUnitUCTO unit)
            throws ApplicationException {
        // The family is looked up first because TsCommUtils takes it as an argument to the
        // firmware query.
        String fw = TsCommUtils.getFirmwareVersion(unit, getFamily(unit));

        return fw;
    }

    public String getBootCodeVersion(TsUnitUCTO unit)
            throws ApplicationException {
        String bootCodeVersion = TsCommUtils.getBootCodeVersion(unit);

        return bootCodeVersion;
    }

    /**
     * Runs set_nports 2 and parses the trimmed output as an int; empty or non-numeric output
     * throws NumberFormatException, which is not wrapped here.
     */
    public int getMaxPort(UnitUCTO unit) throws ApplicationException {

        String out = CommUtils.execute(unit, "set_nports 2");
        out = CommUtils.trimWhiteSpaceAndCRNewLine(out);
        return Integer.parseInt(out);

    }

    /**
     * Steps run in a fixed order and each setter writes into the caller's unit; getName,
     * getPartNumber and getDescription each query the model again, so one assembly sends several
     * commands to the unit.
     */
    private TsUnitUCTO assembleUnit(TsUnitUCTO unit)
            throws ApplicationException {
        // Catching Exception also turns runtime failures from any step into ApplicationException,
        // with the cause kept.
        try {
            String type = getDSViewType();

            unit.setFirmwareVersion(this.getFirmwareVersion(unit));
            unit.setBootCodeVersion(this.getBootCodeVersion(unit));

            unit.setName(getName(unit));
            unit.setType(type);

            unit.setPartNumber(this.getPartNumber(unit));

            unit.setDescription(this.getDescription(unit));

            unit.setClassification("avctUnit");

            TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();
            boolean getIPDUInfo = true;
            // Unlike getPortsInformation, this parse asks the parser for IPDU details too.
            parser.parseIntoObjectDataStructure(unit, getIPDUInfo);

            // Only a unit whose ip mode reads dhcp after the parse has its address replaced by the
            // eth0 address from ifconfig; other modes keep the address used to connect.
            if ("dhcp".equals(unit.getIpMode())) {
                unit.setAddress(this.getEth0IPAddress(unit));
            }

            return unit;
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * Compares the model derived from the board id with the unit.model.name property using exact,
     * case-sensitive equals; an unmapped board id, and so a null model, returns false.
     */
    public boolean checkNMMMatchesModel(TsUnitUCTO unit)
            throws ApplicationException {
        log.info("checking NMM model matches actual unit model...");
        String tsObtainedModel = getModel(unit);
        NMMProperties nmmProps = NMMProperties.getInstance();

        String nmmSupportedModel = nmmProps.getProperty("unit.model.name");
        if (tsObtainedModel != null && tsObtainedModel.equals(nmmSupportedModel)) {
            log.info("ok");
            return true;
        } else {
            log.info("model mismatch. not able to continue");
            return false;
        }

    }

    /**
     * Wraps the firmware upload in two device events written with sh_write_evt: 30 before the
     * upload, then 31 with "is 1" and the new version on success, or with "is 2" on an
     * ApplicationException. Event failures are only logged, so they do not stop or fail the
     * upgrade.
     */
    public void tsFwUpgrade(UnitUCTO unit) throws ApplicationException,
            ResourceException {
        SSHSession session = null;
        // Starts empty and is reset to empty when the firmware manager reports no version, so the
        // event quotes an empty string rather than null.
        String newFw = "";
        try {
            session = SSHSessionFactory.getInstance().createSession(
                    unit.getAddress());
            // Read before the upload because tsFirmwareUpload takes the plugin version as an
            // argument.
            String dsPluginVersion = DSViewHelperFactory.getInstance().getDSPluginVersion();
            ExecResponse r = null;
            try {
                // The backquoted set_nports 9 runs on the unit inside the event command, and its
                // output becomes an event argument; 7000 is on the same millisecond scale as the
                // 35000 noted as 35 sec below.
                r = session.execute("/bin/sh_write_evt 30 uss \"`set_nports 9`\" \" \" ", 7000);
                if (r.getCode() != 0) {
                    log.log(Level.SEVERE,
                            "unable to generate event for TS upgrade start error="
                                    + r.getISO8859_1ErrString()
                                    + " , but the upgrade process will continue");
                }
            } catch (Exception e) {
                log.log(Level.SEVERE,
                        "unable to generate event for TS upgrade start  , but the upgrade process will continue",
                        e);
            }

            // A new manager is created for each upgrade, and the new version is read from that
            // same instance after the upload.
            FirmwareManager fwMgr = FirmwareManager.getNewInstance();
            fwMgr.tsFirmwareUpload( session, unit.getFwFile(), dsPluginVersion);
                       
            newFw = fwMgr.getNewFwVersion(); 
            newFw = ( newFw == null )? "" : newFw;
            try {
                r = session.execute("/bin/sh_write_evt 31 is 1 \"" + newFw + "\" ", 7000);
                if (r.getCode() != 0) {
                    log.log(Level.SEVERE,
                            "unable generate event for TS upgrade process done error="
                                    + r.getISO8859_1ErrString()
                                    + " , but the upgrade process was complete.");
                }
            } catch (Exception e) {
                log.log(Level.SEVERE,
                        "unable to generate event for TS upgrade finish  , but the upgrade process was done",
                        e);
            }

        } catch (ApplicationException ae) {
           
            // Reports the failure to the unit with event 31 code 2 before rethrowing; any error
            // while doing so is caught as Throwable and logged, so the original failure still
            // surfaces.
            try{
                FirmwareManager fwMgr = FirmwareManager.getNewInstance();
                newFw = fwMgr.getNewFwVersion();    
                newFw = ( newFw == null )? "" : newFw;
                // The null check covers a failure raised before the session was assigned.
                if (session != null) {
                    ExecResponse r =session.execute("/bin/sh_write_evt 31 is 2 \"" + newFw + "\" ", 7000);
                    if (r.getCode() != 0) {
                        log.log(Level.SEVERE,
                                "unable generate event for TS upgrade process done with error="
                                        + r.getISO8859_1ErrString()
                                        + ". The upgrade process was incomplete or unsuccessful ");
                    }
                }
            } catch (Throwable e) {
                 log.log(Level.SEVERE, "Error sending the event from appliance", e);
            }
             log.log(Level.SEVERE, "FW Upgrade failed ", ae);
            // The ApplicationException leaves as a ResourceException, while a
            // CommunicationException becomes an ApplicationException in the next catch.
            throw new ResourceException("tsFwUpgrade Exception:",ae);
                    
        } catch (CommunicationException ex) {
            log.log(Level.SEVERE, "FW Upgrade failed ", ex);
            
            throw new ApplicationException("error getting a Session", ex);
        } finally {
            // Releases the session on every exit path, success or failure.
            releaseSSHSession(session);
        }

    }

    public void flashUpdate(UnitUCTO unit) throws ApplicationException {
        super.runSaveconf(unit); 
    }

    /**
     * Hex-encodes the MD5 digest of the text's bytes in the platform default charset; each byte is
     * masked with 0xFF and written by Integer.toHexString with no zero padding, so byte 0x0a adds
     * "a" and the result can be shorter than 32 characters.
     */
    private String getMD5Hash(String inputText) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        StringBuffer sb = new StringBuffer();
        byte[] md5rslt = md5.digest(inputText.getBytes());
        for (int i = 0; i < md5rslt.length; i++) {
            sb.append(Integer.toHexString(0xFF & md5rslt[i]));
        }
        return sb.toString();
    }

    /**
     * Builds a change indicator for the port setup: the protocol, serverfarm and tty entries of
     * pslave.conf are sorted, joined as key=value pairs and hashed; the md5sum output for
     * /etc/hostname is appended; and the combined text is hashed again.
     */
    public String getPortConfigFileMd5(TsUnitUCTO unit)
            throws ApplicationException {
        ExecResponse response = null; 
        SSHSession session = null;
        String md5OfConfigFile = "";
        String md5OfHostName = "";
        String result = "";
        try {
            session = SSHSessionFactory.getInstance().createSession(
                    unit.getAddress());
            // Selects the protocol, serverfarm and tty entries for all ports and for individual
            // ports, such as all.protocol or s1.tty, waiting up to 35000.
            response = session
                    .execute(
                            "egrep \"^(s|all)[0-9]?+.(protocol|serverfarm|tty)\"  /etc/portslave/pslave.conf",
                            35000);
            if (response.getCode() != 0) {
                throw new ApplicationException(response.getISO8859_1ErrString());
            }
            String entries = response.getISO8859_1OutString();
            // Put each entry in an array cell s1.protocol modem ...
            String[] splittedEntries = entries.split("\n");
            // TreeMap sorts the keys, so the hashed text does not depend on the order of lines in
            // the file; a repeated key keeps the last value read.
            TreeMap map = new TreeMap();
            for (int i = 0; i < splittedEntries.length; i++) {
                // Only the first whitespace-separated value is kept, so "s1.protocol socket_ssh"
                // stores socket_ssh; a line with no value throws ArrayIndexOutOfBoundsException,
                // which the catch below reports as ApplicationException.
                String[] keyValue = splittedEntries[i].split("\\s+");
                map.put(keyValue[0], keyValue[1]);
            }
            // Entries s1.tty ttyS1 and all.protocol socket_ssh give
            // "all.protocol=socket_ssh,s1.tty=ttyS1,", trailing comma included.
            StringBuffer sb = new StringBuffer();
            for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append(",");
            }
            md5OfConfigFile = getMD5Hash(sb.toString());
            log
                    .info("Hash Md5 from the configuration file entries (protocol | serverfarm | tty) (/etc/portslave/pslave.conf):"
                            + md5OfConfigFile);
            response = session.execute("md5sum /etc/hostname", 25000);
            if (response.getCode() != 0) {
                throw new ApplicationException(response.getISO8859_1ErrString());
            }
            // md5sum prints the digest, the file name and a newline, and that whole text is used
            // as it is.
            md5OfHostName = response.getISO8859_1OutString();
            log.info("Hash Md5 from the hostname (/etc/hostname):"
                    + md5OfHostName);
            result = md5OfConfigFile + md5OfHostName;
            result = getMD5Hash(result);
            log.info("Hash Md5 from TS getIndicators :" + result);
        } catch (Exception e) {
            // Uses the error text of the most recent response when one exists, otherwise the
            // exception message.
            throw new ApplicationException(response != null ? response.getISO8859_1ErrString() : e.getMessage());
        } finally {
            releaseSSHSession(session);
        }
        return result;
    }
    /**
     * Produces a local temporary .tgz copy of the unit's configuration: the full saveconf archive,
     * or only /etc/passwd, /etc/group and /etc/shadow when userOnly is true. The archive is built
     * in a remote /tmp file, copied down with receiveFile, and removed from the unit in the
     * finally block. The caller owns the returned File.
     */
    public File loadConfigurationFile(String ipAddress, boolean userOnly) throws ApplicationException {
        SSHSession session = null;
        try {
            session = SSHSessionFactory.getInstance().createSession(ipAddress);
        } catch (CommunicationException ex) {
            throw new ApplicationException("error saving configuration to flash", ex);
        }
        
        // The millisecond timestamp gives each call its own remote file name unless two calls
        // start in the same millisecond.
        String fileName = "/tmp/config."+ System.currentTimeMillis() +".tgz";
        try {
            if (!userOnly) {
                loadConfigurationFile(fileName, session);
            } else {
                loadUserConfigurationFile(fileName, session);
            }
            
            // The local file exists before the copy and is deleted only when receiveFile throws,
            // so a failed transfer leaves no partial file behind.
            File tmpFile = File.createTempFile("dsview-ts-config", ".tgz");
            boolean received = false;
            try {
                session.receiveFile(tmpFile.getAbsolutePath(), fileName, false);
                received = true;
            } finally {
                if (!received) {
                    tmpFile.delete();
                }
            }
            return tmpFile;
        } catch (IOException ex) {
            log.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException(
                    "error executing saveconf (I/O)", ex);
        } catch (TimeoutException ex) {
            log.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException(
                    "error executing saveconf (timeout)", ex);
        } finally {
            // Cleanup runs on success and on failure; errors from rm or disconnect are logged as
            // warnings, so they cannot replace the result or the original exception.
            if (session != null) {
                try {
                    session.execute("sudo rm -f " + fileName, 5000);
                } catch (Exception ex) {
                    log.log(Level.WARNING, "error removing temporary file", ex);
                }
                
                try {
                    session.disconnect();
                } catch (Exception ex) {
                    log.log(Level.WARNING, "error closing ssh session", ex);
                }
            }
        }
    }
    
    private void loadConfigurationFile(String fileName, SSHSession session) throws TimeoutException, IOException, ApplicationException {
        // The && chain skips the chown when saveconf fails, so the non-zero exit code reaches the
        // check below.
        ExecResponse r = session.execute("sudo saveconf local " + fileName  +" && sudo chown admin " + fileName,  35000); //35 sec
        if (r.getCode() != 0) {
            String msg = "error executing saveconf: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }
    
    private void loadUserConfigurationFile(String fileName, SSHSession session) throws TimeoutException, IOException, ApplicationException {
        // tar stores the absolute paths without their leading slash, which is why
        // storeUserConfigurationFile extracts from /.
        ExecResponse r = session.execute("sudo tar czf " + fileName + " /etc/passwd /etc/group /etc/shadow "
                +" && sudo chown admin " + fileName,  25000); //25 sec
        if (r.getCode() != 0) {
            String msg = "error saving user cfg: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }

    /**
     * Applies an uploaded .tgz to the unit: the stream is written to a remote /tmp file through
     * cat's standard input, restored as a full configuration or only as the account files when
     * userOnly is true, saved with saveconf, and then signal_ras hup and daemon.sh run. The stream
     * is closed on every path, including when no session can be opened.
     */
    public void storeConfigurationFile(String ipAddress, InputStream in, boolean userOnly) throws ApplicationException {
        SSHSession session = null;
        try {
            session = SSHSessionFactory.getInstance().createSession(ipAddress);
        } catch (CommunicationException ex) {
            try {
                in.close();
            } catch (IOException closeEx) {
                log.log(Level.WARNING, "error closing InputStream", closeEx);
            }
            throw new ApplicationException("error applying configuration file", ex);
        }
        
        String fileName = "/tmp/config."+ System.currentTimeMillis() +".tgz";
        try {
            ExecResponse r = session.execute("cat > " + fileName, in, 5000);
            // A non-zero exit code from cat stops here, before anything is restored.
            if (r.getCode() != 0) {
                String msg = "error storing TS config file: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            
            if (!userOnly) {
                 storeConfigurationFile(fileName, session);
            } else {
                 storeUserConfigurationFile(fileName, session);
            }

            // Each earlier step throws on a non-zero exit code, so saveconf runs only after the
            // archive was written and restored.
            r = session.execute("sudo saveconf",  35000); // 35 sec            
            if (r.getCode() != 0) {
                String msg = "error runing saveconf: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            
            // Runs last, after the configuration is already saved; its failure message asks the
            // user to reboot the appliance.
            r = session.execute("sudo /bin/signal_ras hup && sudo /bin/daemon.sh",  75000); // 75 sec
            
            if (r.getCode() != 0) {
                String msg = "error runing restored configuration please reboot appliance: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
        } catch (IOException ex) {
            String msg = "error executing saveconf (I/O)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } catch (TimeoutException ex) {
            String msg = "error executing saveconf (timeout)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } finally {
            if (session != null) {
                try {
                    session.disconnect();
                } catch (Exception ex) {
                    log.log(Level.WARNING, "error closing ssh session", ex);
                }
            }
            
            // Closing here covers both success and failure.
            try {
                in.close();
            } catch (IOException ex) {
                log.log(Level.WARNING, "error closing InputStream", ex);
            }
        }
    }

    private void storeConfigurationFile(String fileName, SSHSession session) throws TimeoutException, ApplicationException, IOException {
        // rm runs without sudo after restoreconf; the file was created by cat as the SSH user, not
        // by root.
        ExecResponse r = session.execute("sudo restoreconf local " + fileName + " && rm -f " + fileName,  25000); //25sec
        if (r.getCode() != 0) {
            String msg = "error restoring TS config file: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }
    
    private void storeUserConfigurationFile(String fileName, SSHSession session) throws TimeoutException, ApplicationException, IOException {
        // Extracting from / puts the archived relative paths back at /etc/passwd, /etc/group and
        // /etc/shadow.
        ExecResponse r = session.execute("cd / && sudo tar xzf " + fileName + " && rm -f " + fileName,  10000); //10sec
        if (r.getCode() != 0) {
            String msg = "error restoring TS user config file: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }

    /**
     * Parses the configuration into the caller's unit without IPDU details, then returns the
     * unit's authentication type as it stands after the parse.
     */
    public AuthenticationTypeTO getAuthenticationType(TsUnitUCTO unit)
            throws ApplicationException {

        TsPslaveConfigParser cmgr = TsPslaveConfigParser.getInstance();
        cmgr.parseIntoObjectDataStructure(unit, false);
        return unit.getAuthenticationType();
    }

    /**
     * Fetches the current configuration through a temporary unit that carries only the address,
     * puts the new authentication type on that same temporary unit, and uploads it, so the
     * caller's other fields are not passed to the parser.
     */
    public void saveAuthenticationType(TsUnitUCTO unit)
            throws ApplicationException {

        // Every failure from the parser, checked or runtime, is caught below and reported with the
        // message key form.authenticationType.error.unable.to.save.
        try {

            TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();
            TsUnitUCTO tempUnit = new TsUnitUCTO();
            tempUnit.setAddress(unit.getAddress());
            InputStream originalUnitData = parser
                    .getObjectForMergeAndFileContent(tempUnit);
            tempUnit.setAuthenticationType(unit.getAuthenticationType());
            parser.uploadConfiguration(originalUnitData, tempUnit);

        } catch (Exception ex) {
            // send in a fault to the client
            throw new ApplicationException(
                    " Could not save Authentication Type", ex,
                    "form.authenticationType.error.unable.to.save");
        }
    }

    /**
     * Accepts a port strictly below 65535 minus the unit's port count, e.g. with 48 ports 65486
     * passes and 65487 fails; the port count computed for a 0 value is saved on the unit for later
     * calls.
     */
    public boolean isPortValid(TsUnitUCTO unit, int port)
            throws ApplicationException {
        // if we have no max ports calculate it
        if (unit.getMaxPort() == 0) {
            unit.setMaxPort(getMaxPortFromType(unit));
        }
        if ((65535 - unit.getMaxPort()) > port) {
            return true;
        }
        return false;
    }

    private String getEth0IPAddress(TsUnitUCTO unit) throws ApplicationException {
        SSHSession session = null;
        try {
            session = getSSHSession(unit);
            ExecResponse r = session.execute("ifconfig eth0", 5000);
            if (r.getCode() != 0) {
                String msg = "error getting TS DHCP ip address: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            String ifconfig = r.getISO8859_1OutString();
            StringTokenizer linesTokens = new StringTokenizer(ifconfig, "\n");
            String lineStart = "inet addr:";
            String ip = "";
            while (linesTokens.hasMoreTokens()) {
                String line = linesTokens.nextToken();
                // ifconfig indents its detail lines, so they are trimmed before startsWith is
                // checked.
                line = (line!= null) ? line.trim() : line;
                if (line!= null && line.startsWith(lineStart)) {
                    ip = line.substring(lineStart.length(), line.indexOf(" ", lineStart.length()));
                    break;
                }
            }
            if (ip.length() == 0) {
                throw new ApplicationException("Error parsing ip address");
            }
            return ip;
        } catch (IOException ex) {
            String msg = "error executing ifconfig eth0 (I/O)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } catch (TimeoutException ex) {
            String msg = "error executing ifconfig eth0 (timeout)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } finally {
            releaseSSHSession(session);
        }
    }
   
    /**
     * Reads the GETTY= line of /etc/getty.conf and returns the text between the first '=' and the
     * next newline, e.g. "GETTY=yes\n" gives "yes"; an empty value throws ApplicationException.
     */
    public String getPortMode(TsUnitUCTO unit) throws ApplicationException {
        SSHSession session = null;
        try {
            session = getSSHSession(unit);
            ExecResponse r = session.execute("sudo egrep \"GETTY=\" /etc/getty.conf", 5000);
            if (r.getCode() != 0) {
                String msg = "error getting Port Mode (/bin/getty.sh): " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            String getty = r.getISO8859_1OutString();
            // take the value after "=" up to the end of the line
            getty = (getty.split("="))[1];
            getty = getty.substring(0, getty.indexOf("\n"));
            if (getty.length() == 0) {
                throw new ApplicationException("Error parsing GETTY ");
            }
            return getty;
        } catch (IOException ex) {
            String msg = "error executing /bin/getty.conf (I/O)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } catch (TimeoutException ex) {
            String msg = "error executing /bin/getty.conf (timeout)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } finally {
            releaseSSHSession(session);
        }
    }

    /**
     * Overwrites the whole file through sudo tee with GETTY=yes for console mode or GETTY=no
     * otherwise, then kills running getty processes; '; true' keeps a killall that finds nothing
     * from failing the command, so the exit code reflects the write.
     */
    public void savePortMode(TsUnitUCTO unit, boolean isConsole) throws ApplicationException {
        SSHSession session = null;
        ExecResponse r = null;
        try {
            session = getSSHSession(unit);
            if (isConsole) {
                r = session.execute("echo \"GETTY=yes\" | sudo tee /etc/getty.conf > /dev/null && (sudo killall getty; true)", 8000);
            } else {
                r = session.execute("echo \"GETTY=no\" | sudo tee /etc/getty.conf > /dev/null && (sudo killall getty; true)", 8000);
            }
            if (r.getCode() != 0) {
                String msg = "error updating /etc/getty.conf: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
        } catch (IOException ex) {
            String msg = "error updating /etc/getty.conf (I/O)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } catch (TimeoutException ex) {
            String msg = "error updating /etc/getty.conf (timeout) ";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } finally {
            releaseSSHSession(session);
        }
    }

    /**
     * Polls the unit and rebuilds its connection list from scratch: one entry per serial port from
     * 1 to the port count, or one entry per discovered IPDU on a power-protocol port. A timeout
     * marks the unit off and not responding before rethrowing; an I/O failure leaves the unit's
     * status unchanged.
     */
    public TsUnitUCTO getStatus(TsUnitUCTO unit) throws ApplicationException {
        SSHSession session = null;
        Map props = null;
        String dcdStatus = null;
        try {
            session = getSSHSession(unit);

            // step 1: get port enabled status and protocol
            ExecResponse r = session.execute(TsUnitDAO.PORTS_COMMAND, 10000);
            if (r.getCode() != 0) {
                String msg = "error getting TS Ports during status polling "
                        + r.getISO8859_1ErrString() + " - "
                        + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            props = StringIntoMap(r.getISO8859_1OutString());

            // step 2:, get DCD status.
            r = session.execute("sudo cat /proc/tty/driver/serial_ttyS", 8000);
            if (r.getCode() != 0) {
                String msg = "error getting TS Ports DCD during status polling "
                        + r.getISO8859_1ErrString()
                        + " - "
                        + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            dcdStatus = r.getISO8859_1OutString();
        } catch (TimeoutException ex) {
            String msg = "timeout executing getting TS Ports during status polling ";
            log.log(Level.SEVERE, msg, ex);
            unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_OFF);
            unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
            throw new ApplicationException(msg, ex);
        } catch (IOException ex) {
            String msg = "Midterm reported I/O exception during status polling ";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } finally {
            releaseSSHSession(session);
        }

        // polling succeeded, so the unit is up
        unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_ON);
        unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);

        // Keys are the first token of each pslave.conf line; all.protocol applies to ports that
        // lack their own sN.protocol, and socket_ssh is used when neither is set.
        String allPortProtocol =(String) props.get("all.protocol");
        if (allPortProtocol == null) { 
            allPortProtocol = "socket_ssh";
        }

        // A stored count of 0 means not yet known, so the type mapping is used; unlike
        // isPortValid, this result is not saved on the unit.
        int maxPort = unit.getMaxPort();
        if (maxPort == 0) {
            maxPort = getMaxPortFromType(unit);
        }

        // Keys are port numbers as decimal strings, matched below with Integer.toString(port).
        Map portsOn = buildDCDOnMap(dcdStatus);
        List connectionList = new ArrayList();
        
        // Cycle through each port and determine connection type, power status, and
        // operational status
        for (int port = 1; port <= maxPort; port++) {
            TsConnectionUCTO connection = new TsConnectionUCTO();
            // A port counts as enabled only when pslave.conf has an sN.tty entry for it.
            String physicalPort = (String) props.get("s"+port+".tty");
            if(physicalPort ==null) {
                connection.setPortEnabled(false);
            } else {
                connection.setPortEnabled(true);
            }
                
            // Serial entries are ttyS plus the 1-based port number; IPDU entries get their own ids
            // below.
            connection.setId("ttyS" + port);
            connection.setAEndPort(port);
            connection.setZEndPort(-1);
            
            ProfileUCTO profile = new ProfileUCTO();
            // without a port specific protocol, use the one set for all ports
            String protocol = (String)props.get("s" + port + ".protocol");
            if (protocol == null) {
                protocol = allPortProtocol;
            }
            
            profile.setProtocol( protocol );
            connection.setClassification("avctConnection");
            connection.setProfile(profile);
            
            // Protocols other than ipdu and pm_ng, compared ignoring case, are treated as serial
            // consoles.
            if (!protocol.equalsIgnoreCase("ipdu")  && !  protocol.equalsIgnoreCase("pm_ng") ) {
                connection.setConnectionType("avctSerial");
                
                // DCD up means power on; DCD down is reported as unknown rather than off.
                if(portsOn.containsKey(Integer.toString(port))) {
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
                } else {
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
                }
                
                if (connection.getPortEnabled()) {
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                } else {
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                }
                connectionList.add(connection);
            } else {
                // remap serial protocol "pm_ng" to ipdu.
                profile.setProtocol("ipdu");
                // if the port is enabled and dcd is up, autodiscover the IPDUs connected to it 
                if (connection.getPortEnabled() && portsOn.containsKey( Integer.toString(port))) {
                    
                    // Numbering restarts at 1 for each port, so two IPDUs on port 3 get ids
                    // pmsInDaisyChain__SerialPort3__PM1 and pmsInDaisyChain__SerialPort3__PM2;
                    // only the discovered connections are added, not the one built above.
                    int ipduNumber=1;
                    List ipdusDiscovered = TsPslaveConfigParser.getInstance().discoveryIPDUs(unit, connection, null, null, null,  null,true);
                    
                    for(Iterator iterIPDU=ipdusDiscovered.iterator();iterIPDU.hasNext();) {
                        connection = (TsConnectionUCTO)iterIPDU.next();
                        String pmsInDaisyChain="pmsInDaisyChain__SerialPort"+port +"__PM" +ipduNumber;
                        connection.setId(pmsInDaisyChain);
                        ipduNumber++;
                        connectionList.add(connection);
                    }
                } else {
                    // A disabled port, or one without DCD, gets a single offline entry numbered
                    // PM1.
                    connection.setId("pmsInDaisyChain__SerialPort"+port+"__PM1");//to put it unique
                    connection.setStatus("avctOffline");
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_OFF);
                    connectionList.add(connection);
                }
            }
        }
        // Replaces any previous connection list on the unit.
        unit.setConnectionList(connectionList);
        return unit;
    }

    // value for key can have space
    private Map StringIntoMap(String content) throws IOException {
        // Splits each non-blank line at its first run of whitespace into key and rest of line,
        // e.g. "s1.alias my server" maps s1.alias to "my server"; lines starting with '#' in
        // column one are skipped, a line with only a key is logged and dropped, and a repeated key
        // keeps its last value.
        Map map = new HashMap();
        BufferedReader input = null;

        try {
            int lineSplitLimit = 2;
            String line = null;
            String[] data = null;
            int lineCounter = 0;
            input = new BufferedReader(new StringReader(content));
            while ((line = input.readLine()) != null) {
                lineCounter++;
                // The level check avoids building the message string when FINER logging is off.
                if (log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER, "Line " + lineCounter + ": " + line);
                }
                
                if (line.trim().length() != 0 && !line.startsWith("#")) {
                    // first token is the key, the rest of the line the value
                    data = line.trim().split("\\s++", lineSplitLimit);
                    if (data != null && data.length == lineSplitLimit) {
                        map.put(data[0], data[1]);
                    } else {
                        log.log(Level.SEVERE, Utils.getClassName() + ": can not parse the line" +line);
                    }
                }
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, getClass().getName()
                    + "parse method caused exception", e);
            throw e;
        } finally {

            // The reader is closed even when parsing fails; a close error is only logged, so it
            // cannot replace the IOException being rethrown.
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                log.log(Level.WARNING, Utils.getClassName()
                        + "parse method. Unable to close the String Reader", e);
            }

        }
        return map;
    }

    /**
     * Looks up the unit's DSView type in TsConstants and falls back to 48 ports for a type the
     * mapping does not contain.
     */
    private int getMaxPortFromType(TsUnitUCTO unit) {

        return (TsConstants.DSVIEW_TYPE_TO_MAX_PORT_MAPPING
                .containsKey(unit.getType())) ? ((Integer) TsConstants.DSVIEW_TYPE_TO_MAX_PORT_MAPPING
                .get(unit.getType())).intValue() : 48;
    }
}
