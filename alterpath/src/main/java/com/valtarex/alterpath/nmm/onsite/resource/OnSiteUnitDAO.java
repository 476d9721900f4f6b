/*
 * Drives an OnSite appliance over SSH: most methods open a session, run a shell command, check its
 * exit code, and turn the ISO-8859-1 output into unit fields, maps or connection lists. Unit
 * discovery runs from getUnitInformation into assembleUnit, which chains the identity getters
 * (family, model, firmware, type, part number) and then hands /etc/kvmd.conf and
 * /etc/portslave/pslave.conf to the config parsers. Status polling merges a serial view, built
 * from pslave.conf settings and DCD register output renumbered to OnSite ports, with the KVM view
 * of the same address. Configuration backup and restore move a tar archive through a timestamped
 * file under /tmp on the appliance. Sessions opened here are closed within the same call; the
 * static state the shown code writes is the instance from getInstance and the port counts pushed
 * into OnSiteKvmdConfigfileHandler.
 */
package com.valtarex.alterpath.nmm.onsite.resource;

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
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.nmm.kvm.resource.SessMngtParser;
import com.valtarex.alterpath.common.utils.TableParser;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.firmware.FirmwareManager;
import com.valtarex.alterpath.nmm.onsite.common.OnSiteCommUtils;
import com.valtarex.alterpath.nmm.onsite.configfile.OnSiteKvmdConfigParser;
import com.valtarex.alterpath.nmm.onsite.configfile.OnSiteKvmdConfigfileHandler;
import com.valtarex.alterpath.nmm.onsite.configfile.OnSitePslaveConfigParser;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteConnectionUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.to.SensorsTO;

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
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DAO to retrieve port information from unit.
 */
public class OnSiteUnitDAO extends BaseDAO implements UnitDAO
{
    public static Logger log = Logger.getLogger(Utils.getClassName());

    public static OnSiteUnitUCTO testUnit;

    /**
     * Timeout in milliseconds for the 'kvm w' call in getStatusString; it is public and not final,
     * so a change made anywhere applies to every instance.
     */
    public static long TIMEOUT = 15000;

    /**
     * Holds the instance most recently created by getInstance; nothing in this class reads it.
     */
    public static OnSiteUnitDAO singleton = null;

    public static ResourceBundle properties = null;

    private static String PARSE_ERROR = "unrecognized command output format";

    /**
     * Reads both serial driver status files in one command; getSerialStatus and getDCDOnPortMap
     * pass the combined output to buildDCDOnMap.
     */
    protected static final String DCD_STATUS = "sudo cat /proc/tty/driver/serial_ttyS /proc/tty/driver/serial";

    protected static final String RESTART_KVMD = "sudo daemon.sh restart KVMD";

    /**
     * Fetches the raw pslave.conf text, which getSerialStatus parses with StringIntoMap into
     * key/value settings.
     */
    private static final String PORTS_COMMAND = "sudo cat /etc/portslave/pslave.conf";

    public static OnSiteUnitDAO getInstance() throws com.valtarex.alterpath.common.exception.ApplicationException
    {
        // Builds a new instance on every call and overwrites the static field, so two callers
        // never receive the same object from this method.
        singleton = new OnSiteUnitDAO();
        return singleton;
    }

    public static void loadProperties()
    {
    }

    public OnSiteUnitUCTO getUnitInformation(OnSiteUnitUCTO unit) throws ApplicationException
    {
        log.info("getUnitInformation() ");
        // assembleUnit fills the passed object in place and returns it, so retUnit is the same
        // reference as unit.
        OnSiteUnitUCTO retUnit = assembleUnit(unit);
        return retUnit;
    }

    public OnSiteUnitUCTO reboot(OnSiteUnitUCTO unit) throws ApplicationException
    {
        log.info("reboot() ");

        CommUtils.executeRebootCommand(unit, "sudo /sbin/reboot");

        return unit;
    }

    
    /**
     * The merge base is the file content already attached to the unit's comms object when there is
     * one. Otherwise it is fetched for a bare unit that holds only the name and address, so no
     * other field of the caller's unit goes into that fetch. uploadConfiguration then combines
     * that base with the full unit.
     */
    public void saveUnitInformation(OnSiteUnitUCTO unit) throws ApplicationException
    {
        InputStream originalUnitData = null;

        if (unit.getComms() != null)
        {
            originalUnitData = unit.getComms().getFileContent();
        }

        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();
        if (originalUnitData == null)
        {
            OnSiteUnitUCTO originalUnit = new OnSiteUnitUCTO();
            originalUnit.setName(unit.getName());
            originalUnit.setAddress(unit.getAddress());
            originalUnitData = parser.getObjectForMergeAndFileContent(originalUnit);
        }

        parser.uploadConfiguration(originalUnitData, unit);
    }


    public void getPortsInformation(OnSiteUnitUCTO unit) throws ApplicationException
    {
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();
        boolean getIPDUInfo = false;
        // Passing false skips IPDU information, unlike assembleUnit, which parses the same file
        // with true.
        parser.parseIntoObjectDataStructure(unit, getIPDUInfo);

    }

    public void savePortsInformation(OnSiteUnitUCTO unit) throws ApplicationException
    {
      // Takes the same path as saveUnitInformation, merging with the comms content or with freshly
      // fetched file content.
      saveUnitInformation(unit);
    }
    
    public   void savePortsInformation(OnSiteUnitUCTO filledOnSiteObject, InputStream inputData) throws ApplicationException {
        OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();

        // The caller supplies the merge base directly, so no file content is read here.
        parser.uploadConfiguration(inputData, filledOnSiteObject);
    }

    public VersionInfoUCTO getVersionInfo(OnSiteUnitUCTO unit) throws ApplicationException
    {
        VersionInfoUCTO vinfo = new VersionInfoUCTO();
        // Two separate remote lookups; getFirmwareVersion also runs the family command first.
        vinfo.setFirmwareVersion(getFirmwareVersion(unit));
        vinfo.setBootCodeVersion(getBootCodeVersion(unit));
        return vinfo;
    }

    public String getDSViewType(UnitUCTO unit) throws ApplicationException
    {
        // The reply must start with ONS; everything after those three characters is trimmed and
        // appended to avctOnSite, so a reply of 'ONS 4' yields 'avctOnSite4'. Any other reply
        // raises an ApplicationException that names the address and the raw output.
        // getMaxPortFromType later reads the character right after avctOnSite.
        String out = CommUtils.execute(unit, "set_nports 1");
        if (out.startsWith("ONS"))
        {
            out = "avctOnSite" + out.substring(3).trim();
            return out;
        }
        throw new ApplicationException(unit.getAddress() + " is not an OnSite - " + out);
    }

