/*
 * Wraps one SSH session to an appliance for running commands and moving files. The session is
 * either opened through the SSHSessionFactory singleton by hostname or by hostname plus a
 * controller map, with any failure reported as a ResourceException, or it is adopted as given.
 * sendCommand stores the last ExecResponse for getExecResponse. The download and upload helpers
 * retry once after a timeout with double the wait. The static helpers split command output into
 * lines and columns; the caller must call disconnect when finished.
 */
package com.valtarex.alterpath.common.ssh;

import com.valtarex.alterpath.common.exception.FileNotFoundException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHUtils {
	private static Logger log = LoggerUtil.getLogger();
	public static final long DEFAULT_TIME_OUT = 60000l;
	private String hostname = null;
	private Map controllerMap = null;

	/**
	 * Null only when the adopting constructor receives null; sendFile and receiveFile check for
	 * that, the other methods do not.
	 */
	SSHSession sshSession = null;
	/**
	 * Last successful command response; a failed sendCommand leaves the previous value in place.
	 */
	ExecResponse resp;

	public SSHUtils(String hostname) throws ResourceException {
		SSHSessionFactory sshSessionFactory = SSHSessionFactory.getInstance();

		try {			
			sshSession = sshSessionFactory.createSession(hostname);
			this.hostname = hostname;
		}
		catch(Exception e) {
			log.log(Level.WARNING, "error", e); 
			throw new ResourceException("error opening SSH session", e, 
					"general.communication.errorMessage");
		}
	}
	
	public SSHUtils(String hostname, Map controllerMap) throws ResourceException {
		SSHSessionFactory sshSessionFactory = SSHSessionFactory.getInstance();

		try {
			sshSession = sshSessionFactory.createSessionWithMap(hostname, controllerMap);
			this.hostname = hostname;
			this.controllerMap = controllerMap;
		}
		catch(Exception e) {
			log.log(Level.WARNING, "error", e); 
			throw new ResourceException("error opening SSH session", e, 
					"general.communication.errorMessage");
		}
	}
	
	/**
	 * Adopts an existing session without touching the factory, so hostname and controllerMap stay
	 * null.
	 */
	public SSHUtils(SSHSession sshSession) throws ResourceException {
		this.sshSession = sshSession;
	}
	
	public ExecResponse getExecResponse() {
		return resp;
	}
	
	/**
	 * Reports failure as false after logging the cause; false is also returned with no session.
	 * The trailing false argument is passed straight to the session.
	 */
	public boolean sendFile(String localFile, String remoteFile) {
		if (sshSession == null) { 
			return false;
		}
		
		try {
			sshSession.sendFile(localFile, remoteFile, false);
			return true;
		} catch (Exception e) {
			log.log(Level.WARNING, "error", e);
		}
		return false;
	}

	public boolean receiveFile(String localFile, String remoteFile) {
		if (sshSession == null) { 
			return false;
		}
		
		try {
			sshSession.receiveFile(localFile, remoteFile, false);
			return true;
		} catch (Exception e) {
			log.log(Level.WARNING, "error", e);
		}
		return false;
	}
	
	/**
	 * The second value goes where the one-argument overload passes DEFAULT_TIME_OUT; a timeout or
	 * IO error is logged at WARNING and gives false.
	 */
	public boolean sendCommand(String command, long threadSleepMilliseconds) {
		try {
			resp = sshSession.execute(command, threadSleepMilliseconds);
			return true;
		} catch (TimeoutException e) {
			log.log(Level.WARNING, "error", e);
			
		} catch (IOException e) {
			log.log(Level.WARNING, "error", e);
		}
		return false;
	}
	
	public boolean sendCommand(String command) {
		try {
			resp = sshSession.execute(command, DEFAULT_TIME_OUT);
			return true;
		} catch (TimeoutException e) {
			log.log(Level.SEVERE, "error", e);
			
		} catch (IOException e) {
			log.log(Level.SEVERE, "error", e);
		}
		return false;
	}
	
	public void disconnect () {
		if(sshSession != null) {
			sshSession.disconnect();
		}	
	}
	/**
	 * Retrieve a file from an appliance
	 * 
	 * @param fileName
	 * @param timeout
	 * @return the file contents as a stream
	 * @throws ResourceException
	 */
		
	public InputStream dowloadFileFromAppliance(String fileName, long timeout) throws ResourceException {
		
		byte[] data = dowloadFileFromApplianceAsBytes(fileName, timeout);
		return new ByteArrayInputStream(data);
	}
	
	public byte[] dowloadFileFromApplianceAsBytes(String fileName, long timeout) throws ResourceException {

		// Zero means the 60000 ms default; after one timeout the retry waits twice as long, for
		// example 60000 then 120000 ms.
		long defaultTimeOut = (timeout == 0) ? DEFAULT_TIME_OUT
				: timeout;

		int retries = 0;
		int numberOfRetries = 2;
		byte[] data = new byte[0];

		log.info("dowloadFileFromAppliance() fileName=" + fileName);
		try {
			// At most two attempts: success sets retries to numberOfRetries to leave the loop, and
			// a second timeout throws.
			while (retries < numberOfRetries) {
				try {
					// retrieve file
					retries++;
					ExecResponse response = null;
					// The remote path is single-quoted so the shell reads it as one literal word;
					// the output bytes are the file contents.
					response = sshSession.execute("sudo cat " + shellQuote(fileName), defaultTimeOut);
					retries = numberOfRetries;
					data = response.getOut();
					// A non-zero exit status is treated as a missing file; the outer catch passes
					// a ResourceException through and wraps anything else in a new one, so the
					// caller always sees a ResourceException.
					if (response.getCode() != 0) {
						log.log(Level.SEVERE, fileName + " cannot be found on remote device");
						throw new FileNotFoundException("Download error. " + fileName + " file not found");
					}
				} catch (TimeoutException exp) {
					log.log(Level.WARNING,
							"Timeout error occured while getting the file from remote machine",
							exp);
					if (retries > 1) {
						log.log(Level.SEVERE,
								"Timeout Error occured again while getting the file from remote machine",
								exp);
					}
					defaultTimeOut = 2 * defaultTimeOut;
					if (retries == numberOfRetries) {
						throw new ResourceException("Unable to download file. Time Out Occured for file "+fileName, exp);
					}
				}
			}

			return data;

		} catch (Exception e) {
			log.log(Level.SEVERE,
					"Error occured while getting the file from remote machine",
					e);
			if (e instanceof ResourceException) {
				throw (ResourceException) e;
			} else {
				throw new ResourceException("Unable to dowload the file", e);
			}
		}
	}

	/**
	 * Send a file to a remote device
	 * 
	 * @param fileName
	 * @param output
	 * @param timeout
	 * @return true or false
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws ResourceException
	 */
	public boolean uploadFileToAppliance(String fileName, ByteArrayOutputStream output, long timeout) throws IOException, TimeoutException, ResourceException { 

		long defaultTimeOut = (timeout == 0) ? DEFAULT_TIME_OUT
				: timeout;

		int retries = 0;
		int numberOfRetries = 2;
		byte[] data = new byte[0];

		log.info("getFileFromAppliance()");

		boolean result = false; 

		try {
			
			// A null stream fails here and ends up wrapped like every other error.
			data = output.toByteArray();
			
			while (retries < numberOfRetries) {
				try {
					// upload file
					retries++;
					// Only the result of the last attempt is returned, and the timeout doubles
					// between the two attempts as in the download.
					result = sshSession.sendFile(new ByteArrayInputStream(data), fileName, defaultTimeOut);
					retries = numberOfRetries;

				} catch (TimeoutException exp) {
					log.log(Level.WARNING, "Timeout error occured while uploading file to remote machine", exp);
					if (retries > 1) {
						log.log(Level.SEVERE, "Timeout Error occured again uploading file to remote machine", exp);
					}
					defaultTimeOut = 2 * defaultTimeOut;
					if (retries == numberOfRetries) {
						throw new ResourceException("Unable to upload file. Time Out Occured for file "+fileName, exp);
					}
				}
			}

			return result;

		} catch (Exception e) {
			// Every exception from the body, including the timeout ResourceException thrown above,
			// leaves wrapped in a new ResourceException.
			log.log(Level.SEVERE, "Error occured while uploading file to remote machine", e);			
			throw new ResourceException("Unable to dowload the file", e);
		}
	}

	/**
	 * Closes the quote, adds an escaped quote and reopens it for each embedded quote, for example
	 * a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String arg) {
		StringBuffer sb = new StringBuffer("'");
		for (int i = 0; i < arg.length(); i++) {
			char ch = arg.charAt(i);
			if (ch == '\'') {
				sb.append("'\\''");
			} else {
				sb.append(ch);
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * Lines end at \n, \r or \r\n; an empty string gives no lines, and a trailing terminator adds
	 * no empty last line.
	 */
	public static String[] toLines(String str) {
		if(str == null) {
			throw new NullPointerException("string can not be null");
		}
		
		StringReader sr = new StringReader(str);
		BufferedReader br = new BufferedReader(sr);		
		ArrayList list = new ArrayList();
		try {			
			String line;
			while( (line = br.readLine()) != null) { 
				list.add(line);
			}
		}
		catch(IOException ex) {
			// this should never happen here
			log.log(Level.SEVERE, "error (should never happen here)", ex);
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}
	
	/**
	 * Returns an empty string for empty input, because toLines then yields no lines.
	 */
	public static String lastLine(String str) {		
		String[] strs = toLines(str);
		
		if(strs.length == 0) {
			return "";
		}
		
		return strs[strs.length - 1];
	}
	
	/**
	 * Reads only up to the first terminator; empty input gives an empty string rather than null.
	 */
	public static String firstLine(String str) {
		if(str == null) {
			throw new NullPointerException("string can not be null");
		}
		
		StringReader sr = new StringReader(str);
		BufferedReader br = new BufferedReader(sr);		
				
		try {						
			String line = br.readLine();
			if(line == null) {
				line = "";
			}
			
			return line;
		}
		catch(IOException ex) {
			// this should never happen here
			log.log(Level.SEVERE, "error (should never happen here)", ex);
			throw new RuntimeException("unexpected exception", ex);
		}		
	}
	
	/**
	 * Splits on runs of whitespace, so leading whitespace yields an empty first field. For
	 * example, "  a b" gives column 0 as "" and column 1 as "a". An index past the end returns "",
	 * while a negative index throws.
	 */
	public static String column(String str, int column) {
		String[] c = str.split("\\s+");
		
		if(column >= c.length) {
			return "";
		}
		
		return c[column];
	}

	public SSHSession getSession() {
		return sshSession;
	}
	
	public String getHostname() {
		return hostname;
	}
	
	/**
	 * @return the controller map given to the constructor, or null otherwise
	 */	
	public Map getControllerMap() {
		return controllerMap;
	}
}
