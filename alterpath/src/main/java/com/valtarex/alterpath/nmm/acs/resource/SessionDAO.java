/*
 * Lists and ends login sessions on a remote unit by running shell commands over SSH and parsing
 * their text output. getSessions asks AcsUnitDAO for the firmware version and picks a parser. For
 * versions starting with V_3.0.0, sess_mngt has no client column, so IPs come from a second w_cas
 * call joined by pid. Other versions read everything, IP included, from one sess_mngt run. Each
 * parsed row becomes a SessionUCTO in a LinkedList. Sessions are ended by sending signal 2 to
 * their pids, either one at a time through CommUtils or batched over a single SSH session.
 */
package com.valtarex.alterpath.nmm.acs.resource;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.resource.UnitDAO;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.utils.SessMngtParser;
import com.valtarex.alterpath.common.utils.TableParser;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.acs.to.session.SessionUCTO;
import com.valtarex.alterpath.nmm.common.CommUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionDAO extends BaseDAO implements UnitDAO {
    
    /** This class's Logger. */
    public static Logger log = Logger.getLogger(Utils.getClassName());
    /**
     * Timeout in milliseconds for killSessions and both getActiveSessions variants.
     * getSessionsInUse uses its own 60000.
     */
    public static long TIMEOUT = 15000;
    
    /**
     * Set on the first getInstance call and returned by every later one.
     */
    public static SessionDAO singleton = null;
    public static ResourceBundle properties = null;
    private static String PARSE_ERROR =
        "unrecognized command output format";
    
    /** Getter used to obtain a single instance. If it was never used before,
     * a new one is initialized.
     * @return the new or the only instance of this singleton
     * @throws ApplicationException
     */
    public static SessionDAO getInstance() throws ApplicationException {
        if (singleton == null) {
            singleton = new SessionDAO();
        }
        return singleton;
    }

    /**
     * Method called to obtain the list of sessions to display
     */
    public List getSessions(AcsUnitUCTO acsUnit) throws ApplicationException {
    	
    	return getActiveSessions(acsUnit);
    	        
    }
    
    /** 
     * Method called to kill the session referred by pid    
     */
    public void killSession(SessionUCTO sess, AcsUnitUCTO acsUnit) throws ApplicationException {        
        String pid = String.valueOf(sess.getPid());
        log.info("Killing pid: " + pid);
        // kill -2 sends SIGINT. A non-zero return code is only logged, so callers get no exception
        // when the kill fails.
        int retCode = CommUtils.execute("sudo /bin/kill -2 " + sess.getPid(), acsUnit);
        switch (retCode) {
            case 0: log.info("Pid " + pid + " killed");
                    break;            
            default:  log.severe("Unable to kill pid " + pid);
        }
    }

    public void killSessions(List sessions, AcsUnitUCTO acsUnit) throws ApplicationException{
    	// All pids go into one command string run in a single SSH call, so a single execute covers
    	// every batch.
    	String killcmd = prepareCommand(sessions,"sudo /bin/kill -2 ");
    	SSHSession session = null;
		try {
			session = getSSHSession(acsUnit);
			session.execute(killcmd, TIMEOUT);
		} catch (ApplicationException e) {
			log.log(Level.SEVERE, "Error while killing the process on ACS", e);
			log.log(Level.WARNING, "Fail to kill processes command="+killcmd);
			throw e;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unexpected Error while killing the process on ACS", e);
			log.log(Level.WARNING, "Fail to kill processes command="+killcmd);
			return;
		}finally {
			releaseSSHSession(session);
		}
    }
    
    /**
     * This private method prepares the kill command for multiple sessions given as a list.
     * To avoid the command line size limit, at most 10 pids are put in each command.
     * @param sessions the sessions to kill
     * @param cmd the command to prepend to each group of pids
     * @return the combined command line
     */
    private String prepareCommand(List sessions, String cmd) {
		StringBuffer buffer = new StringBuffer();
		SessionUCTO session = null;
		
		// Pids are grouped ten per command. For example, 23 sessions give ceil(2.3) = 3 rounds
		// covering indexes 0-9, 10-19 and 20-22, producing "cmd p p ... ; cmd p ... ; cmd p p p ;
		// ". An empty list gives 0 rounds and an empty string. Null entries are skipped, so a
		// group of only nulls yields the bare command.
		int totalRounds = (int)Math.ceil(((double)sessions.size()/10));
		for(int round=0;round<totalRounds;round++)
		{
			int offset = round*10;
			buffer.append(cmd);
			for (int i=offset;i<sessions.size() && i< (round+1)*10;i++) {
				session = (SessionUCTO)sessions.get(i);
				if (session != null) {
					buffer.append(session.getPid()).append(" ");
				}
			}
			buffer.append("; ");
		}
	    return buffer.toString();
  }

 
    /**
     * Obtain information about session depending on the ACS version
     */
    private List getActiveSessions(AcsUnitUCTO unit)
    		throws ApplicationException {
    	
    	AcsUnitDAO acsDao = new AcsUnitDAO();
    	String version = acsDao.getFirmwareVersion(unit);
    	
    	// Any version string with this prefix uses the older two-command parser. Every other
    	// version uses the newer one.
    	if (version.startsWith("V_3.0.0")) {
    		return getActiveSessions_300(unit);
    	} else {
    		return getActiveSessions_new(unit);
    	}
    }
    
    /**
     * Returns the list of active session in 3.0 version
     */
    private List getActiveSessions_300(AcsUnitUCTO unit)
		throws ApplicationException {
    	
    	SSHSession session = null;
		ExecResponse sessMgmt, w;
		try {
			// This session is created directly and disconnected in finally, instead of using
			// getSSHSession and releaseSSHSession.
			session = SSHSessionFactory.getInstance().createSessionWithMap(
					unit.getAddress(), unit.getControllerMap());
			sessMgmt = session.execute("sess_mngt", TIMEOUT);
			// In this firmware the w_cas output is the only source of client IPs. It is mapped by
			// pid below.
			w = session.execute("sudo /bin/w_cas", TIMEOUT);
		} catch (TimeoutException ex) {
			log.log(Level.SEVERE, "request timed out running sess_mngt", ex);
			throw new ApplicationException("request timed out running sess_mngt", ex,
					"general.communication.errorMessage");
		} catch (CommunicationException ex) {
			log.log(Level.SEVERE, "authentication error", ex);
			throw new ApplicationException("authentication error", ex,
					"general.communication.errorMessage");
		} catch (IOException ex) {
			log.log(Level.SEVERE, "I/O error running w or sess_mngt command", ex);
			throw new ApplicationException("I/O error running w or sess_mngt", ex,
					"general.communication.errorMessage");
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
		
		// sessMgmt is assigned whenever the try block completes, because every catch throws, so it
		// is safe to read here after the session is closed. Only sess_mngt's exit code is checked,
		// not the exit code of w_cas.
		if (sessMgmt.getCode() != 0) {
			log.log(Level.SEVERE, "error executing sess_mngt - " +
					sessMgmt.getISO8859_1OutString() + " - " +
					sessMgmt.getISO8859_1ErrString());
			throw new ApplicationException("error executing sess_mngt");
		}
		
		String data = sessMgmt.getISO8859_1OutString();
		SessMngtParser parser = new SessMngtParser(sessMgmt.getISO8859_1OutString());
		final List list = new LinkedList();

		Map pidToIpMap = createPidToIpMap(w.getISO8859_1OutString());
		
		parser.processLines(new TableParser.LineProcessor() {
			public void processLine(String[] columns) {
				SessionUCTO s = new SessionUCTO();
				s.setUser(columns[0]);
				s.setDevice(columns[1]);
				// The port is the text after "ttyS", so "ttyS5" gives "5". Without "ttyS", indexOf
				// returns -1 and substring(3) keeps everything from the fourth character.
				s.setPort(s.getDevice().substring(s.getDevice().indexOf("ttyS") + 4));
				String duration = columns[2];
				s.setDuration(formatDuration(duration));
				s.setDurationinMillSecond(getDurationInMillSecond(duration));
				// The start time is estimated as now minus the parsed duration. A duration that
				// parses to 0 makes the start time the parse moment.
				s.setSessionStartTime(System.currentTimeMillis() - s.getDurationinMillSecond());
				s.setSessionType(columns[3]);
				s.setPid(Integer.parseInt(columns[4]));
				// The IP stays null when w_cas reported no line for this pid.
				s.setIp((String) pidToIpMap.get(String.valueOf(s.getPid())));
				list.add(s);
			}
		});
		
    	return list;
    }
    
    private List getActiveSessions_new(AcsUnitUCTO unit)
		throws ApplicationException {

    	SSHSession session = null;
    	ExecResponse sessMgmt;
		try {
			session = SSHSessionFactory.getInstance().createSessionWithMap(
					unit.getAddress(), unit.getControllerMap());
			sessMgmt = session.execute("sudo /bin/sess_mngt", TIMEOUT);
		} catch (TimeoutException ex) {
			log.log(Level.SEVERE, "request timed out running sess_mngt", ex);
			throw new ApplicationException("request timed out running sess_mngt", ex,
					"general.communication.errorMessage");
		} catch (CommunicationException ex) {
			log.log(Level.SEVERE, "authentication error", ex);
			throw new ApplicationException("authentication error", ex,
					"general.communication.errorMessage");
		} catch (IOException ex) {
			log.log(Level.SEVERE, "I/O error running w or sess_mngt command", ex);
			throw new ApplicationException("I/O error running w or sess_mngt", ex,
					"general.communication.errorMessage");
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
		
		if (sessMgmt.getCode() != 0) {
			log.log(Level.SEVERE, "error executing sess_mngt - " +
					sessMgmt.getISO8859_1OutString() + " - " +
					sessMgmt.getISO8859_1ErrString());
			throw new ApplicationException("error executing sess_mngt");
		}
		
		SessMngtParser parser = new SessMngtParser(sessMgmt.getISO8859_1OutString());
		final List list = new LinkedList();
		
		// Newer output columns are user, device, client address, duration, session type, mode and
		// pid. The client column is the extra field that makes the w_cas lookup unnecessary.
		parser.processLines(new TableParser.LineProcessor() {
			public void processLine(String[] columns) {
				SessionUCTO s = new SessionUCTO();
				s.setUser(columns[0]);
				s.setDevice(columns[1]);
				s.setPort(s.getDevice().substring(s.getDevice().indexOf("ttyS") + 4));
				if (columns[2].length() > 0) {
					// parseIpAddress throws IllegalArgumentException for a non-empty value without
					// a colon, and that exception leaves processLine.
					s.setIp(parseIpAddress(columns[2]));
				} else {
					s.setIp(null);
				}
				String duration = columns[3];
				s.setDuration(formatDuration(duration));
				s.setDurationinMillSecond(getDurationInMillSecond(duration));
				s.setSessionStartTime(System.currentTimeMillis() - s.getDurationinMillSecond());
				s.setSessionType(columns[4]);
				String mode = columns[5];
				s.setPid(Integer.parseInt(columns[6]));
				list.add(s);
			}
		});
		
    	return list;
    }

    
    private Map createPidToIpMap(String commandResult) {
    	Map pidToIpMap = new HashMap();
    	String line = null;
    	
    	try {
    		boolean casUserLineFound = false;
	    	BufferedReader in = new BufferedReader(new StringReader(commandResult));
	    	while ((line=in.readLine()) != null) {
	    		if (line.startsWith("CAS users")) {
	    			casUserLineFound = true;
	    			// if we found the cas users line, then we want to skip next line 
		    		// (the line that contains 'User TTY FROM LOGIN@ IDLE JCPU PCPU WHAT')
	    			in.readLine();
	    		} else {
	    			if (casUserLineFound) {
	    				// The limit of 5 keeps the rest of the line in field 4, so spaces in the
	    				// command part do not shift the pid. Lines with fewer fields are ignored.
	    				String[] splitLine = line.split("\\s++", 5);
	    				if (splitLine.length >= 5) {
							try {
			    				String ip = splitLine[2].substring(0, splitLine[2].indexOf(":")); // get the IP
			    				String processid = splitLine[4].substring(0, splitLine[4].indexOf("/"));
			    				pidToIpMap.put(processid, ip);
							} catch (Exception e) {
								// A field without ':' or '/' makes substring throw. That line is
								// logged and skipped, and the rest of the output is still parsed.
								log.log(Level.SEVERE, "parsing w command failed for line ="+line);
							}
	    				}
	    			}
	    		}
	    	}
    	}  catch (IOException ex) {
    		log.log(Level.SEVERE, "I/O error reading w command result", ex);		
    	}
    	
    	return pidToIpMap;
	}

    
    /**
     * Method used to compute the duration in milliseconds
     * 
     * @param duration
     * @return duration in millisecond present in the input string
     */

	private long getDurationInMillSecond(String duration) 
	{
		long durationInMillsec = 0L;
		// Returns 0 for null, empty input, input containing '-', or input with no colon.
		if(duration==null || duration.length()==0 || duration.indexOf("-")>=0 || duration.indexOf(":")<0)
			return durationInMillsec;
		// The input is read as h:m[:s]. For example, "2:05" gives 2*3600000 + 5*60000 = 7500000,
		// and "1:02:03" gives 3600000 + 120000 + 3000 = 3723000. Non-numeric hour or minute parts
		// count as 0, but the seconds part is parsed unchecked and throws NumberFormatException if
		// it is not a number.
		String hourMinPart[] = duration.split(":", 3);
		if(hourMinPart.length>=2)
		{
			int hours = (hourMinPart[0]==null || hourMinPart[0].length()==0 || !hourMinPart[0].matches("\\d++")) ? 0 : Integer.parseInt(hourMinPart[0]);
			int minutes = (hourMinPart[1]==null || hourMinPart[1].length()==0 || !hourMinPart[1].matches("\\d++")) ? 0 : Integer.parseInt(hourMinPart[1]);
			if(hours>0)
				durationInMillsec = durationInMillsec + (hours * 60L * 60 * 1000);
			if(minutes>0)
				durationInMillsec += (minutes * 60 * 1000);
			if(hourMinPart.length == 3)
				durationInMillsec += (Integer.parseInt(hourMinPart[2]) * 1000);
			log.info("\n ==>duration="+duration+"\n===>Duration in millsec ="+durationInMillsec);
			return durationInMillsec;
		}
		return durationInMillsec;
		
	}

    
    /**
     * Method used to format the duration
     * 
     * @param duration
     * @return formatted duration string
     */
    private String formatDuration(String duration) {
    	// Only exact "digits:digits" input is reformatted. Anything else, including values that
    	// already have seconds, is returned unchanged.
    	if (duration == null || !duration.matches("\\d++\\:\\d++"))
    		return duration;
    	
    	String[] split = duration.split(":");
    	
    	if (split.length != 2) {
    		return duration;
    	}
    	
    	// Each part is padded to at least two digits and ":00" seconds are appended. For example,
    	// "3:7" becomes "03:07:00", and "12:45" becomes "12:45:00".
    	StringBuffer buffer = new StringBuffer();
    	
    	if (split[0].length() > 1) {
    		buffer.append(split[0]);
    	} else {
    		buffer.append("0");
    		buffer.append(split[0]);
    	}
    	
    	buffer.append(":");
    	
    	if (split[1].length() > 1) {
    		buffer.append(split[1]);
    	} else {
    		buffer.append("0");
    		buffer.append(split[1]);
    	}
    	
    	buffer.append(":00");
    	
    	return buffer.toString();	
	}
    
    /**
     * Parse the IP (or host name) that comes from ExecCommand.
     * The string will have hostname (or IP) and a port.  The port
     * is going to be discarded if present.  The hostname is going to be
     * returned.
     * @param from the string to parse
     * @return the hostname parsed
     */
    private String parseIpAddress(String from) {
        int i = from.lastIndexOf(":");
        if (i >= 0) {
            return from.substring(0, i);
        } else {
            throw new IllegalArgumentException("the string has to have a colon");
        }
    }
    
    /**
     * Returns only user, device and port for each session. It borrows a session through
     * getSSHSession and hands it back in finally, with a 60-second timeout. A non-zero exit code
     * throws inside the try, so the session is still released. Empty output gives an empty list.
     */
    public List getSessionsInUse(AcsUnitUCTO unit) throws ApplicationException {
        SSHSession session = null;
        String data = null;
        try {
            session = getSSHSession(unit);
            ExecResponse r = session.execute("sess_mngt", 60000);
            if (r.getCode() != 0) {
            	log.log(Level.SEVERE, "error executing sess_mngt - " +
            			r.getISO8859_1OutString() + " - " +
            			r.getISO8859_1ErrString());
                throw new ApplicationException("error executing sess_mngt");
            }
            data = r.getISO8859_1OutString();
        } catch (TimeoutException ex) {
			log.log(Level.SEVERE, "request timed out running sess_mngt", ex);
			throw new ApplicationException("request timed out running sess_mngt", ex,
					"general.communication.errorMessage");
		} catch (IOException ex) {
			log.log(Level.SEVERE, "I/O error running w or sess_mngt command", ex);
			throw new ApplicationException("I/O error running w or sess_mngt", ex,
					"general.communication.errorMessage");
		} finally {
            releaseSSHSession(session);
        }
        
        final List list = new LinkedList();
        if (data != null && data.length() > 0)
        {
    		SessMngtParser parser = new SessMngtParser(data);
    		parser.processLines(new TableParser.LineProcessor() {
    			public void processLine(String[] columns) {
    				SessionUCTO s = new SessionUCTO();
    				s.setUser(columns[0]);
    				s.setDevice(columns[1]);
    				s.setPort(s.getDevice().substring(s.getDevice().indexOf("ttyS") + 4));
    				list.add(s);
    			}
    		});
        }
        
        return list;
    }
}
