/*
 * Gives TS unit operations a single shared entry point: unit, status and version reads, reboot,
 * firmware and flash updates, port and authentication settings, and configuration-file load and
 * store. Each method fetches the TsBO singleton and passes its arguments on unchanged.
 * firmwareUpgrade also logs the call and wraps BusinessException in ApplicationException. The two
 * AbstractUnitUCTO overrides let generic callers reach the TS port methods by casting the unit, so
 * passing a unit that is not a TsUnitUCTO raises ClassCastException. getPortsInformation returns
 * nothing and fills the given unit in place, which TsConnectionFacade relies on before it reads
 * the connection list.
 */
package com.valtarex.alterpath.nmm.ts.business;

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
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <Pre>
 * The <code>TsFacade</code> class is a singleton class that delegates all 
 * service calls to the business object <code>TsBO</code>.
 * </Pre>
 * 
 */
public class TsFacade extends AbstractCycUnitFacade {

    private static final Logger M_LOGGER = LoggerUtil.getLogger();

    /**
     * Class name placed in the firmwareUpgrade log line and exception message.
     */
    private static String CNAME = "TsFacade";

    /**
     * Built lazily by getInstanceTs and shared by every caller of that method.
     */
    private static TsFacade singleton = null;

    /**
     * Returns the single instance of the service facade <code>TsFacade</code> in the
     * system.
     * 
     * @return the instance of <code>TsFacade</code>
     */
    public static TsFacade getInstanceTs() {
        // The first call creates the instance; later calls return that same object.
        if (singleton == null) {
            singleton = new TsFacade();
        }
        return singleton;
    }

    public TsUnitUCTO getUnitInformation(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();

        return bo.getUnitInformation(unit);
    }

    public TsUnitUCTO getStatus(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();

        return bo.getStatus(unit);
    }

    public boolean checkNMMMatchesModel(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();

        return bo.checkNMMMatchesModel(unit);
    }

    public String getPortConfigFileMd5(TsUnitUCTO unit) throws ApplicationException {

        TsBO bo = TsBO.getInstance();
        return bo.getPortConfigFileMd5(unit);
    }

    public void firmwareUpgrade(UnitUCTO unit) throws ApplicationException {
        M_LOGGER.log(Level.INFO, "(" + CNAME + ".firmwareUpgrade): called.");
        // delegate this to TsBO
        TsBO bo = TsBO.getInstance();
        try {
            bo.firmwareUpgrade(unit);
        }
        catch (BusinessException be) {
            // BusinessException is wrapped so that callers only have to handle
            // ApplicationException.
            throw new ApplicationException("( " + CNAME + ".firmwareUpgrade)", be);
        }
    }

    public TsUnitUCTO reboot(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();

        return bo.reboot(unit);
    }

    public void saveUnitInformation(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();

        bo.saveUnitInformation(unit);
    }

    @Override
    public void pushPullNames(UnitUCTO dsviewUnit,UnitUCTO unit, Map nameList, boolean push) throws ApplicationException {
        TsBO bo = TsBO.getInstance();

        // Both units, the name map and the push flag are handed to TsBO unchanged.
        bo.pushPullNames(dsviewUnit,unit, nameList, push);

    }

    public VersionInfoUCTO getVersionInfo(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();

        return bo.getVersionInfo(unit);
    }

    /**
     * Merges the given alerts into the unit.
     */
    public TsUnitUCTO mergeAlerts(TsUnitUCTO unit, AlertTO alerts) throws ApplicationException {

        TsBO bo = TsBO.getInstance();
        return bo.mergeAlerts(unit, alerts);

    }

    /**
     * Returns nothing: the port data is written into the unit that was passed in.
     */
    public void getPortsInformation(TsUnitUCTO unit) throws ApplicationException {

        TsBO bo = TsBO.getInstance();
        bo.getPortsInformation(unit);
    }


    /**
     * Writes the port settings that the unit currently holds.
     */
    public void savePortsInformation(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();
        bo.savePortsInformation(unit);
    }

    public void flashUpdate(UnitUCTO unit) throws ApplicationException {

        TsBO bo = TsBO.getInstance();
        bo.flashUpdate(unit);

    }

    /**
     * ipAddress identifies the unit, and userOnly is passed through unchanged.
     */
    public File loadConfigurationFile(String ipAddress, boolean userOnly)
            throws ApplicationException {
        TsBO bo = TsBO.getInstance();
        return bo.loadConfigurationFile(ipAddress, userOnly);

    }

    public void storeConfigurationFile(String ipAddress, InputStream is, boolean userOnly)
            throws ApplicationException {

        TsBO bo = TsBO.getInstance();
        bo.storeConfigurationFile(ipAddress, is, userOnly);

    }

    public AuthenticationTypeTO getAuthenticationType(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();
        return bo.getAuthenticationType(unit);

    }

    public boolean isPortValid(TsUnitUCTO unit, int port) throws ApplicationException {
        TsBO bo = TsBO.getInstance();
        return bo.isPortValid(unit, port);
    }

    public void saveAuthenticationType(TsUnitUCTO unit) throws ApplicationException {

        TsBO bo = TsBO.getInstance();
        bo.saveAuthenticationType(unit);
    }

    public DiscoveryInfoTO getDiscoveryinfo(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();
        return bo.getDiscoveryinfo(unit);

    }

    /**
     * Casts, then calls the TsUnitUCTO overload; overload resolution on the cast type keeps this
     * from calling itself.
     */
    @Override
    public void getPortsInformation(AbstractUnitUCTO unit) throws ApplicationException {
        getPortsInformation((TsUnitUCTO) unit);
    }

    @Override
    public void savePortsInformation(AbstractUnitUCTO unit) throws ApplicationException {
        savePortsInformation((TsUnitUCTO) unit);
    }

}
