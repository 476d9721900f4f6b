package com.valtarex.alterpath.nmm.pm.resource;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Runs IPDU commands over one SSH session. Call open or setSSHSession before command, and close
 * afterwards.
 */
public class CycladesIpduSession implements IpduSession {

	protected SSHSession sshSession = null;

	/**
	 * Open a connection to be used by this session.
	 *
	 * @param ipdu the ipdu for this session
	 *
	 * @throws ApplicationException
	 */
	@Override
	public void open(IpduTO ipdu) throws ApplicationException {
		SSHSessionFactory sshSessionFactory = SSHSessionFactory.getInstance();

		try {
			this.sshSession = sshSessionFactory.createSessionWithMap(ipdu.getIp(), ipdu.getControllerMap());
		}
		catch(Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Open a connection to be used by this session.
	 *
	 * @param ip ip of the IPdu
	 * @param controllerMap Map with credentials e controller info
	 *
	 * @throws ApplicationException
	 */
	public void open(String ip, Map controllerMap) throws ApplicationException {
		SSHSessionFactory sshSessionFactory = SSHSessionFactory.getInstance();
		try {
			this.sshSession = sshSessionFactory.createSessionWithMap(ip, controllerMap);
		}
		catch(Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Set the sshsession
	 *
	 */
	@Override
	public void setSSHSession(SSHSession sshSession) {
		this.sshSession = sshSession;
	}

	/**
	 * Return the list of objects of class Stirng[] containing
	 * at each element the result of this command
	 *
	 * Note that the command can have only one response line
	 *
	 * @param cmd
	 * @return List
	 * @exception ApplicationException
	 */
	@Override
	public List command(String cmd) throws ApplicationException {
		return this.command(cmd, false);
	}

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

	@Override
	public List command(String cmd, boolean hasHead) throws ApplicationException {
		// Up to 10 attempts with a 1 s pause after each failure. Only the first successful result
		// is kept.
		boolean cnd = true;
		int cnt = 0;
		List list = new ArrayList();

		final int SLEEPMAXCOUNT = 10;

		// try to execute the command until SLEEPMAXCOUNT times
		while( cnd ) {
			try {
				list = commandExecuted( cmd, hasHead );
				// finish loop after the first successful command
				cnd = false;
			} catch( TimeoutException te ) {
				// Timeouts are not retried and fail at once.
				throw new ApplicationException(te.getMessage());
			} catch ( Exception e ) {
				// the message ends with " no ipdu" or starts with "Invalid", usually
				// cyclades messages for no access errors
				String msg = e.getMessage() == null ? "" : e.getMessage();
				if(msg.toLowerCase().contains(" no ipdu")
						|| msg.toLowerCase().contains("invalid")
						|| msg.toLowerCase().contains("command not available")
						|| msg.contains("Not possible, outlet locked")
						|| msg.contains("already being used")) {
					throw new ApplicationException(e.getMessage());
				}

				// wait
				cnt++;
				try {
					// wait to the session be reseted on the deivce
					Thread.sleep(1*1000);
				} catch ( Exception ex ) {
					// do notting, will try again
				}
				// try more one time
				if( cnt == SLEEPMAXCOUNT ) {
					// really not permit the IPDU managment
					throw new ApplicationException(e.getMessage());
				}
			}
		}

		return list;
	}

	/**
	 * Close the SSH session.
	 *
	 * @throws ApplicationException
	 */
	@Override
	public void close() throws ApplicationException {
        if (this.sshSession != null) {
        	this.sshSession.disconnect();
        }
	}

	/**
	 * Return the list of objects of class Stirng[] containing
	 * at each element the result of this command. If a error
	 * is found in the output of the command, a <code>ApplicationException</code>
	 * class is thrown.
	 *
	 * Note that the command can have only n response line, the columns inside
	 * a line must be separated by one ore mor spaces.
	 *
	 * @param cmd command with parameters
	 * @param hasHead if has head the first result is not return
	 * @return List
	 * @exception ApplicationException for board errors and execution errors
	 * @exception TimeoutException for timeout problems
	 */
	private List commandExecuted( String cmd, boolean hasHead )
								throws ApplicationException, TimeoutException {
		List result = new ArrayList();
		List lines = null;
		boolean hasLine = false;

		try {
			lines = executeCommand(cmd);
		} catch ( TimeoutException te ) {
			throw te;
		} catch (IOException ie) {
			throw new ApplicationException(ie);
		}
		for ( Iterator iter = lines.iterator(); iter.hasNext(); ) {
			String line = (String)iter.next();

			line = line.trim();

			// ignore empty lines
			if( line.length() == 0 ) {
				continue;
			}

			hasLine = true;

            // look for error messages in the board's result
            for( int i = 0; i < PMConstants.errorKeywords.length; i++ ) {
				// The line is lowercased, so keywords must be lowercase to match. A match anywhere
				// in the output, even the header, aborts the whole command.
				if( line.toLowerCase().indexOf( PMConstants.errorKeywords[i] ) >= 0 ) {
					Utils.stringParseByAnyChar( cmd, (char)32);
					throw new ApplicationException(line);
				}
			}

			// Only the first non-empty line is dropped as the header. It has already passed the
			// error scan.
			if( hasHead ) {
				hasHead = false;
				continue;
			}

			String [] columns = stringParse( line );

			result.add( columns );
		}
		// Output that is empty or all blank is an error, so a successful call always had at least
		// one non-blank line.
		if( !hasLine ) {
			throw new ApplicationException( "power.ipduSession.accessError.errorMessage" );
		}

		return result;
	}

	/**
	 * Parse a <code>String</code> and returns an array with the
	 * fields, separated by spaces, in the String
	 *
	 * @param string
	 * @return <code>String[]</code> array with string split
	 * @throws ResourceException
	 */
	private String[] stringParse(String string) throws ResourceException {
		// Runs of whitespace count as one separator, e.g. "3  On\tA1" gives {"3","On","A1"}.
		Pattern p = Pattern.compile("[\\s]+");
		String[] columns = null;
		columns = p.split( string.trim() );
		return columns;
	}

	private List executeCommand(String cmd) throws TimeoutException, IOException {
		List list = new ArrayList();
		// 2 * 60000 ms is a 2-minute limit per command.
		Long timeout = new Long(2*60000);

	    ExecResponse execResponse = this.sshSession.execute(cmd, null, timeout.longValue());

	    // the timeout is enforced in the ssh session

	    BufferedReader in = new BufferedReader(new StringReader(new String(execResponse.getOut())));

	    String otherLine;
	    while((otherLine = in.readLine()) != null) {
	    	list.add(otherLine);
	    }
		return list;
	}
}