    /**
     * Returns a proper name for the unit: the model followed by the unit's unique name.
     */
    public String getName(UnitUCTO unit) throws ApplicationException
    {
        // Two remote lookups; if the board id has no model mapping, string concatenation yields
        // 'null' followed by a space before the unique name.
        String uniqueName = CommUtils.getUniqueName(unit);
        String model = getModel(unit);
        String name = model + " " + uniqueName;
        return name;
    }

    public String getMacAddress(UnitUCTO unit) throws ApplicationException
    {
        String out = CommUtils.linuxGetMacAddress(unit);
        return CommUtils.trimWhiteSpaceAndCRNewLine(out);
    }

    public String getFamily(UnitUCTO unit) throws ApplicationException
    {
        // The family is the third field of /proc/bdinfo when the line is split on '!'.
        String out = CommUtils.execute(unit, "cat /proc/bdinfo | cut -d '!' -f 3");
        return CommUtils.trimWhiteSpaceAndCRNewLine(out);
    }

    public String getModel(UnitUCTO unit) throws ApplicationException
    {
        // The board id is the fourth '!'-separated field of /proc/bdinfo and is looked up in
        // OnSiteConstants.boardIdToModelMap, so an unknown board id returns null rather than
        // failing.
        String boardid = CommUtils.execute(unit, "cat /proc/bdinfo | cut -d '!' -f 4");
        boardid = CommUtils.trimWhiteSpaceAndCRNewLine(boardid);
        String out = (String) OnSiteConstants.boardIdToModelMap.get(boardid);
        return out;
    }

    public String getPartNumber(UnitUCTO unit) throws ApplicationException
    {
        String adds = unit.getAddress();
        String model = getModel(unit);
        // Runs getModel again, which is one more remote call, then maps the model to a part
        // number; an unmapped or null model gives null.
        String partNumber = (String) OnSiteConstants.modelToPartNumberMap.get(model);
        return partNumber;
    }

    public String getDescription(OnSiteUnitUCTO unit) throws ApplicationException
    {
        String adds = unit.getAddress();
        String family = getFamily(unit);
        String model = getModel(unit);
        String fwVersion = getFirmwareVersion(unit);
        // Three remote lookups concatenated, e.g. family F, model M and firmware V give 'F HWM
        // SWV'; a null part appears as 'null'.
        String description = family + " HW" + model + " SW" + fwVersion;
        return description;
    }

    public String getFirmwareVersion(OnSiteUnitUCTO unit) throws ApplicationException
    {
        // The family is read first and passed to OnSiteCommUtils along with the unit.
        String fw = OnSiteCommUtils.getFirmwareVersion(unit, getFamily(unit));
        return fw;
    }

    public String getBootCodeVersion(OnSiteUnitUCTO unit) throws ApplicationException
    {
        String bootCodeVersion = OnSiteCommUtils.getBootCodeVersion(unit);
        return bootCodeVersion;
    }

    public int getHWVersion(OnSiteUnitUCTO unit) throws ApplicationException
    {
        // The hardware version is looked up by address alone; assembleUnit stores it on the unit
        // as a string.
        int hwVersion = OnSiteCommUtils.getOnSiteHWVersion(unit.getAddress());
        return hwVersion;
    }

    

    /**
     * Fills the passed unit in place and returns it. Each getter runs its own remote commands, and
     * getName, getPartNumber and getDescription each call getModel again, so board info is read
     * several times per call. The type set here is the string getMaxPortFromType later parses for
     * the port count.
     */
    private OnSiteUnitUCTO assembleUnit(OnSiteUnitUCTO unit) throws ApplicationException
    {
        try
        {
            unit.setFirmwareVersion(getFirmwareVersion(unit));
            unit.setBootCodeVersion(getBootCodeVersion(unit));
            unit.setName(getName(unit));
            unit.setType(getDSViewType(unit));
            unit.setHwVersion(String.valueOf(getHWVersion(unit)));
            unit.setPartNumber(getPartNumber(unit));
            unit.setDescription(getDescription(unit));
            unit.setClassification("avctUnit");

            // get the KVM ports number
            getKvmConnections(unit);
            // Copies this unit's KVM and station port counts into static settings of
            // OnSiteKvmdConfigfileHandler after /etc/kvmd.conf has been read above; since the
            // setters are static, the last unit prepared decides the values for all later use of
            // the handler.
            prepareOnSiteKvmdConfigFileHandler(unit);

            
            OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();
            boolean getIPDUInfo = true;
            // True here, unlike getPortsInformation, so the pslave.conf parse also covers IPDU
            // information.
            parser.parseIntoObjectDataStructure(unit, getIPDUInfo);

            // In DHCP mode the stored address is replaced with the one that ifconfig reports for
            // eth0 on the unit.
            if ("dhcp".equals(unit.getIpMode()))
            {
                unit.setAddress(getEth0IPAddress(unit));
            }

            return unit;
        }
        catch (final Exception e)
        {
            // Every failure, including an ApplicationException from a getter, is wrapped in a new
            // ApplicationException, and fields already set on the unit stay set.
            throw new ApplicationException(e);
        }
    }

    /**
     * Returns the content of /etc/kvmd.conf as a Map.
     * 
     * @param unit
     * @return
     * @throws ApplicationException
     */
    public Map getKvmConnections(OnSiteUnitUCTO unit) throws ApplicationException
    {
     // Delegates to BaseDAO.getConfiguration with the kvmd.conf path; assembleUnit and
     // getPortsAndOutletInformation call it and ignore the returned map.
     return getConfiguration("/etc/kvmd.conf", unit);
    }

