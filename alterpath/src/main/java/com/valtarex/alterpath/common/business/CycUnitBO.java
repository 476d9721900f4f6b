/*
 * Reads and changes the settings of one managed unit. Most methods pass a UnitUCTO straight to one
 * shared BaseDAO, and a few wrap any DAO failure in a BusinessException. The config-file methods
 * follow one pattern: ConfigFileManager parses a remote file into a UnitUCTO and returns the
 * parsed content map, the code edits the filled-in transfer objects, and
 * mergePushAndReloadConfiguration writes them back with that same map. Enrollment opens an SSH
 * session only to learn its local address, releases the session, activates services, then adds
 * that address to the authentication servers, the log pipe settings and the SNMP trap
 * destinations. De-enrollment removes the address again.
 */
package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.configfile.ConfigFileManager;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.exception.NetworkLostException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.to.AuthenticationServerUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.DaemonServiceTO;
import com.valtarex.alterpath.common.to.base.authentication.RadiusAuthServerTO;
import com.valtarex.alterpath.common.to.base.dls.DLSCommunicationTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.common.utils.IPAddressValidation;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * class for implementing unit common business objects. Its a singleton
 */
public class CycUnitBO extends UnitBO
{
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * One DAO instance is shared by every method of the singleton; each call passes the unit it
     * acts on.
     */
    private static BaseDAO baseDao = new BaseDAO();

    /**
     * Created when the class loads, after baseDao, so the DAO already exists when the instance is
     * built; the private constructor leaves this as the only instance.
     */
    private static CycUnitBO bo = new CycUnitBO();

    private CycUnitBO()
    {
    }

    public SNMPTO getSNMPCommunities(UnitUCTO unit)
        throws ApplicationException
    {
        return baseDao.getSNMPInfo(unit);
    }

    public SNMPTO getSystemInfoAndManagers(UnitUCTO unit)
        throws ApplicationException
    {
        return baseDao.getSystemInfoAndManagers(unit);
    }

    public String getSystemDescription(UnitUCTO unit)
        throws ApplicationException
    {
        // Two steps: the board information is read from the unit first, and the description is
        // then derived from that string by the DAO.
        String boardInfo = baseDao.getBoardInfo(unit);
        return baseDao.getSystemDescription(boardInfo);
    }

    public DaemonServiceTO getDaemonService(UnitUCTO unit)
        throws ApplicationException
    {
        return baseDao.getDaemonService(unit);
    }

    public AuthenticationTypeTO getAuthenticationType(UnitUCTO unit)
        throws ApplicationException
    {
        return baseDao.getAuthenticationType(unit);
    }

    public SNMPTO getDestinations(UnitUCTO unit)
        throws ApplicationException
    {
        return baseDao.getDestinations(unit);
    }

    /**
     * Reads the same data as getDestinations, but any exception from the DAO, including an
     * ApplicationException, is rethrown wrapped in a BusinessException.
     */
    public SNMPTO getSNMPInfo(UnitUCTO unit)
        throws ApplicationException
    {
        SNMPTO sinfo = null;
        try {
            sinfo = baseDao.getDestinations(unit);
        } catch (Exception e)
        {
            throw new BusinessException(e);
        }
        return sinfo;
    }

    public UnitUCTO getNetworkInfo(UnitUCTO unit)
        throws ApplicationException
    {
        return baseDao.getNetworkInfo(unit);
    }

    /**
     * NetworkLostException from the DAO reaches the caller unchanged; the same holds for the IPv6
     * and DNS variants below.
     */
    public void updateNetworkInfo(UnitUCTO unit, UnitUCTO newUnit)
        throws ApplicationException, NetworkLostException
    {
        baseDao.updateNetworkInfo(unit, newUnit);
    }

    public void updateNetworkInfo6(UnitUCTO unit, UnitUCTO newUnit)
            throws ApplicationException, NetworkLostException
    {
        baseDao.updateNetworkInfo6(unit, newUnit);
    }
    
    public void updateDNSInfo(UnitUCTO unit, UnitUCTO newUnit)
            throws ApplicationException, NetworkLostException
    {
        baseDao.updateDNSInfo(unit, newUnit);
    }
    
     
    
    public void saveSNMPManagers(UnitUCTO unit)
        throws ApplicationException
    {
        baseDao.saveSNMPManagers(unit);
    }

    public void saveSNMPCommunities(UnitUCTO unit)
        throws ApplicationException
    {
        baseDao.saveSNMPCommunities(unit);
    }

