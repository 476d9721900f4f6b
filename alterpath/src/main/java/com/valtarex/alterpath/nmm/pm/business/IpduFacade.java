/*
 * Declares the power-device operations a caller can use as one contract: batch commands that take
 * a collection, reads that take and return an IpduTO, whole-unit commands, discovery and firmware
 * upgrade. Most of these method names also appear on CycladesIpduOperationBO or
 * CycladesIpduUtilsBO, which split the work between them.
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

public interface IpduFacade {  
    IpduTO getIpduInformation(IpduTO ipdu) throws ApplicationException;
    IpduTO getIpduInformation(IpduTO ipdu, Collection outlets) throws ApplicationException;
    /**
     * Each collection-taking command acts on a whole batch in one call; whether one failing entry
     * stops the rest is left to the implementation.
     */
    void turnOnOutlet(Collection ipduCollection) throws ApplicationException;
    void turnOffOutlet(Collection ipduCollection) throws ApplicationException;
    void cycleOutlet(Collection ipduCollection) throws ApplicationException;
    void unlockAndCycleOutlet(Collection ipduCollection) throws ApplicationException;
    void lockOutlet(Collection ipduCollection) throws ApplicationException;
    void unlockOutlet(Collection ipduCollection) throws ApplicationException;
    void turnOnBuzzer(Collection ipduCollection) throws ApplicationException;
    void turnOffBuzzer(Collection ipduCollection) throws ApplicationException;
    void turnOnSyslog(Collection ipduCollection) throws ApplicationException;
    void turnOffSyslog(Collection ipduCollection) throws ApplicationException;
    void turnOnCurrentProtection(Collection ipduCollection) throws ApplicationException;
    /**
     * Takes a single IpduTO, although it is declared among the batch commands. In
     * CycladesIpduUtilsBO, the timeout for this operation grows with the ipdu's cascade count.
     */
    void firmwareUpgrade(IpduTO ipdu) throws ApplicationException;
    void turnOffCurrentProtection(Collection ipduCollection) throws ApplicationException;
    void resetCurrent(Collection ipduCollection) throws ApplicationException;
    void resetTemperature(Collection ipduCollection) throws ApplicationException;
    void saveToFlash(Collection ipduCollection) throws ApplicationException;
    /**
     * The signature fixes no range for ipduID, current or phase.
     */
    void setAlarm(IpduTO ipdu, int ipduID, double current, String phase) throws ApplicationException;
    void setOutletInterval(IpduTO ipdu, double value) throws ApplicationException;
    /**
     * In CycladesIpduUtilsBO, the one-argument form passes true, so each enabled device is probed.
     */
    Collection autoDiscoverIPDUs(DeviceComm deviceComm) throws ApplicationException;
    Collection autoDiscoverIPDUs(DeviceComm deviceComm, boolean getIpduInformation) throws ApplicationException;
    IpduTO getOutletInformation(IpduTO ipdu, OutletTO outlet) throws ApplicationException;
    /**
     * Declares no checked exception, so an implementation has to report its failures through the
     * boolean result.
     */
    boolean isPMOnline(IpduTO ipduTO);
    List listIpdus(IpduTO ipdu, SSHSession sshSession) throws ApplicationException;
    /**
     * The signature fixes no unit for timeout and no key or value types for the returned Map.
     */
    Map waitDetection(IpduTO ipdu, int timeout) throws ApplicationException;
    IpduTO getIpduSettings(IpduTO ipdu) throws ApplicationException;
    IpduTO getIpduInformationForExtendedData(IpduTO ipdu) throws ApplicationException;
    IpduTO getOutletsInfomation(IpduTO ipdu) throws ApplicationException;
    /**
     * The two-argument overload lets the caller choose, through the boolean flag, whether outlet
     * status is fetched.
     */
    IpduTO getBasicIpduInformation(IpduTO ipdu) throws ApplicationException;
    IpduTO getBasicIpduInformation(IpduTO ipdu, boolean getOutletStatus) throws ApplicationException;
    Map getInputFeedInformation(IpduTO ipdu, int ipduNumber) throws ApplicationException;
    /**
     * Declared void, so a caller reads the interval back from the objects it passed in rather than
     * from a return value.
     */
    void getCycleInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException;
    /**
     * The outlet is passed together with its device and its cascade entry, so an implementation
     * can choose its write steps by the cascade entry's type.
     */
    void saveSocketSettings(IpduTO ipdu, IpduCascadeTO ipduCascadeTO, OutletTO outlet) throws ApplicationException;
    void setSequenceInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException;
    /**
     * Follows the same void contract as getCycleInterval.
     */
    void getSequenceInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException;
    void setCycleInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO) throws ApplicationException;
    /**
     * Whole-unit commands take a single IpduTO rather than a collection.
     */
    void turnOnIPDU(IpduTO ipdu) throws ApplicationException;
    void turnOffIPDU(IpduTO ipdu) throws ApplicationException;
    void cycleIPDU(IpduTO ipdu) throws ApplicationException;
    void lockIPDU(IpduTO ipdu) throws ApplicationException;
    void unlockIPDU(IpduTO ipdu) throws ApplicationException;
}
