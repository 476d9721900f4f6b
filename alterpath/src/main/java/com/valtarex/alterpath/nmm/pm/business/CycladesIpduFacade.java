/*
 * Implements IpduFacade by forwarding each call to one of two singletons. CycladesIpduUtilsBO
 * handles firmware upgrade and auto-discovery; CycladesIpduOperationBO handles every other
 * operation, including outlet and whole-IPDU power control, alarms, intervals and information
 * queries. The facade keeps no per-call state, and it looks up the BO afresh inside every method
 * instead of holding it in a field. Only cycleOutlet and unlockAndCycleOutlet combine several BO
 * calls. All other methods pass their arguments through and let any ApplicationException propagate
 * unchanged.
 */
package com.valtarex.alterpath.nmm.pm.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CycladesIpduFacade implements IpduFacade
{
    /**
     * The instance is created lazily on the first getInstance call, and later calls return the
     * same object. The class has no instance fields, so every instance behaves identically.
     */
    private static CycladesIpduFacade singleton = null;

    public static CycladesIpduFacade getInstance()
    {
        if (singleton == null)
        {
            singleton = new CycladesIpduFacade();
        }

        return singleton;
    }

    /**
     * The private constructor leaves getInstance as the only way for other classes to obtain an
     * instance.
     */
    private CycladesIpduFacade()
    {
    }

    public IpduTO getIpduInformation(IpduTO ipdu) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.getIpduInformation(ipdu);
    }

    /**
     * This overload passes the outlets collection to the BO untouched; the facade neither reads
     * nor filters it.
     */
    public IpduTO getIpduInformation(IpduTO ipdu, Collection outlets) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.getIpduInformation(ipdu, outlets);
    }

    /**
     * The raw Collection goes to the BO as-is, so its element type is whatever the BO expects;
     * this facade adds no checks for empty or null input.
     */
    public void turnOnOutlet(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.turnOnOutlet(ipduCollection);
    }

    public void turnOffOutlet(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.turnOffOutlet(ipduCollection);
    }

    /**
     * Cycling runs as off followed by on. A refusal from turnOffOutlet whose message contains "Not
     * possible, outlet locked" is swallowed, and the turn-on still runs. Any other
     * ApplicationException is rethrown, and the turn-on is skipped.
     */
    public void cycleOutlet(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo = CycladesIpduOperationBO.getInstance();
        try
        {
            bo.turnOffOutlet(ipduCollection);
        }
        catch (ApplicationException e)
        {
            // The null check comes before contains so that an exception without a message is
            // rethrown instead of causing a NullPointerException. The match is a case-sensitive
            // substring test on the message text.
            if (e.getMessage() == null || !e.getMessage().contains("Not possible, outlet locked"))
            {
                throw e;
            }
        }
        bo.turnOnOutlet(ipduCollection);
    }

    public void unlockAndCycleOutlet(Collection ipduCollection) throws ApplicationException
    {
    	CycladesIpduOperationBO bo = CycladesIpduOperationBO.getInstance();

    	//Unlock the outlet, then turn off and turn on outlet.
    	bo.unlockOutlet(ipduCollection);
    	// Unlike cycleOutlet, this method catches nothing. If unlock or turn-off throws, the
    	// remaining steps do not run, and an outlet that was already unlocked is not locked again.
    	bo.turnOffOutlet(ipduCollection);
        bo.turnOnOutlet(ipduCollection);
    }

    public void lockOutlet(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.lockOutlet(ipduCollection);
    }

    public void unlockOutlet(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.unlockOutlet(ipduCollection);
    }

    public void turnOnBuzzer(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.turnOnBuzzer(ipduCollection);
    }

    public void turnOffBuzzer(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.turnOffBuzzer(ipduCollection);
    }

    public void turnOnSyslog(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.turnOnSyslog(ipduCollection);
    }

    public void turnOffSyslog(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.turnOffSyslog(ipduCollection);
    }

    public void turnOnCurrentProtection(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.turnOnCurrentProtection(ipduCollection);
    }

    /**
     * Firmware upgrade goes to the utilities BO rather than the operation BO, and it takes a
     * single IpduTO rather than a collection.
     */
    public void firmwareUpgrade(IpduTO ipdu) throws ApplicationException
    {
        CycladesIpduUtilsBO bo = CycladesIpduUtilsBO.getInstance();
        bo.firmwareUpgrade(ipdu);
    }

    public void turnOffCurrentProtection(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.turnOffCurrentProtection(ipduCollection);
    }

    public void resetCurrent(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.resetCurrent(ipduCollection);
    }

    public void resetTemperature(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.resetTemperature(ipduCollection);
    }

    public void saveToFlash(Collection ipduCollection) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.saveToFlash(ipduCollection);
    }

    /**
     * The ipduID, current and phase values are forwarded without any range or format check here.
     */
    public void setAlarm(IpduTO ipdu, int ipduID, double current, String phase)
        throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.setAlarm(ipdu, ipduID, current, phase);
    }

    public void setOutletInterval(IpduTO ipdu, double value) throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        bo.setOutletInterval(ipdu, value);
    }

    /**
     * Both discovery overloads use the utilities BO; the boolean getIpduInformation flag is passed
     * straight to the matching BO overload.
     */
    public Collection autoDiscoverIPDUs(DeviceComm deviceComm) throws ApplicationException
    {
        CycladesIpduUtilsBO bo = CycladesIpduUtilsBO.getInstance();
        return bo.autoDiscoverIPDUs(deviceComm);
    }

    public Collection autoDiscoverIPDUs(DeviceComm deviceComm, boolean getIpduInformation)
        throws ApplicationException
    {
        CycladesIpduUtilsBO bo = CycladesIpduUtilsBO.getInstance();
        return bo.autoDiscoverIPDUs(deviceComm, getIpduInformation);
    }
    
    /* (non-Javadoc)
     * @see com.valtarex.alterpath.nmm.pm.business.IpduFacade#isPMOnline(com.valtarex.alterpath.nmm.pm.to.base.IpduTO)
     */
    public boolean isPMOnline(IpduTO ipduTO)
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        // This method declares no ApplicationException, which means the BO's isPMOnline cannot
        // throw that checked exception either, or this call would not compile.
        return bo.isPMOnline(ipduTO);
    }
    
    /**
     * The SSHSession comes from the caller; this facade neither opens nor closes it.
     */
    public List listIpdus(IpduTO ipduTO, SSHSession sshSession) throws ApplicationException
	{
	    CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        
        return bo.listIpdus(ipduTO, sshSession);
	}

	public IpduTO getIpduSettings(IpduTO ipdu) throws ApplicationException
	{
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.getIpduSettings(ipdu);		
	}

	public IpduTO getIpduInformationForExtendedData(IpduTO ipdu) throws ApplicationException
	{
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.getIpduInformationForExtendedData(ipdu);		
	}

	public IpduTO getOutletsInfomation(IpduTO ipdu) throws ApplicationException
	{
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.getOutletsInfomation(ipdu);				
	}

	public IpduTO getOutletInformation(IpduTO ipduTO,
			OutletTO outlet) throws ApplicationException
	{
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.getOutletInformation(ipduTO, outlet);				
	}

	public IpduTO getBasicIpduInformation(IpduTO ipduTO)
			throws ApplicationException
	{
	    CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.getBasicIpduInformation(ipduTO);						
	}
	
	public IpduTO getBasicIpduInformation(IpduTO ipduTO, boolean getOutletStatus) throws ApplicationException 
	{
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();
        return bo.getBasicIpduInformation(ipduTO, getOutletStatus);
	}
	
	public Map getInputFeedInformation(IpduTO ipduTO, int ipduNumber)
			throws ApplicationException 
	{
	    CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.getInputFeedInformation(ipduTO, ipduNumber);						
	}

	/**
	 * This method returns void, so whatever the BO reads can reach the caller only through changes
	 * to the objects passed in or other shared state.
	 */
	public void getCycleInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO)
			throws ApplicationException
	{
	    CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        bo.getCycleInterval(ipdu, ipduCascadeTO);						
	}
   

	public void getSequenceInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO)
			throws ApplicationException
	{
	    CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        bo.getSequenceInterval(ipdu, ipduCascadeTO);						
	}
	
	public void saveSocketSettings(IpduTO ipdu, IpduCascadeTO ipduCascadeTO,
			OutletTO outletTO) throws ApplicationException
	{
	    CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        bo.saveSocketSettings(ipdu, ipduCascadeTO, outletTO);							
	}
	
    public void setSequenceInterval(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO)
    	throws ApplicationException
    {
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        bo.setSequenceInterval(ipduTO, ipduCascadeTO);
    }

	public void setCycleInterval(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO)
			throws ApplicationException
	{
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        bo.setCycleInterval(ipduTO, ipduCascadeTO);
    }

	/**
	 * The timeout is forwarded unchanged, so the BO decides its units and what happens when it is
	 * zero or negative.
	 */
	public Map waitDetection(IpduTO ipduTO, int timeout)
			throws ApplicationException
	{
        CycladesIpduOperationBO bo =
            CycladesIpduOperationBO.getInstance();

        return bo.waitDetection(ipduTO, timeout);						
	}
	
	public void turnOnIPDU(IpduTO ipdu) throws ApplicationException 
	{
	    CycladesIpduOperationBO bo = CycladesIpduOperationBO.getInstance();
	    bo.turnOnIPDU(ipdu);
	}
	
	public void turnOffIPDU(IpduTO ipdu) throws ApplicationException 
	{
	    CycladesIpduOperationBO bo = CycladesIpduOperationBO.getInstance();
	    bo.turnOffIPDU(ipdu);
	}
	
	/**
	 * Whole-IPDU cycling is a single BO call, whereas outlet cycling above is built here from
	 * separate off and on calls.
	 */
	public void cycleIPDU(IpduTO ipdu) throws ApplicationException 
	{
	    CycladesIpduOperationBO bo = CycladesIpduOperationBO.getInstance();
	    bo.cycleIPDU(ipdu);
	}
	
	public void lockIPDU(IpduTO ipdu) throws ApplicationException 
	{
	    CycladesIpduOperationBO bo = CycladesIpduOperationBO.getInstance();
	    bo.lockIPDU(ipdu);
	}
	
	public void unlockIPDU(IpduTO ipdu) throws ApplicationException 
	{
	    CycladesIpduOperationBO bo = CycladesIpduOperationBO.getInstance();
	    bo.unlockIPDU(ipdu);
	}
}