    public void saveDestinations(UnitUCTO unit)
        throws ApplicationException
    {
        baseDao.saveDestinations(unit);
    }

    public void saveSNMPSystem(UnitUCTO unit)
        throws ApplicationException
    {
        baseDao.saveSNMPSystem(unit);
    }

    public void saveDaemonService(UnitUCTO unit)
        throws ApplicationException
    {
        baseDao.saveDaemonService(unit);
    }
    
    public static CycUnitBO getInstance()
    {
        return bo;
    }

    /**
     * The result arrives in the passed unit, which getConfigFile fills; the parsed map it returns
     * is discarded here.
     */
    public void getEventList(UnitUCTO unit) throws ApplicationException
    {
        ConfigFileManager cmgr = ConfigFileManager.getInstance();
        cmgr.getConfigFile("/etc/event_notif.conf", unit);
    }
    
    public void saveEventList(UnitUCTO unit) throws ApplicationException
    {
        ConfigFileManager cmgr = ConfigFileManager.getInstance();
        // The file is read into a separate unit that only carries the address, so the read does
        // not overwrite the event list the caller submitted in unit.
        UnitUCTO tempUnit = new UnitUCTO();
        tempUnit.setAddress(unit.getAddress());
        Map parsedContent = cmgr.getConfigFile("/etc/event_notif.conf", tempUnit);
      
        //overwrite entries of eventNotif read from the original file with the events being saved on the file
        // keep the entries those were not changed intact 
        List dataFromForm = unit.getEventList();
        List dataFromFile = tempUnit.getEventList();
        // Each non-null form entry replaces the equal entry read from the file, matched through
        // equals by indexOf. Form entries with no match in the file are dropped. File entries the
        // form leaves out stay as read. E.g. file [a, b, c] and form [b2], where b2 equals b,
        // gives [a, b2, c].
        ListIterator iter = dataFromForm.listIterator();
        while(iter.hasNext())
        {
            Object to = iter.next();
            if (to != null)
            {
                int index = dataFromFile.indexOf(to);
                if (index > -1)
                {
                    dataFromFile.set(index, to);
                } 
            }
        }
        // tempUnit is pushed, not the caller's unit, together with the map parsed from the same
        // read.
        cmgr.mergePushAndReloadConfiguration(tempUnit, "/etc/event_notif.conf", parsedContent);
    }
    
    // DLS functions
    
    public void getDLSConfiguration(UnitUCTO unit) throws ApplicationException
    {
        // Fills the unit's DLS settings from the log pipe file; de-enrollment relies on this to
        // learn the syslog server currently configured.
        ConfigFileManager cmgr = ConfigFileManager.getInstance();
        cmgr.getConfigFile("/etc/logpipe/logpipe.conf", unit);
        
    }
    
    /**
     * Uses the same separate-unit read as saveEventList, so the device's current file content is
     * the base for the merge.
     */
    public void saveDLSConfigucation(UnitUCTO unit) throws ApplicationException
    {
    	ConfigFileManager cmgr = ConfigFileManager.getInstance();
	    UnitUCTO tempUnit = new UnitUCTO();
	    tempUnit.setAddress(unit.getAddress());
	    Map parsedContent = cmgr.getConfigFile("/etc/logpipe/logpipe.conf", tempUnit);
	    // the port read from the file is saved back on the file
	    DLSCommunicationTO filedata = tempUnit.getDlsCommConfiguration();
        DLSCommunicationTO datafromWeb = unit.getDlsCommConfiguration();
        // The local port read from the device overwrites the submitted one, so this value cannot
        // be changed through this method; the caller's DLS object is modified as a side effect.
        datafromWeb.setUnitLocalPort(filedata.getUnitLocalPort());
        // Only the DLS settings come from the caller: tempUnit receives the caller's object,
        // already patched with the file's port.
        tempUnit.setDlsCommConfiguration(unit.getDlsCommConfiguration());
	    cmgr.mergePushAndReloadConfiguration(tempUnit, "/etc/logpipe/logpipe.conf", parsedContent);
        
    }
    
    /**
     * Any exception from the DAO is rethrown wrapped in a BusinessException;
     * saveAuthenticationServers below does the same.
     */
    public List<AuthenticationServerUCTO> getAuthenticationServers(UnitUCTO unit)
        throws ApplicationException
    {
        List l = null;
        try
        {
            l = baseDao.getAuthenticationServers(unit);
        } catch (Exception e)
        {
            throw new BusinessException(e);
        }
        return l;
    }

