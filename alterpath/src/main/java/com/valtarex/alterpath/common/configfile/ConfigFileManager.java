package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.UnSupportedRuntimeException;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Reading,parsing,and uploading the config files after merges
 * </p>
 * 
 */
public class ConfigFileManager {

	// configFileManager is a singleton..
	private static ConfigFileManager manager = new ConfigFileManager();

	private static Logger logger = Logger.getLogger(Utils.getClassName());

	/**
	 * configure the command to get the file content, "cat /etc/httpd.conf"
	 */
	private static MessageFormat filecmdSyntax = new MessageFormat("cat {0}");

	/**
	 * 60 000 ms. Used for uploads, reload commands and the first read attempt.
	 */
	private static final long DEFAULT_TIME_OUT = 60 * 1000; // 1 min

	private ConfigFileIntfFactory configFileIntfFactory = null;

	private ConfigFileManager() {

	}

	/**
	 * Must be called before getConfigFile or mergePushAndReloadConfiguration. Otherwise they throw
	 * IllegalStateException.
	 */
	public void initialize(ConfigFileIntfFactory factory) {
		synchronized (this) {
			logger.info("initializing ConfigFileIntfFactory with " + factory);
			configFileIntfFactory = factory;
		}
	}

	/**
	 * After this, both public operations throw IllegalStateException until initialize is called
	 * again.
	 */
	public void shutDown() {
		synchronized (this) {
			logger.info("shutting down ConfigFileIntfFactory");
			configFileIntfFactory = null;
		}
	}

	/**
	 * get the instance of the config file manager
	 * 
	 * @return the singleton instance
	 */
	public static ConfigFileManager getInstance() {
		return manager;
	}

	/**
	 * This method gets file content from remote machine and parser it.Refer
	 * {@link ConfigFileHandlerIntf}.
	 * 
	 * @param fileName,
	 *            file name used to look up the file handler
	 * @param unit
	 * 
	 * @throws ApplicationException,
	 *             file cannot find or fail to parser or fail to update to
	 *             remote machine
	 * 
	 */
	public Map getConfigFile(String fileName, UnitUCTO unit)
			throws ApplicationException {

		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "getConfigFile() called with fileName="
					+ fileName);

		// The handler is resolved before connecting, so an uninitialised manager fails without
		// opening an SSH session.
		ConfigFileIntfFactory facroty = getConfigFileIntfFactory();
		ConfigFileHandlerIntf fileHandler = facroty
				.getConfigFileHandler(fileName);
		SSHSession session = null;
		try {
			try {
				SSHSessionFactory factory = SSHSessionFactory.getInstance();
				session = factory.createSessionWithMap(unit.getAddress(), unit
						.getControllerMap());
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to establish SSH sesssion to ip="
						+ unit.getAddress());
				ApplicationException exp = new ApplicationException(
						"Unable to establish SSH session with appliance with ip="
								+ unit.getAddress(), e);
				exp
						.setErrorKey("general.communication.errorMessage");
				logger.throwing(Utils.getClassName(), "getConfigFile", exp);
				throw exp;
			}

