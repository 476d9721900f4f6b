/*
 * Gives callers one shared entry point for unit operations. Nearly every method forwards its
 * arguments unchanged to the CycUnitBO singleton and returns its result, adding no logic of its
 * own. The one exception is getUnitInformation, which always throws an unchecked
 * UnSupportedRuntimeException. Both this facade and the business object it uses are created when
 * the class loads.
 */
package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.NetworkLostException;
import com.valtarex.alterpath.common.exception.UnSupportedRuntimeException;
import com.valtarex.alterpath.common.to.AuthenticationServerUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.DaemonServiceTO;
import com.valtarex.alterpath.common.to.base.authentication.RadiusAuthServerTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;

import java.util.List;

public class CycUnitFacade implements UnitFacade
{

    /**
     * Eagerly created singleton returned by getInstance; the class declares no constructor, so a
     * public default one also exists.
     */
    private static CycUnitFacade facade = new CycUnitFacade();

    /**
     * Taken once at class load from CycUnitBO.getInstance, so every facade call reaches the same
     * business object.
     */
    private static CycUnitBO bo = CycUnitBO.getInstance();

    public static CycUnitFacade getInstance()
    {
        return facade;
    }

    @Override
    public UnitUCTO getUnitInformation(UnitUCTO unit)
        throws ApplicationException
    {
        // Thrown on every call, whatever the unit; the message is the class name followed directly
        // by the text.
        throw new UnSupportedRuntimeException(getClass().getName()
            + "does not support getUnitInformation(UnitUCTO) ");
    }
    
    /**
     * Errors here arrive wrapped in a BusinessException by the business object, whereas
     * getDestinations passes DAO errors through as they are.
     */
    public SNMPTO getSNMPInfo(UnitUCTO unit) throws ApplicationException
    {
        return bo.getSNMPInfo(unit);
    }

    public SNMPTO getSNMPCommunities(UnitUCTO unit) throws ApplicationException
    {
        return bo.getSNMPCommunities(unit);
    }

    public SNMPTO getSystemInfoAndManagers(UnitUCTO unit)
        throws ApplicationException
    {
        return bo.getSystemInfoAndManagers(unit);
    }

    public String getSystemDescription(UnitUCTO unit)
        throws ApplicationException
    {
        // The description is derived from the unit's board information in two DAO steps inside the
        // business object.
        return bo.getSystemDescription(unit);
    }

    public DaemonServiceTO getDaemonService(UnitUCTO unit)
        throws ApplicationException
    {
        return bo.getDaemonService(unit);
    }

    public AuthenticationTypeTO getAuthenticationType(UnitUCTO unit)
        throws ApplicationException
    {
        return bo.getAuthenticationType(unit);
    }

    public SNMPTO getDestinations(UnitUCTO unit) throws ApplicationException
    {
        return bo.getDestinations(unit);
    }

    public void saveSNMPManagers(UnitUCTO unit) throws ApplicationException
    {
        bo.saveSNMPManagers(unit);
    }

    public void saveSNMPSystem(UnitUCTO unit) throws ApplicationException
    {
        bo.saveSNMPSystem(unit);

    }

    public void saveDaemonService(UnitUCTO unit) throws ApplicationException
    {
        bo.saveDaemonService(unit);
    }

    public void saveSNMPCommunities(UnitUCTO unit) throws ApplicationException
    {
        bo.saveSNMPCommunities(unit);
    }

    public void saveDestinations(UnitUCTO unit) throws ApplicationException
    {
        bo.saveDestinations(unit);
    }

    /**
     * Returns nothing: the event list is written into the passed unit.
     */
    public void getEventList(UnitUCTO unit) throws ApplicationException
    {
        bo.getEventList(unit);
        
    }
    
    /**
     * The business object merges this unit's events into the entries read from the device, so
     * unmatched submitted entries are not saved.
     */
    public void saveEventList(UnitUCTO unit) throws ApplicationException
    {
        bo.saveEventList(unit);
    }
    
