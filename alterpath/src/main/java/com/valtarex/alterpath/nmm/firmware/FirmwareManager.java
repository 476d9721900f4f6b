/*
 * Upgrades firmware on network devices over SSH. It unpacks a firmware package into a local
 * temporary folder, reads the device's family, bootcode and firmware version by running shell
 * commands, then copies the new images to the device and runs device-side flashing tools. Each
 * public ...FirmwareUpload method drives one device type: setUploadEnvironment, the plugin-version
 * check, the check methods, then a private upload helper, and it disconnects the session in
 * finally. Data found along the way lives in instance fields, so later steps read what earlier
 * ones wrote and the order matters: extraction folder, image and boot file names, plugin version,
 * and the device paths chosen by checkUnitBootVersion.
 */
package com.valtarex.alterpath.nmm.firmware;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.PluginProperties;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * - ApplicationException will be sent in case of any exception FirmwareManager
 * encounters in upgrading firmware. - The destination folder will have the
 * firmware folder from where the service will get the firmware to upload
 * 
 */

public class FirmwareManager {
    private static final Logger logger = LoggerUtil.getLogger();    
    /**
     * Prefix used in log messages in the form (FirmwareManager.method).
     */
    private  static String CNAME = "FirmwareManager";
    /**
     * Device path of the bootcode image. checkUnitBootVersion switches it to /mnt/flash/boot_alt
     * when the /proc/flash images can't be read, and the upload flows send the boot file to
     * whatever path it holds.
     */
    private String boot_altfile = "/proc/flash/boot_alt";
    /**
     * Device path the zImage is written to by the ts, acs and acs5000 helpers and by the KVM copy
     * step. It changes together with boot_altfile.
     */
    private String zimage_file = "/proc/flash/zImage";

    /**
     * Device firmware version stored by checkUnitFwVersion.
     */
    private String fw_version = null;
    /**
     * Version reported by ExtractFwPackage for the package being installed, set in
     * extractTarPackage.
     */
    private String newfw_version = null;
    private String boot_version = null;
    /**
     * Boot image file name inside the extraction folder, taken from file.boot in fw.properties. It
     * stays null when the package has no fw.properties.
     */
    private String boot_fileName = null;;
    /**
     * Image file name inside the extraction folder. It is first set from a pm*.bin file during the
     * folder scan, then replaced by file.fw when fw.properties exists.
     */
    private String fw_fileName = null;
    /**
     * Checksum-named folder the package is untarred into. As set by extractTarPackage it ends in a
     * separator, so file names can be appended directly.
     */
    private String pkgExtractionDir = null;
    /**
     * Version read from the pluginversion key of fw.properties, compared with the caller's plugin
     * version by Utils.comparePluginVersion.
     */
    private String plugin_version = null;
    
    private int DEFAULT_TIMEOUT = 30 * 1000; // 30 seconds

    /**
     * Private, so instances come from getNewInstance; each instance keeps its upload state in the
     * fields above.
     */
    private FirmwareManager() {
    }

    /**
     * Returns a new instance on every call, so uploads run on separate instances don't share the
     * fields above.
     */
    public static FirmwareManager getNewInstance() throws ApplicationException {
        return new FirmwareManager();
    }

    public void setBootFileLocation(String altFile) {
        boot_altfile = altFile;
    }

    public String getBootFileLocation() {
        return boot_altfile;
    }

    public void setBootFileName(String bootFile) {
        boot_fileName = bootFile;
    }
    
    public String getBootFileName() {
        return boot_fileName;
    }
    
    public void setZimageFileLocation(String zImageFile) {
        zimage_file = zImageFile;
    }

    public String getZimageFileLocation() {
        return zimage_file;
    }

    public void setpkgExtractionLocation(String destDir) {
        pkgExtractionDir = destDir;
    }

    public String getpkgExtractionLocation() {
        return pkgExtractionDir;
    }

    
    public void setZimageFileName(String zImageFilename) {
        fw_fileName = zImageFilename;
    }

    public String getZimageFileName() {
        return fw_fileName;
    }

    public void setFwVersion(String fwVersion) {
        fw_version = fwVersion;
    }

