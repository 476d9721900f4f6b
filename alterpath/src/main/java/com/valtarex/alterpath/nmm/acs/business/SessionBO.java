/*
 * Lists and ends sessions on an ACS unit through a shared SessionDAO, and filters or indexes that
 * session list by serial port. The port filters first fetch the full session list from the DAO,
 * then keep the sessions whose device or port string matches the requested ports. The DAO
 * reference is static and is filled in when the singleton is built, and instance methods are
 * reachable only through getInstance.
 */
package com.valtarex.alterpath.nmm.acs.business;

import com.valtarex.alterpath.common.business.UnitBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.resource.SessionDAO;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.acs.to.session.SessionUCTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SessionBO extends UnitBO {

    private static SessionBO singleton = null;
    /**
     * Static and shared by all callers; assigned only in the private constructor.
     */
    private static SessionDAO dao = null;
    /**
     * Marker value stored against each busy device in getConnectionsInUse.
     */
    private static final String IN_USE = "inUse";
    
    public static SessionBO getInstance() throws ApplicationException {

        if ( singleton == null )
            singleton = new SessionBO();
        
        return singleton;
        
    }
    
    private SessionBO() throws ApplicationException {
        
        dao = SessionDAO.getInstance();
        
    }
    
    /**
     * Returns the text after the first "ttyS", so "/dev/ttyS12" gives "12" and "ttyS3" gives "3".
     * The result is not trimmed, and a device without "ttyS" raises ApplicationException.
     */
    public String getPort( String device )  throws ApplicationException {
    
        int i = device.indexOf("ttyS");

        if ( i != -1 ) 
            return device.substring( i + 4 );
        else 
            throw new ApplicationException("Dont know how to find port from device " + device );
    }

    public List getSessions(AcsUnitUCTO unit) throws ApplicationException
    {
        return dao.getSessions(unit);
    }
    
    public void killSession(SessionUCTO sess, AcsUnitUCTO acsUnit) throws ApplicationException
    {
        dao.killSession(sess, acsUnit);
    }
    
    public List getListSessionsForPort(AcsConnectionUCTO conn, AcsUnitUCTO acsUnit)
            throws ApplicationException
    {
        List allSessions = getSessions( acsUnit ); 
        List portSessions= new ArrayList();
        // Compares whole device strings ignoring case, so port 3 matches "ttyS3" or "TTYS3" but
        // not a device string with any other text around it.
        String deviceName = "ttyS" + conn.getAEndPort();
        
        for(ListIterator iter = allSessions.listIterator();  iter.hasNext();  ){
            SessionUCTO session = (SessionUCTO)iter.next();
            if (deviceName.equalsIgnoreCase(session.getDevice()))
            {
                portSessions.add(session);
            }
        }
        return portSessions;
    }

    public List getListSessionsForPort(List connections, AcsUnitUCTO acsUnit) 
        throws ApplicationException
    {
        List allSessions = getSessions( acsUnit ); 
        List portsSessions= new ArrayList();
        // Port numbers are kept as decimal strings so they compare directly with
        // session.getPort(); connections on ports 1 and 7 yield ["1", "7"].
        List physicalPorts = new ArrayList();
        ListIterator iter = connections.listIterator();
        
        while ( iter.hasNext() )
        {
            ConnectionUCTO conn = (ConnectionUCTO)iter.next();
            physicalPorts.add( String.valueOf(conn.getAEndPort()));
        }
       
        for(ListIterator iter1 = allSessions.listIterator();  iter1.hasNext();  ){
            SessionUCTO session = (SessionUCTO)iter1.next();
            // List.contains uses plain String equality, so a session port of "07" or " 7" does not
            // match "7".
            if (physicalPorts.contains(session.getPort()))
            {
                portsSessions.add(session);
            }
        }
        return portsSessions;    
    }

    public void killSessions(List sessions, AcsUnitUCTO unit) throws ApplicationException {
        
        SessionBO bo = SessionBO.getInstance();
        // Because dao is static, going through the singleton reaches the same DAO the other
        // methods use.
        bo.dao.killSessions( sessions, unit );
    
    }

    /**
     * Builds a map from each busy device to IN_USE. A null list yields an empty map, null entries
     * are skipped, and two sessions on the same device leave a single key.
     */
    public Map getConnectionsInUse( AcsUnitUCTO unit ) throws ApplicationException {
        
        List    sessions = dao.getSessionsInUse(unit);
        Map map = new HashMap();
        
        if ( sessions != null ) {
            for ( Iterator iter = sessions.iterator() ; iter.hasNext() ;) {
                SessionUCTO inUseSession = (SessionUCTO) iter.next();
                if ( inUseSession != null )
                    map.put( inUseSession.getDevice(), IN_USE );
            }
        }
        
        return map;
        
    }
    
}
