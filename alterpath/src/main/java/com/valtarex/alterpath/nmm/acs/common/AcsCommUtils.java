/*
 * Reads a firmware version, a serial number and a boot code version from an appliance by running
 * shell commands over an SSH session. The session is opened with the inherited CommUtils helpers
 * from the unit's address and controller map. Each reader opens one session and retries its
 * command up to three times when it times out, waiting two seconds and doubling the timeout
 * between tries, then releases the session in a finally block. getBootCodeVersion relies on the
 * private getBootMessage, which queries up to four boot image paths in turn.
 */
package com.valtarex.alterpath.nmm.acs.common;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.CommUtils;

import java.io.IOException;
import java.util.logging.Level;

public class AcsCommUtils extends CommUtils
{
    /**
     * Returns the trimmed standard output of the command as the version. A nonzero exit code or
     * any failure other than a timeout is logged and thrown at once. If all three tries time out,
     * the loop ends with no value and null is returned.
     */
    public static String getFirmwareVersion(UnitUCTO unit) 
        throws ApplicationException
    {
        SSHSession sshSession = null;
        String fw_version = null;

        int retry = 0;
        int numRetries =3;
        // Starting timeout, doubled after each timeout, so the three tries use 90000, 180000 and
        // 360000.
        int timeout = 90000;
  	ExecResponse resps;
        try{
            // One session serves every retry; a failure to open it goes to the outer catch and is
            // wrapped there.
            sshSession = getSSHSessionWithMap(unit.getAddress(),unit.getControllerMap());

            while (retry < numRetries) {
                try{
                    resps = sshSession.execute("set_nports 9", timeout);

                    // A nonzero exit is not retried: the exception thrown here is handled by the
                    // generic catch below, which logs it and rethrows.
                    if(resps.getCode() != 0) {
                        throw new ApplicationException("Error running firmware version command on appliance error= " +
                                                       resps.getISO8859_1ErrString());
                    }

                    fw_version = resps.getISO8859_1OutString();
                    //trim out the trailing \n char.
                    fw_version = fw_version.trim();
                    if(fw_version == null) {
                        log.severe("Firmware version from "+unit.getAddress()+" could not be read.");
                        throw new ApplicationException("Current device firmware version couldn't be read.");
                    }

                    // Setting retry to the limit ends the loop after a successful read.
                    retry = numRetries;
		}catch(TimeoutException f){
                    log.severe("Firmware version command timeout, retrying... "+unit.getAddress()+" "+ f);
                    retry++;
                    try{
                        // Execution was timeout. Sleep a bit and then try again as we might have hit
                        // the max number of channels limit. 
                        Thread.sleep(2000);
                    }catch(Exception ee){
                    }
                    timeout = timeout *2;
		}catch( Exception e ) {
                    log.severe("Current device firmware version couldn't be read. "+unit.getAddress()+" "+ e);
                    throw new ApplicationException("Current device firmware version couldn't be read ", e);
		}
            }
        } catch(Exception e) {
            // Every failure, including the ApplicationException already thrown inside the loop, is
            // wrapped once more here, so callers get the earlier one as the cause.
            throw new ApplicationException(e);
        } finally{
            if(sshSession !=null)
                releaseSSHSession(sshSession);
        }

        return fw_version;
    }
    /**
     * Uses the same session and retry handling as getFirmwareVersion with a different command, and
     * returns its trimmed output as the serial number; null is returned when all three tries time
     * out.
     */
    public static String getApplianceSerialNumber(UnitUCTO unit) 
        throws ApplicationException
    {
        SSHSession sshSession = null;
        String serial_no = null;

        int retry = 0;
        int numRetries = 3;
        int timeout = 90000;
  	ExecResponse resps;
	
        try{
            sshSession = getSSHSessionWithMap(unit.getAddress(),unit.getControllerMap());
            
            while (retry < numRetries) {
                try{
                    resps = sshSession.execute("set_nports 20", timeout);

                    if(resps.getCode() != 0) {
                        throw new ApplicationException("Error running firmware version command on appliance error= " +
                                                       resps.getISO8859_1ErrString());
                    }

                    serial_no = resps.getISO8859_1OutString();
                    //trim out the trailing \n char.
                    serial_no = serial_no.trim();
                    if(serial_no == null) {
                        log.severe("Appliance Serial Number from "+unit.getAddress()+" could not be read.");
                        throw new ApplicationException("Current device serial number version couldn't be read.");
                    }

                    retry = numRetries;
                }catch(TimeoutException f){
                    log.severe("Appliance Serial Numbercommand timeout, retrying... "+unit.getAddress()+" "+ f);
                    retry++;
                    try{
                        // Execution was timeout. Sleep a bit and then try again as we might have hit
                        // the max number of channels limit. 
                        Thread.sleep(2000);
                    }catch(Exception ee){
                    }
                    timeout = timeout *2;
                }catch( Exception e ) {
                    log.severe("Current device Appliance Serial Numbercouldn't be read. "+unit.getAddress()+" "+ e);
                    throw new ApplicationException("Current device firmware version couldn't be read ", e);
                }
            }    
     
        } catch(Exception e) {
            throw new ApplicationException(e);
        } finally{
            if(sshSession !=null)
                releaseSSHSession(sshSession);
        }

        return serial_no;

    }
    /**
     * Returns what follows the first "oot " in the boot message: for "Boot 2.1" the index is 1 and
     * the substring from 5 gives "2.1". Text without that marker is returned whole.
     */
    public static String getBootCodeVersion(AcsUnitUCTO unit) 
        throws ApplicationException
    {
        String output = getBootMessage(unit);
        
        //remove Boot and the leading space out.
        int i = output.indexOf("oot ");
       if(i != -1) {
          return output.substring(i+4);
       }
       return output;
    }
    
