/*
 * Exposes ACS unit operations, such as unit and port information, status, firmware and flash
 * updates, reboot, configuration files, authentication and syslog settings, through one shared
 * facade object. Apart from the accessor, each method fetches the AcsBO instance on every call,
 * passes its arguments straight on and returns whatever the business object returns. Nothing is
 * kept here beyond the lazily created singleton, so the calls need no particular order.
 */
package com.valtarex.alterpath.nmm.acs.business;

import com.valtarex.alterpath.common.business.AbstractCycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsFacade extends AbstractCycUnitFacade
{

	/**
	 * Only firmwareUpgrade writes to this logger in this class.
	 */
	private static final Logger M_LOGGER = LoggerUtil.getLogger();
	/**
	 * Class name put into log text and exception messages so entries can be traced to this facade.
	 */
	private static String CNAME = "AcsFacade";
	
	/**
	 * Holds the single facade handed out by getInstanceAcs and stays null until the first call.
	 */
	private static AcsFacade singleton = null;
	
	/**
	 * Creates the facade on the first call and returns that same object on every later call.
	 */
	public static AcsFacade getInstanceAcs()
	{
		if ( singleton == null )
			singleton = new AcsFacade();
		
		return singleton;
	}
	
	public AcsUnitUCTO getUnitInformation( AcsUnitUCTO unit ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.getUnitInformation( unit );
	}
	
	public AcsUnitUCTO getStatus( AcsUnitUCTO unit ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.getStatus( unit );
	}
	
	public AcsUnitUCTO getSerialStatus( AcsUnitUCTO unit ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.getSerialStatus( unit );
	}
	
	/** Return port configuration file md5 sum */
	public String getPortConfigFileMd5( AcsUnitUCTO unit ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.getPortConfigFileMd5( unit );
	}

	/**
	 * The only method that converts errors. A BusinessException from AcsBO is wrapped in an
	 * ApplicationException that names the class and method and keeps the original as its cause.
	 * Other exceptions pass through unchanged.
	 */
	public void firmwareUpgrade( UnitUCTO unit ) throws ApplicationException
	{
        // Logged before the upgrade starts, so the entry appears even when the upgrade then fails.
        M_LOGGER.log(Level.INFO, "(" + CNAME + ".firmwareUpgrade): called.");
		AcsBO bo = AcsBO.getInstance();
		try {
			bo.firmwareUpgrade(unit);
		} catch (BusinessException be ) {
			throw new ApplicationException("( " + CNAME + ".firmwareUpgrade)", be);
		}
	}
	
	public AcsUnitUCTO reboot( AcsUnitUCTO unit ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.reboot(unit);
	}	

	public void saveUnitInformation(AcsUnitUCTO unit) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		bo.saveUnitInformation( unit );
	}
	
	@Override
	public void pushPullNames( UnitUCTO dsviewUnit, UnitUCTO unit, Map nameList, boolean push)
	throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		bo.pushPullNames( dsviewUnit, unit, nameList, push);
	}
	
	public VersionInfoUCTO getVersionInfo( AcsUnitUCTO unit )
	throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.getVersionInfo( unit );
	}
	
	public AcsUnitUCTO mergeAlerts( AcsUnitUCTO unit, AlertTO alerts ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.mergeAlerts(unit, alerts);
	}
	
	public void getPortsInformation( AcsUnitUCTO unit ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		bo.getPortsInformation(unit);
	}
	
	public void savePortsInformation( AcsUnitUCTO unit ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		bo.savePortsInformation(unit);		
	}
	
	public void flashUpdate( UnitUCTO unit ) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		bo.flashUpdate(unit);
	}
	
	/**
	 * Returns the File produced by AcsBO for the unit at ipAddress; userOnly and controllerMap are
	 * not inspected here.
	 */
	public File loadConfigurationFile(
        String ipAddress, 
        boolean userOnly, 
        Map controllerMap)
        throws ApplicationException
        {
	    AcsBO bo = AcsBO.getInstance();
	    return bo.loadConfigurationFile(ipAddress, userOnly, controllerMap); 
        }

	/**
	 * The stream goes to AcsBO as is; this method neither reads nor closes it, so closing it stays
	 * with the caller.
	 */
	public void storeConfigurationFile(
	        String ipAddress, 
	        Map controllerMap,
	        InputStream is, boolean userOnly)
	    throws ApplicationException
	    {
		AcsBO bo = AcsBO.getInstance();
		bo.storeConfigurationFile(ipAddress, controllerMap, is, userOnly);
	    }
	
	public AuthenticationTypeTO getAuthenticationType(AcsUnitUCTO unit)
			throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.getAuthenticationType(unit);		
	}

	public boolean isPortValid(AcsUnitUCTO unit, int port) throws ApplicationException
    {
        AcsBO bo = AcsBO.getInstance();
        return bo.isPortValid(unit, port);
    }
	
	public void saveAuthenticationType(AcsUnitUCTO unit)
			throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		bo.saveAuthenticationType(unit);
	}

	public DiscoveryInfoTO getDiscoveryinfo(AcsUnitUCTO unit)
            throws ApplicationException
    {
        AcsBO bo = AcsBO.getInstance();
        return bo.getDiscoveryinfo(unit);
    }
	
	/**
	 * Meets the generic facade contract by casting to AcsUnitUCTO and calling the ACS overload. A
	 * unit of any other subtype fails with ClassCastException before AcsBO is reached.
	 */
	@Override
	public void getPortsInformation( AbstractUnitUCTO unit ) throws ApplicationException
	{
		getPortsInformation((AcsUnitUCTO) unit);
	}

	/**
	 * Same cast-and-delegate pattern for saving, so callers holding only an AbstractUnitUCTO reach
	 * the ACS implementation.
	 */
	@Override
	public void savePortsInformation(AbstractUnitUCTO unit) throws ApplicationException
    {
        savePortsInformation((AcsUnitUCTO) unit);
    }
	
	public boolean hasIPv6support(UnitUCTO unit) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.hasIPv6Support(unit);
	}

	public boolean isHostnameDiscoverySupported(UnitUCTO unit) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.isHostnameDiscoverySupported(unit);
	}

	/**
	 * The minimumVersion string is passed through; AcsBO decides how it is compared with the
	 * unit's version.
	 */
	public boolean isMinimumVersionRequired(UnitUCTO unit, String minimumVersion) throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		return bo.isMinimumVersionRequired(unit, minimumVersion);
	}
	
	public void getSyslogDbufConfiguration( AcsUnitUCTO unit )
	throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		bo.getSyslogDbufConfiguration(unit);	
	}
	
	public void setSyslogDbufConfiguration(AcsUnitUCTO unit)
	throws ApplicationException
	{
		AcsBO bo = AcsBO.getInstance();
		bo.setSyslogDbufConfiguration(unit);
	}
}
