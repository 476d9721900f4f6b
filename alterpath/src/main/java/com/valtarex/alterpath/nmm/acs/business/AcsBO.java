/*
 * Business layer for ACS units: a lazily created singleton that hands most calls straight to one
 * shared AcsUnitDAO taken from UnitDAOFactory. Some methods wrap any exception from the DAO in
 * BusinessException, while the plain pass-throughs let the DAO's ApplicationException through
 * unchanged. pushPullNames has its own logic. It copies connection names port by port between the
 * appliance's connections and the repository's, and on a push uploads the pslave configuration
 * once after the loop. mergeAlerts reads the ports, merges the alert settings into them and saves
 * them back.
 */
package com.valtarex.alterpath.nmm.acs.business;

import com.valtarex.alterpath.common.business.ConnectionFacade;
import com.valtarex.alterpath.common.business.UnitBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.resource.UnitDAOFactory;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.nmm.acs.configfile.AcsPslaveConfigParser;
import com.valtarex.alterpath.nmm.acs.resource.AcsUnitDAO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/*******************************************************************************
 * Class: AcsBO Business Object layer for ACS Unit
 ******************************************************************************/
public class AcsBO extends UnitBO
{
    /** Logger */
    private static final Logger M_LOGGER = LoggerUtil.getLogger();

    /**
     * Only read and set inside the synchronized getInstance, so at most one instance is built.
     */
    private static AcsBO singleton = null;

    /**
     * Static, but set in the private constructor, which only getInstance calls once. Every method
     * therefore shares this one DAO.
     */
    private static AcsUnitDAO dao = null;

    /**
     * Used as the prefix in firmwareUpgrade's log line and error message.
     */
    private static String CNAME = "AcsBO";

    /**
     * Returns the singleton, creating it on first use.
     */
    public static synchronized AcsBO getInstance() throws ApplicationException
    {
        // If the constructor throws, singleton stays null, and the next call tries to build it
        // again.
        if (singleton == null)
        {
            singleton = new AcsBO();
        }
        return singleton;
    }

    /** Configure the Class and initialize the resources */
    private AcsBO() throws ApplicationException
    {
        // If the factory returns any other type, the cast throws ClassCastException and no
        // instance is stored.
        dao = (AcsUnitDAO) UnitDAOFactory
                .createDAO("com.valtarex.alterpath.nmm.acs.resource.AcsUnitDAO");
    }

    /**
     * Returns the DAO's result, which may be a different object from the argument. Any exception,
     * runtime ones included, is wrapped in BusinessException.
     */
    public AcsUnitUCTO getUnitInformation(AcsUnitUCTO unit)
            throws ApplicationException
    {
        AcsUnitUCTO runit = null;
        try
        {
            runit = dao.getUnitInformation(unit);
        }
        catch (Exception e)
        {
            throw new BusinessException(e);
        }
        return runit;
    }

    /** GetStatus Method */
    public AcsUnitUCTO getStatus(AcsUnitUCTO unit) throws ApplicationException
    {
        AcsUnitUCTO runit = null;
        try
        {
            runit = dao.getStatus(unit);
        }
        catch (Exception e)
        {
            throw new BusinessException(e);
        }
        return runit;
    }

    /** GetStatus Method on the serial ports */
    public AcsUnitUCTO getSerialStatus(AcsUnitUCTO unit)
            throws ApplicationException
    {
        AcsUnitUCTO runit = null;
        try
        {
            runit = dao.getSerialStatus(unit);
        }
        catch (Exception e)
        {
            throw new BusinessException(e);
        }
        return runit;
    }

    /** GetPortConfigFileMd5Digest Method */
    public String getPortConfigFileMd5(AcsUnitUCTO unit)
            throws ApplicationException
    {
        String md5 = null;
        try
        {
            md5 = dao.getPortConfigFileMd5(unit);
        }
        catch (Exception e)
        {
            // Unlike getStatus, this keeps the original message on the wrapping exception.
            throw new BusinessException(e.getMessage(), e);
        }
        return md5;
    }