    /**
     * Returns the raw output of the first boot image query that gives non-empty text without
     * "Error", trying /mnt/flash/boot_alt, /mnt/flash/boot_ori, /proc/flash/boot_alt and
     * /proc/flash/boot_ori in that order, each run through sudo. Problems are collected in errMsg
     * instead of being thrown inside the loop, and one ApplicationException is thrown after the
     * session is released.
     */
    private static String getBootMessage(AcsUnitUCTO unit) 
        throws ApplicationException
    {
        String errMsg = null;
        String boot_version = null;
        String sudo = "sudo ";

        SSHSession sshSession = null;

        int retry = 0;
        int numRetries = 3;
        int timeout = 90000;
        ExecResponse resp;
	// Kept only so an I/O failure can be attached as the cause of the final exception.
	IOException ioex = null;
	
        // There is no catch at this level, so a failure to open the session propagates unchanged.
        try{
            sshSession = getSSHSessionWithMap(unit.getAddress(),unit.getControllerMap());
            while (retry < numRetries) {
                try{
                    errMsg = null;
                    resp = sshSession.execute(sudo +
                                              " what /mnt/flash/boot_alt", timeout);
                    // A nonzero exit only records errMsg, and the output is still checked. errMsg
                    // is reset before each image is tried, so only a failed command on the last
                    // tried image leads to the exception at the end.
                    if(resp.getCode() != 0) {
                        errMsg = resp.getISO8859_1ErrString();
                    }
                    boot_version = resp.getISO8859_1OutString();
                    /*
                      If no version was found, fall back to the other
                      boot images one after another.
                    */
                    if(boot_version.length() == 0 || boot_version.indexOf("Error") >= 0){
                        errMsg = null;
                        resp = sshSession.execute(sudo +  
                                                  " what /mnt/flash/boot_ori", timeout);
                        if(resp.getCode() != 0) {
                            errMsg = resp.getISO8859_1ErrString();
                        }
                        boot_version = resp.getISO8859_1OutString();
                    }
                    if(boot_version.length() == 0 || boot_version.indexOf("Error") >= 0){
                        errMsg = null;
                        resp = sshSession.execute(sudo +  
                                                  " what /proc/flash/boot_alt", timeout);
                        if(resp.getCode() != 0) {
                            errMsg = resp.getISO8859_1ErrString();
                        }
                        boot_version = resp.getISO8859_1OutString();
                    }
                    if(boot_version.length() == 0 || boot_version.indexOf("Error") >= 0){
                        errMsg = null;
                        resp = sshSession.execute(sudo +  " what /proc/flash/boot_ori", timeout);
                        if(resp.getCode() != 0) {
                            errMsg = resp.getISO8859_1ErrString();
                        }
                        boot_version = resp.getISO8859_1OutString();
                    }
                    // Empty output after every probe counts as an error even when the last command
                    // exited with zero.
                    if(boot_version.length() == 0) {
                        errMsg =
                            "Current device bootcode version couldn't be read.";
                    }
                    // Ends the loop; a timeout in any of the four probes instead restarts from the
                    // first path on the next try.
                    retry = numRetries;
                }catch(TimeoutException f){
                    log.log(Level.SEVERE, "Current device bootcode version couldn't be read. retrying...",f);
                    retry++;
                    // Set so that running out of retries still ends in the exception below; a
                    // later successful try clears it at the start of the loop.
                    errMsg = "Current device bootcode version couldn't be read.";
                    try{
                        // Execution was timeout. Sleep a bit and then try again as we might have hit
                        // the max number of channels limit. 
                        Thread.sleep(2000);
                    }catch(Exception ee){
                    }
                    timeout = timeout *2;
                }catch( IOException ex ) {
                    errMsg = "Current device bootcode version couldn't be read. " + ex.getMessage();
                    log.log(Level.SEVERE, "Current device bootcode version couldn't be read.", ex);
                    // I/O failures are not retried.
                    retry = numRetries;
		    ioex = ex;
                }catch( Exception e ) {
                    errMsg = "Current device bootcode version couldn't be read.";
                    log.log(Level.SEVERE, "Current device bootcode version couldn't be read.",e);
                    // Any other failure also stops without a retry and leads to an exception that
                    // has no cause attached.
                    retry = numRetries;
                }
            }
            
        } finally{
            if(sshSession !=null)
                releaseSSHSession(sshSession);
        }
        // An empty error string from a failed command counts as no error, so the output read so
        // far is returned.
        if(errMsg!=null && !"".equals(errMsg)) {
	    if( ioex == null ) {
        	throw new ApplicationException("Error getting boot code version " + errMsg,
                    "general.fileNotFound.errorMessage");
            }
	    else {
        	throw new ApplicationException("Error getting boot code version " + errMsg,
        	    ioex, "general.fileNotFound.errorMessage");
            }
        }
	
        return boot_version;
    }
}
