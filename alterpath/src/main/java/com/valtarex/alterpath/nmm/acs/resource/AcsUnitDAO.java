/*
 * Reads and changes an appliance with serial ports over SSH for the unit-management layer, by
 * running shell commands through CommUtils, AcsCommUtils or an SSHSession and parsing their text
 * output. assembleUnit calls the single-value getters in turn, each of which may run its own
 * remote command, and then hands the unit to AcsPslaveConfigParser to fill in its ports; saves go
 * back through the same parser's read, merge and upload pair. Status polling reads pslave.conf and
 * the serial driver status into a key map and a port map, and builds connection objects per port
 * from them. Other methods fetch or restore configuration archives, compute a change fingerprint,
 * upgrade firmware and edit the syslog configuration, and every method here that creates or
 * obtains an SSHSession releases or disconnects it in a finally block. All fields are static and
 * shared, and getInstance replaces the shared singleton on every call.
 */
package com.valtarex.alterpath.nmm.acs.resource;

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
import com.valtarex.alterpath.nmm.acs.common.AcsCommUtils;
import com.valtarex.alterpath.nmm.acs.configfile.AcsPslaveConfigParser;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.firmware.FirmwareManager;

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
 * Implements UnitDAO for this appliance family with no instance fields, so every piece of shared
 * data is one of the static fields below and any instance behaves the same as any other.
 */
public class AcsUnitDAO extends BaseDAO implements UnitDAO {
    private static String CNAME = "AcsUnitDAO";

    /**
     * Shared by all instances; the FINER and INFO messages in the parsing and hashing code are
     * guarded with isLoggable so their strings are not built when that level is off.
     */
    public static Logger log = Logger.getLogger(Utils.getClassName());

    public static AcsUnitUCTO testUnit;

    public static long TIMEOUT = 15000;

    /**
     * Reassigned by every getInstance call, so it refers to the most recently created instance
     * rather than to one fixed object.
     */
    public static AcsUnitDAO singleton = null;

    public static ResourceBundle properties = null;

    private static String PARSE_ERROR = "unrecognized command output format";

    private static final String PORTS_COMMAND = "sudo cat /etc/portslave/pslave.conf";

    public AcsUnitDAO() {
    }
  
    /**
     * Creates a new instance on each call and records it in the static singleton field before
     * returning it, so two calls give two different objects.
     */
    public UnitDAO getInstance() throws ApplicationException {
        singleton = new AcsUnitDAO();
        return singleton;
    }
    
    public static void loadProperties() {
    }

    /**
     * Delegates to assembleUnit, which sets fields on the object it was given and returns that
     * same object, so the caller's unit is changed in place and also returned.
     */
    public AcsUnitUCTO getUnitInformation(AcsUnitUCTO unit)
            throws ApplicationException {

        AcsUnitUCTO retUnit = assembleUnit(unit);
        return retUnit;
    }

    /**
     * The reboot command is handed to CommUtils.executeRebootCommand together with the unit; this
     * method returns the same unit reference it received.
     */
    public AcsUnitUCTO reboot(AcsUnitUCTO unit)
            throws ApplicationException {

        log.info("reboot() ");
        CommUtils
                .executeRebootCommand(unit, "sudo /sbin/reboot");
        return unit;
   }

    public void saveUnitInformation(AcsUnitUCTO unit)
            throws ApplicationException {

        //create a new object with only the key data of the unit sent, so the
        // configuration is parsed again from the appliance
        AcsUnitUCTO originalUnit = new AcsUnitUCTO();
        // Only name, address and controller map are copied; every other field of the copy keeps
        // its default, so none of the edited values reach the parser through this object.
        originalUnit.setName(unit.getName());
        originalUnit.setAddress(unit.getAddress());
        originalUnit.setControllerMap(unit.getControllerMap());
        //flip the data, put originalUnitData as the object to be merged and then the resource data in the file content
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        InputStream originalUnitData = parser.getObjectForMergeAndFileContent(originalUnit);
        //now reupload the configuration 
        parser.uploadConfiguration(originalUnitData, unit);
    }

    /**
     * Fills the given unit in place from the port-slave configuration; false is passed so IPDU
     * details are not gathered, unlike assembleUnit, which passes true.
     */
    public void getPortsInformation(AcsUnitUCTO unit)
            throws ApplicationException {
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        boolean getIPDUInfo = false;
        parser.parseIntoObjectDataStructure(unit, getIPDUInfo);
    }

    /**
     * A ports-only save runs the same re-read, merge and upload sequence as saveUnitInformation.
     */
    public void savePortsInformation(AcsUnitUCTO unit)
            throws ApplicationException {
        saveUnitInformation(unit);
    }

    /**
     * Uploads a caller-supplied stream without the re-read that saveUnitInformation performs
     * first, so the stream must already hold the file content to be merged with the filled object.
     */
    public void savePortsInformation(AcsUnitUCTO filledACSObject, InputStream inputData) throws ApplicationException {
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        parser.uploadConfiguration(inputData, filledACSObject);
    }

    /**
     * Issues two separate remote queries, firmware first and boot code second, and returns them in
     * a new VersionInfoUCTO; this method itself sets neither value on the unit.
     */
    public VersionInfoUCTO getVersionInfo(AcsUnitUCTO unit)
            throws ApplicationException {
        VersionInfoUCTO vinfo = new VersionInfoUCTO();
        vinfo.setFirmwareVersion(getFirmwareVersion(unit));
        vinfo.setBootCodeVersion(getBootCodeVersion(unit));
        return vinfo;
    }