    /** FirmwareUpgrade Method */
    public void firmwareUpgrade(UnitUCTO unit) throws ApplicationException
    {
        M_LOGGER.log(Level.INFO, "(" + CNAME + ".firmwareUpgrade): called.");
        try
        {
            dao.acsFwUpgrade(unit);
        }
        catch (Exception e)
        {
            // Example message: "( AcsBO.firmwareUpgrade):Exception " followed by the cause's
            // message.
            throw new BusinessException("( " + CNAME
                    + ".firmwareUpgrade):Exception " + e.getMessage(), e);
        }
    }

    /* Reboot the unit */
    public AcsUnitUCTO reboot(AcsUnitUCTO unit) throws ApplicationException
    {
        AcsUnitUCTO nunit = null;

        try
        {
            nunit = dao.reboot(unit);
        }
        catch (Exception e)
        {
            throw new BusinessException(e.getMessage(), e);
        }
        return nunit;
    }

    public void saveUnitInformation(AcsUnitUCTO unit)
            throws ApplicationException
    {
        try
        {
            dao.saveUnitInformation(unit);
        }
        catch (Exception e)
        {
            // This is the only wrapping method here that logs the failure before rethrowing it.
            M_LOGGER.log(Level.SEVERE, "failed to save ports information", e);
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Each key of nameList is a port, looked up as a String in the connection maps below, and each
     * value is that port's row of names. With push true, the appliance alias gets the repository
     * name. With push false, the repository target gets the appliance name.
     */
    public AcsUnitUCTO pushPullNames(UnitUCTO dsviewUnit, UnitUCTO unitUCTO,
            Map nameList, boolean push) throws ApplicationException
    {
        AcsUnitUCTO unit = new AcsUnitUCTO(unitUCTO);
        Set entries = nameList.entrySet();
        ConnectionFacade connFacade = ConnectionFacade.getInstance();
        AcsPslaveConfigParser parser = AcsPslaveConfigParser.getInstance();
        // This is taken before the loop changes any alias, and is handed back to
        // uploadConfiguration afterwards together with the edited unit.
        InputStream originalUnitData = parser.getObjectForMergeAndFileContent(unit);
        // Both maps are keyed by port, so the same nameList key selects the matching connection on
        // each side.
        Map map = connFacade.getPortToConnectionMap(unit.getConnectionList());
        Map dsmap = connFacade.getPortToConnectionMap(dsviewUnit.getConnectionList());

        Iterator iterator = entries.iterator();
        String port = null;

        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            List row = (List) entry.getValue();
            port = (String) entry.getKey();
            String nameInAppliance = getNamesToPushPull("nameInAppliance", row, unitUCTO);
            String nameInDSView = getNamesToPushPull("nameInDSView", row, unitUCTO);

            if (push)
            {
                ConnectionUCTO conn = (ConnectionUCTO) map.get(port);
                conn.setAlias(nameInDSView);
            }
            else
            {
                // A pull writes each port to the repository at once. A failure on one entry leaves
                // the entries before it already updated.
                ConnectionUCTO dsconn = (ConnectionUCTO) dsmap.get(port);
                TargetUCTO targ = dsconn.getTarget();
                targ.setName(nameInAppliance);
                Map updatedTargetMap = NmmHelper.getTargetMapForUpdate(dsconn);
                try
                {
                    DSViewHelperFactory.getInstance().getDSViewInterface()
                            .getRepositoryService().updateElement(
                                    updatedTargetMap);
                }
                catch (DSViewException d)
                {
                    // The message key lets callers show a localized save-failure text.
                    throw new ApplicationException(
                            "Error saving configuration to flash", d,
                            "general.savefail.errorMessage");
                }
            }
        }
        // A push only changes aliases in memory; the appliance is written once, here, after every
        // entry has been applied.
        if (push)
        {
            parser.uploadConfiguration(originalUnitData, unit);
        }
        return unit;
    }

    /**
     * Retrieve the List containing the Components and their corresponding
     * Array with version information
     */
    public VersionInfoUCTO getVersionInfo(AcsUnitUCTO unit)
            throws ApplicationException
    {
        VersionInfoUCTO vinfo = null;
        try
        {
            vinfo = dao.getVersionInfo(unit);
        }
        catch (Exception e)
        {
            throw new BusinessException(e.getMessage(), e);
        }
        return vinfo;
    }

    public AcsUnitUCTO mergeAlerts(AcsUnitUCTO newUnit, AlertTO alerts)
            throws ApplicationException
    {
        // The ports and alert list are loaded into newUnit first, so the branch below edits the
        // appliance's current settings. DAO exceptions are not wrapped here.
        dao.getPortsInformation(newUnit);

        // An empty alert list means only the alarm-enable flag is copied onto the existing alerts.
        // A non-empty list replaces the whole alert set.
        if (alerts.getAlertList().size() == 0)
        {
            newUnit.getApplianceAlertList().setDsviewAlarmEnable(
                    alerts.isDsviewAlarmEnable());
        }
        else
        {

            newUnit.setApplianceAlertList(alerts);

        }
        dao.savePortsInformation(newUnit);
        return newUnit;
    }

    /**
     * Gives callers the same shared DAO instance that every method here uses.
     */
    public BaseDAO getBaseDAO()
    {
        return dao;
    }

    /**
     * This and the plain pass-throughs below add no wrapping, so the DAO's ApplicationException
     * reaches the caller as is.
     */
    public void getPortsInformation(AcsUnitUCTO unit)
            throws ApplicationException
    {
        dao.getPortsInformation(unit);
    }

    public void savePortsInformation(AcsUnitUCTO unit)
            throws ApplicationException
    {
        dao.savePortsInformation(unit);
    }

    public void flashUpdate(UnitUCTO unit) throws ApplicationException
    {
        dao.flashUpdate(unit);
    }

    /**
     * Package-private, so only classes in this package can load or store the configuration file.
     */
    File loadConfigurationFile(String ipAddress, boolean userOnly,
            Map controllerMap) throws ApplicationException
    {
        return dao.loadConfigurationFile(ipAddress, userOnly, controllerMap);
    }

    void storeConfigurationFile(String ipAddress, Map controllerMap,
            InputStream is, boolean userOnly) throws ApplicationException
    {
        dao.storeConfigurationFile(ipAddress, controllerMap, is, userOnly);
    }

    public AuthenticationTypeTO getAuthenticationType(AcsUnitUCTO unit)
            throws ApplicationException
    {
        AuthenticationTypeTO authinfo = null;

        try
        {
            authinfo = dao.getAuthenticationType(unit);
        }
        catch (Exception e)
        {
            // Wrapped the same way as getUnitInformation: any exception becomes BusinessException.
            throw new BusinessException(e);
        }

        return authinfo;
    }

    public void saveAuthenticationType(AcsUnitUCTO unit)
            throws ApplicationException
    {
        try
        {
            dao.saveAuthenticationType(unit);
        }
        catch (Exception e)
        {
            throw new BusinessException(e);
        }
    }

    /**
     * Returns the DAO's answer unchanged, with no wrapping or logging.
     */
    public boolean isPortValid(AcsUnitUCTO unit, int port)
            throws ApplicationException
    {
        return dao.isPortValid(unit, port);
    }

    public DiscoveryInfoTO getDiscoveryinfo(AcsUnitUCTO unit)
            throws ApplicationException
    {
        return dao.getInitialDiscoveryinfo(unit);
    }

    public boolean hasIPv6Support(UnitUCTO unit) throws ApplicationException
    {
        return dao.hasIPv6Support(unit);
    }

    /* Check if firmware version supports this feature */
    public boolean isHostnameDiscoverySupported(UnitUCTO unit)
            throws ApplicationException
    {
        return dao.isHostnameDiscoverySupported(unit);
    }

    /**
     * The comparison against minimumVersion is done entirely by the DAO.
     */
    public boolean isMinimumVersionRequired(UnitUCTO unit,
            String minimumVersion) throws ApplicationException
    {
        return dao.isMinimumVersionRequired(unit, minimumVersion);
    }
    
    /**
     * Returns nothing, so the syslog and buffer settings can only reach the caller through the
     * unit object passed in.
     */
    public void getSyslogDbufConfiguration(AcsUnitUCTO unit)
            throws ApplicationException
    {
    	dao.getDbufSyslogConfiguration(unit);
    }

    public void setSyslogDbufConfiguration(AcsUnitUCTO unit)
            throws ApplicationException
    {
    	// The DAO method name puts Dbuf before Syslog, the reverse of this method's name.
    	dao.setDbufSyslogConfiguration(unit);

    }
}
