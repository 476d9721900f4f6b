package com.valtarex.alterpath.nmm.ts.common;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;

import java.util.logging.Level;

/**
 * TSCommUtils contains helper methods for TS dao classes
 *
 */
public class TsCommUtils extends CommUtils
{
    /**
     * This method is responsible to get the firmware version on a given ts unit.
     *
     * It sends the command "sudo /bin/what /proc/flash/zImage" to the unit.
     * If the reply contains "/proc/flash/zImage:@(#)", only the text after it is kept,
     * and the result is cut at the first "#1".
     *
     * @param unit The device unit object
     * @param family The family of the device
     * @return The firmware version
     * @throws ApplicationException
     */
    public static String getFirmwareVersion(UnitUCTO unit, String family) throws ApplicationException
    {
        SSHSession sshSession = null;
        String out=null;
        // Only the exact string "CPLD" selects case 0, which does nothing, so CPLD passes run no
        // command and null is returned. Any other family, including null, runs the TS command.
        int ts = "CPLD".equals(family) ? 0 : 1;
        String fw_version=null;
        int retry=0;
        int numRetries = 3;
        int timeout = 3000;

        sshSession = getSSHSession(unit.getAddress());
        try
        {
            // Success ends the loop by setting retry to numRetries. A timeout advances retry
            // once, in the loop update, so up to three attempts run.
            for (; retry < numRetries; retry++)
            {
                switch (ts)
                {
                    case 0: //CPLD
                    break;
                    case 1: //TS
                    {
                        try
                        {
                            String procFlashzImage = "/proc/flash/zImage";
                            ExecResponse resp = sshSession.execute("sudo /bin/what " + procFlashzImage, 
                                                                    timeout);

                            // Exit code 3 is the accepted result here, and any other code is an
                            // error. That error is caught below and wrapped twice.
                            if (resp.getCode() != 3)
                            {
                                throw new ApplicationException("Error running firmware version command on appliance error= "
                                                               + resp.getISO8859_1ErrString());
                            }
                            
                            fw_version = resp.getISO8859_1OutString();
                            //get the tsv version
                            if((fw_version == null) ||
                                (fw_version.length() < 24) ||

                                //the version is complete once a ')' appears at or after position 23
                                (fw_version.indexOf(')',23) == -1))
                            {
                                // Stays -1 unless a ')' at index 23 or later turns up. An empty
                                // chunk or ten chunks without one both end in the exception below.
                                int index = -1;
                                //didnt get the tsv version, get the entire string (max 10 iterations)
                                for(int i = 0; i < 10; i++)
                                {
                                    // An empty string stops the appending. Each non-empty chunk is
                                    // added to the end of what has been read so far.
                                    String tmpMsg = resp.getISO8859_1OutString();

                                    if(tmpMsg.equals(""))
                                    {
                                        break;
                                    }
                                    else
                                    {
                                        fw_version = fw_version == null ? tmpMsg : fw_version.concat(tmpMsg);

                                        //check if the end of the version was reached.
                                        if(fw_version.length() > 24)
                                        {
                                            index = fw_version.indexOf(')',23);
                                            if(index != -1)
                                            {
                                                break;
                                            }
                                        }
                                    }
                                }

                                if(index == - 1)
                                {
                                    throw new ApplicationException("Current device firmware version couldn't be read.");
                                }
                            }


                            // The marker becomes "/proc/flash/zImage:@(#)", and only the text
                            // after it is kept. Without the marker the whole output is kept.
                            procFlashzImage += ":@(#)";
                            int split = fw_version.indexOf(procFlashzImage);
                            if (split != -1)
                            {
                                fw_version = fw_version.substring(split+procFlashzImage.length());
                            }
                            // Element 0 always exists, so output without "#1" stays whole. For
                            // example, "abc #1 def" gives "abc ".
                            String[] clean_version = fw_version.split("#1",-2);
                            fw_version = clean_version[0];
                            retry = numRetries;
                        }
                        catch (TimeoutException f ) {
                            log.info("Firmware version command timeout, retrying ..." + f);
                            try {
                                Thread.sleep(2000);
                            } catch (Exception ee) { }
                            // Timeouts are 3000, 6000 and 12000 ms on the three attempts,
                            // with a 2 s pause between them.
                            timeout *=2;
                        }catch (Exception e)
                        {
                            retry = numRetries;
                            log.info("Current device firmware version couldn't be read " + e);
                            // Any failure other than a timeout ends the attempts at once. This
                            // includes the exit-code and unreadable-version errors thrown above.
                            throw new ApplicationException("Current device firmware version couldn't be read", e,
                                                           "general.fileNotFound.errorMessage");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Wraps again, so callers see an ApplicationException around the inner one.
            throw new ApplicationException(e);
        }
        finally
        {
            // The session is released on every path, including after an exception.
            releaseSSHSession(sshSession);
        }
        // Stays null if every attempt timed out before a reply arrived.
        return fw_version;
    }


    /**
     * This method gets the bootcode version from the TS unit.
     *
     * @param unit
     * @return a String with the bootcode version
     * @throws ApplicationException
     */
    public static String getBootCodeVersion(TsUnitUCTO unit) throws ApplicationException
    {
        int i=0;
        String out = getBootMessage(unit);
        // Matching "oot " catches both "Boot " and "boot ". For "Boot 1.2" the result is "1.2".
        // Without a match the whole message is returned.
        i = out.indexOf( "oot ");
        if(i != -1)
            return out.substring(i+4);

        return out;
    }

    /**
     * This method is responsible to get the boot message
     *
     * @throws ApplicationException
     */
    private static String getBootMessage(TsUnitUCTO unit) throws ApplicationException
    {
        String errMsg = null;
        String boot_altfile = "/mnt/flash/boot_alt";
        String zimage_file = "/mnt/flash/zImage";
        String boot_version = null;
        // With the leading space in each command, the command line reads "sudo  what <path>". The
        // shell ignores the doubled space.
        String sudo = "sudo ";
        SSHSession sshSession = null;
        int retry=0;
        int numRetries = 3;
        int timeout = 3000;

        sshSession = getSSHSession(unit.getAddress());
        try
        {
            // Only the timeout catch advances retry, so up to three attempts run, with timeouts of
            // 3000, 6000 and 12000 ms.
            while (retry < numRetries)
            {
                try {
                    //is it /proc/flash/boot_alt ?
                    ExecResponse resp = sshSession.execute(sudo + " what /proc/flash/boot_alt", 
                                                           timeout);
                    // errMsg holds the error text of the latest probe if it exited non-zero, and is
                    // cleared when that probe succeeds. Any non-empty value makes the method
                    // throw.
                    errMsg = (resp.getCode()!=0) ? resp.getISO8859_1ErrString() : null;
                    boot_version = resp.getISO8859_1OutString();

                    //no? maybe it is /proc/flash/boot_ori
                    if((boot_version.length() == 0) || (boot_version.indexOf("Error") >=0))
                    {
                        resp = sshSession.execute(sudo + " what /proc/flash/boot_ori", 
                                                           timeout);
                        errMsg = (resp.getCode()!=0) ? resp.getISO8859_1ErrString() : null;
                        boot_version = resp.getISO8859_1OutString();
                    }

                    //is it at /mnt/flash?
                    if((boot_version.length() == 0) || (boot_version.indexOf("Error") >=0))
                    {
                        resp = sshSession.execute(sudo + " what /mnt/flash/boot_alt", 
                                                           timeout);
                        errMsg = (resp.getCode()!=0) ? resp.getISO8859_1ErrString() : null;
                        boot_version = resp.getISO8859_1OutString();
                        boot_altfile = "/mnt/flash/boot_alt";
                        zimage_file = "/mnt/flash/zImage";
                    }
                        
                    if((boot_version.length() == 0) || (boot_version.indexOf("Error") >=0))
                    {
                        resp = sshSession.execute(sudo + " what /mnt/flash/boot_ori", 
                                                           timeout);
                        errMsg = (resp.getCode()!=0) ? resp.getISO8859_1ErrString() : null;
                        boot_version = resp.getISO8859_1OutString();
                        boot_altfile = "/mnt/flash/boot_alt";
                        zimage_file = "/mnt/flash/zImage";
                    }
                        
                    // Only empty output counts as a failure here. Output still containing "Error"
                    // is returned unless an exit code set errMsg.
                    if(boot_version.length() == 0)
                        errMsg = "Current device bootcode version couldn't be read.";
                    retry = numRetries;
                }
                catch (TimeoutException f ) {
                    log.log(Level.SEVERE,"Current device bootcode version couldn't be read. retrying...", f);
                    ++retry;
                    errMsg = "Current device bootcode version couldn't be read.";
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ee) { }
                    timeout *=2;
                }
                catch (Exception e)
                {
                    // This is logged and not rethrown. If no probe had set boot_version, errMsg is
                    // set so the method throws below.
                    retry = numRetries;
                    log.log(Level.SEVERE,"Current device bootcode version couldn't be read.", e);
                    if(boot_version == null)
                        errMsg = "Current device bootcode version couldn't be read.";
                }
            }
        }
        finally
        {
            releaseSSHSession(sshSession);
        }

        // With no error text, boot_version is returned. Three timeouts leave the error text set.
        if((errMsg != null) && !("".equals(errMsg)))
            throw new ApplicationException( "Error getting boot code version " + errMsg, "general.fileNotFound.errorMessage");
        else
            return boot_version;
    }

}