    /**
     * Runs the upgrade on one session: start event, firmware upload, then a finish event carrying
     * status 1 on success or status 2 on an ApplicationException. Event failures are only logged
     * and never change the outcome. The session is released on every path.
     */
    public void onSiteFwUpgrade(UnitUCTO unit) throws ApplicationException, ResourceException
    {
        SSHSession session = null;
        String newFw = "";
        try
        {
            // A CommunicationException while opening the session skips both events and becomes an
            // ApplicationException below.
            session = SSHSessionFactory.getInstance().createSession(unit.getAddress());

            String dsPluginVersion = DSViewHelperFactory.getInstance().getDSPluginVersion();

            // send the started event
            ExecResponse r = null;
            try
            {
                // Start event 30 carries the output of 'set_nports 9', substituted by the remote
                // shell; a failed or throwing send is only logged, and the upgrade still runs.
                r = session.execute("/bin/sh_write_evt 30 uss \"`set_nports 9`\" \" \" ", 7000);
                if (r.getCode() != 0)
                {
                    log.log(Level.SEVERE, "unable to generate event for OnSite upgrade start error=" + r.getISO8859_1ErrString()
                            + " , but the upgrade process will continue");
                }
            }
            catch (Exception e)
            {
                log.log(Level.SEVERE, "unable to generate event for OnSite upgrade start " + " , but the upgrade process will continue", e);
            }

            FirmwareManager fwMgr = FirmwareManager.getNewInstance();
            // The upload uses the same session; a null version from getNewFwVersion becomes an
            // empty string, so the event text never contains 'null'.
            fwMgr.onSiteFirmwareUpload(session, unit.getFwFile(), dsPluginVersion);
            newFw = fwMgr.getNewFwVersion();
            newFw = (newFw == null ? "" : newFw);

            // upgrade ended, send the finished event
            try
            {
                // Finished event 31 with status 1 and the new version; as with the start event, a
                // failure here is logged and does not affect the completed upload.
                r = session.execute("/bin/sh_write_evt 31 is 1 \"" + newFw + "\" ", 7000);
                if (r.getCode() != 0)
                {
                    log.log(Level.SEVERE, "unable generate event for OnSite upgrade process done error=" + r.getISO8859_1ErrString()
                            + " , but the upgrade process was complete.");
                }
            }
            catch (Exception e)
            {
                log.log(Level.SEVERE, "unable to generate event for OnSite upgrade finish " + " , but the upgrade process was done", e);
            }

        }
        catch (ApplicationException ae)
        {
            try
            {
                // A new FirmwareManager is asked for the version here, not the one that ran the
                // upload; its answer, or an empty string, goes into event 31 with status 2. Any
                // error while sending is logged, and the original failure is rethrown as a
                // ResourceException.
                FirmwareManager fwMgr = FirmwareManager.getNewInstance();
                newFw = fwMgr.getNewFwVersion();
                newFw = (newFw == null ? "" : newFw);
                if (session != null)
                {
                    ExecResponse r = session.execute("/bin/sh_write_evt 31 is 2 \"" + newFw + "\" ", 7000);
                    if (r.getCode() != 0)
                    {
                        log.log(Level.SEVERE, "unable generate event for OnSite upgrade process done with error=" + r.getISO8859_1ErrString()
                                + ". The upgrade process was incomplete or unsuccessful ");
                    }
                }
            }
            catch (Throwable e)
            {
                log.log(Level.SEVERE, "Error sending the event from appliance", e);
            }

            log.log(Level.SEVERE, "FW Upgrade failed ", ae);
            throw new ResourceException(ae);
        }
        catch (CommunicationException ex)
        {
            log.log(Level.SEVERE, "FW Upgrade failed ", ex);
            throw new ApplicationException("error getting a Session", ex);
        }
        finally
        {
            // Releases through BaseDAO on every path, including when the session is still null.
            this.releaseSSHSession(session);
        }
    }

    public void flashUpdate(UnitUCTO unit) throws ApplicationException
    {
        super.runSaveconf(unit);
    }

    /**
     * This method takes in a string and returns its MD5 hash as hex digits.
     * 
     * @param inputText input text to get the MD5 value
     * @return a MD5 value
     * @throws NoSuchAlgorithmException
     */
    
    private String getMD5Hash(String inputText) throws NoSuchAlgorithmException
    {
            // inputText.getBytes() uses the platform default charset, so for non-ASCII text the
            // digest depends on that charset.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuffer sb = new StringBuffer();
            
            byte[] md5rslt = md5.digest(inputText.getBytes()); // get the MD5 hash in array of byte
            for (int i = 0; i < md5rslt.length; i++)
            {
                // and convert it to hex
                sb.append(Integer.toHexString(0xFF & md5rslt[i]));
            }

            return sb.toString();
    }

    /**
     * Builds a fingerprint of the port, hostname and KVM settings: three remote reads are reduced
     * separately and their concatenation is hashed again, so a change in any of them changes the
     * result.
     */
    public String getPortConfigFileMd5(OnSiteUnitUCTO unit) throws ApplicationException
    {

        // response is declared outside the try so the catch can report the stderr of the last
        // command run.
        ExecResponse response = null;
        SSHSession session = null;
        String md5OfConfigFile = "";
        String md5OfKmvdFile = "";
        String md5OfHostName = "";
        String md5OfKvmdSlaves = "";
        String result = "";

        try
        {

            session = SSHSessionFactory.getInstance().createSession(unit.getAddress());

            // Keeps only pslave.conf lines for a, s or all ports with protocol, alias, tty, pmtype
            // or pmNumOfOutlets keys; egrep exits non-zero when nothing matches, and that is
            // treated as an error below.
            response = session.execute("egrep \"^(a|s|all)[0-9]?+.(protocol|alias|tty|pmtype|pmNumOfOutlets)\"  "
                            + "/etc/portslave/pslave.conf", 35000);
            if (response.getCode() == 0)
            {
                    String entries = response.getISO8859_1OutString();
                    String[] splittedEntries = entries.split("\n");
                    TreeMap map = new TreeMap(); //Sort by key 

                    for (int i = 0; i < splittedEntries.length; i++)
                    {
                        // Each line is split on whitespace and only the first two tokens are used,
                        // so a repeated key keeps its last value; a line with a single token
                        // throws, and the outer catch turns that into an ApplicationException.
                        String[] keyValue = splittedEntries[i].split("\\s+");
                        map.put(keyValue[0], keyValue[1]);
                    }

                    StringBuffer sb = new StringBuffer();
                    Iterator iter = map.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) iter.next();
                        sb.append(entry.getKey());
                        sb.append("=");
                        sb.append(entry.getValue());
                        sb.append(",");
                    }
                    
                    // Entries are joined as key=value in key order, so the hash does not depend on
                    // line order in the file: e.g. 's1.tty ttyS1' and 's1.alias x' give
                    // 's1.alias=x,s1.tty=ttyS1,'.
                    md5OfConfigFile = getMD5Hash(sb.toString());
                    
            }
            else
            {
                throw new ApplicationException(response.getISO8859_1ErrString());
            }

            //Hash MD5 form the hostname file ...
            response = session.execute("md5sum /etc/hostname", 25000);
            
            if (response.getCode() == 0)
            {
                // The raw md5sum output is used as is, including the file name and trailing
                // newline, and is not hashed again on its own.
                md5OfHostName = response.getISO8859_1OutString();
                log.info("Hash Md5 from the hostname " + "/etc/hostname" + md5OfHostName);
            }
            else
            {
                throw new ApplicationException(response.getISO8859_1ErrString());
            }
            
            //Hash MD5 form the kvmd file ...
            response = session.execute("egrep \"^(p|all)[0-9]?+.(port|alias|active)\"  "
                    + "/etc/kvmd.conf", 35000);

