/*
 * Reads version and capacity details from a KVM unit over SSH. Each address-taking method opens a
 * session through SSHSessionFactory and runs a command, either directly or through
 * FirmwareManager. It parses the text output and releases the session in a finally block with
 * releaseSSHSession from CommUtils. Any exception inside is logged and replaced by an
 * ApplicationException with a fixed message, so only the log line keeps the original cause. The
 * UnitUCTO overload reads the firmware version from UnitBdInfo and opens no session.
 */
package com.valtarex.alterpath.nmm.kvm.common;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.TableParser;
import com.valtarex.alterpath.nmm.acs.to.session.SessionUCTO;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.UnitBdInfo;
import com.valtarex.alterpath.nmm.firmware.FirmwareManager;
import com.valtarex.alterpath.nmm.kvm.resource.SessMngtParser;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KvmCommUtils extends CommUtils {
	private static final Logger M_LOGGER = LoggerUtil.getLogger();

	/**
	 * Prefixed to every SEVERE log message so the entries can be traced to this class and method.
	 */
	private static String CNAME				= "KvmCommUtils";

	public String getFirmwareVersion(String ipAddr) throws ApplicationException
	{
		String fwVerStr = null;
		String errMsg = null;

		SSHSession unitSession = null;
		try
		{
			unitSession = SSHSessionFactory.getInstance().createSession(ipAddr);

			// If createSession returns null, no command runs and the method returns null rather
			// than throwing; the other address-based getters behave the same way.
			if (unitSession != null) {
				FirmwareManager fwMgr = FirmwareManager.getNewInstance();
				// A non-null return is an error text, so getFwVersion is read only after the check
				// has passed on the same session.
				errMsg = fwMgr.checkUnitFwVersion(unitSession, -1, "");
				if (errMsg != null) {
					// Thrown inside the try, so the catch below logs it and throws a fresh
					// ApplicationException with the same message.
					throw new ApplicationException("Error getting firmware version.");
				}
				fwVerStr = fwMgr.getFwVersion(unitSession);
			}
		}
		catch (Exception e) {
			M_LOGGER.log(Level.SEVERE, "(" + CNAME + "getFirmwareVersion): Exception." + e.getMessage());
			throw new ApplicationException("Error getting firmware version.");
		}
		finally {
			releaseSSHSession(unitSession);
		}

		return fwVerStr;
	}

	public String getFirmwareVersion(UnitUCTO unit)
	{
		UnitBdInfo unitInfo = new UnitBdInfo(unit);
		String tmpFw = unitInfo.getFirmwareVersion();
		return tmpFw;
	}

	public String getBootVersion(String ipAddr) throws ApplicationException
	{
		String bootVerStr = null;
		String errMsg = null;

		SSHSession unitSession = null;
		try
		{
			unitSession = SSHSessionFactory.getInstance().createSession(ipAddr);

			if (unitSession != null) {
				FirmwareManager fwMgr = FirmwareManager.getNewInstance();
				// getBootVersion takes no session, so it is called on this same fwMgr instance
				// only after this check returns null.
				errMsg = fwMgr.checkUnitBootVersion(unitSession, "sudo");
				if (errMsg != null) {
					throw new ApplicationException("Error getting boot version.");
				}
				bootVerStr = fwMgr.getBootVersion();
			}
		}
		catch (Exception e) {
			M_LOGGER.log(Level.SEVERE, "(" + CNAME + "getBootVersion): Exception." + e.getMessage());
			throw new ApplicationException("Error getting boot version.");
		}
		finally {
			releaseSSHSession(unitSession);
		}

		return bootVerStr;
	}

	public String getSystemFPGA_Version(String ipAddr) throws ApplicationException
	{
		String sysFPGA_Ver = null;
		ExecResponse sessionRes = null;
		SSHSession unitSession = null;
		int index = -1;

		try
		{
			unitSession = SSHSessionFactory.getInstance().createSession(ipAddr);

			if (unitSession != null) {
				// The whole hwinfo output is read as ISO-8859-1 text; a null string counts as
				// failure.
				sessionRes = unitSession.execute("sudo apctl hwinfo", 9000L);
				sysFPGA_Ver = sessionRes.getISO8859_1OutString();
				if (sysFPGA_Ver == null) {
					throw new ApplicationException("Error getting System FPGA version.");
				}

				// Get the Version number
				if((index = sysFPGA_Ver.indexOf("Sys FPGA: ")) != -1) {
                    sysFPGA_Ver = (sysFPGA_Ver.length() == 0 ? "" : sysFPGA_Ver.substring(index + 10, index + 14));
				}
			}
		}
		catch (Exception e) {
			M_LOGGER.log(Level.SEVERE, "(" + CNAME + "getSystemFPGA_Version): Exception." + e.getMessage());
			throw new ApplicationException("Error getting System FPGA version.");
		}
		finally {
			releaseSSHSession(unitSession);
		}

		return sysFPGA_Ver;
	}

    public String getMuxFPGA_Version(String ipAddr) throws ApplicationException
	{
		String muxFPGA_Ver = null;
		ExecResponse sessionRes = null;
		SSHSession unitSession = null;
		int index = -1;

		try
		{
			unitSession = SSHSessionFactory.getInstance().createSession(ipAddr);

			if (unitSession != null) {
				sessionRes = unitSession.execute("sudo apctl hwinfo", 9000L);
				muxFPGA_Ver = sessionRes.getISO8859_1OutString();
				if (muxFPGA_Ver == null) {
					throw new ApplicationException("Error getting Mux FPGA version.");
				}

				// Get the Version number
				if((index = muxFPGA_Ver.indexOf("MUX FPGA: ")) != -1) {
                    muxFPGA_Ver = (muxFPGA_Ver.length() == 0 ? "" : muxFPGA_Ver.substring(index + 10, index + 14));
				}
			}
		}
		catch (Exception e) {
			M_LOGGER.log(Level.SEVERE, "(" + CNAME + "getMuxFPGA_Version): Exception." + e.getMessage());
			throw new ApplicationException("Error getting Mux FPGA version.");
		}
		finally {
			releaseSSHSession(unitSession);
		}

		return muxFPGA_Ver;
	}
	
	public String getMaxPorts(String ipAddr) throws ApplicationException{
		String maxPorts = null;
		ExecResponse sessionRes = null;
		SSHSession unitSession = null;
		int index = -1;
		try{
			unitSession = SSHSessionFactory.getInstance().createSession(ipAddr);
			if(null != unitSession){
				sessionRes = unitSession.execute("sudo apctl ports", 9000L);
				// The trimmed output of "apctl ports" is returned as-is, with no numeric parsing;
				// an empty result is treated as failure.
				maxPorts = sessionRes.getISO8859_1OutString().trim();
				M_LOGGER.fine("KVM max ports: ["+ maxPorts+"]");
				if(null == maxPorts || ("".equals(maxPorts))){
					throw new ApplicationException("Error getting max ports.");
				}
			}
		}
		catch(Exception e){
			M_LOGGER.severe("Failed to get max ports, " + e.getMessage());
			throw new ApplicationException("Error getting Mux FPGA version.");
		}
		finally{
			releaseSSHSession(unitSession);
		}
		return maxPorts;
		
	}

	/**
	 * Runs "kvm w" on the unit and gives one SessionUCTO per KVM session: its user, the address it
	 * comes from (ip) and the KVM port it is connected to (device).
	 */
	public List getActiveSessions(String ipAddress) throws ApplicationException
	{
		// Declared final so the anonymous line processor below can add to it.
		final List list = new LinkedList();
		SSHSession unitSession = null;
		try
		{
			unitSession = SSHSessionFactory.getInstance().createSession(ipAddress);
			ExecResponse kvmw = unitSession.execute("sudo /bin/kvm w", 9000L);
			// A non-zero exit status of "kvm w" is treated as failure before any output is parsed.
			if (kvmw.getCode() != 0) {
				throw new ApplicationException("error executing kvm w");
			}
			// Each parsed table row reaches processLine as Properties keyed by column header; a
			// row lacking USER, FROM or TO gives a null field, since getProperty returns null for
			// missing keys.
			new SessMngtParser(kvmw.getISO8859_1OutString(), false).processLinesByName(new TableParser.LineProcessorByName() {
				public void processLine(Properties columns) {
					SessionUCTO s = new SessionUCTO();
					s.setUser(columns.getProperty("USER"));
					s.setIp(columns.getProperty("FROM"));
					s.setDevice(columns.getProperty("TO"));
					list.add(s);
				}
			});
		}
		catch (Exception e) {
			M_LOGGER.log(Level.SEVERE, "(" + CNAME + "getActiveSessions): Exception." + e.getMessage());
			throw new ApplicationException("Error getting active sessions.");
		}
		finally {
			releaseSSHSession(unitSession);
		}

		return list;
	}
}