    public void getDLSConfiguration(UnitUCTO unit) throws ApplicationException
    {
        bo.getDLSConfiguration(unit);
    }
    
    /**
     * Forwards to saveDLSConfigucation, which keeps the local port read from the device instead of
     * the submitted one.
     */
    public void saveDLSConfiguration(UnitUCTO unit) throws ApplicationException
    {
        bo.saveDLSConfigucation(unit);
    }
    
    public UnitUCTO getNetworkInfo(UnitUCTO unit) throws ApplicationException
    {
        return bo.getNetworkInfo(unit);
    }

    public void updateNetworkInfo(UnitUCTO unit, UnitUCTO newUnit)
        throws ApplicationException, NetworkLostException
    {
        // NetworkLostException passes through from the DAO unchanged, as in the two update methods
        // below.
        bo.updateNetworkInfo(unit, newUnit);
    }

    public void updateNetworkInfo6(UnitUCTO unit, UnitUCTO newUnit)
        throws ApplicationException, NetworkLostException
    {
        bo.updateNetworkInfo6(unit, newUnit);
    }

    public void updateDNSInfo(UnitUCTO unit, UnitUCTO newUnit)
            throws ApplicationException, NetworkLostException
    {
        bo.updateDNSInfo(unit, newUnit);
    }
    
    public List<AuthenticationServerUCTO> getAuthenticationServers(
        UnitUCTO unit)
        throws ApplicationException
    {
        return bo.getAuthenticationServers(unit);
    }

    public void saveAuthenticationServers(UnitUCTO unit,
        List<AuthenticationServerUCTO> authenticationServerUctos)
        throws ApplicationException
    {
        bo.saveAuthenticationServers(unit,authenticationServerUctos);
    }
    
    /**
     * The argument order matches the business object's method; the device is changed only if the
     * SSH session yields a local address.
     */
    public void pushEnrollmenConfiguration(int sshdPort, int syslogserverPort, UnitUCTO unit)
        throws ApplicationException
    {
        bo.pushEnrollmentConfiguration(sshdPort, syslogserverPort, unit);
    }
    
    public void pushDeEnrollmentConfiguration(UnitUCTO unit)
        throws ApplicationException
    {
        // Removes this server's address from the device settings, but only where they still refer
        // to it.
        bo.pushDeEnrollmentConfiguration(unit);
    }
    
    public void runSaveconf(UnitUCTO unit) throws ApplicationException
    {
        bo.runSaveconf(unit);
    }
    public void setSaveToFlashRequired(UnitUCTO unit) throws ApplicationException
    {
        // Together with isSaveToFlashRequired, this forwards a flag that the DAO keeps.
        bo.setSaveToFlashRequired(unit);
    }
    
    public boolean isSaveToFlashRequired(UnitUCTO unit) throws ApplicationException
    {
        return bo.isSaveToFlashRequired(unit);
    }
    
    public DiscoveryInfoTO getInitialDiscoveryinfo(UnitUCTO unit)
        throws ApplicationException
    {
        return bo.getInitialDiscoveryinfo(unit);
    }


    public void saveNFSConfiguration(UnitUCTO unit, String nfsDestination) throws ApplicationException
    {
        // The destination string is forwarded as given.
        bo.saveNFSConfiguration(unit,nfsDestination);
    }

    public String getNFSConfiguration(UnitUCTO unit) throws ApplicationException
    {
        return bo.getNFSConfiguration(unit); 
    }

	public RadiusAuthServerTO getRadiusAuthServerConfiguration(UnitUCTO unit)
			throws ApplicationException {
		return bo.getRadiusAuthServerConfiguration(unit);
	}

	public void setRadiusAuthServerConfiguration(UnitUCTO unit,
			RadiusAuthServerTO radiusAuthServer) throws ApplicationException 
    {
		bo.setRadiusAuthServerConfiguration(unit, radiusAuthServer);
	}
}
