package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.UnitUCTO;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs commands on an appliance over SSH: each helper gets a session from SSHSessionFactory, executes,
 * checks the exit code and releases the session. The base of the Acs, Kvm, OnSite and Ts CommUtils.
 */
public class CommUtils
{
    protected static Logger log = LoggerUtil.getLogger();

    private static final long TIMEOUT = 60 * 1000;

    /**
     * The reboot may end the connection before the command returns, so it gets a short wait.
     */
    private static final long REBOOT_TIMEOUT = 10 * 1000;

    public static SSHSession getSSHSession(String ipAddress) throws ApplicationException
    {
        try
        {
            return SSHSessionFactory.getInstance().createSession(ipAddress);
        } catch (CommunicationException ex)
        {
            throw new ApplicationException("error getting SSHSession for ip=" + ipAddress, ex,
                    "general.communication.errorMessage");
        }
    }

    public static SSHSession getSSHSessionWithMap(String ipAddress, Map controllerMap) throws ApplicationException
    {
        try
        {
            return SSHSessionFactory.getInstance().createSessionWithMap(ipAddress, controllerMap);
        } catch (CommunicationException ex)
        {
            throw new ApplicationException("error getting SSHSession for ip=" + ipAddress, ex,
                    "general.communication.errorMessage");
        }
    }

    /**
     * Accepts null; disconnect failures are only logged.
     */
    public static void releaseSSHSession(SSHSession session)
    {
        try
        {
            if (session != null)
                session.disconnect();
        } catch (Exception ex)
        {
            log.warning("SSH Session was not disconnected ");
        }
    }

    /**
     * Runs the command and returns its stdout; a non-zero exit code is an ApplicationException.
     */
    public static String execute(UnitUCTO unit, String command) throws ApplicationException
    {
        ExecResponse r = run(unit, command, TIMEOUT);
        if (r.getCode() != 0)
        {
            String msg = "error executing " + command + " on " + unit.getAddress() + ": "
                    + r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
            log.severe(msg);
            throw new ApplicationException(msg);
        }
        return r.getISO8859_1OutString();
    }

    /**
     * Runs the command and returns its exit code.
     */
    public static int execute(String command, UnitUCTO unit) throws ApplicationException
    {
        return run(unit, command, TIMEOUT).getCode();
    }

    private static ExecResponse run(UnitUCTO unit, String command, long timeout) throws ApplicationException
    {
        SSHSession session = null;
        try
        {
            session = getSSHSessionWithMap(unit.getAddress(), unit.getControllerMap());
            return session.execute(command, timeout);
        } catch (TimeoutException ex)
        {
            throw new ApplicationException("timeout executing " + command + " on " + unit.getAddress(), ex,
                    "general.communication.errorMessage");
        } catch (IOException ex)
        {
            throw new ApplicationException("error executing " + command + " on " + unit.getAddress(), ex,
                    "general.communication.errorMessage");
        } finally
        {
            releaseSSHSession(session);
        }
    }

    /**
     * Runs the reboot command; the appliance may drop the connection or never answer, which is what a
     * reboot does, so only a failure to connect or a non-zero exit code is an error.
     */
    public static void executeRebootCommand(UnitUCTO unit, String command) throws ApplicationException
    {
        SSHSession session = getSSHSessionWithMap(unit.getAddress(), unit.getControllerMap());
        try
        {
            ExecResponse r = session.execute(command, REBOOT_TIMEOUT);
            // -1: no exit code came back, the connection ended first
            if (r.getCode() > 0)
                throw new ApplicationException("error executing " + command + " on " + unit.getAddress() + ": "
                        + r.getISO8859_1ErrString());
        } catch (TimeoutException ex)
        {
            log.info("no answer to " + command + " from " + unit.getAddress() + ", rebooting");
        } catch (IOException ex)
        {
            log.log(Level.INFO, "connection to " + unit.getAddress() + " ended by " + command, ex);
        } finally
        {
            releaseSSHSession(session);
        }
    }

    /**
     * The MAC address of eth0.
     */
    public static String linuxGetMacAddress(UnitUCTO unit) throws ApplicationException
    {
        return execute(unit, "/sbin/ifconfig | /bin/awk '/.*eth0 .*HWaddr/ {print $5}'").trim();
    }

    /**
     * The last three bytes of the MAC address, as in 3F-58-C2, which with the model names a unit.
     */
    public static String getUniqueName(UnitUCTO unit) throws ApplicationException
    {
        String mac = linuxGetMacAddress(unit);
        if (mac.length() != 17)
            throw new ApplicationException("invalid MAC address " + mac + " of " + unit.getAddress());
        return mac.substring(9).replaceAll("\\:", "-");
    }

    /**
     * Removes the spaces, tabs, carriage returns and new lines at both ends; null stays null.
     */
    public static String trimWhiteSpaceAndCRNewLine(String s)
    {
        return s == null ? null : s.trim();
    }
}
