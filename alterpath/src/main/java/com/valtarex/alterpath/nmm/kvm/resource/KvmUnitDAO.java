/*
 * Reads and changes the state of one KVM appliance, mostly by running shell commands over SSH
 * sessions or by loading and saving its configuration files through the base class. Discovery
 * builds a KvmUnitUCTO from discovery data where present and from commands run on the device
 * otherwise, then fills its connections from /etc/kvmd.slaves, /etc/kvmd.conf and
 * /etc/portslave/pslave.conf. Status polling rereads those files and marks each connection active
 * by matching its alias against the output of `kvm w`. Backup and restore move a tgz archive
 * through a timestamped file in the appliance's /tmp, and a change indicator hashes selected
 * settings from several files into one MD5 string. Each public operation opens its own session or
 * helper and shares no per-unit state between calls.
 */
package com.valtarex.alterpath.nmm.kvm.resource;

import com.valtarex.alterpath.common.configfile.ConfigFileManager;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.resource.UnitDAO;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.AuthenticationServerUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.common.utils.TableParser;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.common.PluginProperties;
import com.valtarex.alterpath.nmm.firmware.FirmwareManager;
import com.valtarex.alterpath.nmm.kvm.common.KvmCommUtils;
import com.valtarex.alterpath.nmm.kvm.common.NMMProperties;
import com.valtarex.alterpath.nmm.kvm.configfile.KvmdConfigParser;
import com.valtarex.alterpath.nmm.kvm.to.KvmConnectionUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmPPPUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KvmUnitDAO extends BaseDAO implements UnitDAO{
	/**
	 * Logger used by the port-hash and status-string methods; most other methods write to the
	 * plugin logger declared below.
	 */
	private static Logger log = Logger.getLogger(Utils.getClassName());
	
	/**
	 * Holds whichever instance getInstance built most recently.
	 */
	private static KvmUnitDAO singleton = null;	
	/**
	 * Class name put in front of the log messages written by the version and session helpers.
	 */
	private static String CNAME= "KvmUnitDAO";
	    
	private static final Logger logger = LoggerUtil.getLogger();
    /**
     * Timeout in milliseconds for the `kvm w` command run by getStatusString.
     */
    private static long TIMEOUT = 15000;
	
	
	/**
	 * Each call builds a new instance and stores it in the static field, so callers never share an
	 * instance through this method.
	 */
	public static KvmUnitDAO getInstance() throws ApplicationException {
		singleton = new KvmUnitDAO();
		return singleton;
	}
	
	public KvmUnitUCTO getUnitInformation(KvmUnitUCTO unit,DiscoveryInfoTO discoveryInfo) throws ApplicationException {
		logger.info("GetUnitInformation");
		KvmUnitUCTO retUnit = assembleUnit(unit,discoveryInfo);
		return retUnit;
	}

	/**
	 * Fills the given unit in place and returns that same object. Firmware version, model and
	 * family come from the discovery data when it holds a non-empty value and from the appliance
	 * otherwise; name, boot version, part number, connections and pslave.conf data are always read
	 * from the appliance. Any exception, an ApplicationException included, is wrapped in a new
	 * ApplicationException.
	 */
	private KvmUnitUCTO assembleUnit(KvmUnitUCTO unit,DiscoveryInfoTO initialDiscoveryTo) throws ApplicationException {

		try {

			String type = getDSViewType();
			unit.setType(type);
			
		    String fw = null;
		    String bdId = null;
		    String family = null;
		    String model = null;
		    
			unit.setClassification("avctUnit");
			
			// With no discovery data all four values stay null, so every one of them is fetched
			// from the device below.
			if (initialDiscoveryTo != null) {
				if (initialDiscoveryTo.getApplianceFWVersion() != null && initialDiscoveryTo.getApplianceFWVersion().length() !=0) {
					fw = initialDiscoveryTo.getApplianceFWVersion();
				}
				
				if (initialDiscoveryTo.getBoardID() != null &&  initialDiscoveryTo.getBoardID().length() !=0) {
					bdId =  initialDiscoveryTo.getBoardID();
				}
				
				if (initialDiscoveryTo.getProductModel() != null && initialDiscoveryTo.getProductModel().length() !=0) {
					model = initialDiscoveryTo.getProductModel();
				}
				
				if (initialDiscoveryTo.getProductName() != null && initialDiscoveryTo.getProductName().length() !=0) {
					family = initialDiscoveryTo.getProductName();
				}			
			}	

			// The firmware version is set first because getDescription below reads it back from
			// the unit.
			if (fw == null) { 			   
			    unit.setFirmwareVersion(getKvmAppVersion(unit));
			}   else {   
			   unit.setFirmwareVersion(fw);
			} 
			   			
			// The board id from discovery, when present, lets getName map it to a model without
			// running a command.
			unit.setName(getName(unit,bdId));
			unit.setBootCodeVersion(getKvmBootVersion(unit));

			// Model and family fallbacks differ: the model comes from /proc/bdinfo on the device,
			// the family from the bundled kvm.properties file.
			if (model == null) {
				model = getModel(unit);
			}
			if (family == null) {
				family = getFamily();
			}	
				
			// For example family "F", model "M" and firmware "2.1" give the description "F HWM
			// SW2.1".
			unit.setDescription(getDescription(family,model,unit.getFirmwareVersion()));
			String partNo = getPartNumber(unit);
			unit.setPartNumber(partNo);			
			// The connection list must be filled before pslave.conf is read, as in
			// getPortsAndOutletInformation.
			getKvmConnections(unit);			
			getInformationFromPslaveFile(unit, true);		
			
		 }catch(Exception e){
			throw new ApplicationException(e);
		 }
	 return unit;
	}
	
	/**
	 * Loading /etc/adsap2.conf through the config file manager fills the unit's authentication
	 * server list as a side effect, and that list is what is returned.
	 */
	public List<AuthenticationServerUCTO> getAuthenticationServers(KvmUnitUCTO unit) throws ApplicationException {

		logger.info("getAuthenticationServers() ");
		ConfigFileManager cmgr = ConfigFileManager.getInstance();
		cmgr.getConfigFile("/etc/adsap2.conf", unit );
		return unit.getAuthenticationServers();
	}

	/**
	 * Only the address of the given unit is used. A fresh UCTO is loaded from /etc/adsap2.conf to
	 * get the current file content map, its server list is replaced with the new one, and the
	 * manager merges that into the file, pushes it and reloads it.
	 */
	public void saveAuthenticationServers(KvmUnitUCTO unit, List<AuthenticationServerUCTO> authenticationServerUctos)
			            throws ApplicationException {
		logger.info("saveAuthenticationServers() ");
		
		ConfigFileManager cmgr = ConfigFileManager.getInstance(); 
		KvmUnitUCTO tempUcto = new KvmUnitUCTO();
		tempUcto.setAddress(unit.getAddress());		
		Map map = cmgr.getConfigFile("/etc/adsap2.conf", tempUcto );
		tempUcto.setAuthenticationServers(authenticationServerUctos);
		cmgr.mergePushAndReloadConfiguration(tempUcto, "/etc/adsap2.conf", map);		
	}

	public VersionInfoUCTO getVersionInfo(KvmUnitUCTO unit) throws ApplicationException {		
		VersionInfoUCTO vinfo = new VersionInfoUCTO();
		vinfo.setFirmwareVersion(getKvmAppVersion(unit));
		vinfo.setBootCodeVersion(getKvmBootVersion(unit));
		return vinfo;
	}

	/**
	 * Returns null for every unit; the log text is the only work done.
	 */
	public SNMPTO getSNMPInfo(KvmUnitUCTO unit) throws ApplicationException {
		logger.info("saveSNMP().." );
		return null;
	}

	public void saveSNMPInfo(KvmUnitUCTO unit, SNMPTO snmp) throws ApplicationException {
	}

	/**
	 * Reads the plugin.dsview.type property; it is null if the property is not set.
	 */
	public String getDSViewType() throws ApplicationException{
		NMMProperties nmmProps = NMMProperties.getInstance();
		String type = nmmProps.getProperty("plugin.dsview.type");
		return type;
	}	
	
	/**
	 * Returns null for every unit.
	 */
	public String getType(UnitUCTO unit) throws ApplicationException{
		String address = unit.getAddress();
		return null;
	}
	
	/**
	 * Builds "<model> <unique name>". A board id from discovery is looked up directly in the
	 * board-to-model map without trimming; otherwise getModel asks the device. A board id missing
	 * from the map yields a null model, which string concatenation renders as "null".
	 */
	public String getName(UnitUCTO unit, String bdId) throws ApplicationException{
		String uniqueName = CommUtils.getUniqueName(unit);		
		String model = "";
		if (bdId != null && bdId.length()!=0) {
			model = (String) NmmConstants.boardIdToModelMap.get(bdId);
		} else {
			model = getModel(unit);
		}		
		String name = model + " " + uniqueName;
		return name;	
	}	  
	
	public String getMacAddress(UnitUCTO unit) throws ApplicationException{
	    String out = CommUtils.linuxGetMacAddress(unit);
	    return out;
	}
	
	/**
	 * Returns the third '!'-separated field of /proc/bdinfo as the command printed it, untrimmed;
	 * getDescription(KvmUnitUCTO) trims it before use.
	 */
	public String getFamily(UnitUCTO unit) throws ApplicationException{
	    String out = CommUtils.execute(unit, "cat /proc/bdinfo | cut -d '!' -f 3");	
	    return out;
	}
	 
	
	
	/**
	 * Reads product.family from kvm.properties on the classpath. If the property is absent the
	 * call to trim throws NullPointerException.
	 */
	public String getFamily() throws ApplicationException{
		String familyCode = null;	
		PluginProperties pluginProp = new PluginProperties("com/valtarex/alterpath/nmm/kvm/resource/kvm.properties");
    	pluginProp.load();
    	familyCode = pluginProp.getProperty("product.family");   
		return familyCode.trim();
	}

	/**
	 * The fourth '!'-separated field of /proc/bdinfo is the board id; whitespace and CR/LF are
	 * stripped before the map lookup, and an unknown board id gives null.
	 */
	public String getModel(UnitUCTO unit) throws ApplicationException{
		String boardid = CommUtils.execute(unit, "cat /proc/bdinfo | cut -d '!' -f 4");	
		   boardid = CommUtils.trimWhiteSpaceAndCRNewLine(boardid);
		
		logger.info("Kvm BoardId: [" + boardid +"]");
		String out = (String)NmmConstants.boardIdToModelMap.get(boardid);
		logger.info("Kvm Model: [" + out +"]");
		return out;
	}
	
	 /**
	  * Runs the board id command again through getModel rather than reusing an earlier result, so
	  * each call costs one remote command; a model with no part number entry gives null.
	  */
	 public String getPartNumber(UnitUCTO unit) throws ApplicationException{
		 String address = unit.getAddress();
		 String model = getModel(unit);
		 logger.info("Kvm Model: [" + model +"]");
		 String partNumber = (String)KvmConstants.modelToPartNumberMap.get(model);
		 return partNumber;
	 }
	 
	 /**
	  * Unlike assembleUnit, this always reads family and model from the device, and only fetches
	  * the firmware version when the unit does not already hold a non-empty one.
	  */
	 public String getDescription(KvmUnitUCTO unit) throws ApplicationException{
	     String address = unit.getAddress(); 
	     String family = CommUtils.trimWhiteSpaceAndCRNewLine(getFamily(unit));
		 String model = getModel(unit);
		 String fwVersion = null;
		 if (unit.getFirmwareVersion() == null || unit.getFirmwareVersion().length() == 0) {
			 fwVersion = getKvmAppVersion(unit);
		 } else {
			 fwVersion = unit.getFirmwareVersion();
		 }		             	     
	     return getDescription(family, model, fwVersion);
	 }
	 
	 /**
	  * Plain concatenation with no null checks, so a missing part appears as "null" in the text.
	  */
	 private String  getDescription(String family, String model, String fw) {		 
		 return family + " HW" + model + " SW" + fw;
	 }
	 
	 /**
	  * Any ApplicationException from the helper is replaced by one with a fixed message and no
	  * cause; the original message only reaches the log. The two FPGA version methods below follow
	  * the same pattern at SEVERE level.
	  */
	 public String getKvmAppVersion(KvmUnitUCTO unit) throws ApplicationException {
		    String fwVerStr = null;	
			try {	
				KvmCommUtils kvmUtils = new KvmCommUtils();
				fwVerStr = kvmUtils.getFirmwareVersion(unit.getAddress());
				return fwVerStr;
		    } 
			catch(ApplicationException ae) {
				logger.log(Level.INFO, "(" + CNAME + ".getFwVersion): Exception."+ ae.getMessage());				
				throw new ApplicationException("Error getting firmware version.");
			}
	 }
	 
	 public String getKvmBootVersion(KvmUnitUCTO unit) throws ApplicationException {
		    String  bootVerStr = null;
			try {	
				KvmCommUtils kvmUtils = new KvmCommUtils();
				bootVerStr = kvmUtils.getBootVersion(unit.getAddress());
		        return bootVerStr;
		    } 
			catch(ApplicationException ae) {
				logger.log(Level.INFO, "(" + CNAME + ".getBootVersion): Exception."+ ae.getMessage());				
				throw new ApplicationException("Error getting boot version.");
			}
 	}
	 

	 public String getKvmSystemFPGA_Version(KvmUnitUCTO unit) throws ApplicationException {
		    String sysFPGA_Ver = null;
			try {	
				KvmCommUtils kvmUtils = new KvmCommUtils();
				sysFPGA_Ver = kvmUtils.getSystemFPGA_Version(unit.getAddress());
		        return sysFPGA_Ver;	
		    } 
			catch(ApplicationException ae) {				
				logger.log(Level.SEVERE, "(" + CNAME + ".getKvmSystemFPGA_Version): Exception."+ ae.getMessage());				
				throw new ApplicationException("Error getting SystemFPGA_Version.");
			}
 	}
	 
	 public String getKvmMuxFPGA_Version(KvmUnitUCTO unit) throws ApplicationException {
		    String muxFPGA_Ver = null;
			try {	
				KvmCommUtils kvmUtils = new KvmCommUtils();
				muxFPGA_Ver = kvmUtils.getMuxFPGA_Version(unit.getAddress());
		       return muxFPGA_Ver;
		    } 
			catch(ApplicationException ae) {			
				logger.log(Level.SEVERE, "(" + CNAME + ".getKvmMuxFPGA_Version): Exception."+ ae.getMessage());				
				throw new ApplicationException("Error getting MuxFPGA_Version.");
			}
		}
		 	 
	 /**
	  * Failures are logged and swallowed, so callers get an empty list rather than an exception
	  * when the helper fails.
	  */
	 public List getActiveSessions(KvmUnitUCTO unit) throws ApplicationException {
		 List list = new LinkedList();
		 try {	
   	        KvmCommUtils kvmUtils = new KvmCommUtils();
	        list = kvmUtils.getActiveSessions(unit.getAddress());
		 } 
		 catch(ApplicationException ae) {		
			  logger.log(Level.INFO, "(" + CNAME + ".getActiveSessions): Exception."+ ae.getMessage());
		   }
		 return list;	
	 }
	 
	 /**
	  * Opens one session and hands it to the firmware manager for the upload. A failure to open
	  * the session becomes an ApplicationException; any ApplicationException raised afterwards,
	  * from the plugin version lookup, the family command or the upload, becomes a
	  * ResourceException.
	  */
	 public void kvmFwUpgrade(UnitUCTO unit) throws ApplicationException, ResourceException   {
		 logger.log(Level.INFO, "(" + CNAME + ".kvmFwUpgrade): called.");
		 SSHSession session = null;
		 try {
			 session = SSHSessionFactory.getInstance().createSession(
				 unit.getAddress());
		     String dsPluginVersion = DSViewHelperFactory.getInstance().getDSPluginVersion();	
		     FirmwareManager fwMgr = FirmwareManager.getNewInstance();
		     // This runs over a separate CommUtils call, not over the session opened above.
		     String familyCode = getFamily(unit);
		     // The family code is trimmed and compared without regard to case. Only "KVMP" sets
		     // the last upload flag to true.
		     // kvmFirmwareUpload disconnects the session it is handed, so the finally below must not.
		     SSHSession uploadSession = session;
		     session = null;
		     if (familyCode.trim().equalsIgnoreCase("KVMP")) {
		    	 fwMgr.kvmFirmwareUpload(uploadSession,unit.getFwFile(),dsPluginVersion,true);
		     } else { 
		       fwMgr.kvmFirmwareUpload(uploadSession,unit.getFwFile(),dsPluginVersion,false);
		     }
		     return;
		 } catch (CommunicationException ex) {
			 throw new ApplicationException("error getting a Session", ex);
		 } catch (ApplicationException ae) {
			 throw new ResourceException(ae);
		 } finally {
			 // The session is still set here only when an exception was raised before the handoff
			 // above, for example from getFamily.
			 if (session != null) {
				 try {
					 session.disconnect();
				 } catch (Exception ex) {
					 logger.log(Level.WARNING, "error closing ssh session", ex);
				 }
			 }
		 }

	 }
	 
	public void saveUnitInformation(KvmUnitUCTO unit) throws ApplicationException {
	}

	/**
	 * Reads /etc/kvmd.conf into a map, lets the parser merge the unit's values for the given info
	 * type into it, and uploads the result. Only IOException is translated here;
	 * ApplicationException from the parser passes through unchanged.
	 */
	public void updateUnitInformation(KvmUnitUCTO kvmUnit,String infoType) throws ApplicationException {
		KvmdConfigParser parser;
		Map fileContentMap = null;		
			
		try {			
				parser = new KvmdConfigParser();
				fileContentMap = parser.getFileContentIntoMap(kvmUnit.getAddress(), "/etc/kvmd.conf");
				parser.mergeObjectDataWithFileContent(fileContentMap,kvmUnit,infoType);
				parser.uploadConfiguration(fileContentMap,kvmUnit);						
		} catch(IOException exp) {
    		logger.severe("Failed to save unit information due to IO exception.");
    		throw new ApplicationException("Failed to save unit information due to IO exception.");
    	}
	}

	public KvmPPPUCTO getAuxPortInfo(KvmUnitUCTO unit) throws ApplicationException {
		return null;
	}

	public void saveAuxPortInfo(KvmUnitUCTO unit, KvmPPPUCTO kvmPPPUCTO) throws ApplicationException {
	}

	/**
	 * Issues the reboot command, then closes all connections the session factory holds to that
	 * address; the same unit object is returned unchanged.
	 */
	public KvmUnitUCTO reboot(KvmUnitUCTO unit) throws ApplicationException {
		logger.info("reboot() ");
		CommUtils.executeRebootCommand(unit,"sudo /sbin/reboot");
		SSHSessionFactory.getInstance().closeAllConnectionsTo(unit.getAddress());
		return unit;
	}

	/**
	 * Delegates to the base class to persist the running configuration.
	 */
	public void flashUpdate(UnitUCTO unit) throws ApplicationException {
		super.runSaveconf(unit);
	}

	/**
	 * Builds a configuration archive on the appliance (the full saveconf output, or only passwd,
	 * group and shadow when userOnly is set), copies it into a local temp file and returns that
	 * file, which the caller then owns. The remote archive is removed and the session closed on
	 * every path once the session exists. IOException and TimeoutException become
	 * ApplicationException with the same log text.
	 */
	public File loadConfigurationFile(String ipAddress, boolean userOnly) throws ApplicationException {
		SSHSession session = null;
        try {
            session = SSHSessionFactory.getInstance().createSession(ipAddress);            
        } catch (CommunicationException ex) {
            throw new ApplicationException("error saving configuration to flash", ex);
        }
        
        // temporary configuration archive on the appliance
        String fileName = "/tmp/config." + System.currentTimeMillis() + ".tgz";
                        
        try {
            // get config file
            if (!userOnly){
            	// Both helpers also chown the archive to admin, which lets the unprivileged
            	// transfer below read a file created by sudo.
            	loadConfigurationFile(fileName, session);
            }else{
            	loadUserConfigurationFile(fileName, session);
            }
            
            // local file that receives the configuration
            File tmpFile = File.createTempFile("dsview-acs-config", ".tgz");
            
            // transfer configuration file to local machine
            boolean received = false;
            // If the transfer throws, the local temp file is deleted so only a fully received file
            // is ever returned.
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
            logger.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException("error executing saveconf (I/O)",
                ex);
        } catch (TimeoutException ex) {
            logger.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException("error executing saveconf (timeout)",
                ex);
        } finally {
            if(session != null) {
                try {
                    // Removal uses a short 5 s timeout and its failure is only logged, so a
                    // cleanup error never hides the result or the original exception.
                    session.execute("sudo rm -f " + fileName, 5000);
                } catch (Exception ex) {
                    logger.log(Level.WARNING,
                        "error removing temporary file", ex);
                }
                try {
                    session.disconnect();
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "error closing ssh session", ex);
                }
            }
        }        
	}
	
	/**
	 * The chown only runs when saveconf succeeds, and a non-zero exit code from either part throws
	 * with both stderr and stdout in the message.
	 */
	private void loadConfigurationFile(String fileName, SSHSession session) throws TimeoutException, IOException, ApplicationException {
		// save configuration
        ExecResponse r = session.execute("sudo saveconf local " + fileName + 
            " && sudo chown admin " + fileName, 25000);
        
        if(r.getCode() != 0) {
            String msg = "error executing saveconf: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
            logger.severe(msg);
            throw new ApplicationException(msg);
        }		
	}
	
	/**
	 * tar is given absolute paths, so the archive stores them relative to / and
	 * storeUserConfigurationFile extracts them from / again.
	 */
	private void loadUserConfigurationFile(String fileName, SSHSession session) throws TimeoutException, IOException, ApplicationException{
		//save user configuration (passwd, group, shadow)
		ExecResponse r = session.execute("sudo tar czf " + fileName + " /etc/passwd /etc/group /etc/shadow " + 
	            " && sudo chown admin " + fileName, 25000);
		
		if(r.getCode() != 0) {
			String msg = "error saving user cfg: " +
			    r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
			logger.severe(msg);
			throw new ApplicationException(msg);
		}
	}

	/**
	 * Streams the caller's archive into a timestamped file on the appliance, applies it as a full
	 * configuration restore or as a user-file extract, then runs saveconf and reloads the running
	 * configuration. Each step checks the exit code and stops with an ApplicationException on the
	 * first failure, so later steps never run after an earlier one fails.
	 */
	public void storeConfigurationFile(String ipAddress, InputStream in, boolean userOnly) throws ApplicationException {
		 SSHSession session = null;
	        try {
	            session = SSHSessionFactory.getInstance().createSession(
	                ipAddress);
	        } catch (CommunicationException ex) {
	            // The stream is closed here because the finally block below is never reached when
	            // the session cannot be opened.
	            try {
	                in.close();
	            } catch (IOException closeEx) {
	                logger.log(Level.WARNING, "error closing InputStream", closeEx);
	            }
	            throw new ApplicationException("error applying configuration file", ex);
	        }
	        
	     // temporary configuration archive on the appliance
	        String fileName = "/tmp/config." + System.currentTimeMillis() + ".tgz";
	       
	        // Once this try is entered, the caller's stream is always closed in the finally block.
	        // If the session cannot be opened, the catch above closes it before throwing.
	        try {
	        	
	            // store config file
	            ExecResponse r = session.execute("cat > " + fileName, in, 15000);
	            
	            if(r.getCode() != 0) {
	                String msg = "error storing KVM config file: " +
	                    r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
	                logger.severe(msg);
	                throw new ApplicationException(msg);
	            }
	            // Both restore helpers remove the uploaded archive themselves, but only when their
	            // restore or extract step succeeds.
	            if (!userOnly){
	            	storeConfigurationFile(fileName, session);	
	            }else{
	            	storeUserConfigurationFile(fileName, session);
	            }
	           	            	
            	
            	//sudo saveconf
                r = session.execute("sudo saveconf",
            	        45000);
                if(r.getCode() != 0) {
                    String msg = "error runing saveconf: " +
                      r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                      logger.severe(msg);
                      throw new ApplicationException(msg);
                }
                // run runconf                
                r = session.execute("test -f /bin/runconf  &&  sudo /bin/runconf " + 
                		"||  sudo signal_ras hup && sudo /bin/daemon.sh "  , 25000);
                
                // The shell groups the reload command as ((test && runconf) || signal_ras) &&
                // daemon.sh: runconf is used when it exists, signal_ras is tried when it is
                // missing or fails, and daemon.sh runs after whichever of them succeeded.
                if(r.getCode() != 0) {
                    String msg = "error runing restored configuration please reboot appliance: " +
                        r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                    logger.severe(msg);
                    throw new ApplicationException(msg);
                }
	        } catch (IOException ex) {
                String msg = "error executing saveconf (I/O)";
                logger.log(Level.SEVERE,msg, ex);
                throw new ApplicationException(msg,
                    ex);
            } catch (TimeoutException ex) {
                String msg = "error executing saveconf (timeout)";
                logger.log(Level.SEVERE, msg, ex);
                throw new ApplicationException(msg,
                    ex);
            } finally {
                if(session != null) {                    
                    try {
                        session.disconnect();
                    } catch (Exception ex) {
                        logger.log(Level.WARNING,
                            "error closing ssh session", ex);
                    }
                }
                // The input stream is closed on success and failure alike, after the session, so
                // callers must not reuse it.
                try {
                    in.close();
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "error closing InputStream",
                        ex);
                }
            }
	}
	
	/**
	 * restoreconf reads the archive in place; the rm only runs if the restore exits with code 0.
	 */
	private void storeConfigurationFile(String fileName, SSHSession session) throws TimeoutException, ApplicationException, IOException {
		ExecResponse r = session.execute("sudo restoreconf local " + fileName + " && rm -f " + fileName, 60000);
        if(r.getCode() != 0) {
            String msg = "error restoring KVM config file: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
            logger.severe(msg);
            throw new ApplicationException(msg);
        }
	}
	
	/**
	 * Extracting from / puts passwd, group and shadow back under /etc, overwriting the current
	 * files.
	 */
	private void storeUserConfigurationFile(String fileName, SSHSession session) throws TimeoutException, ApplicationException, IOException{
		ExecResponse r = session.execute("cd / && sudo tar xzf " + fileName + " && rm -f " + fileName, 60000);
        if(r.getCode() != 0) {
            String msg = "error restoring KVM user config file: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
            logger.severe(msg);
            throw new ApplicationException(msg);
        }
	}

	/**
	 * Hashes the text's bytes in the platform default charset and returns the digest as lowercase
	 * hex without separators.
	 */
	private String getMD5Hash(String inputText) throws NoSuchAlgorithmException {
		//Using MessageDigest digest() method to determine the hash		
		MessageDigest md5 =MessageDigest.getInstance("MD5");
		StringBuffer sb = new StringBuffer();
		
		byte[] md5rslt = md5.digest(inputText.getBytes());
		
		for(int i=0; i<md5rslt.length;i++){
			// Masking with 0xFF turns a negative byte into 0..255 before conversion, for example
			// byte -1 gives 255 and "ff"; toHexString adds no leading zero, so 0x05 becomes "5".
			sb.append(Integer.toHexString(0xFF & md5rslt[i]));
		}
		
		return sb.toString();

	}


	/**
	 * Produces one MD5 string that changes when the watched settings change: selected pslave.conf
	 * keys, the md5sum line of /etc/hostname, selected kvmd.conf keys and the md5sum line of
	 * /etc/kvmd.slaves, concatenated in that order and hashed again. Every command reuses one
	 * session, which is disconnected in the finally block.
	 */
	public String getPortConfigFileMd5(KvmUnitUCTO unit) throws ApplicationException {

		ExecResponse response = null;
		SSHSession session = null;
		String md5OfConfigFile="";
		String md5OfKmvdFile="";
	    String md5OfHostName="";
		String md5OfKvmdSlaves="";
		String result="";
		
		try {
			session = SSHSessionFactory.getInstance().createSession(unit.getAddress());
			
			/*
			 to select the attributes protocol, alias, tty, pmtype, pmNumOfOutlets 
			 from service the ports and outlets with 1 or 2 digits or group of ports 
			 (all. p3. , all. )  this is the string egrep "^(s|all)[0-9]?+.(protocol|alias|tty|pmtype|pmNumOfOutlets)"<location of the file/pslave.conf>		
			*/ 
			response = session.execute("egrep \"^(s|all)[0-9]?+.(protocol|alias|tty|pmtype|pmNumOfOutlets)\"  " + 
					"/etc/portslave/pslave.conf",35000 );
			
			// egrep exits with 1 when nothing matches, so a file without any selected key also
			// ends in an ApplicationException.
			if(response.getCode() !=0){
	        	throw new ApplicationException(response.getISO8859_1ErrString());
	        }
			
			String entries = response.getISO8859_1OutString();
			
			String[] splittedEntries = entries.split("\n");
			
			// A TreeMap sorts the keys, so the hash does not depend on line order in the file; a
			// key listed twice keeps its last value.
			TreeMap map = new TreeMap();
			
			for(int i=0; i< splittedEntries.length;i++){
				// Each line is split on whitespace into key and value, e.g. "s1.alias  srv1" gives
				// key "s1.alias" and value "srv1". A line without whitespace has no second element
				// and throws, which the catch below turns into an ApplicationException.
				String[] keyValue = splittedEntries[i].split("\\s+");
				map.put(keyValue[0], keyValue[1]);
			}
			
			StringBuffer sb = new StringBuffer();
			Iterator iter = map.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry) iter.next();
				sb.append((String)entry.getKey());
				sb.append("=");
				sb.append((String)entry.getValue());
				sb.append(",");
			}
			
			// Entries are joined as "key=value," with a trailing comma before hashing.
			md5OfConfigFile=getMD5Hash(sb.toString());
			
			response= session.execute("md5sum /etc/hostname", 25000);
			 if(response.getCode() !=0){
	        	throw new ApplicationException(response.getISO8859_1ErrString());
	        }
			 
			// This is md5sum's raw output, hash plus file name and line end, and it is used as is
			// in the final concatenation.
			md5OfHostName= response.getISO8859_1OutString();	
			logger.info("Hash Md5 from the hostname /etc/hostname" + md5OfHostName);
				
			/*
			to select the attributes port, alias, active from all the ports 	(p1. ..)
			and the string is egrep "^(p|all)[0-9]?+.(port|alias|active)" <location of the file/kvmd.conf
			*/
			response = session.execute("egrep \"^(p|all)[0-9]?+.(port|alias|active)\"  " + 
					"/etc/kvmd.conf",35000 );
			
			if(response.getCode() !=0){
	        	throw new ApplicationException(response.getISO8859_1ErrString());
	        }
			
			String entries1 = response.getISO8859_1OutString();
			
			String[] splittedEntries1 = entries1.split("\n");
			
			TreeMap map1 = new TreeMap();
			
			for(int i=0; i< splittedEntries1.length;i++){
				String[] keyValue = splittedEntries1[i].split("\\s+");
				map1.put(keyValue[0], keyValue[1]);
			}
			
			StringBuffer sb1 = new StringBuffer();
			Iterator iter1 = map1.entrySet().iterator();
			while(iter1.hasNext()){
				Map.Entry entry = (Map.Entry) iter1.next();
				sb1.append((String)entry.getKey());
				sb1.append("=");
				sb1.append((String)entry.getValue());
				sb1.append(",");
			}
			
			md5OfKmvdFile=getMD5Hash(sb1.toString());
			logger.info("Hash Md5 from the kvmd file /etc/kvmd.conf" + md5OfKmvdFile);
		    
			response= session.execute("md5sum /etc/kvmd.slaves", 25000);
			 if(response.getCode() !=0){
	        	throw new ApplicationException(response.getISO8859_1ErrString());
	        }
			 
			md5OfKvmdSlaves = response.getISO8859_1OutString();		
			log.info("Hash Md5 from the kvmd.slaves file :" +md5OfKvmdSlaves);
			
			// The four parts are concatenated without separators and hashed once more, so a change
			// in any of them changes the result.
			result=md5OfConfigFile+md5OfHostName + md5OfKmvdFile + md5OfKvmdSlaves;
			result = getMD5Hash(result);

			log.info("Hash Md5 from KVM getIndicators :" + result );
						
		}catch(Exception e){
			// Whenever any command has run, the message is the stderr of the last command
			// executed, even if the failure came from parsing or hashing afterwards.
			String msg = response != null ? response.getISO8859_1ErrString() : e.getMessage();
			throw new ApplicationException(msg);
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}			
		
		return result;
	}
	
	/**
	 * Refreshes the unit's connection data and active sessions, then sets status on the unit and
	 * on each connection. If reading the configuration or running `kvm w` fails, the unit is
	 * marked powered off and not responding and returned without throwing, and its connections
	 * keep their previous state.
	 */
	public KvmUnitUCTO getStatus(KvmUnitUCTO unit) throws ApplicationException {
		logger.info("getStatus() ");
		Map activeConnections = null;
		try{
			//get Kvm Unit Configuration
			getPortsAndOutletInformation(unit, true);
			//get active sessions
			activeConnections = getActivePorts(getStatusString(unit.getAddress()));
		
		}catch (ApplicationException e){
			logger.log(Level.SEVERE, "Failed to get infomation about port and outlet from the Appliance", e );
			unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_OFF);
			unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
			return unit;
		}
		
		// Reaching this point means both remote reads succeeded, so the unit itself counts as on
		// and responding.
		unit.setPowerStatus(NmmConstants.UNIT_POWER_STATUS_ON);
		unit.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
		List conns = unit.getConnectionList();
		Iterator con = conns.iterator();
		while(con.hasNext()){
			KvmConnectionUCTO conUcto = (KvmConnectionUCTO) con.next();
			
			// we are not interested on avctSpc type ports
			if("avctSpc".equals(conUcto.getConnectionType())){
				continue;
			}
			
			// In cascaded cases, we get the active status from the cascaded list of ports
			
			List caConns = conUcto.getConnectionList();
			// A port with cascaded ports counts as active if at least one of its cascaded ports
			// has an alias in the `kvm w` output; its own alias is not checked.
			if (caConns != null && caConns.size()>0) {
				Iterator caIterator = caConns.iterator();
				boolean hasSlaveActive = false;
				while(caIterator.hasNext()) {
					KvmConnectionUCTO casConnUcto = (KvmConnectionUCTO)caIterator.next();
					if(activeConnections.containsKey(casConnUcto.getAlias())) {
						casConnUcto.setActiveSession(true);
						hasSlaveActive = true;
					}
					else {
						casConnUcto.setActiveSession(false);
					}
					
					// Enabled ports are reported on and responding, disabled ones not responding
					// with unknown power, whether or not a session is active.
					if(casConnUcto.getPortEnabled()){
						casConnUcto.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
						casConnUcto.setPowerStatus(NmmConstants.POWER_STATUS_ON);
					}else{
						casConnUcto.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
						casConnUcto.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
					}				
				}
				if (conUcto.getPortEnabled()) {
					conUcto.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
					conUcto.setPowerStatus(NmmConstants.POWER_STATUS_ON);
				}else{
					conUcto.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
					conUcto.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
				}				
				// Set after the loop so the parent reflects all of its cascaded ports; for example
				// two cascaded ports with only the second active still give true.
				conUcto.setActiveSession(hasSlaveActive);
				
			} else {
				// if it does not have any cascaded ports, let's get it from the active list 
				if(activeConnections.containsKey(conUcto.getAlias())){
					conUcto.setActiveSession(true);
				}else{
					conUcto.setActiveSession(false);
				}
				
				if(conUcto.getPortEnabled()){
					conUcto.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
					conUcto.setPowerStatus(NmmConstants.POWER_STATUS_ON);
				}else{
					conUcto.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_NOT_RESPONDING);
					conUcto.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
				}
			} 
			
		}
		return unit;
	}

	/**
	 * Parses the `kvm w` table and keeps each value of its "TO" column as a map key; only key
	 * membership is used by getStatus.
	 */
	private Map getActivePorts(String statusString) throws ApplicationException {
		SessMngtParser parser = new SessMngtParser(statusString, false);
		final Map returnMap = new HashMap();
		parser.processLinesByName( new  TableParser.LineProcessorByName () {
			@Override
			public void processLine(Properties columns) {
				String alias = columns.getProperty("TO");
				returnMap.put(alias, alias);
			}
		});		
		return returnMap;
	}

	/**
	 * Runs `kvm w` with the TIMEOUT value and returns its stdout. The session is closed before the
	 * exit code is checked, and a non-zero code throws with stdout and stderr written to the log.
	 */
	private String getStatusString(String ipAddress) throws ApplicationException {
		SSHSession session = null;
		ExecResponse kvmw;
		try {
			session = SSHSessionFactory.getInstance().createSession(ipAddress);
			kvmw = session.execute("sudo /bin/kvm w", TIMEOUT);
			
		} catch (TimeoutException ex) {
			log.log(Level.SEVERE, "request timed out running kvm w", ex);
			throw new ApplicationException(
					"request timed out running kvm w", ex,
					"general.communication.errorMessage");
		} catch (CommunicationException ex) {
			log.log(Level.SEVERE, "authentication error", ex);
			throw new ApplicationException("authentication error", ex,
					"general.communication.errorMessage");
		} catch (IOException ex) {
			log.log(Level.SEVERE, "I/O error running kvm w", ex);
			throw new ApplicationException("I/O error running kvm w", ex,
					"general.communication.errorMessage");
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
		
		if (kvmw.getCode() != 0) {
			log.log(Level.SEVERE,"error executing sess_mngt - "
							+ kvmw.getISO8859_1OutString() + " - "
							+ kvmw.getISO8859_1ErrString());
			throw new ApplicationException("error executing kvm w");
		}
		
		return kvmw.getISO8859_1OutString();
	}

	

	/**
	 * The flag argument is not consulted; pslave.conf is always read with the IPDU flag set, after
	 * the kvmd connection files.
	 */
	public void getPortsAndOutletInformation(KvmUnitUCTO kvmUnit, boolean getipduInformation)
	                      throws ApplicationException {
		
		getKvmConnections(kvmUnit);
		getInformationFromPslaveFile(kvmUnit, true);
	}
	
	@Override
	public AuthenticationTypeTO getAuthenticationType(UnitUCTO unit) throws ApplicationException {
		getInformationFromPslaveFile(unit, false);
		return unit.getAuthenticationType();
	}
	
	@Override
	public void saveAuthenticationType(UnitUCTO unit) throws ApplicationException {
		// Reading pslave.conf refills the unit's authentication type, so the edited value is kept
		// aside and put back before the file content is saved.
		AuthenticationTypeTO changedAuthType = unit.getAuthenticationType();
		Map fileContent = getInformationFromPslaveFile(unit, false);
		unit.setAuthenticationType(changedAuthType);
		saveInformationToPslaveFile(unit, fileContent);
	}

	/**
	 * The flag is stored on the unit before reading, so it can change how the file is mapped onto
	 * the unit; the raw file content map is returned for a later save.
	 */
	public Map getInformationFromPslaveFile(UnitUCTO unit, boolean getipduInformation) throws ApplicationException {
		unit.setGetIPDUInformation(getipduInformation);
		return getConfiguration("/etc/portslave/pslave.conf", unit);
	}
	
	/**
	 * Clears the IPDU flag on the unit before saving pslave.conf.
	 */
	public void saveInformationToPslaveFile(UnitUCTO unit, Map fileContent) throws ApplicationException {
		unit.setGetIPDUInformation(false);
		saveConfiguration("/etc/portslave/pslave.conf", unit, fileContent);
	}
	
	/**
	 * Loading /etc/kvmd.slaves fills the unit's cascaded device list, which is then returned.
	 */
	public List getCascadedUnitlist(KvmUnitUCTO unit) throws ApplicationException {
		getConfiguration("/etc/kvmd.slaves", unit);
		return unit.getCascadedDeviceList();
	}

	public void saveCascadedUnitlist(KvmUnitUCTO unit) throws ApplicationException{
		// An empty map is passed as the existing file content for /etc/kvmd.slaves.
		saveConfiguration("/etc/kvmd.slaves", unit, new HashMap());
	}

	/**
	 * Reads /etc/kvmd.slaves first, so the unit holds its cascaded device list when /etc/kvmd.conf
	 * is read; the returned map is the content of kvmd.conf.
	 */
	public Map getKvmConnections(KvmUnitUCTO unit) throws ApplicationException {
		List list = getCascadedUnitlist(unit);
		unit.setCascadedDeviceList(list);
		return getConfiguration("/etc/kvmd.conf", unit);	
	}

	/**
	 * Saves the cascaded device list first, then kvmd.conf with the caller's file content map.
	 */
	public void saveKvmConnections(KvmUnitUCTO unit, Map filecontent) throws ApplicationException {		
		saveCascadedUnitlist(unit);
		saveConfiguration("/etc/kvmd.conf", unit, filecontent);	
	}
	
	
}
