/*
 * Gives callers one shared entry point for session queries and kills on an ACS unit, passing the
 * work to the SessionBO singleton. The matching methods turn each session's device string into a
 * port with SessionBO.getPort and compare it with the port of the requested session. They write
 * the derived port back onto the matched session. A device string that getPort cannot parse raises
 * ApplicationException and stops the scan.
 */
package com.valtarex.alterpath.nmm.acs.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.acs.to.session.SessionUCTO;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SessionFacade {

    private static Logger logger = Logger.getLogger( Utils.getClassName() );

    private static SessionFacade singleton = null;
    
    
    /**
     * Lazily builds the single facade; the private constructor makes this the only way to obtain
     * one.
     */
    public static SessionFacade getInstance() {
        
        if ( singleton == null ) 
            singleton = new SessionFacade();
        
        return singleton;
    }
 
    private SessionFacade() {}
    
    /**
     * True exactly when getSession finds a session of the unit on the same port as sess.
     */
    public boolean isActive( SessionUCTO sess, AcsUnitUCTO unit ) throws ApplicationException {
        
        SessionUCTO unitSession = getSession( sess, unit );
        
        if( unitSession != null ) 
            return true;
        else
            return false;
    }
    
    /**
     * Scans a list the caller already holds instead of querying the unit; an empty list gives
     * false. On a match, the trimmed port is stored on that list element before returning, so
     * device "/dev/ttyS5" matches when sess.getPort() is "5".
     */
    public boolean isActive( SessionUCTO sess, List activeSessions ) throws ApplicationException {
     
        SessionBO bo = SessionBO.getInstance();
        
        SessionUCTO sessUcto = null;
        String sport = null;
        
        for ( Iterator i = activeSessions.iterator() ; i.hasNext() ; )  {
            sessUcto = (SessionUCTO) i.next();
            sport = bo.getPort( sessUcto.getDevice() ).trim();
        
            // sess.getPort() must be non-null, and it is compared untrimmed against the trimmed
            // port.
            if ( sess.getPort().equals( sport ) ) {
                sessUcto.setPort( sport );
                return true;
            }
        }
        
        return false;
    }
    
    public SessionUCTO getSession( SessionUCTO sess, AcsUnitUCTO unit) 
            throws ApplicationException {
        
        SessionBO bo = SessionBO.getInstance();
        List sessions = bo.getSessions( unit );
        
        SessionUCTO sessUcto = null;
        String sport = null;
        
        // Returns the first session whose port matches and ignores later sessions on the same
        // port; null means none matched.
        for ( Iterator i = sessions.iterator() ; i.hasNext() ; ) {
            sessUcto = (SessionUCTO) i.next();
            sport = bo.getPort( sessUcto.getDevice() ).trim();
            
            if ( sess.getPort().equals( sport ) ) {
                sessUcto.setPort( sport );
                return sessUcto;
            }
        }
        
        return null;
    }

    /**
     * Fills in the port of the given session from its own device, without trimming, and returns
     * that same object.
     */
    public SessionUCTO getSession( SessionUCTO sess ) throws ApplicationException {
        
        SessionBO bo = SessionBO.getInstance();
        
        sess.setPort( bo.getPort( sess.getDevice() ) );
        return sess;
    }

    public List getSessions(AcsUnitUCTO unit) throws ApplicationException
    {
        SessionBO bo = SessionBO.getInstance();
        return bo.getSessions( unit ); 
    }

    public void killSession(SessionUCTO sess, AcsUnitUCTO unit) 
            throws ApplicationException
    {
        SessionBO bo = SessionBO.getInstance();
        bo.killSession( sess, unit );
    }

    public void killSession(List sessions, AcsUnitUCTO unit) 
    throws ApplicationException
    {
        SessionBO bo = SessionBO.getInstance();
        bo.killSessions(sessions, unit);
    }

    public List getListSessionForConnection(AcsConnectionUCTO ucto, AcsUnitUCTO unit )
        throws ApplicationException
    {
        SessionBO bo = SessionBO.getInstance();
        return bo.getListSessionsForPort( ucto, unit );
    }

    public List getListSessionForConnection(List connections, AcsUnitUCTO unit )
    throws ApplicationException
	{
	    SessionBO bo = SessionBO.getInstance();
	    return bo.getListSessionsForPort(connections, unit);
	}

    
    /**
     * Map keys are the session device strings from SessionBO.getConnectionsInUse, and each value
     * is the "inUse" marker.
     */
    public Map getConnectionIDToInUse( AcsUnitUCTO unit ) throws ApplicationException {
    
        SessionBO bo = SessionBO.getInstance();
        return bo.getConnectionsInUse( unit );
        
    }
}