    /**
     * Builds a unit from fixed values with three online serial connections, P1 to P3 on ports 1 to
     * 3, each mapped to a powered-on target; the address is the single value taken from the given
     * unit, and no appliance is contacted.
     */
    private AcsUnitUCTO assembleTestUnit(AcsUnitUCTO unit)
            throws ApplicationException {

        log.info("assemble test unit type = avctUnit");
        String address = unit.getAddress();
        AcsUnitUCTO nunit = new AcsUnitUCTO();
        nunit.setAddress(address);
        nunit.setClassification("avctUnit");
        nunit.setName("Test Unit for ACS");
        nunit.setType("acsUnit");
        nunit.setPartNumber("007007007");
        nunit.setDescription("Test unit for acs...");
        // The new unit's list and map are filled here and set back on it at the end, so the result
        // holds the three connections even if these getters returned fresh collections.
        List l = nunit.getConnectionList();
        Map m = nunit.getTargetMap();

        AcsConnectionUCTO conn1 = new AcsConnectionUCTO();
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
        // The target map is keyed by the connection object itself, pairing conn1 with targ1, conn2
        // with targ2 and conn3 with targ3.
        m.put(conn1, targ1);

        AcsConnectionUCTO conn2 = new AcsConnectionUCTO();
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

        AcsConnectionUCTO conn3 = new AcsConnectionUCTO();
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

    //  get the DSView type of this unit
    public String getDSViewType(AcsUnitUCTO unit) throws ApplicationException {
        // Resolution order: a type already on the unit wins, then a non-null AvctType entry in the
        // controller map, and set_nports 1 is run on the appliance only when both are missing.
        // Nothing is written to the unit here; assembleUnit stores the result later.
        String type = unit.getType();

        if (type == null) {
        	Map controllerMap = unit.getControllerMap();
        	if ((controllerMap != null) && (((String)controllerMap.get("AvctType")) != null)) {
        		type = (String)controllerMap.get("AvctType");
        	} else {
	            String out = CommUtils.execute(unit, "set_nports 1");
	            // Output that does not begin with ACS means the appliance is not of this family,
	            // and the thrown message carries the raw output next to the unit address.
	            if (!out.startsWith("ACS")) {
	                throw new ApplicationException(unit.getAddress()
	                        + " is not an ACS - " + out);
	            }
	            // Drops the three-letter prefix, trims the rest and puts avctAcs in front; for
	            // example output "ACS48" with a trailing newline gives "avctAcs48", the form
	            // getMaxPortFromType later reads the port count from.
	            out = "avctAcs" + out.substring(3).trim();
	            type = out;
        	}
        }
        return type;
    }

    // get the name of this unit
    public String getName(UnitUCTO unit) throws ApplicationException {
        // The hostname becomes the name when the family is ACS and the hostname is not CAS, or
        // when the family is ACS5000 and the hostname is not ACS5000; otherwise, or when execute
        // returns null, the name is built from model and unique name. getFamily runs a fresh
        // remote command in each condition that reaches it, so up to two extra queries happen
        // here.
        String hostname = CommUtils.execute(unit, "hostname");
        if(hostname != null) {
        	// Removes every whitespace character, inner ones included, so a hostname output of
        	// "lab acs" with a newline is compared and returned as "labacs".
        	hostname = hostname.replaceAll("\\s", "");
            if(hostname.equals("CAS") == false && getFamily(unit).equals("ACS") == true)
            	return hostname;
            if(hostname.equals("ACS5000") == false && getFamily(unit).equals("ACS5000") == true)
            	return hostname;
        }

        // The fallback format is the model, a space and the unique name, so model M and unique
        // name U give "M U"; a null model puts the text null at the front.
        String uniqueName = CommUtils.getUniqueName(unit);
        String model = getModel(unit);
        String name = model + " " + uniqueName;
        return name;
    }

    public String getMacAddress(UnitUCTO unit) throws ApplicationException {
        String out = CommUtils.linuxGetMacAddress(unit);
        return CommUtils.trimWhiteSpaceAndCRNewLine(out);
    }

    /**
     * Takes the third '!'-separated field of /proc/bdinfo; getName and getDescription call this
     * each time they need the family, so every use is a new remote command.
     */
    public String getFamily(UnitUCTO unit) throws ApplicationException {
        String out = CommUtils.execute(unit, "cat /proc/bdinfo | cut -d '!' -f 3");

        return CommUtils.trimWhiteSpaceAndCRNewLine(out);
    }

    // get the model name of this unit
    public String getModel(UnitUCTO unit) throws ApplicationException {
    	// The fourth '!'-separated field of /proc/bdinfo is the board id, translated to a model
    	// name through AcsConstants.boardIdToModelMap; the looked-up value is returned unchecked,
    	// so an id without an entry reaches callers such as getPartNumber and getDescription as
    	// null.
    	String boardid = CommUtils.execute(unit, "cat /proc/bdinfo | cut -d '!' -f 4");

        boardid = CommUtils.trimWhiteSpaceAndCRNewLine(boardid);
        
        String out = (String)AcsConstants.boardIdToModelMap.get(boardid);

        return out;
    }

    /**
     * Derives the part number in two lookups, board id to model through getModel and model to part
     * number through AcsConstants.modelToPartNumberMap, so one remote command is run; a model
     * missing from the second table yields null.
     */
    public String getPartNumber(UnitUCTO unit) throws ApplicationException {

        unit.getAddress();

        String model = getModel(unit);

        String partNumber = (String)AcsConstants.modelToPartNumberMap.get(model);

        return partNumber;
    }

    // get the description of this unit
    public String getDescription(AcsUnitUCTO unit) throws ApplicationException {

        unit.getAddress();

        // Runs three remote queries and joins them with no space after the HW and SW markers:
        // family F, model M and firmware V give "F HWM SWV".
        String family = getFamily(unit);
        String model = getModel(unit);
        String fwVersion = getFirmwareVersion(unit);
        String description=family + " HW" + model +" SW"+fwVersion;
        return description;
    }

    public String getFirmwareVersion(AcsUnitUCTO unit)
            throws ApplicationException {
        // isMinimumVersionRequired and isHostnameDiscoverySupported both depend on the format of
        // the string returned here: the first skips its first two characters and stops at the
        // first space, the second tests its prefix.
        String fw = AcsCommUtils.getFirmwareVersion(unit);
        return fw;
    }
 
    /**
     * Compares the firmware version with minimumVersion part by part as integers, after turning
     * dashes into dots in both; the first differing part decides, and equal parts across the whole
     * minimum count as meeting it. The firmware string must contain a space after its first two
     * characters and have at least as many parts as the minimum, and every compared part must be
     * numeric, or a runtime exception escapes.
     */
    public boolean isMinimumVersionRequired(UnitUCTO unit, String minimumVersion)
            throws ApplicationException {
        // The generic unit is wrapped in a new AcsUnitUCTO because getFirmwareVersion takes that
        // type.
        String version = getFirmwareVersion(new AcsUnitUCTO(unit));
        boolean isMinimumVersion = false;
        // Example: firmware "V_3.3.0-2 build" becomes parts 3, 3, 0, 2; against minimum "3.2" the
        // second part 3 > 2 returns true, against "3.3.1" the third part 0 < 1 returns false, and
        // against "3.3.0" all three match, so the check below returns true.
        String[] APPverArr = version.substring(2, version.indexOf(" ")).replace("-", ".").split("\\.");
        String[] minverArr = minimumVersion.replace("-", ".").split("\\.");
        int compareCount = 0;
        for (int i = 0; i < minverArr.length; i++) {
            int value1 = Integer.parseInt(APPverArr[i]);
            int value2 = Integer.parseInt(minverArr[i]);
            if (value1 > value2) {
                isMinimumVersion = true;
                break;
            } else if (value1 < value2) {
                isMinimumVersion = false;
                break;
            } else {
                compareCount++;
            }
        }
        // compareCount reaches the minimum's length only when no break happened, which is the
        // all-equal case; after a break it is smaller and the value set in the loop stands.
        if(compareCount==minverArr.length) {
            isMinimumVersion = true;
        }
        return isMinimumVersion;
    }

    public String getBootCodeVersion(AcsUnitUCTO unit)
            throws ApplicationException {

        String bootCodeVersion = AcsCommUtils.getBootCodeVersion(unit);
        return bootCodeVersion;
    }

    /**
     * Parses the trimmed output of set_nports 2 as the port count; output that is not a plain
     * integer raises NumberFormatException, which is not converted to ApplicationException here.
     */
    public int getMaxPort(UnitUCTO unit) throws ApplicationException {

        String out = CommUtils.execute(unit, "set_nports 2");

        out = CommUtils.trimWhiteSpaceAndCRNewLine(out);
        return Integer.parseInt(out);
    }

    /**
     * Each getter below may issue its own remote command, and getDescription repeats the family,
     * model and firmware queries, so one assembly costs many round trips. Every exception, runtime
     * ones included, is wrapped in a new ApplicationException.
     */
    private AcsUnitUCTO assembleUnit(AcsUnitUCTO unit)
            throws ApplicationException {
        try {
            // Resolved first so that an appliance of another family fails with the is not an ACS
            // error before any field of the unit is changed.
            String type = getDSViewType(unit);

            unit.setFirmwareVersion(getFirmwareVersion(unit));
            unit.setBootCodeVersion(getBootCodeVersion(unit));
            unit.setName(getName(unit));
            unit.setType(type);
            unit.setPartNumber(getPartNumber(unit));
            unit.setDescription(getDescription(unit));
            unit.setClassification("avctUnit");
            AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
            boolean getIPDUInfo = true;
            // true asks the parser to include IPDU information, which getPortsInformation and
            // getAuthenticationType leave out; the parser runs last, after the scalar fields are
            // set on the unit.
            parser.parseIntoObjectDataStructure(unit, getIPDUInfo);
            return unit;
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * One SSH session carries the start event, the firmware upload and the finish event, and event
     * writes are best-effort, only logged when they fail. Event 31 is written with 1 after success
     * and with 2 after an ApplicationException from any step in the try block, which is then
     * rethrown as ResourceException; a CommunicationException, such as from opening the session,
     * becomes ApplicationException, and the session is released in every case.
     */
    public void acsFwUpgrade(UnitUCTO unit) throws ApplicationException,
            ResourceException {
        SSHSession session = null;
        String newFw = "";
        try {

            session = SSHSessionFactory.getInstance().createSessionWithMap(
                    unit.getAddress(),unit.getControllerMap());
            
            String dsPluginVersion = DSViewHelperFactory.getInstance().getDSPluginVersion();
            ExecResponse r=null;
            // send an event for the start of the ACS firmware upgrade
            try{
                // Event 30 marks the start; the output of set_nports 9 is inserted by backtick
                // substitution on the appliance itself, and a non-zero exit or any exception is
                // logged without stopping the upgrade.
                r = session.execute("/bin/sh_write_evt 30 uss \"`set_nports 9`\" \" \" ", 60000);
                if(r.getCode() != 0) {
                    //the process will continue
                    log.log(Level.SEVERE,"unable to generate event for ACS upgrade start error="+ r.getISO8859_1ErrString() +" , but the upgrade process will continue");
                }
            }catch(Exception e1){
                log.log(Level.SEVERE,"unable to generate event for ACS upgrade start  , but the upgrade process will continue",e1);
            }
            
            FirmwareManager fwMgr = FirmwareManager.getNewInstance();

            // If the upload throws ApplicationException, control jumps to the failure branch and
            // the success event below is skipped.
            fwMgr.acsFirmwareUpload(session, unit.getFwFile(), dsPluginVersion);
            
            newFw = fwMgr.getNewFwVersion();
            // Null becomes empty so the quoted event argument does not carry the literal text null
            // that string concatenation would produce.
            newFw = newFw == null? "" : newFw;
            try{
                r = session.execute("/bin/sh_write_evt 31 is 1 \""+newFw+"\" ", 60000);
                if(r.getCode() != 0) {
                    //the process was complete though this was an error in the logging mechanism
                    log.log(Level.SEVERE,"unable generate event for ACS upgrade process done error="+ r.getISO8859_1ErrString()+" , but the upgrade process was complete.");
                }
            }catch(Exception e2){
                log.log(Level.SEVERE,"unable to generate event for ACS upgrade finish  , but the upgrade process was done",e2);
            }

            
        } catch (ApplicationException ae) {
            try{
                // The manager from the try block is out of scope here, so the version for the
                // failure event comes from a new FirmwareManager instance.
                FirmwareManager fwMgr = FirmwareManager.getNewInstance();
                
                newFw = fwMgr.getNewFwVersion();
                newFw = newFw == null? "" : newFw;
                
                // Guard for failures that happened before a session was opened.
                if(session != null ) {
                    ExecResponse r = session.execute("/bin/sh_write_evt 31 is 2 \""+newFw+"\" ", 60000);
                    if(r.getCode() != 0) {
                        log.log(Level.SEVERE,"unable generate event for ACS upgrade process done with error="+ r.getISO8859_1ErrString() +". The upgrade process was incomplete or unsuccessful ");
                    }
                }
            }catch(Throwable e2){
                // Any Throwable raised while reporting is only logged, so it cannot replace the
                // upgrade error that is rethrown below.
                log.log(Level.SEVERE,"Error sending the event from appliance",e2);
            }
            
            log.log(Level.SEVERE, "FW Upgrade failed ", ae);
            throw new ResourceException("acsFwUpgrade Exception:", ae);

        } catch (CommunicationException ex) {
            log.log(Level.SEVERE, "FW Upgrade failed ", ex);
            throw new ApplicationException("error getting a Session", ex);
        } finally {
            releaseSSHSession(session);
        }
    }

    /**
     * Saving to flash is delegated to runSaveconf inherited from BaseDAO.
     */
    public void flashUpdate(UnitUCTO unit) throws ApplicationException {
        super.runSaveconf(unit);
    }

    /**
     * Hashes the bytes of inputText in the platform default charset with MD5 and appends every
     * digest byte as lowercase hex; the 0xFF mask turns the signed byte into 0..255, so byte -1
     * gives "ff" rather than "ffffffff".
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
     * In order to identify any changes on the ACS configuration file, the hostname
     * and some files related to the ports, these steps are performed:
     * 1. Get a list of port configuration lines that matches the following regular expression:<br>
     * egrep "^(s|all)[0-9]?+.(protocol|alias|tty)"  /etc/portslave/pslave.conf
     * 2.  Split  the previous list by any whitespace
     * 3.  Sort the previous list by key. The key is the first part of the whitespace delimitated split
     * 4.  Make a string out of all as follows: key=value,<br>
     * key=value,<br>
     * key=value,<br>
     * key=value<br>
     * ...<br>
     * 5.  Compute a MD5 Hash out of the previous string<br>
     * 6.  Get the md5sum of the following files. If an optional file does not exist ignore it
     *  : 
     * /etc/hostname<br> 
     * /etc/pmd.conf<br> 
     * /etc/pmdgrp.conf<br>  
     * /proc/bdinfo
     * 7.  Get the enableIPv6 setting of /etc/portslave/pslave.conf
     * 8.  Join the md5sums and the setting with the hash Md5 computed on step 5. 
     * 9.  Hash again the joined string. 
     * @param unit the unit to check
     * @return the MD5 hash of the indicators
     * @throws ApplicationException
     */
    public String getPortConfigFileMd5(AcsUnitUCTO unit)throws ApplicationException{
        // response is declared outside the try so the catch can report the error text of the last
        // command run; it is still null when opening the session failed.
        ExecResponse response=null;
        SSHSession session = null;
        String md5OfConfigFile="";
        String md5OfHostName="";
        String md5OfPmdConf="";
        String md5OfPmdGrpConf="";
        String md5OfBDInfo="";
        String ipv6Support="";
        String result="";
        
        try{
            session = SSHSessionFactory.getInstance().createSessionWithMap(unit.getAddress(), unit.getControllerMap());
            // getIndicator
            //Get a list of port configuration lines that matches the following regular expression: 
            //egrep "^(s|all)[0-9]?+.(protocol|alias|tty)" /etc/portslave/pslave.conf 
            //Split the previous list by any space(s)
            //Sort the previous list by key. The key is the first part of the  space(s) split
            //Make a string out of all key=value
            //Compute a MD5 Hash out of the key=value
            
            response=session.execute("egrep \"^(s|all)[0-9]?+.(protocol|alias|tty)\"  /etc/portslave/pslave.conf", 60000);
            // grep exits with 1 when no line matches, so a configuration with no matching port
            // lines fails here instead of hashing an empty list.
            if(response.getCode() != 0){
                throw new ApplicationException(response.getISO8859_1ErrString());
            }
            String entries=response.getISO8859_1OutString();
            //split the entries by new line and then by spaces
            String[] splittedEntries=entries.split("\n");
            // TreeMap sorts the keys in natural String order, so the hash does not depend on the
            // order of lines in the file, and a repeated key keeps the value of its later line.
            // Example: lines "s2.tty ttyS2" and "s1.alias P1" become "s1.alias=P1,s2.tty=ttyS2,"
            // with a comma after every pair, the last included.
            TreeMap map=new TreeMap();
            for( int i=0; i < splittedEntries.length;i++){
                String[] keyValue=splittedEntries[i].split("\\s+");
                // A matched line with nothing after the key makes keyValue[1] throw, which the
                // catch below turns into an ApplicationException for the whole call.
                map.put(keyValue[0],keyValue[1]);
            }
            StringBuffer sb=new StringBuffer();
            Iterator iter =map.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry entry=(Map.Entry)iter.next();
                sb.append((String)entry.getKey());
                sb.append("=");
                sb.append((String)entry.getValue());
                sb.append(",");
            }
            md5OfConfigFile=getMD5Hash(sb.toString());
            if(log.isLoggable(Level.INFO)){
                log.info("Hash Md5 from the configuration file entries (protocol | alias | tty) (/etc/portslave/pslave.conf):"+md5OfConfigFile);
            }
            
            // get the hash md5 from the hostname file
            response=session.execute("md5sum /etc/hostname", 60000);
            if(response.getCode() != 0){
                throw new ApplicationException(response.getISO8859_1ErrString());
            }
            // The raw md5sum output is kept, digest plus file name and newline, so that whole
            // text, not just the digest, goes into the final hash.
            md5OfHostName=response.getISO8859_1OutString();
            if(log.isLoggable(Level.INFO)){
                log.info("Hash Md5 from the hostname (/etc/hostname):"+md5OfHostName);
            }
            
            // get the hash md5 from the pmd file if it exists
            response=session.execute("md5sum /etc/pmd.conf", 60000);
            // Optional file: a non-zero exit, as when the file does not exist, leaves this part
            // empty instead of failing.
            if(response.getCode() == 0){
                md5OfPmdConf=response.getISO8859_1OutString();
            }
            if(log.isLoggable(Level.INFO)){
                log.info("Hash Md5 from the pmd.conf"+md5OfPmdConf);
            }  
            
            // get the hash md5 from the pmdgrp file if it  exists
            response=session.execute("md5sum /etc/pmdgrp.conf", 60000);
            if(response.getCode() == 0){
                md5OfPmdGrpConf=response.getISO8859_1OutString();
            }
            if(log.isLoggable(Level.INFO)){
                log.info("Hash Md5 from the pmdgrp.conf"+md5OfPmdGrpConf);
            }
            
            // get the Hash Md5 from the /proc/bdinfo file if it exists
            response=session.execute("md5sum /proc/bdinfo", 60000);
            if(response.getCode() == 0){
                md5OfBDInfo=response.getISO8859_1OutString();
            }
            if(log.isLoggable(Level.INFO)){
                log.info("Hash Md5 from /proc/bdinfo "+md5OfBDInfo);
            }
            
            //ipv6 indicator
            response=session.execute("grep enableIPv6 /etc/portslave/pslave.conf | cut -d ' ' -f 1", 60000);
            // grep exits non-zero when no enableIPv6 line exists, and here that fails the whole
            // fingerprint, unlike hasIPv6Support, which returns false; the kept value is the first
            // space-separated field of every matching line.
            if(response.getCode() != 0){
                throw new ApplicationException(response.getISO8859_1ErrString());
            }
            ipv6Support=response.getISO8859_1OutString();
            if(log.isLoggable(Level.INFO)){
                log.info("Hash Md5 from the hostname (/etc/hostname):"+md5OfHostName);
            }
            
            //Join the md5sum from the following files 
            //File name: 
            //A. /etc/hostname
            //B. /etc/pmd.conf (if exist)
            //C. /etc/pmdgrp.conf (if exist)
            //D. /proc/bdinfo (if exist)
            //E. enableIPv6 setting
            //Hash again the join of all.
            result=md5OfConfigFile+md5OfHostName+md5OfPmdConf+md5OfPmdGrpConf+md5OfBDInfo+ipv6Support;
            result=getMD5Hash(result);
            if(log.isLoggable(Level.INFO)){
                log.info("Hash Md5 from ACS getIndicators :"+result);
            }
        }catch (Exception e) {
            // Every exception, including the ApplicationExceptions thrown above, is replaced by
            // one holding only a message: the last command's error text if a command ran,
            // otherwise the exception's own message; the cause is not attached.
            if(response == null) {
                throw new ApplicationException(e.getMessage());
            }else{
                throw new ApplicationException(response.getISO8859_1ErrString());
            }
        }finally{
            releaseSSHSession(session);
        }
        return result;
    }

    /**
     * Creates a configuration archive in a timestamped /tmp file on the appliance, copies it into
     * a new local temporary file and returns that file, which is left for the caller to delete.
     * userOnly selects an archive of the three account files instead of the full saveconf archive.
     * The remote file is removed and the session disconnected in finally whether or not the copy
     * worked.
     */
    public File loadConfigurationFile(String ipAddress, boolean userOnly, Map controllerMap) throws ApplicationException {
        SSHSession session = null;
        
        try{
            session = SSHSessionFactory.getInstance().createSessionWithMap(ipAddress, controllerMap);
        } catch (CommunicationException ex) {
            throw new ApplicationException("error saving configuration to flash",
                    ex);
        }
        // The millisecond timestamp gives each call its own remote name unless two calls start in
        // the same millisecond.
        String fileName = "/tmp/config." + System.currentTimeMillis() + ".tgz";        
        try {
            if (!userOnly){
                loadConfigurationFile(fileName, session);
            }else{
                loadUserConfigurationFile(fileName, session);
            }
            File tmpFile = File.createTempFile("dsview-acs-config", ".tgz");
            // received stays false when receiveFile throws, so the finally deletes the local file
            // and only a completed copy is returned.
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
            throw new ApplicationException("error executing saveconf (I/O)", ex);
        } catch (TimeoutException ex) {
            log.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException(
                    "error executing saveconf (timeout)", ex);
        } finally {
            if (session != null) {
                try {
                    // Cleanup errors are only logged, so they cannot replace an exception already
                    // on its way out of the try block.
                    session.execute("sudo rm -f " + fileName, 60000);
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

    /**
     * The && runs chown only after saveconf succeeds, a failure of either reports both stderr and
     * stdout, and the pair is given up to 120 seconds.
     */
    private void loadConfigurationFile(String fileName, SSHSession session) throws TimeoutException, IOException, ApplicationException {
        ExecResponse r = session.execute("sudo saveconf local " + fileName
                + " && sudo chown admin " + fileName, 120000);
        if (r.getCode() != 0) {
            String msg = "error executing saveconf: "
                    + r.getISO8859_1ErrString() + " - "
                    + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }

    private void loadUserConfigurationFile(String fileName, SSHSession session) throws TimeoutException, IOException, ApplicationException {
        // The three files are archived by absolute path; tar stores them without the leading
        // slash, which storeUserConfigurationFile relies on when it extracts from /.
        ExecResponse r = session.execute("sudo tar czf " + fileName
                + " /etc/passwd /etc/group /etc/shadow "
                +" && sudo chown admin " + fileName, 120000);
        if (r.getCode() != 0) {
            String msg = "error saving user cfg: "
                    + r.getISO8859_1ErrString() + " - "
                    + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }

    /**
     * Writes the caller's archive to a timestamped remote file, restores it in full or user-only
     * mode, then runs saveconf and runconf, in that order. Any non-zero exit stops the sequence
     * with ApplicationException, so no later step runs after an earlier one fails.
     */
    public void storeConfigurationFile(String ipAddress, Map controllerMap, InputStream in, boolean userOnly) throws ApplicationException {
        SSHSession session = null;
        try{
            session = SSHSessionFactory.getInstance().createSessionWithMap(ipAddress, controllerMap);
        } catch (CommunicationException ex) {
            try {
                in.close();
            } catch (IOException closeEx) {
                log.log(Level.WARNING, "error closing InputStream", closeEx);
            }
            throw new ApplicationException("error applying configuration file",
                    ex);
        }
        String fileName = "/tmp/config." + System.currentTimeMillis() + ".tgz";        
        try {
            // cat > file takes the archive from the command's standard input, fed from the
            // caller's stream, with a limit of 120 seconds.
            ExecResponse r = session.execute("cat > " + fileName, in, 120000);
            
            if (r.getCode() != 0) {
                String msg = "error storing ACS config file: "
                        + r.getISO8859_1ErrString() + " - "
                        + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            if (!userOnly){
                storeConfigurationFile(fileName, session);
            }else{
                storeUserConfigurationFile(fileName, session);
            }
            // saveconf without arguments gets up to 300 seconds, the longest limit in this class,
            // and runs only after the restore succeeded.
            r = session.execute("sudo saveconf", 300000);
                if (r.getCode() != 0) {
                    String msg = "error runing saveconf: "
                            + r.getISO8859_1ErrString() + " - "
                            + r.getISO8859_1OutString();
                    log.severe(msg);
                    throw new ApplicationException(msg);
                }
    
                
            // A runconf failure comes after the restored configuration was already saved by
            // saveconf, which is why its message asks for a reboot.
            r = session.execute("sudo /bin/runconf",120000);
            if (r.getCode() != 0){
                String msg = "error runing restored configuration please reboot appliance: "
                        + r.getISO8859_1ErrString() + " - "
                        + r.getISO8859_1OutString();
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
            // The stream is closed here on every path once the session is open. If the session
            // cannot be opened, the catch above closes it before throwing.
            try {
                in.close();
            } catch (IOException ex) {
                log.log(Level.WARNING, "error closing InputStream", ex);                                    
            }
        }
    }

    /**
     * Restore and remote delete are chained with &&, so the archive stays in /tmp if restoreconf
     * fails.
     */
    private void storeConfigurationFile(String fileName, SSHSession session) throws TimeoutException, ApplicationException, IOException {
        ExecResponse r = session.execute("sudo restoreconf local " 
                + fileName + " && rm -f " + fileName, 120000);
        if (r.getCode() != 0) {
            String msg = "error restoring ACS config file: "
                    + r.getISO8859_1ErrString() + " - "
                    + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }

    

    private void storeUserConfigurationFile(String fileName, SSHSession session) throws TimeoutException, ApplicationException, IOException {
        // Extracting from / puts the relative paths stored by loadUserConfigurationFile back under
        // /etc; the archive is removed only after a successful extract.
        ExecResponse r = session.execute("cd / && sudo tar xzf " 
                + fileName + " && rm -f " + fileName, 60000);
        if (r.getCode() != 0) {
            String msg = "error restoring ACS user config file: "
                    + r.getISO8859_1ErrString() + " - "
                    + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }

    /**
     * Get Authentication Type from Unit
     * @param unit
     * @return AuthenticationTypeTO with setted fields
     * @throws ApplicationException
     */
    public AuthenticationTypeTO getAuthenticationType(AcsUnitUCTO unit)
            throws ApplicationException {
        // Re-reads the configuration without IPDU information into the given unit, which is
        // changed in place, and returns the authentication type the parser set on it.
        AcsPslaveConfigParser cmgr = AcsPslaveConfigParser.getInstance();
        cmgr.parseIntoObjectDataStructure(unit, false);
        return unit.getAuthenticationType();
    }

    /**
     * Save the Authentication Type of the Unit
     * @param unit
     * @throws ApplicationException
     */
    public void saveAuthenticationType(AcsUnitUCTO unit)
            throws ApplicationException {
        try{
            AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
            //To correctly merge the configuration from the actual file with the config the need is create a 
            // auxiliary UCTO.
            AcsUnitUCTO tempUnit=new AcsUnitUCTO();
            tempUnit.setAddress(unit.getAddress());
            tempUnit.setControllerMap(unit.getControllerMap());
            
            // Read before the authentication type is set on tempUnit, so the stream reflects the
            // appliance's current file and tempUnit carries the one new value.
            InputStream originalUnitData = parser.getObjectForMergeAndFileContent(tempUnit);
            //set the auth type that we want to set
            tempUnit.setAuthenticationType(unit.getAuthenticationType());
            
            parser.uploadConfiguration(originalUnitData, tempUnit);        
        } catch (Exception ex){
            // Any failure, runtime ones included, is reported with the
            // form.authenticationType.error.unable.to.save key as its third argument.
            throw new ApplicationException(
                    " Could not save Authentication Type", ex,"form.authenticationType.error.unable.to.save");
        }
    }
    
    public boolean isPortValid(AcsUnitUCTO unit, int port)
            throws ApplicationException {
        
        // A max port of 0 means not known yet; it is filled from the type and stored on the unit,
        // so this check changes the unit passed in.
        if(unit.getMaxPort() == 0) {
            unit.setMaxPort(getMaxPortFromType(unit));
        }
        // the port must stay below the range of the highest ports,
        // one of which is kept for each serial port of the unit
        if ((65535 - unit.getMaxPort()) > port){
            return true;
        }else{
            return false;
        }
    }
    

    /**
     * Runs ifconfig eth0 and returns the text between "inet addr:" and the next space on the first
     * trimmed line that starts with it, the address field of the sample below. A matching line
     * with no space after the address makes substring throw.
     */
    private String getEth0IPAddress(AcsUnitUCTO unit)
        throws ApplicationException {
        SSHSession session = null;
        try {
            session = getSSHSession(unit);
            ExecResponse r = session
                    .execute("ifconfig eth0", 60000);
            if (r.getCode() != 0) {
                String msg = "error getting ACS DHCP ip address: "
                        + r.getISO8859_1ErrString() + " - "
                        + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
             
            String ifconfig = r.getISO8859_1OutString();
            // ifconfig exec sample:   
            //         Link encap:Ethernet  HWaddr 00:0C:29:3F:58:C2  
            //         inet addr:192.168.1.99  Bcast:192.168.1.255  
            //         Mask:255.255.255.0
            //         inet6 addr: fe80::20c:29ff:fe3f:58c2/64 Scope:Link
            //         UP BROADCAST RUNNING MULTICAST  MTU:1500 
            //         Metric:1
            //         RX packets:24470 errors:0 dropped:0 overruns:0 frame:0
            //         TX packets:23 errors:0 dropped:0 overruns:0 carrier:0
            //         collisions:0 txqueuelen:1000 
            //         RX bytes:1897650 (1.8 MiB)  TX bytes:4416 (4.3 KiB)
            //         Interrupt:19 Base address:0x2000 
            StringTokenizer linesTokens = new StringTokenizer(ifconfig,"\n");
            String lineStart = "inet addr:";
            String ip = "";
            while(linesTokens.hasMoreTokens()) {
                String line = linesTokens.nextToken();
                line = line!=null?line.trim():line;
                
                if ((line != null) && (line.startsWith(lineStart))){
                    ip = line.substring(lineStart.length(), line.indexOf(" ",lineStart.length()));
                    break;
                }
            }
            // An empty result means no line started with inet addr:, for example when eth0 has no
            // IPv4 address, and it is reported as a parse error.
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
    
    //query status method
    public AcsUnitUCTO getStatus(AcsUnitUCTO unit) throws ApplicationException{
        // Both reads share one session: pslave.conf parsed into a key map, and the serial driver
        // status, filtered with grep on avctAcs1 and read whole otherwise. A timeout marks the
        // unit off and not responding before rethrowing; past the finally both reads succeeded, so
        // the unit is marked on and responding. Ports 1 to maxPort are then turned into
        // connections, and the unit's connection list is replaced, not merged.
        SSHSession session = null;
        Map props = null;
        String dcdStatus = null;
        
        try {
            session = getSSHSession(unit);
            ExecResponse r = session.execute("sudo cat /etc/portslave/pslave.conf", 60000);
            if (r.getCode() != 0) {
                String msg = "error getting ACS Ports during status polling "
                        + r.getISO8859_1ErrString() + " - "
                        + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            props = StringIntoMap(r.getISO8859_1OutString());
            if ("avctAcs1".equals(unit.getType())) {
                r = session.execute("sudo grep \"CTS\\|CD\\|DSR\" /proc/tty/driver/serial", 60000);
            } else {
                r = session.execute("sudo cat /proc/tty/driver/serial_ttyS", 60000);
            }
            // Exit 1 is accepted because grep returns it when nothing matches, meaning no port
            // shows those signal lines; the output is then taken as it is.
            if ((r.getCode() != 0) && (r.getCode() != 1)) {
                String msg = "error getting ACS Ports DCD during status polling "
                        + r.getISO8859_1ErrString() + " - "
                        + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            dcdStatus = r.getISO8859_1OutString();
        } catch (TimeoutException ex) {
            String msg = "timeout executing getting ACS Ports during status polling ";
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
        
        unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_ON);
        unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
        // Ports without their own sN.protocol entry use all.protocol, or socket_ssh when that is
        // also missing.
        String allPortProtocol = (String)props.get("all.protocol");
        if (allPortProtocol == null)
            allPortProtocol = "socket_ssh";
        
        // The type-derived count is used for this call only and not stored on the unit, unlike in
        // isPortValid.
        int maxPort = unit.getMaxPort();
        if(maxPort == 0) {
            maxPort = getMaxPortFromType(unit);
        }
        
        // Looked up below by the port number as a decimal string, for example "5" for port 5.
        Map portsOn = buildDCDOnMap(dcdStatus);
        List connectionList = new ArrayList();
        
        for(int port = 1;port <= maxPort;port++) {
            AcsConnectionUCTO connection = new AcsConnectionUCTO();
                                    
            // A port counts as enabled when pslave.conf has an sN.tty entry for it, s5.tty for
            // port 5, whatever its value.
            String physicalPort = (String) props.get("s" + port + ".tty");
            if(physicalPort == null)
                connection.setPortEnabled(false);
            else
                connection.setPortEnabled(true);
            
            connection.setId("ttyS" + port);
            connection.setAEndPort(port);
            connection.setZEndPort(-1);
            
            ProfileUCTO profile = new ProfileUCTO();
            String protocol = (String)props.get("s" + port + ".protocol");
            if (protocol == null)
                protocol = allPortProtocol;
            
            profile.setProtocol(protocol);
            connection.setClassification("avctConnection");
            connection.setProfile(profile);
            // ipdu and pm_ng, compared case-insensitively, are both treated as power-distribution
            // ports and reported under the one protocol name ipdu.
            if(protocol.equalsIgnoreCase("ipdu") || protocol.equalsIgnoreCase("pm_ng")) {
                profile.setProtocol("ipdu");
                // Discovery runs for enabled ports that appear in the status map; the port's own
                // connection is not added, each discovered device is added instead, so a port with
                // three devices gives three entries and an empty result gives none.
                if (connection.getPortEnabled() && portsOn.containsKey(Integer.toString(port))){
                    /* discovery of how many IPDUS in daisychain (on serial port).*/
                    int ipduNumber = 1; // IPDU numbering starts at 1 
                    List ipdusDiscovered = AcsPslaveConfigParser.getInstance().discoveryIPDUs(unit, connection, null, null, null, null, true, false);
                    Iterator iterIPDU = ipdusDiscovered.iterator();
                    while(iterIPDU.hasNext()) {
                        connection = (AcsConnectionUCTO) iterIPDU.next();
                        // Ids follow pmsInDaisyChain__SerialPort<port>__PM<n> with n counting from
                        // 1, so the second device on port 4 gets
                        // pmsInDaisyChain__SerialPort4__PM2.
                        String pmsInDaisyChain = "pmsInDaisyChain__SerialPort" + port + "__PM" + ipduNumber;
                        connection.setId(pmsInDaisyChain);
                        connection.setStatus("avctOnline");
                        connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
                        connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                        ipduNumber++;
                        connectionList.add(connection);
                    }
                 } else {
                    connection.setStatus("avctOffline");
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_OFF);
                    connectionList.add(connection);
                } 
            } else {
                // Other protocols are plain serial ports: power is on when the port is in the
                // status map and unknown otherwise, while responsiveness follows the enabled flag
                // alone.
                connection.setConnectionType("avctSerial");
                if(portsOn.containsKey(Integer.toString(port))) {
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
                }else{
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
                }
                if (connection.getPortEnabled()) {
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                } else {
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                }
                connectionList.add(connection);
            }
        }
        unit.setConnectionList(connectionList);
        return unit;
    }
    
    //query serial status method
    public AcsUnitUCTO getSerialStatus(AcsUnitUCTO unit) throws ApplicationException{
        // Same two reads, unit status marking and per-port loop as getStatus, except that active
        // IPDU ports are added as they are, with no daisy-chain discovery, so every port yields
        // exactly one connection.
        SSHSession session = null;
        Map props = null;
        String dcdStatus = null;
        
        try {
            session = getSSHSession(unit);
            ExecResponse r = session.execute("sudo cat /etc/portslave/pslave.conf", 60000);
            if (r.getCode() != 0) {
                String msg = "error getting ACS Ports during status polling "
                        + r.getISO8859_1ErrString() + " - "
                        + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            props = StringIntoMap(r.getISO8859_1OutString());
            if ("avctAcs1".equals(unit.getType())) {
                r = session.execute("sudo grep \"CTS\\|CD\\|DSR\" /proc/tty/driver/serial", 60000);
            } else {
                r = session.execute("sudo cat /proc/tty/driver/serial_ttyS", 60000);
            }
            if ((r.getCode() != 0) && (r.getCode() != 1)) {
                String msg = "error getting ACS Ports DCD during status polling "
                        + r.getISO8859_1ErrString() + " - "
                        + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            dcdStatus = r.getISO8859_1OutString();
        } catch (TimeoutException ex) {
            String msg = "timeout executing getting ACS Ports during status polling ";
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
        
        unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_ON);
        unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
        String allPortProtocol = (String)props.get("all.protocol");
        if (allPortProtocol == null)
            allPortProtocol = "socket_ssh";
        
        int maxPort = unit.getMaxPort();
        if(maxPort == 0) {
            maxPort = getMaxPortFromType(unit);
        }
        
        Map portsOn = buildDCDOnMap(dcdStatus);
        List connectionList = new ArrayList();
        
        for(int port = 1;port <= maxPort;port++) {
            AcsConnectionUCTO connection = new AcsConnectionUCTO();
                                    
            String physicalPort = (String) props.get("s" + port + ".tty");
            if(physicalPort == null)
                connection.setPortEnabled(false);
            else
                connection.setPortEnabled(true);
            
            connection.setId("ttyS" + port);
            connection.setAEndPort(port);
            connection.setZEndPort(-1);
            
            ProfileUCTO profile = new ProfileUCTO();
            String protocol = (String)props.get("s" + port + ".protocol");
            if (protocol == null)
                protocol = allPortProtocol;
            
            profile.setProtocol(protocol);
            connection.setClassification("avctConnection");
            connection.setProfile(profile);
            if(protocol.equalsIgnoreCase("ipdu") || protocol.equalsIgnoreCase("pm_ng")) {
                profile.setProtocol("ipdu");
                // An active IPDU port gets no status, power or operational value here, so those
                // keep the defaults of a new AcsConnectionUCTO.
                if (connection.getPortEnabled() && portsOn.containsKey(Integer.toString(port))){
                    connectionList.add(connection);
                } else {
                    connection.setStatus("avctOffline");
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_OFF);
                    connectionList.add(connection);
                } 
            } else {
                connection.setConnectionType("avctSerial");
                if(portsOn.containsKey(Integer.toString(port))) {
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
                }else{
                    connection.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
                }
                if (connection.getPortEnabled()) {
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                } else {
                    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                }
                connectionList.add(connection);
            }
        }
        unit.setConnectionList(connectionList);
        return unit;
    }
    
    /**
     * Parses the content of a string into a map. Each line that is not blank and
     * does not start with '#' is split at the first whitespace; the first part is
     * the key and the rest is the value. Lines that can not be split are skipped.
     * 
     * @param content
     * @return a map with key value pairs
     * @throws IOException
     */
    private Map StringIntoMap(String content) throws IOException {
        Map map = new HashMap();
        BufferedReader input = null;
        try {
            int lineSplitLimit = 2;
            String line = null; // not declared within while loop
            String[] data = null;
            int lineCounter = 0;
            input = new BufferedReader(new StringReader(content));
            while (( line = input.readLine()) != null){
                lineCounter++;
                if(log.isLoggable(Level.FINER)){
                    log.log(Level.FINER, "Line "+lineCounter+": "+line);
                }
                // Only lines whose first character is # are skipped; an indented comment such as "
                // # note" is parsed as key "#" with value "note". A repeated key keeps the value
                // of its last line.
                if (line.trim().length() != 0 && !line.startsWith("#")) {
                     // \s++ with limit 2 splits at the first run of whitespace and keeps inner
                     // spaces of the value: "s1.tty  ttyS1 # x" gives key s1.tty and value "ttyS1
                     // # x".
                     data = line.trim().split("\\s++",lineSplitLimit);
                    if (data != null && data.length == lineSplitLimit) {
                        map.put(data[0], data[1]);
                    } else {
                        log.log(Level.SEVERE, Utils.getClassName() + ": can not parse the line"+line);
                    }
                }
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, getClass().getName()+"parse method caused exception", e);
            throw e;
        }finally{
            try {
                if(input!=null){
                    input.close();
                }
            } catch (IOException e) { // unable to close the reader
                log.log(Level.WARNING, Utils.getClassName()+"parse method. Unable to close the String Reader", e);
            }            
        }
        return map;
    }   
    
    /**
     * Reads the digits after the seven-character avctAcs prefix, so avctAcs48 gives 48 and
     * avctAcs1 gives 1; a null type or a non-numeric rest falls back to 48 with a log entry.
     */
    private int getMaxPortFromType(AcsUnitUCTO unit) {
        int maxPort = 48;
        try {
            maxPort = Integer.parseInt(unit.getType().substring(7));
        } catch(Exception e) {
            log.log(Level.SEVERE, "Unable to detemine max port from the ACS type="+unit.getType());
        }
        return maxPort;
    } 
    
    /**
     * Reports true when grep finds any line containing enableIPv6 in pslave.conf, whatever its
     * value, even a commented one; every other exit code, including grep's 1 for no match, gives
     * false rather than an error.
     */
    public boolean hasIPv6Support(UnitUCTO unit) throws ApplicationException {
        boolean hasIPv6Support = false;
        SSHSession session = null;
        try {
            session = SSHSessionFactory.getInstance().createSessionWithMap(unit.getAddress(), unit.getControllerMap());
            ExecResponse r = session.execute("grep enableIPv6 /etc/portslave/pslave.conf", 60000);
            if (r.getCode() == 0) {
                // Returns 0 if set 
                hasIPv6Support = true;
            }
        } catch (TimeoutException ex) {
            String msg = "TimeoutException while determining IPv6 Support";
            log.severe(msg);
            throw new ApplicationException(msg, ex);
        } catch (IOException ex) {
            String msg = "IOException while determining IPv6 Support";
            log.severe(msg);
            throw new ApplicationException(msg, ex);
        } catch (CommunicationException ex) {
            String msg = "CommunicationException while determining IPv6 Support";
            log.severe(msg);
            throw new ApplicationException(msg, ex);            
        }
        finally{
            if (session != null) {
                session.disconnect();
            }
        }
        return hasIPv6Support;
    }
    
    /**
     * Checks if the firmware version supports parsing the hostname of discovered IPDUs.
     * Versions with the prefix V_3.0 or V_3.1 do not.
     * See the API method getFirmwareVersion
     * @param unit
     * @return boolean
     * @throws ApplicationException
     */
    public boolean isHostnameDiscoverySupported(UnitUCTO unit) throws ApplicationException{
        // The unit is cast to AcsUnitUCTO, so a UnitUCTO of another class fails with
        // ClassCastException; the check is a plain prefix test, so V_3.1.2 gives false and V_3.2.0
        // gives true.
        String version = getFirmwareVersion((AcsUnitUCTO) unit);
        boolean isHDiscoverySupported = false;
        if ((version.startsWith("V_3.0")) || (version.startsWith("V_3.1"))){
            isHDiscoverySupported = false;
        }else{
            isHDiscoverySupported = true;
        }
        
        return isHDiscoverySupported;
    }
    
    /**
     * The pipeline keeps the dbufserver destination line and strips the syntax around the server
     * with two sed passes; its exit status is that of the last sed, so a file without the line
     * still succeeds and the server is stored as an empty string after whitespace removal.
     */
    public void getDbufSyslogConfiguration(AcsUnitUCTO unit) throws ApplicationException{
        SSHSession session = null;
        String syslogServer = null;
        String syslogFile = "/etc/syslog-ng/syslog-ng.conf";
        // get IP address of configured syslog server
        String getServer = "grep '^destination dbufserver ' "+syslogFile+" | sed 's/[a-zA-Z {(\"}]*//' | sed 's/\"[ ]*port([0-9(); }]*//'";
        ExecResponse r = null;
        try {
            session = getSSHSession(unit);
            r = session.execute(getServer, 60000);
            if (r.getCode() != 0) {
                log.severe("error getting syslog configuration "+ r.getISO8859_1ErrString());
                throw new ApplicationException("error getting syslog configuration"+ r.getISO8859_1ErrString());
            }    
            syslogServer = r.getISO8859_1OutString();
            syslogServer = syslogServer.replaceAll("\\s","");
            unit.setDbufSyslogServer(syslogServer);
        } catch(TimeoutException ex) {
            log.severe("timeout executing getSyslogConfiguration");
            throw new ApplicationException("timeout executing getSyslogConfiguration", ex);
        } catch(IOException ex) {
            log.severe("IOException executing getSyslogConfiguration");
            throw new ApplicationException("IOException executing getSyslogConfiguration", ex);
        } finally {
            releaseSSHSession(session);
        }
    }
    /**
     * Reads the current server and facility, then rewrites syslog-ng.conf and restarts logging
     * only when they differ from the unit's values. A non-empty server replaces the three
     * dbufserver lines with new ones sending to UDP port 514 under facility local plus the unit's
     * number; an empty server removes them. Both rewrites filter into a /tmp file that is copied
     * back with sudo.
     */
    public void setDbufSyslogConfiguration(AcsUnitUCTO unit) throws ApplicationException {
        SSHSession session = null;
        String syslogFile = "/etc/syslog-ng/syslog-ng.conf";
        // The command strings below embed this name and the unit's values, but they run only after
        // the comparison and the value check further down.
        String tmpFile = "/tmp/syslog-ng.conf.tmp"+System.currentTimeMillis();

        // get IP address of configured syslog server
        String getServer = "grep '^destination dbufserver ' "+syslogFile+" | sed 's/[a-zA-Z {(\"}]*//' | sed 's/\"[ ]*port([0-9(); }]*//'";

        // get syslog service configured facility
        String getFacility = "grep '^filter[ ]*fbufserver ' "+syslogFile+" | sed 's/filter[ ]*fbufserver[ ]*{[ ]*//' | cut -d';' -f 1" +
                            " | sed 's/facility(//' | sed 's/)//'";

        // remove existing and add new Dbuf syslog server
        String setServerAndFacility = "grep -v \"\\(^filter[ ]*fbufserver \\|"+
                                        "^destination[ ]*dbufserver \\|"+
                                        "^log[ ]*{[ ]*source(src_dev_log);[ ]*filter(fbufserver);[ ]*"+
                                        "destination(dbufserver)\\)\" "+ syslogFile +
                                        " | sed '$a\\filter fbufserver { facility(local"+unit.getDbFacility()+"); };\\\n"+
                                        "destination dbufserver { udp(\""+unit.getDbufSyslogServer()+"\" port(514)); };\\\n"+
                                        "log { source(src_dev_log); filter(fbufserver); destination(dbufserver); };'"+
                                        " > "+ tmpFile +
                                        "; sudo /bin/cp "+ tmpFile +" "+ syslogFile +
                                        "; rm "+ tmpFile;

        // remove Dbuf syslog server
        String delServerAndFacility = "grep -v \"\\(^filter[ ]*fbufserver \\|"+
                                        "^destination[ ]*dbufserver \\|"+
                                        "^log[ ]*{[ ]*source(src_dev_log);[ ]*filter(fbufserver);[ ]*"+
                                        "destination(dbufserver)\\)\" "+ syslogFile +
                                        " > "+ tmpFile +
                                        "; sudo /bin/cp "+ tmpFile +" "+ syslogFile +
                                        "; rm "+ tmpFile;
        // reload syslog configuration
        String reloadSyslogCnfCmd = "sudo /bin/daemon.sh restart LOG ";

        ExecResponse r = null;
        try {
            session = getSSHSession(unit);
            r = session.execute(getServer, 60000);
            if (r.getCode() != 0) {
                log.severe("error getting syslog configuration "+ r.getISO8859_1ErrString());
                throw new ApplicationException("error getting syslog configuration"+ r.getISO8859_1ErrString());
            }    

            String syslogServer = r.getISO8859_1OutString();
            // Whitespace is removed so the trailing newline of the command output does not count
            // as a difference from the unit's value.
            syslogServer = syslogServer.replaceAll("\\s","");

            r = session.execute(getFacility, 60000);
            if (r.getCode() != 0) {
                log.severe("error getting syslog configuration "+ r.getISO8859_1ErrString());
                throw new ApplicationException("error getting syslog configuration"+ r.getISO8859_1ErrString());
            }    
            String syslogFacility = r.getISO8859_1OutString();
            syslogFacility = syslogFacility.replaceAll("\\s","");

            // The file is rewritten and syslog restarted only when the server, or the facility of a
            // configured server, differs from what is configured.
            if (!(syslogServer.equals(unit.getDbufSyslogServer()))
                    || (!unit.getDbufSyslogServer().equals("") && !(syslogFacility.equals("local" + unit.getDbFacility())))) {
                // Example: configured server host-a with facility local3 and a unit holding host-a
                // and 4 leads to a rewrite, since local3 differs from local4; an empty unit server
                // with none configured matches and changes nothing.
                if(!unit.getDbufSyslogServer().equals("")) {
                    // the values are put into a shell command, so only plain host and facility characters are allowed
                    if (!isSafeSyslogValue(unit.getDbufSyslogServer())
                            || !isSafeSyslogValue(String.valueOf(unit.getDbFacility()))) {
                        log.severe("invalid syslog server or facility");
                        throw new ApplicationException("error saving syslog configuration: invalid syslog server or facility");
                    }
                    r = session.execute(setServerAndFacility, 60000);
                } else {
                    r = session.execute(delServerAndFacility, 60000);
                }
                if (r.getCode() != 0) {
                    log.severe("error getting saving configuration "+ r.getISO8859_1ErrString());
                    throw new ApplicationException("error saving syslog configuration"+ r.getISO8859_1ErrString());
                }    
                // Logging is restarted after a successful rewrite and at no other point, so an
                // unchanged configuration leaves the syslog service running as it was.
                r = session.execute(reloadSyslogCnfCmd, 60000);
                if (r.getCode() != 0) {
                    log.severe("error reload syslogd configuration file "+ r.getISO8859_1ErrString());
                    throw new ApplicationException("error reload syslogd configuration file"+ r.getISO8859_1ErrString());
                }    
            }  
        } catch(TimeoutException ex) {
            log.severe("timeout executing setSyslogConfiguration");
            throw new ApplicationException("timeout executing getSyslogConfiguration", ex);
        } catch(IOException ex) {
            log.severe("IOException executing setSyslogConfiguration");
            throw new ApplicationException("IOException executing getSyslogConfiguration", ex);
        } finally {
            releaseSSHSession(session);
        }
    }    

    // true if the value holds only characters of host names, addresses and numbers
    private static boolean isSafeSyslogValue(String value) {
        // Examples: host-a and 4 pass, while a value containing a space, quote or semicolon fails;
        // a null value is accepted without matching.
        return value == null || value.matches("[A-Za-z0-9._:\\-]*");
    }
}