            // Applies the same filtering, sorting and hashing as for pslave.conf, restricted to
            // the port, alias and active keys of p or all entries in /etc/kvmd.conf.
            if (response.getCode() == 0)
            {
                String entries = response.getISO8859_1OutString();
                String[] splittedEntries = entries.split("\n");
                TreeMap map = new TreeMap(); //Sort by key

                for (int i = 0; i < splittedEntries.length; i++)
                {
                    String[] keyValue = splittedEntries[i].split("\\s+");
                    map.put(keyValue[0], keyValue[1]);
                }

                StringBuffer sb = new StringBuffer();
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(entry.getValue());
                    sb.append(",");
                }

                md5OfKmvdFile = getMD5Hash(sb.toString());
                log.info("Hash Md5 from the kvmd file " + "/etc/kvmd.conf" + md5OfKmvdFile);
            }
            else
            {
                throw new ApplicationException(response.getISO8859_1ErrString());
            }

            // The final value is the MD5 of the three parts concatenated in this order; reordering
            // them would change every result.
            result = md5OfConfigFile + md5OfHostName + md5OfKmvdFile;
            result = getMD5Hash(result);

            log.info("Hash Md5 from KVM getIndicators :" + result);

        }
        catch(Exception e)
        {
            // Any failure, including the ApplicationExceptions thrown above for a non-zero exit
            // code, is rethrown with the last command's stderr when a response exists, otherwise
            // with the exception message.
            throw new ApplicationException(response != null ? response.getISO8859_1ErrString() : e.getMessage());
        }
        finally
        {
            if (session != null)
            {
                // Disconnects directly instead of going through releaseSSHSession.
                session.disconnect();
            }
        }

        return result;
    }

    /**
     * Produces a local copy of an appliance archive, either a full saveconf archive or, with
     * userOnly, just the account files. The remote archive is deleted and the session closed on
     * every path after the session opens.
     */
    public java.io.File loadConfigurationFile(String ipAddress, boolean userOnly) throws ApplicationException
    {
        SSHSession session = null;
        try
        {
            session = SSHSessionFactory.getInstance().createSession(ipAddress);
        }
        catch (CommunicationException ex)
        {
            throw new ApplicationException("error saving configuration to flash", ex);
        }
        
        // The remote archive name is made unique by the current millisecond; the finally block
        // deletes it on the appliance.
        String fileName = "/tmp/config." + System.currentTimeMillis() + ".tgz";
        try
        {    
            if (!userOnly) 
            {
                loadConfigurationFile(fileName, session);
            }
            else 
            {
                loadUserConfigurationFile(fileName, session);
            }
            
            // download file to client            
            java.io.File tmpFile = File.createTempFile("dsview-onSite-config", ".tgz");
            // received guards the local temp file: if receiveFile throws, the partly written file
            // is deleted before the exception propagates.
            boolean received = false;
            try
            {
                session.receiveFile(tmpFile.getAbsolutePath(), fileName, false);
                received = true;
            }
            finally
            {
                if (!received)
                {
                    tmpFile.delete();
                }
            }
            
            // The returned file is not deleted here; removing it is left to the caller.
            return tmpFile;
        }
        catch (IOException ex)
        {
            log.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException("error executing saveconf (I/O)", ex);
        }
        catch (TimeoutException ex)
        {
            log.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException("error executing saveconf (timeout)", ex);
        }
        finally
        {
            if (session != null)
            {
                try
                {
                    // remove the temporary file
                    session.execute("sudo rm -f " + fileName, 5000);
                }
                catch (Exception ex)
                {
                    log.log(Level.WARNING, "error removing temporary file", ex);
                }
                
                try
                {
                    session.disconnect();
                }
                catch (Exception ex)
                {
                    log.log(Level.WARNING, "error closing ssh session", ex);
                }
            }
        } 
    }

    private void loadConfigurationFile(String fileName, SSHSession session) throws TimeoutException, IOException, 
            ApplicationException
    {
        // chown runs only if saveconf succeeded; a non-zero exit of either command fails with both
        // stderr and stdout in the message.
        ExecResponse r = session.execute("sudo saveconf local " + fileName + " && sudo chown admin " + fileName, 25000);
        if (r.getCode() != 0)
        {
            String msg = "error executing saveconf: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }
    
    private void loadUserConfigurationFile(String fileName, SSHSession session) throws TimeoutException, IOException, 
            ApplicationException
    {
        // Archives only /etc/passwd, /etc/group and /etc/shadow; tar stores them without the
        // leading slash, which storeUserConfigurationFile matches by extracting from /.
        ExecResponse r = session.execute("sudo tar czf " + fileName + " /etc/passwd /etc/group /etc/shadow " +
                " && sudo chown admin " + fileName, 25000);
        if (r.getCode() != 0)
        {
            String msg = "error saving user cfg: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
            log.severe(msg);
            throw new ApplicationException(msg);
        }
    }

    /**
     * Uploads the stream to the appliance, restores it fully or only the account files, then
     * reruns the configuration; each step runs only if the one before succeeded.
     */
    public void storeConfigurationFile(String ipAddress, InputStream in, boolean userOnly) throws ApplicationException
    {
        SSHSession session = null;
        try
        {
            // A failure to open the session is raised before the temp file name is chosen; the
            // stream is closed first.
            session = SSHSessionFactory.getInstance().createSession(ipAddress);
        }
        catch (CommunicationException ex)
        {
            try
            {
                in.close();
            }
            catch (IOException closeEx)
            {
                log.log(Level.WARNING, "error closing InputStream", closeEx);
            }
            throw new ApplicationException("error applying configuration file", ex);
        }
        
        // Uses the same naming scheme as the download path; here the remote file is removed only
        // by the restore commands, and only after a successful restore.
        String fileName = "/tmp/config." + System.currentTimeMillis() + ".tgz";
        try
        {
            // upload the configuration file
            ExecResponse r = session.execute("cat > " + fileName, in, 40000);
            // The stream becomes the standard input of the remote 'cat'; a non-zero exit stops
            // before any restore command runs.
            if (r.getCode() != 0)
            {
                String msg = "error storing OnSite config file: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            // userOnly restores only the account files; otherwise restoreconf applies the whole
            // archive.
            if (!userOnly) 
            {
                storeConfigurationFile(fileName, session);
            }
            else 
            {
                storeUserConfigurationFile(fileName, session);
            }
            
            // runconf
            r = session.execute("sudo /bin/runconf && sudo /bin/daemon.sh ", 40000);
            // runconf and daemon.sh run only after a successful restore; if they fail, the
            // restored files stay in place and the message asks for a reboot.
            if (r.getCode() != 0)
            {
                String msg = "error runing restored configuration please reboot appliance: " + 
                    r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
                log.severe(msg);
                throw new ApplicationException(msg);
            }
        }  
        catch (IOException ex)
        {
            String msg = "error executing saveconf (I/O)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        }
        catch (TimeoutException ex)
        {
            String msg = "error executing saveconf (timeout)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        }
        finally
        {
            if (session != null)
            {
                try
                {
                    // The session is disconnected before the stream is closed; a failure of either
                    // is only logged.
                    session.disconnect();
                }
                catch (Exception ex)
                {
                    log.log(Level.WARNING, "error closing ssh session", ex);
                }
            }  
            
            try
            {
                // The stream is closed on every path once the session exists. If the session
                // cannot be opened, the catch above closes it before throwing.
                in.close();
            }
            catch (IOException ex)
            {
                log.log(Level.WARNING, "error closing InputStream", ex);
            }  
        } 
    }
    
    private void storeConfigurationFile(String fileName, SSHSession session) throws TimeoutException, ApplicationException, IOException
    {
        // restoreconf local
        ExecResponse r = session.execute("sudo restoreconf local " + fileName + " && rm -f " + fileName, 25000);
        // Because of the &&, the archive is removed only when restoreconf succeeds.
        if (r.getCode() != 0)
        {
            String msg = "error restoring OnSite config file: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
            log.severe(msg);
            throw new ApplicationException(msg);
        }        
    }
    
    private void storeUserConfigurationFile(String fileName, SSHSession session) throws TimeoutException, ApplicationException, IOException
    {
        // Extracting from / puts the archived etc paths back under /etc; the archive is removed
        // only if tar succeeded.
        ExecResponse r = session.execute("cd / && sudo tar xzf " + fileName + " && rm -f " + fileName, 10000);
        if (r.getCode() != 0)
        {
            String msg = "error restoring OnSite user config file: " + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
            log.severe(msg);
            throw new ApplicationException(msg);
        }        
    }

    public AuthenticationTypeTO getAuthenticationType(OnSiteUnitUCTO unit) throws ApplicationException
    {
        // Parses pslave.conf into the passed unit without IPDU information and reads the
        // authentication type back from it.
        OnSitePslaveConfigParser cmgr = OnSitePslaveConfigParser.getInstance();
        cmgr.parseIntoObjectDataStructure(unit, false);
        return unit.getAuthenticationType();
    }

    public void saveAuthenticationType(OnSiteUnitUCTO unit) throws ApplicationException
    {
        try
        {
            OnSitePslaveConfigParser parser = OnSitePslaveConfigParser.getInstance();
            
            // tempUnit holds only the address while the current file content is fetched, then
            // receives the caller's authentication type, so uploadConfiguration gets no other
            // field of the caller's unit. Any failure becomes an ApplicationException with a form
            // error key.
            OnSiteUnitUCTO tempUnit = new OnSiteUnitUCTO();
            tempUnit.setAddress(unit.getAddress());
            InputStream originalUnitData = parser.getObjectForMergeAndFileContent(tempUnit);
            
            tempUnit.setAuthenticationType(unit.getAuthenticationType());

            parser.uploadConfiguration(originalUnitData, tempUnit);
        }
        catch (Exception ex)
        {
            throw new ApplicationException(" Could not save Authentication Type", ex, "form.authenticationType.error.unable.to.save");
        }
    }
 
    public boolean isPortValid(OnSiteUnitUCTO unit, int port) throws ApplicationException
    {
        // A max port of 0 means it is not yet known; it is derived from the type string and stored
        // on the unit.
        if(unit.getMaxPort() == 0){
            unit.setMaxPort(getMaxPortFromType(unit));
        }
        // A port is valid while port plus maxPort stays below 65535: with maxPort 8 the limit is
        // 65527, so 65526 passes and 65527 fails. Negative ports also pass.
        if((65535 - unit.getMaxPort()) > port){
            return true;
        }
        return false; 
    }
    
    private String getEth0IPAddress(OnSiteUnitUCTO unit) throws ApplicationException
    {
        SSHSession session = null;
        try
        {
            session = this.getSSHSession(unit);
            ExecResponse r = session.execute("ifconfig eth0", 5000);
            if (r.getCode() != 0)
            {
                String msg = "error getting OnSite DHCP ip address: " + 
                    r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
                log.severe(msg);
                throw new ApplicationException(msg);                
            }
            String ifconfig = r.getISO8859_1OutString();

            // start parsing
            StringTokenizer linesTokens = new StringTokenizer(ifconfig, "\n");
            // Looks for the first trimmed line beginning with 'inet addr:' and takes the text up
            // to the next space, e.g. 'inet addr:A  Bcast:B' yields A; output without such a line
            // leaves ip empty and fails below.
            String lineStart = "inet addr:";
            String ip = "";
            while (linesTokens.hasMoreTokens())
            {
                String line = linesTokens.nextToken();
                line = (line != null ? line.trim() : line);
                if (line != null) 
                {
                    if (line.startsWith(lineStart))
                    {
                        // get the ip addr
                        ip = line.substring(lineStart.length(), line.indexOf(" ", lineStart.length()));
                        break;
                    }
                }
            }
            
            if (ip.length() == 0)
            {
                throw new ApplicationException("Error parsing ip address");
            }
            
            return ip;
        }
        catch (IOException ex)
        {
            String msg = "error executing ifconfig eth0 (I/O)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        }
        catch (TimeoutException ex)
        {
            String msg = "error executing ifconfig eth0 (timeout)";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        }  
        finally
        {
            releaseSSHSession(session);
        }
    }
   
    public OnSiteUnitUCTO getStatus(OnSiteUnitUCTO unit) throws ApplicationException
    {
        // Serial status is built on the caller's unit and KVM status on a separate unit with only
        // the address, so the two lookups don't write into the same connection list. The KVM
        // connections are appended to the serial list. A serial failure aborts the call; a KVM
        // failure only marks the temporary unit.
        OnSiteUnitUCTO unitTemp = new OnSiteUnitUCTO();
        unitTemp.setAddress(unit.getAddress());
        OnSiteUnitUCTO serialUnit = getSerialStatus(unit);
        OnSiteUnitUCTO kvmUnit = getKVMStatus(unitTemp);
        List kvmConnections = kvmUnit.getConnectionList();
        serialUnit.getConnectionList().addAll(kvmConnections);
        return serialUnit;

    }
    
    public OnSiteUnitUCTO getKVMStatus(OnSiteUnitUCTO unit) throws ApplicationException
    {
        log.info("getStatus() ");
        Map activeConnections = null;
        try
        {
            // An ApplicationException here marks the unit powered off and not responding and
            // returns it without touching connections, instead of throwing.
            getPortsAndOutletInformation(unit, true);
        }
        catch (ApplicationException e)
        {
            log.log(Level.SEVERE, "Failed to get infomation about port and outlet from the Appliance", e);
            unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_OFF);
            unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);

            return unit;
        }
        List conns = unit.getConnectionList();

        for (Iterator con = conns.iterator(); con.hasNext();)
        {
            OnSiteConnectionUCTO conUcto = (OnSiteConnectionUCTO) con.next();
            // avctSpc connections keep the status they had; every other connection's status is set
            // from its portEnabled flag alone.
            if ("avctSpc".equals(conUcto.getConnectionType()))
            {
                continue;
            }

            if (conUcto.getPortEnabled())
            {
                conUcto.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                conUcto.setPowerStatus(NmmConstants.POWER_STATUS_ON);
            }
            else
            {
                conUcto.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                conUcto.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);                
            }
        }
        return unit;
    }

    public void getPortsAndOutletInformation(OnSiteUnitUCTO unit, boolean getipduInformation) throws ApplicationException
    {
        
        // Only rereads /etc/kvmd.conf; the getipduInformation flag is not used.
        getKvmConnections(unit);
    }


    public Map getInformationFromPslaveFile(UnitUCTO unit, boolean getipduInformation) throws ApplicationException
    {    
        // The flag is set on the unit before BaseDAO.getConfiguration reads pslave.conf.
        unit.setGetIPDUInformation(getipduInformation);
        return  this.getConfiguration("/etc/portslave/pslave.conf", unit);
    }

    /**
     * call command "sudo /bin/kvm w" retrieving all active sessions
     * 
     * @param ipAddress
     * @return
     * @throws ApplicationException
     */
    private String getStatusString(String ipAddress) throws ApplicationException 
    {   
        // The output is captured before finally disconnects, and the exit code is checked only
        // afterwards, so a non-zero code fails with the session already closed. Each session
        // failure carries the general communication message key.
        SSHSession session = null;
        ExecResponse kvmw;

        try
        {   
            session = SSHSessionFactory.getInstance().createSession(ipAddress);
            // Uses the shared static TIMEOUT, 15 seconds unless changed.
            kvmw = session.execute("sudo /bin/kvm w", TIMEOUT);
           
        }
        catch (TimeoutException ex)
        {
            log.log(Level.SEVERE, "request timed out running kvm w", ex);
            throw new ApplicationException("request timed out running kvm w", ex, "general.communication.errorMessage"); 
        }
        catch (CommunicationException ex)
        {
            log.log(Level.SEVERE, "authentication error", ex);
            throw new ApplicationException("authentication error", ex, "general.communication.errorMessage"); 
        }
        catch (IOException ex)
        {
            log.log(Level.SEVERE, "I/O error running kvm w", ex);
            throw new ApplicationException("I/O error running kvm w", ex, "general.communication.errorMessage"); 
        }
        finally
        {
            if (session != null)
            {
                session.disconnect();
            }
        }
    
        if (kvmw.getCode() != 0)
        {
            log.log(Level.SEVERE, "error executing sess_mngt - " + kvmw.getISO8859_1OutString()+ " - " + kvmw.getISO8859_1ErrString());
            throw new ApplicationException("error executing kvm w");
        }

        return kvmw.getISO8859_1OutString();
    }

    private Map getActivePorts(String statusString) throws ApplicationException
    {
    	// Rows are processed by column name; each row's TO column becomes both key and value, so
    	// duplicate targets collapse into a single entry.
    	SessMngtParser parser = new SessMngtParser(statusString, false);
        final Map returnMap = new HashMap();
        // collect the target of every active session
        parser.processLinesByName(new TableParser.LineProcessorByName()
        {
            @Override
            public void processLine(Properties columns)
            {
                String alias = columns.getProperty("TO");
                returnMap.put(alias, alias);
            }
        });
        
        return returnMap;
    }

    
    /**
     * Builds the serial side of status polling: pslave.conf settings and DCD driver output are
     * read in one session, the session is released, and then one connection per ttyA and ttyS
     * port, or per discovered IPDU, goes into a new list on the unit.
     */
    private OnSiteUnitUCTO getSerialStatus(OnSiteUnitUCTO unit) throws ApplicationException
    {
        SSHSession session = null;
        Map props = null;
        String dcdStatus = null;
        
        try
        {
            session = this.getSSHSession(unit);
                     
            // get protocol information
            ExecResponse r = session.execute(PORTS_COMMAND, 10000);
            // A non-zero exit on either command throws before the unit's status is touched.
            if (r.getCode() != 0)
            {
                String msg = "error getting OnSite Ports during status polling " + 
                    r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
                log.severe(msg);
                throw new ApplicationException(msg);                
            }
            props = StringIntoMap(r.getISO8859_1OutString());
            
            //Get DCD Status
            r = session.execute(DCD_STATUS, 8000);
            if (r.getCode() != 0)
            {
                String msg = "error getting OnSite Ports DCD during status polling " + 
                    r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
                log.severe(msg);
                throw new ApplicationException(msg);                
            }
            dcdStatus = r.getISO8859_1OutString();
        }
        catch (TimeoutException ex)
        {
            String msg = "timeout executing getting OnSite Ports during status polling ";
            log.log(Level.SEVERE, msg, ex);
            // Only a timeout marks the unit off and not responding before throwing; I/O errors and
            // bad exit codes leave its status unchanged.
            unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_OFF);
            unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
            throw new ApplicationException(msg, ex);
        }
        catch (IOException ex)
        {
            String msg = "Midterm reported I/O exception during status polling ";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } 
        finally
        {
            releaseSSHSession(session);
        }
        
        // Reaching here means both commands succeeded, so the unit itself is marked on and
        // responding whatever the state of its ports.
        unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_ON);
        unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);

        
        // A port's protocol falls back to all.protocol, and that to socket_ssh when pslave.conf
        // sets neither.
        String allPortProtocol = (String) props.get("all.protocol");
        if (allPortProtocol == null)
        {
            allPortProtocol = "socket_ssh";
        }
        
        // get the max port
        int maxPort = unit.getMaxPort();
        // Same default as isPortValid, but here the derived value is not stored on the unit.
        if (maxPort == 0)
        {
            maxPort = getMaxPortFromType(unit);
        }

            // Keys are OnSite port numbers as strings, such as '-2' or '3', as produced by
            // buildDCDOnMap.
            Map portsOn = buildDCDOnMap(dcdStatus);
            List connectionList = new ArrayList();

            String portPrefix = null;
            String shortPortPrefix = null;
            // Ports -3 to -1 are the ttyA ports and 1 to maxPort the ttyS ports; 0 is skipped. For
            // example, port -2 gets id ttyA2 and reads keys a2.tty and a2.protocol, while port 3
            // gets id ttyS3 and reads s3.tty and s3.protocol.
            for (int port = -3; port <= maxPort; port++)
            {
                if (port == 0)
                {
                    continue;
                }

                if (port < 0)
                {
                    portPrefix = "ttyA";
                    shortPortPrefix = "a";
                }
                else
                {
                    portPrefix = "ttyS";
                    shortPortPrefix = "s";
                }

                int absolutePort = Math.abs(port);
                OnSiteConnectionUCTO connection = new OnSiteConnectionUCTO();
                
                String physicalPort = (String)props.get(shortPortPrefix + absolutePort + ".tty");
                // A port counts as enabled exactly when pslave.conf has a .tty entry for it.
                if (physicalPort == null)
                {
                    connection.setPortEnabled(false);
                }
                else
                {
                    connection.setPortEnabled(true);
                }
                connection.setId(portPrefix + absolutePort);               
                connection.setAEndPort(port);
                connection.setZEndPort(-1);
                
                ProfileUCTO profile = new ProfileUCTO();
                String protocol = (String)props.get(shortPortPrefix + absolutePort + ".protocol") ;
                if (protocol == null)
                {
                    protocol = allPortProtocol;
                }
                
                profile.setProtocol(protocol);
    
                connection.setClassification("avctConnection");
                connection.setProfile(profile);
                // ipdu and pm_ng are both reported as ipdu. An enabled port with DCD on is
                // replaced by the IPDUs discovered on it, each with a daisy-chain id; two IPDUs on
                // port 2 get ids ending in __SerialPort2__PM1 and __PM2. If discovery returns
                // none, nothing is added for that port.
                if (protocol.equalsIgnoreCase("ipdu") || protocol.equalsIgnoreCase("pm_ng")) 
                {
                    profile.setProtocol("ipdu");
                    if (connection.getPortEnabled() && portsOn.containsKey(Integer.toString(port)))
                    {
                        // retrieve ipdu information
                        int ipduNumber = 1;
                        List ipdusDiscovered = OnSitePslaveConfigParser.getInstance().discoveryIPDUs(unit, connection, null, null, null, null, true, false);
                        for (Iterator iterIPDU = ipdusDiscovered.iterator(); iterIPDU.hasNext();)
                        {
                            connection = (OnSiteConnectionUCTO) iterIPDU.next();
                            String pmsInDaisyChain = "pmsInDaisyChain__SerialPort" + port + "__PM" + ipduNumber;
                            connection.setId(pmsInDaisyChain);
                            connection.setStatus(("avctOnline"));
                            connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
                            connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
    
                            ipduNumber++;
    
                            connectionList.add(connection);
                        }
                    }
                    else 
                    {
                        // A power port that is disabled or has DCD off is listed once, offline and
                        // powered off.
                        connection.setStatus(("avctOffline"));
                        connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                        connection.setPowerStatus(NmmConstants.POWER_STATUS_OFF);
                        connectionList.add(connection);
                    }
                }
                else 
                {
                    // Plain serial ports are always listed: power follows DCD, either on or
                    // unknown, and operational status follows the .tty entry.
                    connection.setConnectionType("avctSerial");

                    // set port status 
                    if (portsOn.containsKey(Integer.toString(port)))
                    {
                        connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
                    }
                    else
                    {
                        connection.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
                    }
                    
                    // set disabled or enabled;
                    if (connection.getPortEnabled())
                    {
                        connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
                    }
                    else 
                    {
                        connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
                    }
                                          
                    connectionList.add(connection);
                }
            }
            // The new list replaces any earlier connection list on the unit.
            unit.setConnectionList(connectionList);


        return unit;
    }

    
    
    /**
     * Turns pslave.conf text into key/value pairs split at the first run of whitespace, so
     * 'all.protocol socket_ssh' maps all.protocol to socket_ssh and anything after the first gap
     * stays in the value. Blank lines and lines with # in the first column are skipped,
     * single-token lines are logged and dropped, and a repeated key keeps its last value.
     */
    private Map StringIntoMap(String content) throws IOException
    {
        Map map = new HashMap();   
        BufferedReader input = null;
        try 
        { 
            int lineSplitLimit = 2;
            String line = null; 
            String[] data = null;
            int lineCounter = 0;
            
            input =  new BufferedReader(new StringReader(content));
            while (( line = input.readLine()) != null)
            {
                lineCounter++;
                if (log.isLoggable(Level.FINER))
                {
                    log.log(Level.FINER,"Line " + lineCounter + ": " + line);
                }
                
                // skip empty lines and comments
                if ( line.trim().length() == 0 || line.startsWith("#")) continue;
                data  = line.trim().split("\\s++", lineSplitLimit);
               
                if (data != null && data.length == lineSplitLimit) {
                    map.put(data[0], data[1]);
                }else{
                    log.log(Level.SEVERE,Utils.getClassName()+": can not parse the line" + line );
                }
            }   
        } catch (IOException e){
            log.log(Level.SEVERE , this.getClass().getName()+ "parse method caused exception", e);
            throw e;            
        } 
       
        finally{
            try{
                if (input != null) {
                    input.close(); 
                }
            } catch (IOException e){
                log.log(Level.WARNING, Utils.getClassName()+ "parse method. Unable to close the String Reader", e );
            }
        }

        return map;
    }
    
    /**
     * Reads the max port from the digit following "avctOnSite" in the OnSite type; defaults to 8.
     * @param unit
     */
    private int getMaxPortFromType(OnSiteUnitUCTO unit) 
    {
        // 'avctOnSite' has ten characters, so index 10 is the first character after it and
        // 'avctOnSite4' gives 4; only that one character is read. A null type, a shorter string or
        // a non-digit is logged and the default of 8 is kept.
        int maxPort = 8;
        try
        {
            maxPort = Integer.parseInt(unit.getType().substring(10,11));
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Unable to detemine max port from the OnSite type=" + unit.getType());
        }
        
        return maxPort;
    }
    
    
   
    // // //  Methods to get the FPGA versions  
    public String getSystemFPGA_Version( OnSiteUnitUCTO unit ) throws ApplicationException {
        
        String sysFPGA_Ver = null;
        
        try{
            
            OnSiteCommUtils kvmUtils = new OnSiteCommUtils();
            
            // A new OnSiteCommUtils is created per call and queried by address; a failure is
            // logged and rewrapped with its cause.
            sysFPGA_Ver = kvmUtils.getSystemFPGA_Version( unit.getAddress() );
                
       
        }catch(ApplicationException ae){
            
            log.log(Level.SEVERE, "getKvmSystemFPGA_Version", ae);
            throw new ApplicationException("Error getting SystemFPGA_Version.", ae);
        
        }
        
        return sysFPGA_Ver;
    }
  
    
    public String getMuxFPGA_Version( OnSiteUnitUCTO unit ) throws ApplicationException {
        
        String muxFPGA_Ver = null;
        
        try{
            
            OnSiteCommUtils kvmUtils = new OnSiteCommUtils();
            
            // A new OnSiteCommUtils is created per call and queried by address; failures are
            // logged and rethrown as a new ApplicationException.
            muxFPGA_Ver = kvmUtils.getMuxFPGA_Version( unit.getAddress() );
                
       
        }catch(ApplicationException ae){
            
            log.log(Level.SEVERE, "getKvmMuxFPGA_Version", ae);
            throw new ApplicationException("Error getting MuxFPGA_Version.");
        
        }
        
        return muxFPGA_Ver;
    }
    
    
    public void saveKvmConnections(OnSiteUnitUCTO unit, Map filecontent ) throws ApplicationException
    {
       // The static handler settings must reflect this unit before BaseDAO.saveConfiguration
       // writes /etc/kvmd.conf from the given map.
       prepareOnSiteKvmdConfigFileHandler(unit);
       saveConfiguration("/etc/kvmd.conf", unit, filecontent);
    }
    
    private void prepareOnSiteKvmdConfigFileHandler(OnSiteUnitUCTO unit)
    {
        OnSiteKvmdConfigfileHandler.setMAX_PHYSICAL_PORTS(unit.getMaxKvmPorts());
        OnSiteKvmdConfigfileHandler.setNumberOfStations(unit.getMaxStationPorts());
    }

    public void updateUnitInformation(OnSiteUnitUCTO onSiteUnit, String infoType) throws ApplicationException
    {
        Map fileContentMap = null;
        try
        {
            // Reads kvmd.conf into a map, merges the unit's data for the given infoType with it,
            // and uploads that same map; an IOException in any step becomes an
            // ApplicationException.
            OnSiteKvmdConfigParser parser = new OnSiteKvmdConfigParser();
            fileContentMap = parser.getFileContentIntoMap(onSiteUnit.getAddress(), "/etc/kvmd.conf");            
            parser.mergeObjectDataWithFileContent(fileContentMap, onSiteUnit, infoType);
            parser.uploadConfiguration(fileContentMap, onSiteUnit);
        }
        catch(IOException exp)
        {
            log.severe("Failed to save unit information due to IO exception.");
            throw new ApplicationException("Failed to save unit information due to IO exception.");
        }
 
    }
    
    /**
     * @param dcdOutput
     * @return a map with entries whose key is the port being detected as on
     */
    protected static Map buildDCDOnMap(String dcdOutput)
    {
        // Starts from BaseDAO's map keyed by register number and renumbers it to OnSite ports:
        // register 1 becomes -1, 9 becomes -2, 8 becomes -3, and 10 to 17 become 1 to 8 (12
        // becomes 3). Any other register is dropped. Values are empty strings; only the presence
        // of a key matters.
        Map portsAllOn = BaseDAO.buildDCDOnMap(dcdOutput);
        Map<String, String> onsiteAdapted = new HashMap<String, String>();
        
        // convert midterm registers to onsite ports

        Set keySet = portsAllOn.keySet();
        Iterator it = keySet.iterator();
        while(it.hasNext())
        {
            // Keys must be decimal strings; a non-numeric key throws NumberFormatException.
            int port = Integer.parseInt((String)it.next());
            int onSitePortNumber = 0;
            switch (port)
            {
                case 1:
                    onSitePortNumber = -1;
                    break;
                case 8:
                    onSitePortNumber = -3;
                    break;
                case 9:
                    onSitePortNumber = -2;
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    onSitePortNumber = port - 9;
                    break;
                default:
                    onSitePortNumber = -1000; // invalid port
                    break;
            }
            
            if (onSitePortNumber != -1000)
            {
                onsiteAdapted.put(String.valueOf(onSitePortNumber), "");
            }
        }
        
        return onsiteAdapted;
    }
    
    /**
     * runs the "sudo cat /proc/tty/driver/serial_ttyS /proc/tty/driver/serial"
     * command
     * 
     * @param unit the unit
     * @return a Map with entries for all serial ports detected as on. The keys are the port numbers
     * @throws ApplicationException
     */
    @Override
    public Map getDCDOnPortMap(UnitUCTO unit) throws ApplicationException
    {
        SSHSession session = null;
        
        try
        {
            session = this.getSSHSession(unit);
            // Unlike getSerialStatus, this read allows 80 seconds and leaves the unit's status
            // untouched on failure; the result is keyed by OnSite port number.
            ExecResponse r = session.execute(DCD_STATUS, 80000);
            if (r.getCode() != 0)
            {
                String msg = "error getting UNIT Ports DCD during status polling " + 
                    r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString(); 
                log.severe(msg);
                throw new ApplicationException(msg);                
            }
            
            return buildDCDOnMap(r.getISO8859_1OutString());
        }
        catch (TimeoutException ex)
        {
            String msg = "timeout executing getting UNIT Ports during status polling ";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        }
        catch (IOException ex)
        {
            String msg = "Midterm reported I/O exception during status polling ";
            log.log(Level.SEVERE, msg, ex);
            throw new ApplicationException(msg, ex);
        } 
        finally
        {
            releaseSSHSession(session);
        }
    }

    public SensorsTO readSensors(OnSiteUnitUCTO unit) throws ApplicationException
    {
        SensorsTO currentSensors = null;
            
        try{
            
            OnSiteCommUtils onsiteUtils = new OnSiteCommUtils();
            
            // A new OnSiteCommUtils reads the sensors by address; a failure is logged and rethrown
            // as a new ApplicationException.
            currentSensors = onsiteUtils.readSensors( unit.getAddress() );
                
       
        }catch(ApplicationException ae){
            
            log.log(Level.SEVERE, "getKvmMuxFPGA_Version", ae);
            throw new ApplicationException("Error getting MuxFPGA_Version.");
        
        }
        
        return currentSensors;
    }
    
    
    /**
     * Restarts the KVM daemon of the unit. Failures are only logged.
     * @param unit
     */
    public void restartKVMD(OnSiteUnitUCTO unit)
    {
        SSHSession session = null;
        try
        {
            session = this.getSSHSession(unit);
            // A non-zero exit throws inside the try and is caught by the same catch, so every
            // failure ends as two log lines and the method never throws; the session is released
            // in every case.
            ExecResponse r = session.execute(RESTART_KVMD, 20000);
            if (r.getCode() != 0)
            {
                log.log(Level.SEVERE, "Fail to restart KVMD when saving session settings.");
                throw new ApplicationException("Fail to restart KVMD when saving session settings");
            }
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Fail to restart KVMD when saving session settings.");
            log.log(Level.SEVERE, e.getMessage());
            return;
        }
        finally
        {
            this.releaseSSHSession(session);
        }
        
        return;
    }
    
}
