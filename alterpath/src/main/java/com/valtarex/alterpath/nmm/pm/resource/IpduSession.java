package com.valtarex.alterpath.nmm.pm.resource;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;

import java.util.List;

/**
 * Session contract: open or setSSHSession must come before command, and close releases the SSH
 * session. Each list element is a String[] of the whitespace-separated columns of one output line.
 * Device errors surface as ApplicationException.
 */
public interface IpduSession {

	/**
	 * Open a connection to be used by this session.
	 *
	 * @param ipdu the ipdu for this session
	 *
	 * @throws ApplicationException
	 */
	public void open(IpduTO ipdu) throws ApplicationException;

	/**
	 * set ssh session used to manage this ipdu
	 *
	 * @param sshSession
	 */
	public void setSSHSession(SSHSession sshSession);

	/**
	 * Return the list of objects of class String[] containing
	 * at each element the result of this command
	 *
	 * Note that the command can have only one response line
	 *
	 * @param cmd
	 * @return List
	 * @exception ApplicationException
	 */
	public List command(String cmd) throws ApplicationException;

	/**
	 * Return the list of objects of class Stirng[] containing
	 * at each element the result of this command
	 *
	 * Note that the command can have only n response line
	 *
	 * @param cmd
	 * @param hasHead indicate if the output of the command has an "table head"
	 * @return List
	 * @exception ApplicationException
	 */

	public List command(String cmd, boolean hasHead) throws ApplicationException;

	/**
	 * Close the SSH session used by this implementation.
	 *
	 * @throws ApplicationException
	 */
	public void close() throws ApplicationException;
}