    public void saveAuthenticationServers(UnitUCTO unit,List<AuthenticationServerUCTO> authenticationServerUctos)
        throws ApplicationException
    {
        try
        {
            baseDao.saveAuthenticationServers(unit,authenticationServerUctos);
        }
        catch (Exception e)
        {
            throw new BusinessException(e);
        }
        
    }

    
    
    /**
     * The SSH phase must find a local address before anything on the device is changed; if none is
     * found, an ApplicationException is thrown and no service is activated and no file is pushed.
     * The two ports are written only into the log pipe settings.
     */
    public void pushEnrollmentConfiguration(int sshdPort, int syslogserverPort, UnitUCTO unit) throws ApplicationException {
    	logger.log(Level.INFO,"pushEnrollmentConfiguration method called");
       //get the dsviewserver's ip from the session
        String dsviewServerIP = null;
        SSHSession session = null;
        try{
        	// The session serves only the file check below and the lookup of the local address.
        	session = baseDao.getSSHSession(unit);
        	
        	try
            {
        		//check if the file exists
                ExecResponse response = session.execute("ls /etc/security.opts",2000L);
                // An exit code of 1 is taken to mean the file is missing, and the saved copy is
                // restored; any other code leaves the file as it is.
                if (response.getCode() == 1)
                {
                	//file is missing, restore it from the saved copy
                	response = session.execute("sudo cp -f /etc/security.opts.save /etc/security.opts",2000L);
                	if (response.getCode() != 0)
                	{
                		logger.log(Level.SEVERE, "error restoring /etc/security.opts file, code " + response.getCode());
                	}
                	
                }
                
            }
            catch (Exception ex)
            {
                // Errors from the check or the restore are only logged, so enrollment carries on.
                logger.log(Level.SEVERE, "error generating /etc/security.opts file", ex);
            }
            
        	// The local end of the SSH connection is this server's address on its link to the
        	// unit, and that address is what gets registered on the device below.
        	InetAddress dsviewServerlocalIP = session.getLocalAddress();
        	if (dsviewServerlocalIP != null) {
        		dsviewServerIP = dsviewServerlocalIP.getHostAddress();
        	}
        	if (dsviewServerIP == null) {
        		throw new ApplicationException("unable to figure out dsview server ip address");
        	}
        }
        catch (ApplicationException e) {throw e;}
        finally
        {
            // The session is released on every path, including when the address lookup throws.
            baseDao.releaseSSHSession(session);
        }
        
        // activate configuration on remote server
        baseDao.activateLogpipeConfiguration(unit);
        // Services are switched on before the files are edited; telnet is enabled with the alert
        // flag set to true.
        baseDao.activateEventGenConfiguration(unit);
        baseDao.enableTelnetWithAlertEnabled(unit,true);
        ConfigFileManager cmgr = ConfigFileManager.getInstance();
        //handle adsap file
        Map parsedContent = cmgr.getConfigFile("/etc/adsap2.conf",unit);
        // add this dsviewserver as authentication server in the authentication servers list
        List<AuthenticationServerUCTO> authservers = unit.getAuthenticationServers();
        // Built up front, but added only when no listed server already has the same address.
        AuthenticationServerUCTO ucto = new AuthenticationServerUCTO();
        ucto.setAddress(dsviewServerIP);
        
        // A limit of four entries. With four or more servers already listed, the authentication
        // file is neither changed nor pushed; the same limit caps the trap destinations below.
        int max_number_of_ips = 4;
        // write the file only if slot is availble, otherwise dont configure the device
        if (authservers.size() < max_number_of_ips){
        	// check if the server is already included but with a different ipaddress definition
        	Iterator<AuthenticationServerUCTO> iter = authservers.iterator();
        	// Addresses are compared through the getAddress value of IPAddressValidation on both
        	// sides, not as raw strings; the loop scans the whole list even after a match.
        	boolean add = true;
        	while (iter.hasNext()){
        		AuthenticationServerUCTO server = iter.next();
        		IPAddressValidation serverIPAddress = new IPAddressValidation(server.getAddress());
        		IPAddressValidation dsviewIPAddress = new IPAddressValidation(dsviewServerIP);
        		if (serverIPAddress.getAddress().equals(dsviewIPAddress.getAddress())) {
        			add = false;
        		}
        	}
        	if (add){
        		authservers.add(ucto);
        	}
        	// The file is pushed whenever the list had a free slot, even if this server was
        	// already present and nothing was added.
        	cmgr.mergePushAndReloadConfiguration(unit, "/etc/adsap2.conf",parsedContent);
        }
        // handle logpipe file
        parsedContent = cmgr.getConfigFile("/etc/logpipe/logpipe.conf",unit);
        // Read after getConfigFile has filled the unit, so this holds the device's current log
        // pipe settings, which are edited in place.
        DLSCommunicationTO dataFromFile = unit.getDlsCommConfiguration();
        // change the max pipe count, the syslog server address and the remote server ports
        
        dataFromFile.setMaximumPipeCount(unit.getMaxPort());
        // The syslog server becomes this server's address, and the two remote ports come from the
        // method arguments.
        dataFromFile.setSyslogServerIP(dsviewServerIP);
        
        dataFromFile.setRemoteServerSSHDport(sshdPort);
		dataFromFile.setRemoteServerSyslogPort(syslogserverPort);
		
        // Unlike the other two files, the log pipe file is always pushed during enrollment.
        cmgr.mergePushAndReloadConfiguration(unit, "/etc/logpipe/logpipe.conf",parsedContent);
        // handle event_notif file
        parsedContent = cmgr.getConfigFile("/etc/event_notif.conf",unit);
        SNMPTO snmp = unit.getSnmp();
        List destinations = snmp.getTrapDestination();
        // The file is pushed only when addSNMPDestination reports that the address was not already
        // in the list.
        if (addSNMPDestination(destinations, dsviewServerIP, max_number_of_ips))
        {
            cmgr.mergePushAndReloadConfiguration(unit, "/etc/event_notif.conf",parsedContent);
        }
    }

    
    /**
     * Finds the address the same way as enrollment, then undoes each setting only where it still
     * points at this server.
     */
    public void pushDeEnrollmentConfiguration(UnitUCTO unit) throws ApplicationException {
        //get the dsviewserver's ip from the session
         String dsviewServerIP = null;
         SSHSession session = null;
         try{
         	session = baseDao.getSSHSession(unit);
         	
        	InetAddress dsviewServerlocalIP = session.getLocalAddress();
        	if (dsviewServerlocalIP != null) {
        		dsviewServerIP = dsviewServerlocalIP.getHostAddress();
        	}
        	if (dsviewServerIP == null) {
        		throw new ApplicationException("unable to figure out dsview server ip address during de-Enrollment of Unit ip " + unit.getAddress());
        	}
         }
         catch (ApplicationException e) {
        	 throw e;
         }
         finally
         {
             baseDao.releaseSSHSession(session);
         }
         
         // de-activate configuration on remote server
         getDLSConfiguration(unit);
         // Log pipe and event generation are switched off only when the device's syslog server is
         // this server, so a unit already pointed elsewhere keeps its services running.
         if (unit.getDlsCommConfiguration() != null && IPAddressUsable.equals(dsviewServerIP,unit.getDlsCommConfiguration().getSyslogServerIP())){
        	 baseDao.deactivateLogpipeConfiguration(unit); 
        	 baseDao.deactivateEventGenConfiguration(unit);
         }
         ConfigFileManager cmgr = ConfigFileManager.getInstance();
         // no need to handle logpipe file as the contents will be unchanged.
         // handle adsap file
         Map parsedContent = cmgr.getConfigFile("/etc/adsap2.conf",unit);
         // remove this dsviewserver from the authentication servers list
         List<AuthenticationServerUCTO> authservers = unit.getAuthenticationServers();
         // Removal matches through AuthenticationServerUCTO.equals via indexOf, not through the
         // IPAddressValidation comparison used when adding.
         AuthenticationServerUCTO ucto = new AuthenticationServerUCTO();
         ucto.setAddress(dsviewServerIP);
         int indexOfDsViewServer = -1;
         if ((indexOfDsViewServer = authservers.indexOf(ucto)) >= 0){
        	authservers.remove(indexOfDsViewServer);
         	// just in case if the server has been added twice from the webpage
        	indexOfDsViewServer = authservers.indexOf(ucto);
        	// Removes every further copy. The file is pushed only when at least one entry was
        	// removed.
        	while (indexOfDsViewServer != -1)
        	{
        		authservers.remove(indexOfDsViewServer);
                indexOfDsViewServer = authservers.indexOf(ucto);	
        	}
            cmgr.mergePushAndReloadConfiguration(unit, "/etc/adsap2.conf",parsedContent);
         }
         // remove the snmp destination in the event_notif.conf file
         parsedContent = cmgr.getConfigFile("/etc/event_notif.conf",unit);
         SNMPTO snmp = unit.getSnmp();
         List destinations = snmp.getTrapDestination();
         // Trap destinations are matched as plain strings against the address.
         if ((indexOfDsViewServer = destinations.indexOf(dsviewServerIP)) >= 0)
         {
             // The last entry is removed, but an entry in the middle is set to blank so that later
             // entries keep their positions, and addSNMPDestination can reuse the blank. E.g. [x,
             // me, y] becomes [x, "", y], while [x, me] becomes [x].
             if(indexOfDsViewServer+1 == destinations.size())
             {
                 destinations.remove(indexOfDsViewServer);
             }
             else
             {
                 destinations.set(indexOfDsViewServer, "");
             }
             parsedContent.put("localAddress", ""); //writing "" to local address will remove the entry
             cmgr.mergePushAndReloadConfiguration(unit, "/etc/event_notif.conf",parsedContent);
         }
     
    }
    public void runSaveconf(UnitUCTO unit) throws ApplicationException
    {
        baseDao.runSaveconf(unit);
    }
    /**
     * Sets the flag that isSaveToFlashRequired reports; both are handled by the DAO.
     */
    public void setSaveToFlashRequired(UnitUCTO unit) throws ApplicationException
    {
        baseDao.setSaveToFlashRequired(unit);
    }
    
