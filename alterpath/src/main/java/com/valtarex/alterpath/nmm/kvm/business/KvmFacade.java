/*
 * Gives one entry point for KVM unit operations: almost every method fetches the KvmBO singleton,
 * forwards its arguments and returns the BO's result unchanged. Only a few methods do more than
 * forward. firmwareUpgrade and the two FPGA version getters convert BusinessException into
 * ApplicationException, and the one-argument getUnitInformation supplies null discovery info. The
 * AbstractUnitUCTO port-read overload casts and forwards, and savePortsInformation always throws.
 * The constructor is private, so getInstanceKvm is the only way to obtain an instance.
 */
package com.valtarex.alterpath.nmm.kvm.business;

import com.valtarex.alterpath.common.business.AbstractCycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.AuthenticationServerUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.kvm.to.KvmPPPUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KvmFacade extends AbstractCycUnitFacade {
    /**
     * Used only by the INFO trace in firmwareUpgrade.
     */
    private static final Logger M_LOGGER = LoggerUtil.getLogger();

    /**
     * Class name used as the prefix inside the log message.
     */
    private static String CNAME = "KvmFacade";

    private static KvmFacade singleton = null;

    /**
     * Creates the facade on the first call and hands out the same instance afterwards;
     * KvmConnectionFacade.getConnection obtains it through here.
     */
    public static KvmFacade getInstanceKvm() {
        if (singleton == null) {
            singleton = new KvmFacade();
        }
        return singleton;
    }

    private KvmFacade() {

    }

    public KvmUnitUCTO getUnitInformation(
            KvmUnitUCTO unit,
            DiscoveryInfoTO discoverfyInfo)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getUnitInformation(unit, discoverfyInfo);
    }

    /**
     * Behaves like the two-argument form with null passed as the discovery info.
     */
    public KvmUnitUCTO getUnitInformation(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getUnitInformation(unit, null);
    }

    public void saveGeneralInformation(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveGeneralInformation(unit);
    }

    public void saveStationInformation(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveStationInformation(unit);
    }

    public void savePortInformation(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.savePortInformation(unit);
    }

    public void saveUnitInformation(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveUnitInformation(unit);
    }

    /**
     * Logs the call at INFO, then delegates. A BusinessException from the BO is rethrown wrapped
     * in ApplicationException, the only checked exception this method declares.
     */
    public void firmwareUpgrade(UnitUCTO unit) throws ApplicationException {
        M_LOGGER.log(Level.INFO, "(" + CNAME
                + ".firmwareUpgrade): called.");
        KvmBO bo = KvmBO.getInstance();
        try {
            bo.firmwareUpgrade(unit);
        } catch (BusinessException be) {
            throw new ApplicationException(be);
        }
    }

    /**
     * Uses the same BusinessException wrapping as firmwareUpgrade, without the log line.
     */
    public String getSystemFPGA_Version(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        try {
            return bo.getSystemFPGA_Version(unit);
        } catch (BusinessException be) {
            throw new ApplicationException(be);
        }
    }

    /**
     * Wraps BusinessException exactly as the system FPGA getter does.
     */
    public String getMuxFPGA_Version(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        try {
            return bo.getMuxFPGA_Version(unit);
        } catch (BusinessException be) {
            throw new ApplicationException(be);
        }
    }

    public List<AuthenticationServerUCTO> getAuthenticationServers(
            KvmUnitUCTO unit) throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();

        return bo.getAuthenticationServers(unit);
    }

    public void saveAuthenticationServers(
            KvmUnitUCTO unit,
            List<AuthenticationServerUCTO> authenticationServerUctos)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveAuthenticationServers(unit, authenticationServerUctos);

    }

    /**
     * Delegates to the BO's saveDataLoogingConfiguratoin, and no value comes back.
     */
    public void saveDataLoggingStatus(UnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveDataLoogingConfiguratoin(unit);
    }

    /**
     * Reads the status through getUnitAndSerialPortInformation and returns the UnitUCTO that call
     * produces, so callers receive unit and serial-port data in one object.
     */
    public UnitUCTO getDataLoggingStatus(UnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        UnitUCTO ucto = bo.getUnitAndSerialPortInformation(unit);
        return ucto;
    }

    public VersionInfoUCTO getVersionInfo(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getVersionInfo(unit);
    }

    public SNMPTO getSNMPInfo(KvmUnitUCTO unit) throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getSNMPInfo(unit);
    }

    public void saveSNMPInfo(KvmUnitUCTO unit, SNMPTO snmp)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveSNMPInfo(unit, snmp);
    }

    public List getActiveSessions(KvmUnitUCTO unit) throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getActiveSessions(unit);
    }

    public KvmUnitUCTO mergeAlerts(KvmUnitUCTO unit, AlertTO alerts)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.mergeAlerts(unit, alerts);
    }

    public KvmPPPUCTO getAuxPortInfo(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getAuxPortInfo(unit);
    }

    public void saveAuxPortInfo(KvmUnitUCTO unit, KvmPPPUCTO pppUCTO)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveAuxPortInfo(unit, pppUCTO);
    }

    public void saveAuthenticationType(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveAuthenticationType(unit);
    }

    public AuthenticationTypeTO getAuthenticationType(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getAuthenticationType(unit);
    }

    public void reboot(KvmUnitUCTO unit) throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.reboot(unit);
    }

    /**
     * Accepts any UnitUCTO, unlike reboot, and forwards it unchanged.
     */
    public void flashUpdate(UnitUCTO unit) throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.flashUpdate(unit);
    }

    /**
     * The push flag is passed through unchanged; which direction true selects is decided in the
     * BO.
     */
    @Override
    public void pushPullNames(
            UnitUCTO dsviewUnit,
            UnitUCTO unit,
            Map nameList,
            boolean push)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.pushPullNames(dsviewUnit, unit, nameList, push);
    }

    /**
     * Addresses the unit by its IP address string rather than by a unit object; userOnly is passed
     * through to the BO.
     */
    public File loadConfigurationFile(String ipAddress, boolean userOnly)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.loadConfigurationFile(ipAddress, userOnly);
    }

    public void storeConfigurationFile(
            String ipAddress,
            InputStream is,
            boolean userOnly)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.storeConfigurationFile(ipAddress, is, userOnly);
    }

    public String getPortConfigFileMd5(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getPortConfigFileMd5(unit);
    }

    public KvmUnitUCTO getStatus(KvmUnitUCTO unit) throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();

        return bo.getStatus(unit);
    }

    public AlertTO getApplianceAlert(UnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getApplianceAlert(unit);
    }

    public void saveApplianceAlert(UnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.saveApplianceAlert(unit);
    }

    public List getCascadeList(KvmUnitUCTO unit) throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.getCascadeList(unit);
    }

    /**
     * Returns nothing: the BO fills the given unit, and callers such as
     * KvmConnectionFacade.getConnection read the connection list from it afterwards.
     */
    public void getPortsInformation(KvmUnitUCTO unit)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        bo.getPortsInformation(unit);
    }

    /**
     * Returns the BO's map result for the given DSView names; unlike pushPullNames, it takes no
     * push flag.
     */
    public Map pushNames(UnitUCTO unit, Map dsviewNames)
            throws ApplicationException {
        KvmBO bo = KvmBO.getInstance();
        return bo.pushNames(unit, dsviewNames);
    }
    
    /**
     * Takes the cascaded list first and the unit second, the reverse of the argument order in
     * pushNames.
     */
    public KvmUnitUCTO pushCascadedNames(List cascadedList, UnitUCTO unit) throws ApplicationException {
    	KvmBO bo = KvmBO.getInstance();
        return bo.pushCascadedNames(cascadedList, unit);
    }

    /**
     * The cast makes overload resolution pick the KvmUnitUCTO version. Called with the
     * AbstractUnitUCTO-typed argument, it would select this method again and recurse without end.
     * Units that are not KvmUnitUCTO fail with ClassCastException.
     */
    @Override
    public void getPortsInformation(AbstractUnitUCTO unit)
            throws ApplicationException {
        getPortsInformation((KvmUnitUCTO) unit);

    }

    /**
     * Always throws, so ports cannot be saved through the abstract-unit entry; the
     * KvmUnitUCTO-typed savePortInformation is the port save this class offers.
     */
    @Override
    public void savePortsInformation(AbstractUnitUCTO unit)
            throws ApplicationException {
        throw new ApplicationException(
                "savePortsInformation method is not supported by KVM plug-in");

    }

}
