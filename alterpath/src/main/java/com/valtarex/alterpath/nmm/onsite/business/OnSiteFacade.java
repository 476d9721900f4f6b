/*
 * Exposes on-site unit operations as a facade over OnSiteBO: each public method gets the business
 * object through OnSiteBO.getInstance(), forwards its arguments, and returns the result unchanged.
 * Most methods let the business object's ApplicationException pass straight through.
 * firmwareUpgrade, getSystemFPGA_Version, getMuxFPGA_Version and readSensors instead catch
 * BusinessException and rethrow it wrapped in ApplicationException. The three
 * AbstractCycUnitFacade overrides either reject generic name push/pull outright or cast the
 * abstract unit to OnSiteUnitUCTO and delegate to the typed overloads. The facade keeps no state
 * apart from its lazily created instance.
 */
package com.valtarex.alterpath.nmm.onsite.business;

import com.valtarex.alterpath.common.business.AbstractCycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.to.SensorsTO;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnSiteFacade extends AbstractCycUnitFacade {

    /**
	 * log
	 */
	private final static Logger M_LOGGER
	    = LoggerUtil.getLogger();  
    
	/**
	 * Simple class name, used as the prefix of the INFO message logged by firmwareUpgrade.
	 */
	private static String CNAME = OnSiteFacade.class.getSimpleName();
	/**
	 * Holds the shared facade; it stays null until the first getInstanceOnSite call.
	 */
	private static OnSiteFacade singleton = null; 
  
	/**
	 * Creates the facade on the first call and hands back that same object on later calls that
	 * find it set.
	 */
	public static OnSiteFacade getInstanceOnSite()
	{
			if (singleton == null)
			{
				singleton = new OnSiteFacade();
			}
			return singleton;
  	} 
  
    public OnSiteUnitUCTO getUnitInformation(OnSiteUnitUCTO unit)
    		throws ApplicationException 
    {
    		OnSiteBO bo = OnSiteBO.getInstance();
    		return bo.getUnitInformation(unit);
    }
    
    public OnSiteUnitUCTO getStatus(OnSiteUnitUCTO unit) 
    		throws ApplicationException 
    {
    		OnSiteBO bo = OnSiteBO.getInstance();
    		return bo.getStatus(unit);
        
    }
    public String  getPortConfigFileMd5(OnSiteUnitUCTO unit) 
				throws ApplicationException 
	{
		OnSiteBO bo = OnSiteBO.getInstance();
		return bo.getPortConfigFileMd5(unit);
	    
	}    
    
    public void firmwareUpgrade(UnitUCTO unit) 
    		throws ApplicationException 
    {
    	// Logs entry at INFO before any work, so the call is recorded even when the business
    	// object fails.
    	M_LOGGER.log(Level.INFO, 
    			"(" + CNAME + ".firmwareUpgrade): called.");
    	OnSiteBO bo = OnSiteBO.getInstance();
     try {
    	bo.firmwareUpgrade(unit);
	 } catch (BusinessException be) {
		 // The business layer signals failure with BusinessException; wrapping it keeps
		 // ApplicationException as the only checked type callers must handle.
		 throw new ApplicationException(be);
	 }
  }
    
    public OnSiteUnitUCTO reboot(OnSiteUnitUCTO unit) 
    		throws ApplicationException
    {
    		OnSiteBO bo = OnSiteBO.getInstance();
    		return bo.reboot(unit);
    }

    public void saveUnitInformation (OnSiteUnitUCTO unit) 
    		throws ApplicationException
    {
    		OnSiteBO bo = OnSiteBO.getInstance();
    		// The business call made here is saveSerialInformation, not a method named after this
    		// one.
    		bo.saveSerialInformation (unit);
    }
    
    public void saveGeneralInformation(OnSiteUnitUCTO unit) 
    		throws ApplicationException
    {
    		OnSiteBO bo = OnSiteBO.getInstance();
    		bo.saveGeneralInformation(unit);
    }
    
    public void saveStationInformation(OnSiteUnitUCTO unit) 
		throws ApplicationException
{
		OnSiteBO bo = OnSiteBO.getInstance();
		bo.saveStationInformation(unit);
}
    
    public void savePortInformation(OnSiteUnitUCTO unit) 
    		throws ApplicationException
    {
    		OnSiteBO bo = OnSiteBO.getInstance();
    		bo.savePortInformation(unit);
    }

    /**
     * Both units, the raw Map of names and the push flag reach the business object unchanged; this
     * method adds no checks of its own.
     */
    public void pushPullSerialPortNames (UnitUCTO dsviewUnit,
										UnitUCTO       unit,
    							Map            nameList,
    							boolean push )
    		throws ApplicationException
    {
		OnSiteBO bo = OnSiteBO.getInstance();
		bo.pushPullSerialPortNames(dsviewUnit, unit, nameList, push);
}

public void pushPullKvmPortNames (UnitUCTO dsviewUnit,
										UnitUCTO       unit,
										Map nameList,
										boolean push)
		throws ApplicationException
	{
	OnSiteBO bo = OnSiteBO.getInstance();

	bo.pushPullKvmPortNames(dsviewUnit, unit, nameList, push);
	
}
           
    public VersionInfoUCTO getVersionInfo(OnSiteUnitUCTO unit)
    		throws ApplicationException
    {
    		OnSiteBO bo = OnSiteBO.getInstance();
    		return bo.getVersionInfo(unit);
    }
    
    public OnSiteUnitUCTO mergeAlerts(OnSiteUnitUCTO unit, AlertTO alertTO)
    		throws ApplicationException
    {
    		OnSiteBO bo = OnSiteBO.getInstance();
    		return bo.mergeAlerts(unit, alertTO);
    }
    
    public void getPortsInformation (OnSiteUnitUCTO u)
    		throws ApplicationException
    {
       OnSiteBO bo = OnSiteBO.getInstance();
       bo.getPortsInformation(u);
    }
    
    public void getSerialPortsInformation (OnSiteUnitUCTO u)
    		throws ApplicationException
    {
       OnSiteBO bo = OnSiteBO.getInstance();
       bo.getSerialPortsInformation(u);
    }
    
    public void savePortsInformation (OnSiteUnitUCTO u)
    		throws ApplicationException
    {
       OnSiteBO bo = OnSiteBO.getInstance();
       bo.savePortsInformation(u);
    }
    
    public void flashUpdate (UnitUCTO u)
    		throws ApplicationException
    {
       OnSiteBO bo = OnSiteBO.getInstance();
       bo.flashUpdate(u);
    }

    /**
     * Returns the File produced by the business object for the given address and regulateManaged
     * flag.
     */
    public  File loadConfigurationFile (String ipAddr, boolean regulateManaged)
		throws ApplicationException
	{
		OnSiteBO bo = OnSiteBO.getInstance();
		
		return bo.loadConfigurationFile(ipAddr, regulateManaged);
	}


    /**
     * The stream is passed on as given; this method neither reads nor closes it.
     */
    public void storeConfigurationFile (
		String      ipAddr, 
		InputStream in,
		boolean     config)
		throws ApplicationException
	{
	    OnSiteBO bo = OnSiteBO.getInstance();
	
		bo.storeConfigurationFile(ipAddr, in, config);
	}    
    
    public AuthenticationTypeTO getAuthenticationType (OnSiteUnitUCTO u)
		throws ApplicationException 
	{
		OnSiteBO bo = OnSiteBO.getInstance();

		return bo.getAuthenticationType(u);
	}

	/**
	 * The answer for portId comes entirely from the business object.
	 */
	public boolean isPortValid (OnSiteUnitUCTO u, int portId)
		throws ApplicationException 
	{
		OnSiteBO bo = OnSiteBO.getInstance();
		
		return bo.isPortValid(u, portId);
	}

    public void saveAuthenticationType (OnSiteUnitUCTO uc)
		throws ApplicationException 
	{
		OnSiteBO bo = OnSiteBO.getInstance();

		bo.saveAuthenticationType(uc);
	}

	public DiscoveryInfoTO getDiscoveryinfo(OnSiteUnitUCTO uc)
			throws ApplicationException {
		OnSiteBO bo = OnSiteBO.getInstance();
		return bo.getDiscoveryinfo(uc);
	}

    /**
     * Same wrapping as firmwareUpgrade: a BusinessException from the lookup becomes an
     * ApplicationException with it as the cause.
     */
    public String getSystemFPGA_Version(OnSiteUnitUCTO unit) throws ApplicationException    {
        OnSiteBO bo = OnSiteBO.getInstance();
        try {
			return bo.getSystemFPGA_Version(unit);
		} catch (BusinessException be) {
			throw new ApplicationException(be);
		}
    }

    public String getMuxFPGA_Version(OnSiteUnitUCTO unit) throws ApplicationException {
        OnSiteBO bo = OnSiteBO.getInstance();
        try {
			return bo.getMuxFPGA_Version(unit);
		} catch (BusinessException be) {
			throw new ApplicationException(be);
		}
    }

    public SensorsTO readSensors(OnSiteUnitUCTO unit) throws ApplicationException {
        OnSiteBO bo = OnSiteBO.getInstance();
		try {
			return bo.readSensors(unit);
		} catch (BusinessException be) {
			throw new ApplicationException(be);
		}
    }
    
    /**
	 * Not supported by this plug-in.
	 */
	@Override
	public void pushPullNames(UnitUCTO dsviewUnit, UnitUCTO unit, Map nameList,
			boolean push) throws ApplicationException {
		// Every call fails; the on-site variants of this operation are pushPullSerialPortNames and
		// pushPullKvmPortNames.
		throw new ApplicationException("pushPullNames method is not supported by OnSite plug-in"); 
	}

	@Override
	public void getPortsInformation(AbstractUnitUCTO u)
	throws ApplicationException {
		// The cast selects the OnSiteUnitUCTO overload instead of recursing into this method; a
		// unit of any other type throws ClassCastException.
		getPortsInformation((OnSiteUnitUCTO) u);
	}

	@Override
	public void savePortsInformation (AbstractUnitUCTO u)
	throws ApplicationException {
		// As in getPortsInformation, the cast routes to the typed overload, and a
		// non-OnSiteUnitUCTO argument throws ClassCastException.
		savePortsInformation ((OnSiteUnitUCTO)u);
	}
}