    public boolean isSaveToFlashRequired(UnitUCTO unit) throws ApplicationException
    {
        return baseDao.isSaveToFlashRequired(unit);
    }
    
    public DiscoveryInfoTO getInitialDiscoveryinfo(UnitUCTO unit)
        throws ApplicationException
    {
        return baseDao.getInitialDiscoveryinfo(unit);
    }
    
    //private methods
    private boolean addSNMPDestination(List destinatination, String dsviewIp, int maxAvailableSlots)
    {
        // Returns true when the address was not in the list and false when it was found; the list
        // is edited in place.
        int emptySlot = -1;
        boolean  isIncludedinList = false;
        ListIterator iter = destinatination.listIterator();
        while (!isIncludedinList && iter.hasNext())
        {
            String destinationIP = (String)iter.next();
            // Only the first blank entry is recorded. The blank test runs before the address test,
            // and the scan stops as soon as the address is found.
            if (emptySlot < 0 && destinationIP.length() == 0)
            {
                //next index-1 is the actual position of empty slot
                emptySlot = iter.nextIndex()-1;
            }
            else if (dsviewIp.equals(destinationIP))
            {
                isIncludedinList = true;
            }
        }
        if (!isIncludedinList)
        {
            // A blank slot is reused first; otherwise the address is appended only while the list
            // is below the limit. E.g. with a limit of 4, [a, "", b] and c gives [a, c, b], and
            // [a, b] gives [a, b, c].
            if (emptySlot > -1 && emptySlot < destinatination.size())
            {
                destinatination.set(emptySlot, dsviewIp);
            }
            else if (destinatination.size() < maxAvailableSlots)
            {
                destinatination.add(dsviewIp);
            }
            return true;
        }
        return false;
    }

    /**
     * The NFS destination string is passed to the DAO as given; getNFSConfiguration reads it back.
     */
    public void saveNFSConfiguration(UnitUCTO unit, String nfsDestination) throws ApplicationException
    {
         baseDao.saveNFSConfiguration(unit,nfsDestination);
    }

    public String getNFSConfiguration(UnitUCTO unit) throws ApplicationException
    {
        return baseDao.getNFSConfiguration(unit);
    }

	public RadiusAuthServerTO getRadiusAuthServerConfiguration(UnitUCTO unit)
			throws ApplicationException {
		return baseDao.getRadiusAuthServerConfiguration(unit);
	}

	/**
	 * The RADIUS settings object is passed to the DAO unchanged; getRadiusAuthServerConfiguration
	 * above reads them.
	 */
	public void setRadiusAuthServerConfiguration(UnitUCTO unit, RadiusAuthServerTO radiusAuthServer)
			throws ApplicationException 
	{
		baseDao.setRadiusAuthServerConfiguration(unit, radiusAuthServer);
		
	}
    
}