			return getConfigFileImpl(fileHandler, unit, session);
		} finally {
			// Disconnect errors are only logged, so they never replace the returned map or the
			// exception already thrown.
			if (session != null) {
				try {
					session.disconnect();
				} catch (Exception e) {
					logger.log(Level.WARNING, "Unable to close SSH session", e);
				}
			}
		}
	} // end of getConfigFile

	private Map getConfigFileImpl(ConfigFileHandlerIntf filehandler,
			UnitUCTO unitUcto, SSHSession session) throws ApplicationException {

		boolean log = logger.isLoggable(Level.INFO);

		long defaultTimeOut = DEFAULT_TIME_OUT;
		int retries = 0;
		// At most two read attempts in total.
		int numberOfRetries = 2;
		boolean fileRetrived = false;
		Map result = new HashMap();

		if (log)
			logger.log(Level.INFO,
					"getConfigFileImpl() number of tries=" + numberOfRetries);

		try {
			if (log)
				logger.log(Level.INFO, "ssh connection was successful");

			// Only a TimeoutException leads to another attempt. A non-zero exit code or a parse
			// failure leaves the loop through an exception.
			while (retries < numberOfRetries && !fileRetrived) {
				try {
					retries++;

					if (logger.isLoggable(Level.INFO))
						logger.log(Level.INFO, "reading file cmd="
								+ getFileContentCommand(filehandler.getFileName()));

					ExecResponse data = session.execute(
							getFileContentCommand(filehandler.getFileName()),
							defaultTimeOut);

					// A failing cat, for example a missing file, is reported under the
					// file-not-found key and is not retried.
					if (data.getCode() != 0) {
						logger.log(Level.SEVERE,
								"unable to get file from appliance err="
										+ data.getISO8859_1ErrString());
						throw new ApplicationException(
								"unable to get file from appliance "
										+ data.getISO8859_1ErrString(),
								"general.fileNotFound.errorMessage");

					}
					ByteArrayInputStream input = new ByteArrayInputStream(data
							.getOut());
					// Set before parsing, so a ParseException does not cause the file to be read
					// again.
					fileRetrived = true;

					result = filehandler.parse(input, unitUcto);
				} catch (TimeoutException exp) {
					logger
							.log(
									Level.WARNING,
									"Timeout error occured while getting the file from remote machine="
											+ unitUcto.getAddress(), exp);
					if (retries > 1) {
						logger
								.log(
										Level.WARNING,
										"Timeout Error occured again while getting the file from remote machine="
												+ unitUcto.getAddress(), exp);
					}
					// The second attempt waits longer: 60 000 ms becomes 90 000 ms.
					defaultTimeOut = (int) (1.5 * defaultTimeOut);
					// Throws only after the last allowed attempt has also timed out.
					if (retries == numberOfRetries)
						throw new ApplicationException(
								"Command Time Out Occured", exp,
								"general.command.timeout.errorMessage");
				}
			}
		} catch (ParseException e) {
			logger.log(Level.SEVERE, "ParseException occured while parsing file:"
					+ filehandler.getFileName(), e);
			throw new ApplicationException("Parse error occured for file="
					+ filehandler.getFileName(), e,
					"general.unexpected.errorMessage");
		} catch (Exception e) {
			logger
					.log(Level.SEVERE,
							"Error occured while getting the file from remote machine="
									+ unitUcto.getAddress(), e);

			// An ApplicationException keeps its own error key. Anything else is wrapped under the
			// unexpected-error key.
			if (e instanceof ApplicationException)
				throw (ApplicationException) e;

			throw new ApplicationException("Unexpected error occured", e,
					"general.unexpected.errorMessage");
		}

		return result;
	} // end of getConfigFileImpl

	/**
	 * This method merge the ucto object to parsed-map and then update the file
	 * to remote machine Refer {@link ConfigFileHandlerIntf}
	 * 
	 * @param unitUcto
	 * @param fileName
	 * @param parsedMap
	 * @throws ApplicationException,
	 *             fail to merge or failed to parser or cannot find any filename
	 *             by given key or cannot upload theproperty to remote appliance
	 *             .....
	 */
	public void mergePushAndReloadConfiguration(UnitUCTO unitUcto,
			String fileName, Map parsedMap) throws ApplicationException {
		SSHSession session = null;
		try {
			ConfigFileIntfFactory facroty = getConfigFileIntfFactory();
			ConfigFileHandlerIntf fileHandler = facroty
					.getConfigFileHandler(fileName);
			SSHSessionFactory factory = SSHSessionFactory.getInstance();
			// The session is opened before merging. A connection failure therefore leaves
			// parsedMap untouched, because merge changes the caller's map in place.
			session = factory.createSessionWithMap(unitUcto.getAddress(),
					unitUcto.getControllerMap());

			// merge
			fileHandler.merge(unitUcto, parsedMap);

			// parse and write
			if (!writeandUploadFile(parsedMap, session, fileHandler)) {
				// A false result from sendFile stops here, so the reload command never runs
				// against an upload that did not complete.
				throw new ApplicationException(
						"Failed to uplaod configuration for file:" + fileName
								+ " to device" + unitUcto.getAddress());

			}
			reloadConfiguration(fileHandler, session);

		} catch (ApplicationException e) {
			logger.log(Level.SEVERE,
					"mergePushAndReloadConfiguration method failed for file: "
							+ fileName + " to device" + unitUcto.getAddress(),
					e);
			throw e;
		}catch (CommunicationException e){
			logger.log(Level.WARNING, "Unable to establish SSH sesssion to ip="
					+ unitUcto.getAddress());
			ApplicationException exp = new ApplicationException(
					"Unable to establish SSH session with appliance with ip="
							+ unitUcto.getAddress(), e);
			exp
					.setErrorKey("general.communication.errorMessage");
			logger
			.throwing(Utils.getClassName(),
					"mergePushAndReloadConfiguration", exp);
			throw exp;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Unexpected error occured", e);
			throw new ApplicationException(e);

		} finally {
			if (session != null)
				session.disconnect();
		}
	}// mergePushAndReloadConfiguration ends

	/*
	 * write the ucto object to file and then upload the file to remote machine
	 */
	private boolean writeandUploadFile(Map parsedMap, SSHSession session,
			ConfigFileHandlerIntf fileHandler) throws IOException,
			TimeoutException {

		logger.entering(getClass().getName(), "writeandUploadFile called");

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The whole file is rendered in memory first. A fileWriter failure throws before anything
		// is sent to the appliance.
		fileHandler.fileWriter(output, parsedMap);

		ByteArrayInputStream in = new ByteArrayInputStream(output.toByteArray());

		long time = System.currentTimeMillis();

		boolean result = false;
		try {

			result = session.sendFile(in, fileHandler.getFileName(),
					DEFAULT_TIME_OUT);

			// The flag file is written only when the filesystem is in RAM and the upload
			// succeeded. Failing to write it is logged and never fails the upload.
			if (Environment.isFilesystemInRAM()) {
				try {
					if (result) {
						// write a flag file indicating that the configuration
						// has been changed
						String cmd = "echo > /tmp/.changedByDSView";

						// the return value is not checked
						session.execute(cmd, DEFAULT_TIME_OUT);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "fail to update the flag for saveconf",e);
				}
			}

		} catch (TimeoutException exp) {
			logger.log(Level.SEVERE,
					"Timeout occured while transfering file="
							+ fileHandler.getFileName());
			throw exp;
		}

		// The elapsed time covers the transfer and the flag write.
		logger.log(Level.FINER, "Parse time:"
				+ ((System.currentTimeMillis() - time) / 1000.0) + " in sec");

		return result;
	}// write file ends

	/*
	 * reload the configuraiton to those machines that support such daemons
	 */
	private void reloadConfiguration(ConfigFileHandlerIntf fileHandler,
			SSHSession session) throws ApplicationException, IOException,
			TimeoutException {

		logger.entering(getClass().getName(), "reloadConfiguration called");

		try {
			// A handler with no reload step throws UnSupportedRuntimeException from
			// getReLoadCommand. That is caught below and treated as success.
			ExecResponse response = session.execute(fileHandler
					.getReLoadCommand(), DEFAULT_TIME_OUT);
			// its non-zero alert
			if (response.getCode() != 0) {
				// A non-zero exit code from the reload is reported under the reload-failure key
				// after the file has already been uploaded.
				logger.log(Level.SEVERE,
						"Fail to re-load configuration for file ="
								+ fileHandler.getFileName());
				throw new ApplicationException(
						"Fail to re-load configuration for file="
								+ fileHandler.getFileName(),
						"general.reloadfail.errorMessage");
			}

		} catch (com.valtarex.alterpath.common.exception.UnSupportedRuntimeException exp) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, fileHandler.getFileName()
						+ " reloading is not supported.", exp);
			}
		}

		logger.exiting(getClass().getName(), "reloadConfiguration method");

	}// reloadConfiguration ends

	/*
	 * Returns the command to run on the remote Appliance to return the file as
	 * output, e.g. "cat /etc/httpd.conf".
	 * 
	 * NOTE: MessageFormat is not thread-safe, so this method should not be
	 * exposed to callers.
	 * 
	 */
	private String getFileContentCommand(String filename) {
		
		Object[] parameters = { filename };
		String cmd = filecmdSyntax.format(parameters);
		return cmd;
	}

	private synchronized ConfigFileIntfFactory getConfigFileIntfFactory() {
		// Null before initialize or after shutDown.
		if (configFileIntfFactory == null) {
			throw new IllegalStateException(
					"ConfigFileManager was not initialized properly. Need to set the ConfigFileIntfFactory.");
		}

		return configFileIntfFactory;
	}
}