    /**
     * Reads field 9 of the '!'-separated /proc/bdinfo line with a 5-second timeout and returns it
     * without storing it. Text containing "@(" loses its first 25 characters after trimming; other
     * text is returned as is. A failed command, or marked text shorter than 25 characters, ends in
     * the catch and gives null.
     */
    public String getFwVersion(SSHSession unitSession) {
        logger.info("(" + CNAME + ".getFwVersion): called.");
        String strFwVer;
        String unitFwVersion = null;
        ExecResponse sessionRes = null;
        
        try {
            sessionRes = unitSession.execute(
                "cat /proc/bdinfo | cut -d '!' -f 9", 5000);
            String fwVersion = sessionRes.getISO8859_1OutString();
            fwVersion = fwVersion.trim();

            if (fwVersion != null) {
                if (fwVersion.indexOf("@(") != -1) {
                    strFwVer = ((fwVersion.length() == 0) ? "" : fwVersion
                            .trim().substring(25));
                    unitFwVersion = strFwVer;
                } else {
                    unitFwVersion = fwVersion;
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers see only a null result.
            logger.log(Level.SEVERE, "(" + CNAME + ".getFwVersion): Exception.", e);
        }

        return unitFwVersion;
    }
    
    public void setNewFwVersion(String fwVersion) {
        newfw_version = fwVersion;
    }

    public String getNewFwVersion() {
        return newfw_version;
    }
    public void setBootVersion(String bootVersion) {
        boot_version = bootVersion;
    }

    public String getBootVersion() {
        return boot_version;
    }

    public void setPluginVersion(String pluginVersion) {
        plugin_version = pluginVersion;
    }

    public String getPluginVersion() {
        return plugin_version;
    }
    
    /**
     * Prepares the local copy of a package. ExtractFwPackage handles the outer tar and its
     * reported version is stored; the inner tar is then unpacked into a folder under
     * destinationDir named after its checksum. The method is synchronized on the instance, so
     * threads sharing one instance can't interleave their field updates here. Only IOException is
     * wrapped; other exceptions from the helpers pass through as they are.
     */
    public synchronized void extractTarPackage(File file, String destinationDir, String tarFileName)
    throws ApplicationException {
        logger.info("(" + CNAME + ".extractTarPackage): called.");
        try {
            // Extract the file from outer tar package and place it in the destination folder
            ExtractFwPackage exFw = new ExtractFwPackage();
            exFw.getFwPackage(file, tarFileName, destinationDir);
            
            // Stored before the untar, so the new version stays recorded even if a later step here
            // fails.
            setNewFwVersion(exFw.getVersion());
            
            // untar the package to temp directory
            UntarFwPackage uFw = new UntarFwPackage();
            
            // creating directory with checksum name of Tar file to extract
            // the files to this folder
            File pkgfile = new File(destinationDir + tarFileName);
            // With checksum c, the extraction location becomes destinationDir + c + separator, and
            // later steps append file names straight onto it.
            String chksumStr = uFw.findFileCheckSum(pkgfile);
            setpkgExtractionLocation(destinationDir + chksumStr + File.separatorChar);
            // mkdirs returns false when the folder already exists or can't be made. Either way
            // only the log line is skipped; the untar below runs regardless.
            if (new File(destinationDir + chksumStr).mkdirs()) {
                logger.info("Directory "+destinationDir + chksumStr + " created");
            }
            uFw.untar(destinationDir + tarFileName, getpkgExtractionLocation());
            // The intermediate tar is removed only after a successful untar; an IOException before
            // this point leaves it in place.
            exFw.deleteFwPackageFile(destinationDir, tarFileName);
        } catch (IOException ioe) {
            logger.log(Level.SEVERE,"(" + CNAME + ".extractTarPackage): called."+
                                    "IOException occured",ioe);
            throw new ApplicationException(ioe);
        }
    }
    
    /**
     * Loads fw.properties through UntarFwPackage and copies three keys into the fields: file.fw to
     * the image name, file.boot to the boot file name and pluginversion to the plugin version. A
     * missing key sets its field to null and overwrites any earlier value, such as the pm*.bin
     * name found by the folder scan.
     */
    private void setFwNames(String destinationDir, String fwName) throws ApplicationException {
        logger.info("(" + CNAME + ".setFwNames): called.");
        Properties fwProp = new Properties();
        try {
            UntarFwPackage uFw = new UntarFwPackage();
            fwProp = uFw.getFwProperties(destinationDir + fwName);
            String file_fw = fwProp.getProperty("file.fw");
            String file_boot = fwProp.getProperty("file.boot");
            String plugin_ver = fwProp.getProperty("pluginversion");
            setBootFileName(file_boot);
            setZimageFileName(file_fw);
            setPluginVersion(plugin_ver);
        } catch (IOException ioe) {
            logger.log(Level.SEVERE,"(" + CNAME + ".setFwNames): called."+
                                    "IOException occured",ioe);
            throw new ApplicationException(ioe);
        }
    }
       
    /**
     * Lists the extraction folder and picks the image file name from it; an empty folder fails
     * with IOException. Among names starting with pm (case-insensitive) and ending in .bin
     * (case-sensitive), the last one in listing order wins. So PMv2.bin matches and PMv2.BIN does
     * not, and File.listFiles guarantees no order.
     */
    private File[] getUntarFwFiles(String destinationDir)
            throws IOException, ApplicationException {
        logger.info("(" + CNAME + ".getUntarFwFiles): called.");
        File fwDirectory = new File(destinationDir);
        File[] fwFiles = null;
        boolean isPropertyFileExist = false;
        fwFiles = fwDirectory.listFiles();
        if (fwFiles.length <= 0) {
            throw new IOException(" Error : Could not find untarred firmware files");
        }

        for (int i = 0; i < fwFiles.length; i++) {
            if (fwFiles[i].getName().endsWith(".bin") && fwFiles[i].getName().toLowerCase().startsWith("pm")) {
           		setZimageFileName(fwFiles[i].getName());
            }
            if (fwFiles[i].getName().equals("fw.properties")) {
                isPropertyFileExist = true;
            }
        }
        try {
            // fw.properties is read after the scan: the files it names must match its md5
            // checksums, and its file.fw entry replaces the name found above. Without the file,
            // the boot file name and plugin version keep their earlier values, which are null on
            // a new instance.
            if (isPropertyFileExist) {
                new UntarFwPackage().validateFileData(destinationDir);
                setFwNames(destinationDir, "fw.properties");
            }
        } catch (ApplicationException ae) {
            logger.log(Level.SEVERE, "error", ae);
            throw new ApplicationException(ae);
        }

        return fwFiles;
    }
    
    /**
     * Runs the local preparation every public upload flow starts with: extract and untar the
     * package, then scan the folder to fill the image, boot and plugin fields. It must run before
     * the version checks and uploads, because those read the fields it fills. Every failure
     * surfaces as ApplicationException, including a null package file.
     */
    private synchronized void setUploadEnvironment(File fwFile, String fwDestinationDir,
            String tarFileName) throws ApplicationException {
        logger.info("(" + CNAME + ".setUploadEnvironment): called.");
        File[] firmwareFiles = null;

        if (fwFile == null) {
            throw new ApplicationException("Error: Could not find Firmware flash file");
        }

        try {
            extractTarPackage(fwFile, fwDestinationDir, tarFileName);
            firmwareFiles = getUntarFwFiles(getpkgExtractionLocation());
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "( " + CNAME +
            ".setUploadEnvironment):Exception", e);
            throw new ApplicationException(e);
        }
    }
    
    
    
    /**
     * Reads the device firmware version, stores it with setFwVersion and returns an error message
     * or null. Only CsType 0 runs the extra what query on /proc/flash/zImage; every other type
     * goes straight to the bdinfo read after the switch. That read always runs, so on success its
     * value replaces whatever the what query stored.
     */
    public String checkUnitFwVersion(SSHSession unitSession, int CsType, String sudo) {
        logger.info("(" + CNAME + ".checkUnitFwVersion): called.");

        String strFwVer;
        String errMsg = null;
        ExecResponse sessionRes = null;
        switch (CsType) {
        case 0: {
        	try {
        		sessionRes = unitSession.execute(sudo + " what /proc/flash/zImage" , 5000);
        		String fwVersion = sessionRes.getISO8859_1OutString();
        		// The what output counts as complete when it has at least 24 characters and a ')'
        		// at index 23 or later. Otherwise up to ten more reads of the response output are
        		// appended. This stops when a read returns empty, or when the text is longer than
        		// 24 characters and holds such a ')'.
        		if(fwVersion == null || fwVersion.length()<24 || fwVersion.indexOf(')', 23) ==-1) {
        			int index = -1;
        			for(int i=0;i<10;i++) {
        				String tmpMsg = sessionRes.getISO8859_1OutString();
        				if(tmpMsg.equals(""))break;
        				fwVersion = (fwVersion==null) ? tmpMsg : fwVersion.concat(tmpMsg);
        				// The version is stored after every append, so a read that never completes
        				// still leaves the latest collected text in fw_version.
        				if (fwVersion.indexOf("@(") != -1) {
        					strFwVer = ((fwVersion.length() == 0) ? "" : fwVersion.trim().substring(25));
        					setFwVersion(strFwVer);
        				} 
        				else {
        					setFwVersion(fwVersion);
        				}
        				if(fwVersion.length()>24) {
        					index = fwVersion.indexOf(')', 23);
        					if( index != -1)break;
        				} 				        		        			
        			}        			
        			// index stays -1 when the loop runs out, hits an empty read first, or never
        			// gets past 24 characters. That gives the error message, and the bdinfo step
        			// below never clears it.
        			if(index == -1) {
        				errMsg = "Current device firmware version couldn't be read.";
        			}
        		}
        	} 
        	catch (Exception e) {
        		logger.log(Level.WARNING, "(" + CNAME + ".checkUnitFwVersion): Exception.", e);
        		errMsg = "Current device firmware version couldn't be read.";
        	}
        	break;
        }        
        }

        try {
        	// Field 9 of /proc/bdinfo is parsed as in getFwVersion: text with "@(" loses its first
        	// 25 characters, other text is stored as is. Any exception, such as marked text
        	// shorter than 25 characters, gives the read-failure message.
        	sessionRes = unitSession.execute("cat /proc/bdinfo | cut -d '!' -f 9",  5000);
        	String fwVersion = sessionRes.getISO8859_1OutString();
        	fwVersion = fwVersion.trim();
        	if (fwVersion == null) {
        		errMsg = "Current device firmware version couldn't be read.";
        	}
        	if (fwVersion.indexOf("@(") != -1) {
        		strFwVer = ((fwVersion.length() == 0) ? "" : fwVersion.trim().substring(25));
        		setFwVersion(strFwVer);
        	} 
        	else {
        		setFwVersion(fwVersion);
        	}
        }catch (Exception e) {
			logger.log(Level.SEVERE, "("+CNAME+".checkUnitFwVersion): Exception.", e);
			errMsg = "Current device firmware version couldn't be read.";
        }        
        return errMsg;
    }

    
    /**
     * Finds a readable bootcode image by running what on up to four paths in turn, moving on while
     * the output is empty or contains "Error". The order is /proc/flash/boot_alt,
     * /proc/flash/boot_ori, /mnt/flash/boot_alt, /mnt/flash/boot_ori. The version is stored even
     * when every path fails, and the returned message is null only on success.
     */
    public String checkUnitBootVersion(SSHSession unitSession, String sudo) {
        logger.info("("+CNAME+".checkUnitBootVersion): called.");
        
		String strBootVer;
		String errMsg = null;
                ExecResponse sessionRes = null;
		
        try {
        	sessionRes = unitSession.execute(sudo + " what " +  "/proc/flash/boot_alt", DEFAULT_TIMEOUT);
        	String bootVersion = sessionRes.getISO8859_1OutString();
   
        	if (bootVersion.length()==0 || bootVersion.indexOf("Error")>=0) {
        		sessionRes = unitSession.execute(sudo + " what " +  "/proc/flash/boot_ori", DEFAULT_TIMEOUT);
        		bootVersion = sessionRes.getISO8859_1OutString();
        	}
        	
        	if (bootVersion.length()==0 || bootVersion.indexOf("Error")>=0) {
        		sessionRes = unitSession.execute(sudo + " what " +  "/mnt/flash/boot_alt", DEFAULT_TIMEOUT);
        		bootVersion = sessionRes.getISO8859_1OutString();             
        		// These location changes stay in the instance, so the zImage upload helpers and
        		// the boot file send use /mnt/flash paths for this device from here on.
        		setBootFileLocation("/mnt/flash/boot_alt");  
        		setZimageFileLocation("/mnt/flash/zImage");  
        	}
        	
        	if (bootVersion.length()==0 || bootVersion.indexOf("Error")>=0) {
        		sessionRes = unitSession.execute(sudo + " what " +  "/mnt/flash/boot_ori", DEFAULT_TIMEOUT);
        		bootVersion = sessionRes.getISO8859_1OutString(); 
        		setBootFileLocation("/mnt/flash/boot_alt");  
        		setZimageFileLocation("/mnt/flash/zImage");
        	}  
        	
        	if (bootVersion.length()==0 || bootVersion.indexOf("Error")>=0) {
        		errMsg = "Current device bootcode version couldn't be read."; 
        	}
        	
        	// With "@(" in the text, the first 25 characters of the trimmed output are dropped;
        	// for example, 30 characters of marked output keep the last 5.
        	if(bootVersion.indexOf("@(") != -1) {
        		strBootVer = ((bootVersion.length() == 0) ? "" : bootVersion.trim().substring(25));            
        		setBootVersion(strBootVer);            
        	} 
        	else {
        		setBootVersion(bootVersion);            
        	}           
        }catch (Exception e) {
			logger.log(Level.SEVERE, "("+CNAME+".checkUnitFwVersion): Exception.", e);
			errMsg = "Current device bootcode version couldn't be read.";
        } 

        return errMsg;

    }
    
    /**
     * Loads the given plugin properties resource and returns its product.family value. Any load
     * failure is logged and gives null, which checkUnitFamily then reports as a mismatch because
     * equalsIgnoreCase(null) is false.
     */
    public String getUnitFamilyFromProperty(String pluginProperty){
        String family = null;
        try{
            PluginProperties pluginProp = new PluginProperties(pluginProperty);
            pluginProp.load();
            family = pluginProp.getProperty("product.family");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Unable to get unit family code from property file", e);
        }
        return family;       
    }
      
    /**
     * Compares field 3 of the '!'-separated /proc/bdinfo line, trimmed, with the expected family
     * ignoring case, so "acs" matches "ACS". It returns the mismatch message on a difference and
     * also when the command fails, so a device that can't be queried is treated as the wrong
     * family. Null means a match.
     */
    public String checkUnitFamily(SSHSession unitSession, String unitFamily) {
        logger.info("(" + CNAME + ".checkUnitFamily): called.");

        String errMsg = null;
        ExecResponse sessionRes = null;
        String familyCode = null;
        try{       
        	sessionRes = unitSession.execute("cat /proc/bdinfo | cut -d '!' -f 3", DEFAULT_TIMEOUT);
        	familyCode = sessionRes.getISO8859_1OutString().trim();
        	if(!familyCode.equalsIgnoreCase(unitFamily)){
        		errMsg = "Device family code mismatch: you cannot upload firmware ";
        	}        	
        } catch (Exception e) {
            logger.log(Level.SEVERE, "(" + CNAME + ".checkUnitFamily): Exception.", e);
			errMsg = "Device family code mismatch: you cannot upload firmware ";
        }

        return errMsg;
    }

    /**
     * Runs a command and returns an error text only when execute throws. The exit code is not
     * checked, so a command that ran at all counts as done. The text joins the command and the
     * exception message with no separator.
     */
    private String executeCmd(SSHSession unitSession, String cmd){
        
        String errMsg = null;
        try {
            logger.log(Level.INFO,"executing command :"+cmd);
            unitSession.execute(cmd, DEFAULT_TIMEOUT);           
        }catch(Exception ex){
            logger.log(Level.SEVERE, "error executing command "+cmd , ex);
            errMsg = "Error executing command "+cmd+ex.getMessage();
        }
        return errMsg;
    }
    /**
     * Same as the three-argument form, with the 30-second default timeout.
     */
    private String execute(SSHSession unitSession, String cmd) throws IOException,TimeoutException {
        return execute(unitSession, cmd, DEFAULT_TIMEOUT);
    }
    
    /**
     * Turns any non-zero exit code into an IOException carrying the command, code, stderr and
     * stdout, and returns stdout on success. The onSite steps rely on this to stop at the first
     * failing command.
     */
    private String execute(SSHSession unitSession, String cmd,long timeout) throws IOException, TimeoutException {
        ExecResponse r = unitSession.execute(cmd,timeout);
        if (r.getCode() != 0) {
            throw new IOException("command '" + cmd + 
                                  "' return code = " + r.getCode() + 
                                  " - err = '" + r.getISO8859_1ErrString() + 
                                  "' - out = '" + r.getISO8859_1OutString() + "'");                                
        }                              
        return r.getISO8859_1OutString();
    }

    /**
     * Runs sudo chown admin on the device path before a file is sent to it. A failure is only
     * logged, and the caller goes on with the send.
     */
    public void setFilePermission(SSHSession unitSession, String fileSystem){
    	try { 		
        		unitSession.execute("sudo chown admin " + fileSystem, DEFAULT_TIMEOUT);
    	}
    	catch (Exception ex) {
           logger.log(Level.WARNING, "could not change ownership of file to admin "+ fileSystem, ex);
    	}
    }
    
    /**
     * Gives the path back to root. Callers run it in finally, so it follows every send attempt,
     * successful or not; a failure is only logged.
     */
    public void resetFilePermission(SSHSession unitSession, String fileSystem){
    	try {  		
        		unitSession.execute("sudo chown root "  + fileSystem, DEFAULT_TIMEOUT);
    	}
    	catch (Exception ex) {
            logger.log(Level.WARNING, "could not change ownership of file to root "+ fileSystem, ex);
        }
    }

    /**
     * Sends the image straight over the device's zImage location, with ownership switched to admin
     * for the send and back to root afterwards. Returns null on success, or a message with the
     * exception text.
     */
    private synchronized String tsZimageUpload(SSHSession unitSession, String srcFile) {
        logger.info("(" + CNAME + ".tsZimageUpload): called.");
        
        String errCmd = null;
        
        String zImage = getZimageFileLocation();
        try {
        	setFilePermission(unitSession, zImage);
                unitSession.sendFile(srcFile, zImage, false);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Ts zImage upgrade  failed. ", ex);
            errCmd = "Ts zImage upgrade  failed. " + ex;
        } finally {
           resetFilePermission(unitSession, zImage);
        }
        return errCmd;
    }
    /**
     * Same steps as tsZimageUpload; only the log and message text differ.
     */
    private synchronized String acsZimageUpload(SSHSession unitSession, String srcFile) {
        logger.info("(" + CNAME + ".acsZimageUpload): called.");
        
        String errCmd = null;
        String zImage = getZimageFileLocation();
        
        try {           
        	setFilePermission(unitSession, zImage);
                unitSession.sendFile(srcFile, zImage, false);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Acs zImage upgrade  failed. ", ex);
            errCmd = "Acs zImage upgrade  failed. " + ex;
        } finally {
           resetFilePermission(unitSession, zImage);
        }
        return errCmd;
    }
    
    /**
     * Same steps as tsZimageUpload, with ACS5000 wording in the log and message.
     */
    private synchronized String acs5000ZimageUpload(SSHSession unitSession, String srcFile) {
        logger.info("(" + CNAME + ".acs5000ZimageUpload): called.");
        
        String errCmd = null;        
        String zImage = getZimageFileLocation();
        
        try {         
        	setFilePermission(unitSession, zImage);
                unitSession.sendFile(srcFile, zImage, false);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Acs5000 zImage upgrade  failed. ", ex);
            errCmd = "Acs5000 zImage upgrade  failed. " + ex;
        } finally {
           resetFilePermission(unitSession, zImage);
        }
        return errCmd;
    }

    
    /**
     * Installs the KVM parts of an unpacked package. It untars KVMZimage.tgz in destDir, sends the
     * files in FirmwareConstants.KVMBINARIES to /tmp/tmp_kvm and unpacks the terminator archive
     * there. It then runs the IP module upgrade, waits nine minutes and runs the switch,
     * terminator and RP uploads; the plus model also writes its image through kvmplusZimageUpload.
     * The result is the copy-failure text, or errMsg: the terminator-archive step's result,
     * kvmplusZimageUpload's result on the plus model, or exception text.
     */
    private synchronized String kvmZimageUpload(SSHSession unitSession,boolean kvmplus, String destDir) {
        logger.info("("+CNAME+".kvmZimageUpload): called.");
        String zImage;
        String errMsg = null;
        String errCmd = null;
        ExecResponse sshRes = null;
        int i;
        String cmd;
        try {
            // untar the package to temp directory
            UntarFwPackage uFw = new UntarFwPackage();
            uFw.untar(destDir+ "KVMZimage.tgz", destDir);
            cmd = "mkdir -p /tmp/tmp_kvm/tmp_Term";
            sshRes = unitSession.execute(cmd, DEFAULT_TIMEOUT);
            // A mkdir failure is recorded but doesn't stop the run; the terminator step below
            // assigns errMsg again.
            if (sshRes.getCode() != 0) {
                errMsg = " Could not create tmp directory ";
            }
            for ( i= 0; i< FirmwareConstants.KVMBINARIES.length; i++) {
                // upload the KVM binaries to device
                if("KVMZimage.bin".equalsIgnoreCase(FirmwareConstants.KVMBINARIES[i])) {
                	if(!kvmplus){                    		
                		zImage = getZimageFileLocation();
                		unitSession.sendFile(destDir+ FirmwareConstants.KVMBINARIES[i], "/tmp/tmp_kvm", false);
                		String cmdZimage = " sudo cp /tmp/tmp_kvm/"+FirmwareConstants.KVMBINARIES[i]+" "+zImage;
                    
                    	if (unitSession.execute(cmdZimage, 4*60*1000).getCode() != 0) {
                    		errCmd = "kvm/net zImage upload failed ";
                    		return errCmd;
                    	}
                	}
                } else {
                             
                    unitSession.sendFile(destDir+ FirmwareConstants.KVMBINARIES[i], "/tmp/tmp_kvm", false);
                }
            }
            // The terminator archive is expanded into /tmp/tmp_kvm/tmp_Term, the folder made by
            // the mkdir above; cmdTermAll later reads KVMTerm.bin from there.
            unitSession.sendFile(destDir+ "KVMTerm.tgz", "/tmp/tmp_kvm", false);
            String cmdexpandTerminators = "tar -xzf /tmp/tmp_kvm/"+ "KVMTerm.tgz"+" -C /tmp/tmp_kvm/tmp_Term";
            errMsg = executeCmd(unitSession, cmdexpandTerminators);
            
            String cmdTerm =  "sudo /bin/kvm upload -t term -p all -D /tmp/tmp_kvm/tmp_Term";
            String cmdTermAll = "sudo /bin/kvm upload -t term -p all /tmp/tmp_kvm/tmp_Term/"+"KVMTerm.bin";
            String cmdSwitch = "sudo /bin/kvm upload -t switch -f /tmp/tmp_kvm/KVMswitch.bin";
            String cmdSwitch1 = "sudo /bin/kvm upload -t switch -r -s 1 -f /tmp/tmp_kvm/KVMswitch.bin";
            String cmdSwitch2 = "sudo /bin/kvm upload -t switch -r -s 2 -f /tmp/tmp_kvm/KVMswitch.bin";
            String cmdRPMain = "sudo /bin/kvm upload -t rpmain -s 2 -f /tmp/tmp_kvm/KVMRPMain.bin";
            String cmdRPLocal = "sudo /bin/kvm upload -t rplocal -s 2 -f /tmp/tmp_kvm/KVMRPLocal.bin";
            String cmdIPmodules  = "sudo /bin/vcard_upgrade.exp " + "/tmp/tmp_kvm/KVMIpmodule.bin";
            // The non-plus list updates the switch and its slots 1 and 2, and the plus list below
            // uses slots 3 to 6. Both lists end with the terminators and the two RP boards and run
            // in array order.
            String [] cmdBinaries = {cmdSwitch,cmdSwitch1,cmdSwitch2,cmdTermAll,cmdRPMain,cmdRPLocal};
            String cmdSwitch3 = "sudo /bin/kvm upload -t switch -r -s 3 -f /tmp/tmp_kvm/KVMswitch.bin";
            String cmdSwitch4 = "sudo /bin/kvm upload -t switch -r -s 4 -f /tmp/tmp_kvm/KVMswitch.bin";
            String cmdSwitch5 = "sudo /bin/kvm upload -t switch -r -s 5 -f /tmp/tmp_kvm/KVMswitch.bin";
            String cmdSwitch6 = "sudo /bin/kvm upload -t switch -r -s 6 -f /tmp/tmp_kvm/KVMswitch.bin";
            String [] cmdPlusBinaries = {cmdSwitch,cmdSwitch3,cmdSwitch4,cmdSwitch5,cmdSwitch6,cmdTermAll,cmdRPMain,cmdRPLocal};
            // The IP module upgrade runs before the wait, with the 30-second default timeout.
            errCmd = executeCmd(unitSession, cmdIPmodules);
            //sleep for 9 minutes;
            try {
            	// The thread holds this instance's lock for the whole wait, since the method is
            	// synchronized. An interrupt is only logged and the uploads still follow.
            	Thread.sleep(540*1000);
            } catch( Exception ee){
            	logger.log(Level.SEVERE,"Thread could not sleep",ee);
            }
            if (!kvmplus) {

                for (int ctr = 0; ctr < cmdBinaries.length; ctr++) {
                     errCmd = executeCmd(unitSession, cmdBinaries[ctr]);
                }
            }
            else {
                for (int ctr = 0; ctr < cmdPlusBinaries.length; ctr++) {
                     errCmd = executeCmd(unitSession, cmdPlusBinaries[ctr]);
                }
                // Only the plus branch removes the IP module file here; on the other model it
                // stays until kvmFirmwareUpload's finally block deletes /tmp/tmp_kvm.
                String rmCmd = "rm /tmp/tmp_kvm/KVMIpmodule.bin";
                errCmd = executeCmd(unitSession,rmCmd);
            }
          
            if (kvmplus) {
               errMsg = kvmplusZimageUpload((destDir + "KVMZimage.bin"),unitSession);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "(" + CNAME + ".kvmZimageUpload): Exception.", ex);
            // Exception text is appended to any message already set, so an earlier message and the
            // exception text come back run together.
            errMsg = (errMsg == null ? "" : errMsg) + ex.getMessage();
        }

        return errMsg;
    }

    /**
     * Sends the plus image to /tmp/tmp_kvm and writes it with createimage --force, allowing four
     * minutes; a non-zero exit sets the error message. The temp file is then removed, and a
     * removal failure is only logged.
     */
    private synchronized String kvmplusZimageUpload(String zImage, SSHSession unitSession) {
        logger.info("("+CNAME+".kvmplusZimageUpload): called.");
        String errCmd = null;
        String zImageLocation = "/tmp/tmp_kvm/KVMZimage.bin";
        try {                
            unitSession.sendFile(zImage, "/tmp/tmp_kvm", false);
            String cmdPlusZimage =  " sudo /bin/createimage --force "+ zImageLocation;
            if (unitSession.execute(cmdPlusZimage, 4*60*1000).getCode() != 0) {
                errCmd = "command to upgrade kvm/net plus failed ";
                
            }
            if (unitSession.execute("rm "+ zImageLocation, DEFAULT_TIMEOUT).getCode() != 0) {
                logger.info("Could not clean up tmp directory");       
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error", ex);
            errCmd = "kvm/net plus upgrade  failed. ";
        } 
        return errCmd;
    }
    
    /**
     * Upgrades a power-management unit through the device: it recreates /tmp/pmfirmware, sends the
     * image as PMZimage.bin and runs pmfwupgrade with the caller's timeout. The port becomes the
     * target: a negative port -n gives "an" and a non-negative port p gives "p", so -3 gives a3
     * and 2 gives 2.
     */
    private synchronized String pmZimageUpload(SSHSession unitSession, String srcFile, int port, int timeout) {
        String errMsg = null;
        String cmd = "sudo rm -rf /tmp/pmfirmware; mkdir -p /tmp/pmfirmware";     
        try {
            if (unitSession.execute(cmd, DEFAULT_TIMEOUT).getCode() == 0) {                
                unitSession.sendFile(srcFile,
                                "/tmp/pmfirmware/PMZimage.bin",
                                false);
                
                String portStr = null;
                if (port < 0) {
                    portStr = "a"+Math.abs(port);
                } else {
                    portStr = String.valueOf(port);
                }
                
                ExecResponse r =  unitSession.execute("sudo /bin/pmfwupgrade "
                		+" -f "+ portStr + " " 
                		+"/tmp/pmfirmware" +"/"+ "PMZimage.bin", timeout);

    		if (r.getCode()!= 0){                            
                        String outString = r.getISO8859_1OutString();   
    			//try serial port
    			if(outString != null && outString.indexOf("Invalid IPDU id") >=0) {
                    if (port<0) {
                        portStr = "ttyA"+Math.abs(port);
                    } else {
                        portStr = "ttyS"+port;
                    }			        
        				
                            r =  unitSession.execute("sudo /bin/pmfwupgrade "
                    		+" -f -s "+ portStr + " " 
                    		+"/tmp/pmfirmware" +"/"+ "PMZimage.bin", timeout);
    			}
                    
    			// The error is judged on the latest response, while the log line carries outString
    			// from the first attempt.
    			if (r.getCode() != 0) {
    				errMsg = "Error executing PM firmware upgrade command at port "+portStr;
    				logger.severe(errMsg+" - "+outString);
                                
                        }
                }   
    			
                // Cleanup runs whether or not the upgrade succeeded, and its failure message
                // replaces any upgrade error set above.
                if (unitSession.execute("rm -rf /tmp/pmfirmware",
                                DEFAULT_TIMEOUT).getCode() != 0) {
                        errMsg = "Could not clean tmp directory";       
                }
            } else {
                errMsg="Could not create tmp directory /tmp/pmfirmware";
            }            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error", ex);
            errMsg = "PM firmware upgrade failed";
        }            
        return errMsg;
    }
    
    /**
     * Sends the image under its package file name to /tmp/tmp_onboard and writes it with
     * createimage --force, allowing four minutes. The path goes through shellQuote, since the file
     * name comes from the package. A cleanup failure replaces an earlier createimage message, and
     * any exception gives a generic failure text.
     */
    private synchronized String onBoardZimageUpload(SSHSession unitSession,
                                                    String srcFile) {
        logger.info("("+CNAME+".onBoardZimageUpload): called.");
        String errCmd = null;
        String zImageLocation = "/tmp/tmp_onboard/" + getZimageFileName();
        
        try {   
            String cmd = "mkdir -p /tmp/tmp_onboard";
            unitSession.execute(cmd, DEFAULT_TIMEOUT);
            unitSession.sendFile(srcFile, zImageLocation, false);
            String cmdZimage = " sudo /bin/createimage --force " +
                               shellQuote(zImageLocation);                            
            if (unitSession.execute(cmdZimage, 4*60*1000).getCode() != 0) {
                errCmd = "Commnad to upgrade onBoard failed ";
            }
            if (unitSession.execute("rm -rf /tmp/tmp_onboard",
                                    DEFAULT_TIMEOUT).getCode() != 0) {
                errCmd = " Could not clean up tmp directory ";       
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error", ex);
            errCmd = "OnBoard firmware upgrade  failed. ";
        } 
        return errCmd;

    }
   

    /**
     * Runs the full upgrade for CsType 0 devices in a fixed order. It prepares the package,
     * compares plugin versions and checks family, bootcode and firmware version. It then sends the
     * zImage, then the boot file to the boot location the check chose. A check that returns a
     * message stops the flow with an ApplicationException, and the catch wraps every exception
     * once more.
     */
    public void tsFirmwareUpload(SSHSession unitSession, File fwFile,
            String DsPluginVersion) throws ApplicationException {
        logger.info("("+CNAME+".tsFirmwareUpload): called.");
        
        String sudo = "sudo";
        String upgradeErr = null;
        int CsType = 0;

        try  {
            // Each device type has its own folder under java.io.tmpdir/FLASH_ext. The thread id in
            // the tar name keeps two threads from writing the same package file; for example,
            // thread 42 writes 42_Ts.tgz.
            String fwDestinationDir = System.getProperty("java.io.tmpdir")+File.separatorChar+ "FLASH_ext/" + "TS_fw/";
                        
            long threadId = Thread.currentThread().getId();
            String tarFileName = threadId +"_"+ "Ts.tgz";
            
            setUploadEnvironment(fwFile, fwDestinationDir, tarFileName);
            upgradeErr = Utils.comparePluginVersion(DsPluginVersion,getPluginVersion());
            if(upgradeErr!=null){
                throw new ApplicationException(" DsView plugin version is not suuported for firmware");
            }
             
            // The expected family for this type comes from a bundled properties resource; a
            // missing value gives a null family and therefore a mismatch.
            String familyCode =  getUnitFamilyFromProperty("com/valtarex/alterpath/nmm/ts/resource/ts.properties");
            

            upgradeErr = checkUnitFamily(unitSession, familyCode);
            if (upgradeErr != null) 
                throw new ApplicationException(upgradeErr);

            // Must run before the uploads, because it may move the zImage and boot locations to
            // /mnt/flash.
            upgradeErr = checkUnitBootVersion(unitSession, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Boot Code version does not match");
            
            upgradeErr = checkUnitFwVersion(unitSession, CsType, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Firmware version could not match");

            String srcFile = getpkgExtractionLocation() + getZimageFileName();
            String result = tsZimageUpload(unitSession, srcFile);
            if(result != null) 
                throw new ApplicationException(result);
            
            // The boot file is sent only after the zImage upload succeeded, with the same
            // ownership switch around it. Its name comes from file.boot in fw.properties.
            setFilePermission(unitSession, getBootFileLocation());
            try {
            	unitSession.sendFile(getpkgExtractionLocation() + getBootFileName(), getBootFileLocation(), false);
            } finally {
            	resetFilePermission(unitSession, getBootFileLocation());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "( " + CNAME +".tsFirmwareUpload):Exception", e);
            throw new ApplicationException(e);
        } finally {
            if(unitSession!=null){
                unitSession.disconnect();
            }
        }
    }

    /**
     * Same flow as tsFirmwareUpload for CsType 1, which skips the what query in
     * checkUnitFwVersion. A device passes the family check if it reports either ACS or ACS5000.
     */
    public void acsFirmwareUpload(SSHSession unitSession, File fwFile,
                                  String DsPluginVersion) throws ApplicationException {
        logger.info("("+CNAME+".acsFirmwareUpload): called.");
       
        String sudo = "sudo";
        String upgradeErr = null;
        int CsType = 1;

        try  {
            String fwDestinationDir = System.getProperty("java.io.tmpdir")+File.separatorChar+ "FLASH_ext/" + "ACS_fw/";
            long threadId = Thread.currentThread().getId();
            String tarFileName = threadId +"_"+ "Acs.tgz";
            setUploadEnvironment(fwFile, fwDestinationDir, tarFileName);
            upgradeErr = Utils.comparePluginVersion(DsPluginVersion,getPluginVersion());
            if(upgradeErr!=null){
                throw new ApplicationException(" DsView plugin version is not suuported for firmware");
            }
            // The ACS5000 check runs only after the ACS check fails, and its message is the one
            // the caller sees.
            upgradeErr = checkUnitFamily(unitSession, "ACS");
            if (upgradeErr != null) {
            	upgradeErr = checkUnitFamily(unitSession, "ACS5000");
                if (upgradeErr != null) 
                    throw new ApplicationException(upgradeErr);
            }


            upgradeErr = checkUnitBootVersion(unitSession, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Boot Code version does not match");

        	                  
            upgradeErr = checkUnitFwVersion(unitSession, CsType, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Firmware version could not match");
            
            String srcFile = getpkgExtractionLocation() + getZimageFileName();
            String result = acsZimageUpload(unitSession, srcFile);
                      	
            if (result != null) 
                throw new ApplicationException(result);


            setFilePermission(unitSession, getBootFileLocation());
            try {
            	unitSession.sendFile(getpkgExtractionLocation() + getBootFileName(), getBootFileLocation(), false);
            } finally {
            	resetFilePermission(unitSession, getBootFileLocation());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "( " + CNAME +".acsFirmwareUpload):Exception", e);
            throw new ApplicationException(e);
        } finally {
            if(unitSession!=null){
                unitSession.disconnect();
            }
        }
    }
    /**
     * Same flow for CsType 9. It accepts only the ACS5000 family and uses its own temp folder and
     * acs5000ZimageUpload.
     */
    public void acs5000FirmwareUpload(SSHSession unitSession, File fwFile,
    		String DsPluginVersion) throws ApplicationException {
    	logger.info("("+CNAME+".acs5000FirmwareUpload): called.");

    	String sudo = "sudo";   
    	String upgradeErr = null;
    	int CsType = 9;

    	try  {
    		String fwDestinationDir = System.getProperty("java.io.tmpdir")+File.separatorChar+ "FLASH_ext/" + "ACS5000_fw/";
    		long threadId = Thread.currentThread().getId();
    		String tarFileName = threadId +"_"+ "Acs5000.tgz";
    		setUploadEnvironment(fwFile, fwDestinationDir, tarFileName);    	
    		upgradeErr = Utils.comparePluginVersion(DsPluginVersion,getPluginVersion());
    		if(upgradeErr!=null){
    			throw new ApplicationException(" DsView plugin version is not suuported for firmware");
    		}

    		upgradeErr = checkUnitFamily(unitSession, "ACS5000");
    		if (upgradeErr != null) 
    			throw new ApplicationException(upgradeErr);

    		upgradeErr = checkUnitBootVersion(unitSession, sudo);
    		if (upgradeErr != null) 
    			throw new ApplicationException(" Boot Code version does not match");


    		upgradeErr = checkUnitFwVersion(unitSession, CsType, sudo);
    		if (upgradeErr != null) 
    			throw new ApplicationException(" Firmware version could not match");

    		String srcFile = getpkgExtractionLocation() + getZimageFileName();
    		String result = acs5000ZimageUpload(unitSession, srcFile);

    		if (result != null) 
    			throw new ApplicationException(result);


    		setFilePermission(unitSession, getBootFileLocation());
    		try {
    			unitSession.sendFile(getpkgExtractionLocation() + getBootFileName(), getBootFileLocation(), false);
    		} finally {
            	resetFilePermission(unitSession, getBootFileLocation());
            }

    		} catch (Exception e) {
    			logger.log(Level.SEVERE, "( " + CNAME +".acs5000FirmwareUpload):Exception", e);
    			throw new ApplicationException(e);
    		} finally {
    			if(unitSession!=null){
    				unitSession.disconnect();          	
    			}
    		}
    	}

    /**
     * Same flow for CsType 3, with family KVM/NET or KVMP chosen by isKvmPlus and kvmZimageUpload
     * doing the device-side work. Only the non-plus model gets a separate boot file step, and
     * /tmp/tmp_kvm on the device is removed in finally before disconnecting.
     */
    public void kvmFirmwareUpload(SSHSession unitSession, File fwFile,
            String DsPluginVersion,boolean isKvmPlus) throws ApplicationException {
        logger.info("("+CNAME+".kvmFirmwareUpload): called.");

        String sudo = "sudo";   
        String upgradeErr = null;
        int CsType = 3;

        try  {
            String fwDestinationDir = System.getProperty("java.io.tmpdir")+File.separatorChar+ "FLASH_ext/" + "KVMNET_fw/";
            long threadId = Thread.currentThread().getId();
            String tarFileName = threadId +"_"+ "Kvmnet.tgz";
            
            setUploadEnvironment(fwFile, fwDestinationDir, tarFileName);
            upgradeErr = Utils.comparePluginVersion(DsPluginVersion,getPluginVersion());
            if(upgradeErr!=null){
                throw new ApplicationException(" DsView plugin version is not suuported for firmware");
            }
            if (!isKvmPlus) {
                upgradeErr = checkUnitFamily(unitSession, "KVM/NET");
            } else {
                upgradeErr = checkUnitFamily(unitSession, "KVMP");
            }
            if (upgradeErr != null) {
                throw new ApplicationException(upgradeErr);
            }

            upgradeErr = checkUnitBootVersion(unitSession, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Boot Code version does not match");


            upgradeErr = checkUnitFwVersion(unitSession, CsType, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Firmware version could not match");
            
            String result = kvmZimageUpload(unitSession,isKvmPlus,getpkgExtractionLocation());

            if (result != null) { 
                throw new ApplicationException(" KVM zImage upload failed " + result);
            }
            if (!isKvmPlus) {
            	// The boot file is copied with sudo from the temp folder to the boot location,
            	// allowing 4*10*1000 = 40 000 ms.
            	unitSession.sendFile(getpkgExtractionLocation() + getBootFileName(), "/tmp/tmp_kvm", false);
            	String cmdZimage = " sudo cp "+shellQuote("/tmp/tmp_kvm/"+getBootFileName())+" "+getBootFileLocation();
                if (unitSession.execute(cmdZimage, 4*10*1000).getCode() != 0) {
    		        String errCmd = "kvm/net boot code upload failed ";
    		        throw new ApplicationException(errCmd);
                }
            }
            
            
        } catch (Exception e) { 
            logger.log(Level.SEVERE, "( " + CNAME +".kvmFirmwareUpload):Exception", e);
            throw new ApplicationException(e);
        } finally {
            // Cleanup failures are only logged, so they can't replace the exception thrown from
            // the try block.
            try {
                if (unitSession.execute("rm -rf /tmp/tmp_kvm", DEFAULT_TIMEOUT).getCode() != 0) {
                    logger.info("Could not clean up tmp directory");     
                }
            }   catch(Exception ex) {
                logger.log(Level.INFO, "Error Executing command rm -rf ",ex);
            }
            if(unitSession!=null){
                unitSession.disconnect();
            }
        }
    }

    /**
     * Same preparation for CsType 6, but with no plugin version, family or bootcode check; only
     * the firmware version read runs before pmZimageUpload. The empty sudo prefix matters only for
     * CsType 0, so it has no effect here. Port and timeout go straight to pmZimageUpload.
     */
    public void ipduFirmwareUpload(SSHSession unitSession, File fwFile,String DsPluginVersion, int port, int timeout) throws ApplicationException {
        logger.info("("+CNAME+".ipduFirmwareUpload): called.");

        String sudo = "";
        String upgradeErr = null;
        int CsType = 6;

        try  {
            String fwDestinationDir = System.getProperty("java.io.tmpdir")+File.separatorChar+ "FLASH_ext/" + "PM_fw/";
            long threadId = Thread.currentThread().getId();
            String tarFileName = threadId +"_"+"Pm.tgz";
            setUploadEnvironment(fwFile, fwDestinationDir, tarFileName);

            upgradeErr = checkUnitFwVersion(unitSession, CsType, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Firmware version could not match");
            
            
            String srcFile = getpkgExtractionLocation() + getZimageFileName();
            String result = pmZimageUpload(unitSession, srcFile, port, timeout);

       
            if (result != null) 
                throw new ApplicationException("PM zImage upload failed" + result);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "( " + CNAME +".ipduFirmwareUpload):Exception", e);
            throw new ApplicationException(e);
        } finally {
            if(unitSession!=null){
                unitSession.disconnect();
            } 
        }
    }

    /**
     * Same flow for CsType 8 with the ONB family and no bootcode check. onBoardZimageUpload writes
     * the image with createimage on the device, and no boot file is sent.
     */
    public void onBoardFirmwareUpload(SSHSession unitSession, File fwFile, String DsPluginVersion) throws ApplicationException {
        logger.info("("+CNAME+".onBoardFirmwareUpload): called.");
       

        String sudo = "";
        String upgradeErr = null;
        int CsType = 8;

        try  {

            String fwDestinationDir = System.getProperty("java.io.tmpdir")+File.separatorChar+ "FLASH_ext/" + "ONBOARD_fw/";
            long threadId = Thread.currentThread().getId();
            String tarFileName = threadId +"_"+"Onboard.tgz";
            setUploadEnvironment(fwFile, fwDestinationDir, tarFileName);
            
            upgradeErr = Utils.comparePluginVersion(DsPluginVersion,getPluginVersion());
            if(upgradeErr!=null){
                throw new ApplicationException(" DsView plugin version is not suuported for firmware");
            }            
            upgradeErr = checkUnitFamily(unitSession, "ONB");
            if (upgradeErr != null) {
                throw new ApplicationException(upgradeErr);
            }

            upgradeErr = checkUnitFwVersion(unitSession, CsType, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Firmware version could not match");

            String srcFile = getpkgExtractionLocation() + getZimageFileName();
            String result = onBoardZimageUpload(unitSession,srcFile);

            if (result != null) 
                throw new ApplicationException("OnBoard zImage upload failed: " + result);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "( " + CNAME +".OnboardfirmwareUpload):Exception", e);
            throw new ApplicationException(e);
        } finally {
            if(unitSession!=null){
                unitSession.disconnect();
            }
        }
    }

    /**
     * Same flow for CsType 5 with the OnSite family and no bootcode check. The file named by
     * file.fw is itself an archive; onSitePackageUpload untars it and upgrades several components
     * in turn.
     */
    public void onSiteFirmwareUpload(SSHSession unitSession, File fwFile, String DsPluginVersion) throws ApplicationException {
        logger.info("("+CNAME+".onSiteFirmwareUpload): called.");

        String sudo = "sudo";
        String upgradeErr = null;
        int CsType = 5;

        try  {

            String fwDestinationDir = System.getProperty("java.io.tmpdir")+File.separatorChar+ "FLASH_ext/" + "ONSITE_fw/";
            long threadId = Thread.currentThread().getId();
            String tarFileName = threadId +"_"+"Onsite.tgz";
            setUploadEnvironment(fwFile, fwDestinationDir, tarFileName);
            
            upgradeErr = Utils.comparePluginVersion(DsPluginVersion,getPluginVersion());
            if(upgradeErr!=null){
                throw new ApplicationException(" DsView plugin version is not suuported for firmware");
            } 

            upgradeErr = checkUnitFamily(unitSession, "OnSite");
            if (upgradeErr != null) {
                throw new ApplicationException(upgradeErr);
            }
   
            upgradeErr = checkUnitFwVersion(unitSession, CsType, sudo);
            if (upgradeErr != null) 
                throw new ApplicationException(" Firmware version could not match");

            String srcFile = getpkgExtractionLocation() + getZimageFileName();
            String result = onSitePackageUpload(unitSession,srcFile);
            if (result != null) 
                throw new ApplicationException("OnSite fw upgrade failed: " + result);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "( " + CNAME +".OnsitefirmwareUpload):Exception", e);
            throw new ApplicationException(e);
        } finally {
            if(unitSession!=null){
                unitSession.disconnect();
            }
        }
    }

    
    /**
     * Turns the exception-based steps of onSitePackageUploadImpl into the null-or-message result
     * the caller expects. An exception with no message is reported by its toString.
     */
    private  synchronized String onSitePackageUpload(SSHSession unitSession, String srcDir) {
        logger.info("onSitePackageUpload called");
        try {
            onSitePackageUploadImpl(unitSession,srcDir);
            return null;
        } catch(Exception ex) {
             logger.log(Level.SEVERE, "("+CNAME+".onSiteZimageUpload): Exception.", ex);
             return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            logger.info("onSitePackageUpload finished");
        }
    }
    
    /**
     * Untars the package into a contents folder next to it, creates /tmp/tmp_onsite on the device
     * and runs four component upgrades in order: zImage, terminators, switch, IP module. Each step
     * uses execute, so the first non-zero exit code stops the rest. The device temp folder is
     * removed in finally whatever happened.
     */
    private void onSitePackageUploadImpl(SSHSession unitSession,String srcFileStr) throws IOException,TimeoutException {                
            UntarFwPackage uFw = new UntarFwPackage();

            File srcFile = new File(srcFileStr);
            File destDir = new File(srcFile.getParentFile(),"contents");
            // An existing contents folder is reused; only a failed creation stops the run.
            if (!destDir.exists() && !destDir.mkdir()) {
                throw new IOException("could not create "+destDir+" directory");
            }
            uFw.untar(srcFileStr,destDir.getAbsolutePath());
            execute(unitSession, "mkdir -p /tmp/tmp_onsite");
            try {
                upgradeOnSiteZImage(unitSession,destDir);
                upgradeOnSiteTerminators(unitSession,destDir);
                upgradeOnSiteSwitch(unitSession,destDir);
                upgradeOnSiteIPModule(unitSession,destDir);
            } finally {
                try {
                    execute(unitSession,"rm -rf /tmp/tmp_onsite");
                }catch(Exception ex) {
                    logger.log(Level.SEVERE,"error removing tmp files from appliance",ex);
                }
            }            
    } 
    
    /**
     * Uploads the switch firmware to slot 1, then runs /bin/set_nports 14 and picks the next
     * targets from its output. Output ending in 2 after trimming gets plain uploads to slots 2 and
     * 3; anything else gets -r uploads to slots 1 and 2. Each upload may take 4*10*1000 = 40 000
     * ms, and any non-zero exit throws through execute.
     */
    private void upgradeOnSiteSwitch(SSHSession unitSession,File destDir) throws IOException,TimeoutException {
        File fwFile = new File(destDir, "OnSiteswitch.bin");
        unitSession.sendFile(fwFile.getAbsolutePath(),"/tmp/tmp_onsite",false);
        String cmd;
        cmd = " sudo /bin/kvm upload -t switch -s 1 -f /tmp/tmp_onsite/OnSiteswitch.bin";
        execute(unitSession,cmd,4*10*1000);
        
        cmd = "/bin/set_nports 14";
        String type = execute(unitSession,cmd,5000);
        if (type.trim().endsWith("2")) {
            cmd = " sudo /bin/kvm upload -t switch -s 2 -f /tmp/tmp_onsite/OnSiteswitch.bin";
            execute(unitSession,cmd,4*10*1000);
            cmd = " sudo /bin/kvm upload -t switch -s 3 -f /tmp/tmp_onsite/OnSiteswitch.bin";
            execute(unitSession,cmd,4*10*1000);        
        } else {
            cmd = " sudo /bin/kvm upload -t switch -r -s 1 -f /tmp/tmp_onsite/OnSiteswitch.bin";
            execute(unitSession,cmd,4*10*1000);

            cmd = " sudo /bin/kvm upload -t switch -r -s 2 -f /tmp/tmp_onsite/OnSiteswitch.bin";
            execute(unitSession,cmd,4*10*1000);
        }
    } 
    
    
    /**
     * Runs the IP module upgrade script with 5*60*1000 = 300 000 ms, five minutes, then deletes
     * the file; a non-zero exit from either command throws.
     */
    private void upgradeOnSiteIPModule(SSHSession unitSession,File destDir) throws IOException,TimeoutException {
        File fwFile = new File(destDir, "OnSiteIpmodule.bin");
        unitSession.sendFile(fwFile.getAbsolutePath(),"/tmp/tmp_onsite",false);
        String cmd =  " sudo /bin/vcard_upgrade.exp /tmp/tmp_onsite/OnSiteIpmodule.bin";
        execute(unitSession,cmd,5*60*1000);        
        execute(unitSession,"rm -rf /tmp/tmp_onsite/OnSiteIpmodule.bin");
    }
    
     
    /**
     * Uses the first file whose name starts with OnSiteterm, in listing order, which
     * File.listFiles doesn't fix. A package without such a file only logs its absence, and the
     * upgrade goes on without terminator firmware.
     */
    private void upgradeOnSiteTerminators(SSHSession unitSession, File destDir) throws IOException,TimeoutException, IOException 
    {
            File terminatorFile = null;
            File[] list  = destDir.listFiles();
            for (int i=0;i<list.length ;i++) {
                if (list[i].getName().startsWith("OnSiteterm")) {
                    terminatorFile = list[i];
                    break;
                }
            }
            if (terminatorFile!=null) {                
                unitSession.sendFile(terminatorFile.getAbsolutePath(),"/tmp/tmp_onsite",false);
                String cmd =  "sudo /bin/kvm upload -t term -p all -f "+shellQuote("/tmp/tmp_onsite/"+terminatorFile.getName());
                ExecResponse r = unitSession.execute(cmd,4*60*1000);
                // return code 113 is accepted as a warning
                if (r.getCode() != 0 && r.getCode() != 113) {
                    throw new IOException("command '" + cmd + 
                                  "' return code = " + r.getCode() + 
                                  " - err = '" + r.getISO8859_1ErrString() + 
                                  "' - out = '" + r.getISO8859_1OutString() + "'");    
                }
                // The output is logged at warning level for every accepted result, including exit
                // code 0.
                logger.warning("result of '" + cmd + "' : " + r.getISO8859_1OutString());
            } else {
                logger.severe("no terminator microcode found in this package");
            }
    }
    
    /**
     * Picks the first file whose name starts with zImage_ons, sends it and writes it with
     * createimage --force, allowing 6*60*1000 = 360 000 ms, six minutes. The remote copy is then
     * deleted.
     */
    private void upgradeOnSiteZImage(SSHSession unitSession,File destDir) throws TimeoutException, IOException {
        File[] files = destDir.listFiles();
        File fwFile = null;
        for (int i=0;i<files.length;i++) {
            if (files[i].getName().startsWith("zImage_ons")) {
                fwFile = files[i];
                break;
            }
        }
        unitSession.sendFile(fwFile.getAbsolutePath(),"/tmp/tmp_onsite",false);
        String cmd =  " sudo /bin/createimage --force "+shellQuote("/tmp/tmp_onsite/"+fwFile.getName());
        execute(unitSession,cmd,6*60*1000);

        execute(unitSession,"rm -rf "+shellQuote("/tmp/tmp_onsite/"+fwFile.getName()));
    }

    /**
     * Wraps the argument in single quotes for the remote shell and turns each embedded quote into
     * '\'' (close, escaped quote, reopen). So a'b becomes 'a'\''b' and the shell reads it as one
     * word.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
 

}
