/*
 * Runs shell commands on a unit over SSH and parses the output into firmware, boot code, FPGA and
 * hardware versions and into temperature readings. getFirmwareVersion and getBootMessage take a
 * session from CommUtils.getSSHSession and make up to three attempts, retrying only on
 * TimeoutException: after a 2-second pause the timeout doubles from 3000 ms, and other exceptions
 * stop the retries. The FPGA, hardware and sensor methods open their own session through
 * SSHSessionFactory with a fixed timeout and do not retry. Each method that opens a session
 * releases it in a finally block. Localized text comes from the DSView utility service through
 * loadKeyFromNNMProperty.
 */
package com.valtarex.alterpath.nmm.onsite.common;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.SystemException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.to.SensorsTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnSiteCommUtils extends CommUtils {

	/**
	 * Shared logger used by every method here.
	 */
	public static Logger log = Logger.getLogger(Utils.getClassName());
	
	public static String getFirmwareVersion(UnitUCTO unit, String family) 
			throws ApplicationException {
	   SSHSession sshSession = null;
	   String cmd = null;
	   String out = null;
	   // ts is 0 only for the family "TS"; any other family, null included, skips the zImage probe
	   // and only runs set_nports 9.
	   int ts = ("TS".equals(family)) ? 0:1;
	   int index = -1;
	   String fw_version = null;
	   String tmpMsg;
	   int retry = 0;
	   int numRetries = 3;
	   int timeout = 3000;
	   
	   sshSession = getSSHSession(unit.getAddress());
	   try {
		   while (retry < numRetries) {
        	switch (ts) {
            case 0:
            	try {
                        ExecResponse resp = sshSession.execute("sudo what /proc/flash/zImage", timeout);
                        if (resp.getCode() != 0) {
                                throw new ApplicationException("Error running firmware version command on appliance error= " + resp.getISO8859_1ErrString());
                        }
                        fw_version = resp.getISO8859_1OutString();
                        // The output is accepted only if it is at least 24 characters long with a
                        // ')' at index 23 or later; otherwise further reads are appended until
                        // that holds.
                        if (fw_version == null || fw_version.length()<24 || fw_version.indexOf(')',23)==-1) {
                                index = -1; 
                                // At most 10 extra reads are made, and an empty read ends them
                                // early, so a unit that never sends the ')' fails instead of
                                // looping forever.
                                for (int i=0; i<10; i++) {
                                        tmpMsg = resp.getISO8859_1OutString(); 
                                        if (tmpMsg.equals("")) break;
                                        fw_version = (fw_version == null) ? tmpMsg : fw_version.concat(tmpMsg);
                                        if (fw_version.length()>24) {
                                                if ((index = fw_version.indexOf(')', 23))!=-1)
                                                        break;
                                        }
                                }

                                // index is set only inside the accumulation loop, so it is still
                                // -1 when no ')' arrived; the resulting exception is caught below
                                // and rethrown with the message key.
                                if (index == -1) 
                                        throw new ApplicationException("Current device firmware version couldn't be read.");
                        }
                        // Ends the retry loop after this pass, but the set_nports step below still
                        // runs in the same pass.
                        retry = numRetries;
                } catch (TimeoutException f) {
                   log.info("Firmware version command timeout, retrying ..." + f);
                   retry++;
                   try {Thread.sleep(2000);} catch (Exception ee) {}
                   // The timeout doubles on each timeout: 3000, then 6000, then 12000 ms.
                   timeout*=2;
                } catch(Exception e) {
                        retry = numRetries;
   					log.info("Current device firmware version couldn't be read " + e);
   				  throw new ApplicationException("Current device firmware version couldn't be read", e,"general.fileNotFound.errorMessage");
				}
            	break;
            default:
            	break;
        	}
            // Unless the switch threw, each pass then runs set_nports 9; a successful run replaces
            // fw_version with its trimmed output and ends the loop.
            try {
               cmd = "set_nports 9";
               ExecResponse resps = sshSession.execute(cmd, timeout);
                if (resps.getCode() != 0) {
                        throw new ApplicationException("Error running firmware version command on appliance error= " + resps.getISO8859_1ErrString());
                }
                fw_version = resps.getISO8859_1OutString();
                fw_version = fw_version.trim();
               if (fw_version == null) {
                  throw new ApplicationException("Current device firmware version couldn't be read.");
               }
               retry = numRetries;
           } catch (TimeoutException f) {
               log.info("Firmware verison command timeout, retrying..."+f);
               retry++;
               try {Thread.sleep(2000);} catch (Exception ee) {}
               timeout *=2;
           } catch (Exception e) {
  					log.info("Current device firmware version couldn't be read");
  					throw new ApplicationException("Current device firmware version couldn't be read ",e);
		   }
		   }
    } catch(Exception e) {
    	   // Wraps every escaping exception again, including the ApplicationExceptions thrown
    	   // inside the loop.
    	   throw new ApplicationException(e);
    } finally {
        releaseSSHSession(sshSession);
    }
    
    // If every set_nports attempt times out, the loop stops after three passes and this returns
    // the last value read, which is null for a non-TS family.
    return fw_version;		
	}
	
	public static String getBootCodeVersion(OnSiteUnitUCTO unit) 
			throws ApplicationException {
		String output = getBootMessage(unit);
		// getBootMessage returns null when all three attempts time out, because boot_version is
		// never set and errMsg stays null.
		if (output == null) {
			throw new ApplicationException("Error getting boot code version");
		}
		
	   // Returns the text after the first "oot "; for example "U-Boot 1.1.2" has "oot " at index
	   // 3, so the result starts at index 7 and is "1.1.2". Without that marker the whole message
	   // is returned.
	   int i = output.indexOf("oot ");
	   
	   if (i != -1) {
	     return output.substring(i + 4);
	   }
	   else {
	     return output;
	   }
	}
	
	/**
	 * Probes four images in order, /proc/flash/boot_alt, /proc/flash/boot_ori, /mnt/flash/boot_alt
	 * and /mnt/flash/boot_ori, moving to the next whenever the output is empty or contains
	 * "Error".
	 */
	private static String getBootMessage(OnSiteUnitUCTO unit) 
	throws ApplicationException {
		String errMsg = null;
		String boot_altfile = "/mnt/flash/boot_alt";
		String zimage_file = "/mnt/flash/zImage";
		String boot_version = null;
	   String sudo = "sudo ";
	   SSHSession sshSession = null;
	   int retry=0;
	   int numRetries=3;
	   int timeout = 3000;
	   // Keeps the IOException so that the exception thrown after the loop can carry it as the
	   // cause.
	   IOException ioex=null;
	   sshSession = getSSHSession(unit.getAddress());
	   try {
		   while (retry < numRetries) {   
			  try {
				  /* first try the alt bootloader */
				  ExecResponse resp = sshSession.execute(sudo+" what /proc/flash/boot_alt", timeout);
				  // errMsg is cleared once a probe returns a version, so a nonzero exit makes the
				  // method throw after the loop only when no probe returned a version.
				  if (resp.getCode() != 0) {
					  errMsg = resp.getISO8859_1ErrString();
				  }
				  boot_version = resp.getISO8859_1OutString();
		
				  if( (boot_version.length() == 0) || (boot_version.indexOf("Error") >=0) )
				  {
				      /* didn't get the right thing.  try the original bootloader */
					 resp = sshSession.execute(sudo+" what /proc/flash/boot_ori", timeout);
					 if (resp.getCode() != 0) {
						 errMsg = resp.getISO8859_1ErrString(); 
					 }
					 boot_version = resp.getISO8859_1OutString();
				  }
		
				  if( (boot_version.length() == 0) || (boot_version.indexOf("Error") >=0) )
				  {
				      /* didn't get the right thing.  try a different base dir */
					 resp = sshSession.execute(sudo+" what /mnt/flash/boot_alt", timeout);
					 if (resp.getCode() != 0) {
						 errMsg = resp.getISO8859_1ErrString(); 
					 }
					 boot_version = resp.getISO8859_1OutString();
					 boot_altfile = "/mnt/flash/boot_alt";
			    	 zimage_file = "/mnt/flash/zImage";
				  }
		
				  if((boot_version.length() == 0) || (boot_version.indexOf("Error") >=0) )
				  {
				      /* didn't get the right thing.  try another base dir */
					 resp = sshSession.execute(sudo+" what /mnt/flash/boot_ori", timeout);
					 if (resp.getCode() != 0) {
						 errMsg = resp.getISO8859_1ErrString(); 
					 }
					 boot_version = resp.getISO8859_1OutString();
					 boot_altfile = "/mnt/flash/boot_alt";
			    	 zimage_file = "/mnt/flash/zImage";
				  }
		
				  if((boot_version.length() == 0) || (boot_version.indexOf("Error") >=0) )
				  {
				      /* didn't get the right thing.  give up */
					  boot_version = OnSiteCommUtils.loadKeyFromNNMProperty("form.versions.error");
				  } else {
					  errMsg = null;
				  }
				  retry = numRetries;
				} catch(TimeoutException e) {
					log.log(Level.SEVERE,"Current device bootcode version couldn't be read. retrying...",e);
					retry++;
					try {Thread.sleep(2000);} catch (Exception ee) {}
					timeout*=2;
				} catch (IOException ex) {
					 errMsg = "Current device bootcode version couldn't be read. " + ex.getMessage();
					 log.log(Level.SEVERE, "Current device bootcode version couldn't be read." ,ex);
					 retry = numRetries;
					 ioex = ex;
				} catch (Exception e) {
					 errMsg = "Current device bootcode version couldn't be read.";
					 log.log(Level.SEVERE, "Current device bootcode version couldn't be read." ,e);
					 retry = numRetries;
				}
		   }
	   } finally {
		     releaseSSHSession(sshSession);
	   }
	   // An empty errMsg counts as no error; a non-empty one turns the whole call into an
	   // ApplicationException.
	   if ((errMsg != null) && (!errMsg.equals(""))) {
			 if (ioex==null)
		     throw new ApplicationException("Error getting boot code version " 
		       + errMsg,  "general.fileNotFound.errorMessage");
			 else
				 throw new ApplicationException("Error getting boot code version " 
					       + errMsg,ioex, "general.fileNotFound.errorMessage");
	   }
	   return boot_version;
	}

	/**
	 * Resolves the key through the DSView addon context's utility service; a DSViewException is
	 * logged and rethrown as SystemException.
	 */
	public static final String loadKeyFromNNMProperty(String key) {
		try {
			DSViewInterface dsviewIntf = NmmAddonContextFactory.getNmmAddonContextFactory()
					.getNmmAddonContext().getDSView();
			return dsviewIntf.getUtilityService().getResource(key);
		} catch (DSViewException exp) {
			log.log(Level.SEVERE, "Unable to load " + key + " from nnm.properties ", exp);
			throw new SystemException("DSViewInterface instance was not found", exp);
		} 
	}
	
	public String getSystemFPGA_Version(String ipAddr) throws ApplicationException {
	    String sysFPGA_Ver = null;
	    ExecResponse sessionRes = null;
	    SSHSession sshSession = null;
	    int index = -1;

	    try {
	        sshSession = SSHSessionFactory.getInstance().createSession(ipAddr);
	        // Runs "apctl hwinfo" with a 9000 ms timeout and no retry.
	        sessionRes = sshSession.execute("sudo apctl hwinfo", 9000);
	        sysFPGA_Ver = sessionRes.getISO8859_1OutString();
	        if (sysFPGA_Ver == null) {
	            throw new ApplicationException("Error getting System FPGA version.");
	        }

	        // The index is found in the trimmed text and the substring is cut from the trimmed
	        // text too, so the offsets match; 10 skips the label "Sys FPGA: ", and the next four
	        // characters are returned, e.g. "1.02" from "Sys FPGA: 1.02".
	        if ((index = sysFPGA_Ver.trim().indexOf("Sys FPGA: ")) != -1) {
	            // Without the label, the untrimmed output is returned; if fewer than four
	            // characters follow the label, substring throws and the error is wrapped below.
	            sysFPGA_Ver = sysFPGA_Ver.length() == 0 ? "" : sysFPGA_Ver.trim().substring(index + 10,
	                    index + 14);
	        }
	    } catch (Exception e) {
	        log.log(Level.SEVERE, "error in getSystemFPGA_Version", e);
	        throw new ApplicationException("Error getting System FPGA version.", e);
	    } finally {
	        releaseSSHSession(sshSession);
	    }

	    return sysFPGA_Ver;
	}

	public String getMuxFPGA_Version(String ipAddr) throws ApplicationException {
	    String muxFPGA_Ver = null;
	    ExecResponse sessionRes = null;
	    SSHSession sshSession = null;
	    int index = -1;

	    try {
	        sshSession = SSHSessionFactory.getInstance().createSession(ipAddr);
	        // When the factory gives no session, no command runs and the method returns null.
	        if (sshSession != null) {
	            sessionRes = sshSession.execute("sudo apctl hwinfo", 9000);
	            muxFPGA_Ver = sessionRes.getISO8859_1OutString();
	            if (muxFPGA_Ver == null) {
	                throw new ApplicationException("Error getting Mux FPGA version.");
	            }

	            // Everything after the 10-character label "MUX FPGA: " up to the end of the
	            // trimmed output is returned; without the label the raw output comes back.
	            if ((index = muxFPGA_Ver.trim().indexOf("MUX FPGA: ")) != -1) {
	                muxFPGA_Ver = muxFPGA_Ver.length() == 0 ? "" : muxFPGA_Ver.trim().substring(
	                        index + 10);
	            }
	        }
	    } catch (Exception e) {
	        log.log(Level.SEVERE, "getMuxFPGA_Version", e);
	        throw new ApplicationException("Error getting Mux FPGA version.", e);
	    } finally {
	        releaseSSHSession(sshSession);
	    }

	    return muxFPGA_Ver;
	}
	
	public static int getOnSiteHWVersion(String ipAddr) throws ApplicationException {
		ExecResponse sessionRes = null;
	    SSHSession sshSession = null;
	    String cmd = null;

	    try {
	        cmd = "/bin/set_nports 14";
	        sshSession = SSHSessionFactory.getInstance().createSession(ipAddr);
	        sessionRes = sshSession.execute(cmd, 5000);
	        String type = sessionRes.getISO8859_1OutString();
	        // Output that ends in "2" after trimming yields hardware version 2; any other output,
	        // empty included, yields 1.
	        if (!type.trim().endsWith("2")) {
	        	return 1;
	        } else {
	        	return 2;
	        }
	    }catch(Exception e) {
	        throw new ApplicationException(e);
	    } finally {
	        releaseSSHSession(sshSession);
	    }
	}
	

	public SensorsTO readSensors(String ipAddr) throws ApplicationException {
	    String fpga = null;
	    String power = null;
	    String cpu = null;
	    ExecResponse sessionRes = null;
	    SSHSession sshSession = null;
	    try {
	        sshSession = SSHSessionFactory.getInstance().createSession(ipAddr);
	        // Lists the sensor chip directories so the lm85 one can be found before any
	        // temperatures are read.
	        sessionRes = sshSession.execute("cat /proc/sys/dev/sensors/chips", 9000);
	    	
	        String result  = sessionRes.getISO8859_1OutString();
	        String sensorDir = getSensorsDirectory(result);
	        
            if (sensorDir == null) {
                throw new ApplicationException("Error identifying sensors directory");
            }
            if (sshSession == null) {
                return null;
            }
	    	
            // Get the content of the temperature files within the detected lm85 sensors dir
        	sessionRes = sshSession.execute("cut -d ' ' -f 3 /proc/sys/dev/sensors/"+sensorDir+"/temp1", 9000);
            fpga = sessionRes.getISO8859_1OutString();
        	sessionRes = sshSession.execute("cut -d ' ' -f 3 /proc/sys/dev/sensors/"+sensorDir+"/temp2", 9000);
            power = sessionRes.getISO8859_1OutString();
        	sessionRes = sshSession.execute("cut -d ' ' -f 3 /proc/sys/dev/sensors/"+sensorDir+"/temp3", 9000);
        	cpu = sessionRes.getISO8859_1OutString();
	        
	        SensorsTO sensorTo = new SensorsTO();
	        // Float.parseFloat ignores surrounding whitespace, so the newline from cut is
	        // accepted; non-numeric output throws NumberFormatException, which is wrapped below.
	        sensorTo.setFpgaSensorValueCelsius(Float.parseFloat(fpga));
	        sensorTo.setPowerSensorValueCelsius(Float.parseFloat(power));
	        sensorTo.setCpuSensorValueCelsius(Float.parseFloat(cpu));
	        return sensorTo;
	    } catch(Exception e) {
	        log.log(Level.SEVERE, "getMuxFPGA_Version", e);
	        throw new ApplicationException("Error getting onsite sensor values.", e);
	    } finally {
	        releaseSSHSession(sshSession);
	    }
	    
	}

	private String getSensorsDirectory(String allDirs) {
        // Splitting on single whitespace characters leaves empty tokens for runs of spaces, and
        // those never match the prefix.
        String[] dirs = allDirs.split("\\s");
        String sensorDir = null;
		for (String dir : dirs) {
	        // The last matching token wins: for "lm85-a x lm85-b" the result is "lm85-b". With no
	        // match the result is null, and the caller turns that into an exception.
	        if (dir.startsWith("lm85")) {
	        	sensorDir = dir;
	        }
        }
		return sensorDir;
	}

}
