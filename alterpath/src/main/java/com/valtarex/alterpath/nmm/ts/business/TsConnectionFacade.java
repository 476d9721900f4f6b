/*
 * Serves data logging (DLS), license and per-port settings for a TS unit. Most operations load the
 * unit's ports in place through TsFacade.getPortsInformation, change the TsConnectionUCTO profiles
 * in memory, reserve or release the data-logging license of each port through LicenseFacade, and
 * write all ports back in one savePortsInformation call. Ports are matched across three views by
 * their port number as a string: the TS connection list, the DSView connection maps, and DlsTO
 * rows, which are mapped back to a port through the inherited getPort. The remaining methods hand
 * their call to the TsConnectionBO or TsBO singleton.
 */
package com.valtarex.alterpath.nmm.ts.business;

import com.valtarex.alterpath.common.business.AbstractConnectionFacade;
import com.valtarex.alterpath.common.business.LicenseFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.dls.DlsTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.resource.AcsConstants;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.ts.to.TsConnectionUCTO;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TsConnectionFacade extends AbstractConnectionFacade {

    private static Logger logger = Logger
            .getLogger(Utils.getClassName());

    /**
     * Created on the first getInstanceTs call and then shared by every caller of that method.
     */
    private static TsConnectionFacade singleton = null;

    /**
     * Returns the single instance of the service facade <code>TsConnectionFacade</code> in the
     * system.
     * 
     * @return the instance of <code>TsConnectionFacade</code>
     */
    public static TsConnectionFacade getInstanceTs() {
        // Lazy creation: the first call builds the instance, and later calls return that same
        // object.
        if (singleton == null) {
            singleton = new TsConnectionFacade();
        }
        return singleton;
    }

    /**
     * Fills tsUnit in place with its port data, then returns the connection list the unit now
     * holds; other methods in this class cast its elements to TsConnectionUCTO.
     */
    public List getConnections(TsUnitUCTO tsUnit) throws ApplicationException {
        TsFacade tsFacade = TsFacade.getInstanceTs();
        tsFacade.getPortsInformation(tsUnit);
        return tsUnit.getConnectionList();
    }
    
    /**
     * Reads the ports fresh on every call and keys them through the inherited
     * getPortToConnectionMap; getDlsConnections looks entries up with the port number as a string.
     */
    public Map getConnectionsMap(TsUnitUCTO tsUnit) throws ApplicationException {
        List actualCons = getConnections(tsUnit);
        return getPortToConnectionMap(actualCons);
    }

    /**
     * Builds one DlsTO row per port for display, holding a connection label, the connection type
     * and a status that combines the port's DLS setting with its data-logging license. When called
     * as a target, only the target's connections are listed. Rows whose profile protocol does not
     * support data buffering are dropped, and any license they hold is released. When not called
     * as a target, an "Appliance" row carrying the unit's DLA flag is appended last.
     */
    public List getDlsConnections(Map entityMap, Map targetMap, TsUnitUCTO tsUnit)
            throws ApplicationException {
        // Declared outside the loop, so a port whose DLS status is neither Enabled nor Disabled
        // keeps the status of the row before it, or "Unknown" for the first row.
        String portstatus = "Unknown";
        UnitUCTO unit = NmmHelper.convertUnitEntityMapShallow(entityMap);
        List conns = null;
        try {
            if (NmmHelper.isCalledAsTarget(entityMap, targetMap)) {
                conns = getTargetConnections(targetMap);
                if (conns != null && conns.size() > 0) {
                    List dlsconns = new ArrayList();
                    // A ListIterator is used so entries can be removed during the walk; only maps
                    // whose AvctType is "avctSerial" remain, and null entries are kept.
                    for (ListIterator iter = conns.listIterator(); iter.hasNext();) {
                        Map connectionMap = (Map) iter.next();
                        if (connectionMap != null) {
                            if (!"avctSerial".equals(connectionMap.get("AvctType"))) {
                                iter.remove();
                            }
                        }
                    }
                }
            } else {
                conns = getConnections(entityMap);
            }
        } catch (DSViewException e) {
            // The message key lets the caller show a form error instead of the raw DSView failure.
            throw new ApplicationException("unable to get connections for unit ", e,
                    "form.portsLoggingConfigure.error.unable.to.populate");
        }
        TsConnectionFacade connFacade = TsConnectionFacade.getInstanceTs();
        // The TS port data is loaded again here, separately from the DSView connections read
        // above, and keyed by port for the lookups inside the loop.
        Map pToConn = connFacade.getConnectionsMap(tsUnit);

        List dlss = new ArrayList();
        String unitName = unit.getName();
        DlsTO dlsTo = null;
        int j = 0;

        for (Iterator i = conns.iterator(); i.hasNext();) {
            dlsTo = new DlsTO();
            Map conMap = (Map) i.next();
            ConnectionUCTO conn = NmmHelper.convertConnectionMap(conMap);
            TargetUCTO targ = conn.getTarget();
            // A connection with no target gets an empty name, which makes getConnectionStr leave
            // out the arrow part of the label.
            String targetName = (targ == null) ? "" : targ.getName();
            // Converted to a string so it matches the keys of pToConn.
            String port = conn.getAEndPort() + "";
            String connection = getConnectionStr(unitName, targetName, port);
            String type = conn.getConnType();
            dlsTo.setConnection(connection);
            dlsTo.setType(type);
            boolean isLicensed = false;
            try {
                // A failed license check aborts the whole listing instead of skipping just this
                // row.
                isLicensed = LicenseFacade.getInstance().isLicensed(conMap,
                        "avctLicenseTypeDataLogging");
            } catch (DSViewException e) {
                throw new ApplicationException("Unable to license connection = " + connection, e);
            }

            TsConnectionUCTO tsConn = (TsConnectionUCTO) pToConn.get(port);
            String dlsStatus = this.getDlsStatus(tsConn);

            // An enabled port without a license is reported as 'Unlicensed'.
            if (dlsStatus.equalsIgnoreCase("Enabled") && isLicensed) {
                portstatus = "Enabled";
            } else if (dlsStatus.equalsIgnoreCase("Disabled")) {
                portstatus = "Disabled";
            } else if (dlsStatus.equalsIgnoreCase("Enabled") && !isLicensed) {
                portstatus = "Unlicensed";
            }

            ProfileUCTO acsProfileUCTO = tsConn.getProfile();
            // A protocol missing from DATA_BUFFERING_SUPPORTED_PROTOCOLS marks the port as unable
            // to buffer data.
            boolean notSupportedProtocol = AcsConstants.DATA_BUFFERING_SUPPORTED_PROTOCOLS
                    .get(acsProfileUCTO.getProtocol()) == null;
            if (notSupportedProtocol) {
                // The license of such a port is released (reserve with false); a failure is only
                // logged, and the row is left out of the result either way.
                try {
                    if (isLicensed) {
                        LicenseFacade.getInstance().reserve(conMap,
                                "avctLicenseTypeDataLogging", false);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "unable to release licence for unsupported protocol",
                            e);
                }
                continue;
            }
            dlsTo.setStatus(portstatus);

            dlss.add(dlsTo);
        }

        // The same target check as above decides whether the appliance-level row is added.
        if (!NmmHelper.isCalledAsTarget(entityMap, targetMap)) {
            DlsTO appliance = new DlsTO();
            appliance.setConnection(tsUnit.getName());
            if (tsUnit.getIsDlaEnabled()) {
                appliance.setStatus("Enabled");
            } else {
                appliance.setStatus("Disabled");
            }
            appliance.setType("Appliance");
            dlss.add(appliance);
        }
        return dlss;
    }

    public DlsTO getTsDlsConnection(TsUnitUCTO tsUnit) throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        return bo.getTsDlsConnection(tsUnit);
    }

    public TsUnitUCTO saveTsDlsConnection(TsUnitUCTO tsUnit, DlsTO dlsTo)
            throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        return bo.saveTsDlsConnection(tsUnit, dlsTo);
    }

    /**
     * Builds the label shown for a port. For example, unit "ts1", port "3" and target "srv" give
     * "ts1(3)→srv", while a null or empty target name gives "ts1(3)".
     */
    private String getConnectionStr(String unitName, String connectionName, String port) {
        if (connectionName == null || connectionName.length() == 0) {
            return unitName + "(" + port + ")";

        }
        return unitName + '(' + port + ')' + '\u2192' + connectionName;
    }

    public String getDlsStatus(TsConnectionUCTO conn) throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        return bo.getDlsStatus(conn);
    }
    
    /**
     * Turns data logging off on every port that has it on and clears the appliance DLA flag, then
     * saves all ports in one call. ApplicationException is logged and rethrown as DSViewException,
     * so callers on the DSView side see only that type. Licenses are not touched here.
     */
    public void disableAllDlsConnections(Map entityMap, String type) throws DSViewException {
        TsFacade tsFacade = TsFacade.getInstanceTs();
        TsUnitUCTO tsUnit;
        try {
            // A shallow unit built from the entity map is filled with its port data before the
            // loop reads its connection list.
            tsUnit = new TsUnitUCTO(
                    NmmHelper.convertUnitEntityMapShallow(entityMap));
            tsFacade.getPortsInformation(tsUnit);
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE,"error in disableAllDlsConnections",ex);
            throw new DSViewException("error in disableAllDlsConnections", ex);
        }
        
        // go through all ts ports and if enabled disable
        for (Iterator i = tsUnit.getConnectionList().iterator(); i.hasNext();) {
            TsConnectionUCTO conn = (TsConnectionUCTO) i.next();
            ProfileUCTO profile = conn.getProfile();
            // Only ports with DLS on are reset; the profiles of the other ports stay as they are.
            if (profile.getDls()) {
                this.disableDSViewDataBuffering(profile);
            }
        }
        // disable appliance data logging
        tsUnit.setIsDlaEnabled(false);
        try {
            // Profile changes exist only in memory until this save.
            tsFacade.savePortsInformation(tsUnit);
        }
         catch (ApplicationException ex) {
            logger.log(Level.SEVERE,"error in disableAllDlsConnections",ex);
            throw new DSViewException("error in disableAllDlsConnections", ex);
        }

    }

    /**
     * Applies enable or disable to each DlsTO row in conns. A first pass over all TS ports
     * releases the licenses of ports whose protocol cannot buffer data and records those ports so
     * the second pass skips them. The second pass stores the appliance row through TsConnectionBO,
     * sets DLS on each port's profile and reserves or releases its license. Port settings are
     * saved only once, after every row has been handled without an exception.
     */
    public void enableDlsConnections(List conns, Map entityMap, boolean enable)
            throws ApplicationException {
        TsUnitUCTO tsUnit = new TsUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap));
        TsFacade tsFacade = TsFacade.getInstanceTs();
        tsFacade.getPortsInformation(tsUnit);
        List connList = tsUnit.getConnectionList();
        Map pToConn = this.getPortToConnectionMap(connList);
        // DSView connection maps keyed by port string; these are the maps that the license calls
        // take.
        Map dsviewpToConn = this.getPortToDSViewConnectionMap(entityMap);
        LicenseFacade licFacade = LicenseFacade.getInstance();

        Set unSupportedDLports = new HashSet();

        // release the licenses of ports whose protocol does not support data buffering
        for (ListIterator tsConnectionIter = connList.listIterator(); tsConnectionIter.hasNext();) {
            TsConnectionUCTO tsConn = (TsConnectionUCTO) tsConnectionIter.next();
            ProfileUCTO tsProfileUCTO = tsConn.getProfile();
            boolean notSupportedProtocol = AcsConstants.DATA_BUFFERING_SUPPORTED_PROTOCOLS
                    .get(tsProfileUCTO.getProtocol()) == null;
            if (notSupportedProtocol) {
                try {
                    // String.valueOf produces the same key form as the ""+port entries added to
                    // unSupportedDLports below.
                    Map connMap = (Map) dsviewpToConn.get(String.valueOf(tsConn.getAEndPort()));
                    // A port with no DSView connection is not recorded as unsupported, so the
                    // second pass handles it like any other port.
                    if (connMap != null) {
                        if (licFacade.isLicensed(connMap,
                                "avctLicenseTypeDataLogging")) {
                            licFacade.reserve(connMap,
                                    "avctLicenseTypeDataLogging", false);
                            // Buffering settings are reset only on ports that held a license; the
                            // others keep their profile until saved.
                            disableDSViewDataBuffering(tsProfileUCTO);
                        }
                        // these ports are skipped below
                        unSupportedDLports.add("" + tsConn.getAEndPort());
                    }
                } catch (Exception e) {
                    // nothing to throw here
                    logger.log(Level.SEVERE,
                            "Unable to remove licence for port that protocol is " + tsProfileUCTO,
                            e);
                }

            }
        }
        for (Iterator conni = conns.iterator(); conni.hasNext();) {
            DlsTO dlsTo = (DlsTO) conni.next();
            // The appliance row's status is forced from the enable flag before it is set on
            // tsUnit, and no license is handled for it.
            if ("Appliance".equals(dlsTo.getType())) {
                TsConnectionBO bo = TsConnectionBO.getInstance();
                if (enable) {
                    dlsTo.setStatus("Enabled");
                } else {
                    dlsTo.setStatus("Disabled");
                }
                bo.setTsDlsConnection(tsUnit, dlsTo);
                continue;
            }

            String connection = dlsTo.getConnection();
            String port = getPort(connection);
            Map conMap = (Map) dsviewpToConn.get(port);
            if (unSupportedDLports.contains(port)) {
                continue;
            }

            // An unknown port stops the whole call before anything is saved.
            TsConnectionUCTO conn = (TsConnectionUCTO) pToConn.get(this.getPort(connection));
            if (conn == null) {
                throw new ApplicationException("Unable to set port for connection = " + connection);
            }

            ProfileUCTO profile = conn.getProfile();
            // When disabling, buffering settings are reset only if logging was on; the next line
            // then sets the requested flag in both cases.
            if (!enable && profile.getDls())
                disableDSViewDataBuffering(profile);

            profile.setDls(enable);

            try {
                boolean isPortLicensed = licFacade.isLicensed(conMap,
                        "avctLicenseTypeDataLogging");
                // reserve with true returns false instead of throwing when no license can be
                // taken, so that result is turned into an exception carrying the limit message
                // key.
                if (enable && !isPortLicensed) {
                    if (!licFacade
                            .reserve(conMap, "avctLicenseTypeDataLogging", true)) {
                        throw new ApplicationException(
                                "Unable to license connection. Possible limit of licenses exceeded"
                                        + connection,
                                "form.portsLoggingConfigure.error.unable.to.license.limit");
                    }
                } else if ((!enable) && (isPortLicensed)) {
                    // Disabling releases a license only if the port holds one, so a repeated
                    // disable changes nothing.
                    licFacade.reserve(conMap, "avctLicenseTypeDataLogging", false);
                }
            } catch (DSViewException e) {
                throw new ApplicationException("Unable to license connection = " + connection, e,
                        "form.portsLoggingConfigure.error.unable.to.license");
            }

        }
        // This single save writes every profile changed above and the appliance setting on tsUnit.
        tsFacade.savePortsInformation(tsUnit);
    }

    // turns data logging off and resets the data buffering settings to file mode with size zero
    private void disableDSViewDataBuffering(ProfileUCTO profile) {
        profile.setDls(false);
        profile.setDataBufferMode("File");
        profile.setLocalBufferModeEnable(true);
        profile.setFileSize(0L);
    }

    /**
     * Releases the data-logging license of the port named in connection, but only when status
     * equals "Disabled" ignoring case; any other status does nothing. Every exception, including
     * one from a missing port map, is wrapped in ApplicationException.
     */
    public void purgeConnectionLicense(Map entityMap, String connection, String status)
            throws ApplicationException {
        try {
            if (status.equalsIgnoreCase("Disabled")) {
                Map dsviewpToConn = this.getPortToDSViewConnectionMap(entityMap);
                LicenseFacade licFacade = LicenseFacade.getInstance();

                Map conMap = (Map) dsviewpToConn.get(this.getPort(connection));

                if (licFacade.isLicensed(conMap, "avctLicenseTypeDataLogging")) {
                    licFacade.reserve(conMap, "avctLicenseTypeDataLogging", false);
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Unable to purge license for  " + connection, ex);
        }
    }

    /**
     * Aligns one port's license with enable: it reserves when enabling an unlicensed port,
     * releases when disabling a licensed one, and otherwise does nothing. The port profile is not
     * changed here.
     */
    public void setDlsConnectionLicence(TsConnectionUCTO conns, Map entityMap, boolean enable)
            throws ApplicationException {
        LicenseFacade licFacade = LicenseFacade.getInstance();
        try {
            // The DSView connection map is found by port number through the inherited
            // getConnection(int, Map).
            Map connMap = this.getConnection(conns.getAEndPort(), entityMap);
            boolean isPortLicensed = licFacade.isLicensed(connMap,
                    "avctLicenseTypeDataLogging");
            if (enable && !isPortLicensed) {
                if (!licFacade
                        .reserve(connMap, "avctLicenseTypeDataLogging", true)) {
                    // returns false if licensing failed does not throw exception
                    throw new ApplicationException(
                            "Unable to license connection. Possible limit of licenses exceeded");
                }
            } else if ((!enable) && (isPortLicensed)) {
                licFacade.reserve(connMap, "avctLicenseTypeDataLogging", false);
            }
        } catch (DSViewException e) {
            throw new ApplicationException("Unable to license connection ", e);
        }

    }

    /**
     * Reports whether the DSView connection for the given port currently holds a data-logging
     * license.
     */
    public boolean isTsConnectionLicensed(TsConnectionUCTO conns, Map entityMap)
            throws ApplicationException {
        boolean isPortLicensed;
        try {
            Map connMap = this.getConnection(conns.getAEndPort(), entityMap);
            isPortLicensed = LicenseFacade.getInstance().isLicensed(connMap,
                    "avctLicenseTypeDataLogging");
        } catch (DSViewException e) {
            throw new ApplicationException("Unable to check the license", e);
        }
        return isPortLicensed;
    }

    /**
     * Loads the port's connection, updates its alerts and saves just that connection through
     * TsConnectionBO. An empty alert list means only the DSView alarm flag arrives, so that flag
     * is copied onto the existing alerts; a non-empty list replaces the whole AlertTO.
     */
    public void updateAlerts(TsUnitUCTO tsUnit, int port, AlertTO alerts)
            throws ApplicationException {
        TsConnectionUCTO conn = (TsConnectionUCTO) getConnection(port, tsUnit);

        if (alerts.getAlertList().size() == 0) {
            // in case when alerts comming only flag dsviewAlarm
            conn.getAlertTo().setDsviewAlarmEnable(alerts.isDsviewAlarmEnable());
        } else {
            conn.setAlertTo(alerts);
        }
        this.saveConnection(tsUnit, conn);
    }

    /**
     * Ports are loaded into tsUnit before the base port is set, so the unit object holds current
     * port data when saveUnitInformation writes it.
     */
    public void updateBasePort(TsUnitUCTO tsUnit, int port) throws ApplicationException {
        TsFacade tsFacade = TsFacade.getInstanceTs();
        tsFacade.getPortsInformation(tsUnit);
        tsUnit.setBasePort(port);
        tsFacade.saveUnitInformation(tsUnit);
    }

    public void setTimeOut(TsUnitUCTO tsUnit, String timeOut) throws ApplicationException {
        TsFacade tsFacade = TsFacade.getInstanceTs();
        tsFacade.getPortsInformation(tsUnit);
        tsFacade.saveUnitInformation(tsUnit);
    }

    /**
     * Wraps the unit in a new TsUnitUCTO, loads its ports into that wrapper, and then searches
     * them; every call reads the port data again.
     */
    @Override
    public AbstractConnectionUCTO getConnection(int port, UnitUCTO unit)
            throws ApplicationException {
        TsUnitUCTO tsUnit = new TsUnitUCTO(unit);
        TsFacade tsFacade = TsFacade.getInstanceTs();
        tsFacade.getPortsInformation(tsUnit);

        List ports = tsUnit.getConnectionList();
        return getConnection(port, ports);
    }

    public TsConnectionUCTO saveConnection(TsUnitUCTO tsUnit, TsConnectionUCTO conn)
            throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        bo.saveConnection(tsUnit, conn);
        return conn;
    }

    public AlertTO getAlertTO(int port, TsUnitUCTO tsUnit) throws ApplicationException {
        TsConnectionUCTO conn = (TsConnectionUCTO) getConnection(port, tsUnit);
        TsConnectionBO bo = TsConnectionBO.getInstance();
        return bo.getAlerts(conn);
    }

    /**
     * Linear search that returns the first connection whose A-end port equals port. It never
     * returns null; a port that is missing raises ApplicationException.
     */
    public TsConnectionUCTO getConnection(int port, List ports) throws ApplicationException {
        for (Iterator i = ports.iterator(); i.hasNext();) {
            TsConnectionUCTO conn = (TsConnectionUCTO) i.next();
            if (conn.getAEndPort() == port)
                return conn;
        }
        throw new ApplicationException("unable to find port = " + port
                + " in list of connections for unit");
    }

    /**
     * Delegates to TsConnectionBO, which resolves the connection for the given TS connection and
     * unit.
     */
    public TsConnectionUCTO getConnection(TsConnectionUCTO ucto, TsUnitUCTO unit)
            throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        return bo.getConnection(ucto, unit);
    }

    public void saveDataBufferingInfomation(TsConnectionUCTO ucto, TsUnitUCTO unit)
            throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        bo.saveDataBufferingModeInformation(ucto, unit);

    }

    /**
     * The map comes straight from TsConnectionBO.savePortsStatus and is not changed here.
     */
    public Map savePortsStatus(List connections, TsUnitUCTO unit) throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        return bo.savePortsStatus(connections, unit);
    }

    /**
     * Saves the protocol and port status of the given connections.
     * 
     * @return always <code>null</code>
     */
    @Override
    public Map saveConnectionsProtocolAndPortStatus(List listOfTsconnection, UnitUCTO unit)
            throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        bo.saveConnectionsProtocolAndPortStatus(listOfTsconnection, unit);
        return null;
    }

    /**
     * Returns the unit that TsConnectionBO gives back for the pushed enrollment configuration.
     */
    public TsUnitUCTO pushEnrollmentConfiguration(TsUnitUCTO unit) throws ApplicationException {
        TsConnectionBO bo = TsConnectionBO.getInstance();
        return bo.pushEnrollmentConfiguration(unit);
    }

    public String getPortMode(TsUnitUCTO unit) throws ApplicationException {
        TsBO bo = TsBO.getInstance();
        return bo.getPortMode(unit);
    }

    /**
     * The isConsole flag is passed to TsBO unchanged.
     */
    public void savePortMode(TsUnitUCTO unit, boolean isConsole) throws ApplicationException {
        TsBO bo = TsBO.getInstance();
        bo.savePortMode(unit, isConsole);

    }

    /**
     * portnumber is passed as a string, together with the new status, for one port.
     */
    public void saveSinglePortsStatus(TsUnitUCTO unit, boolean status, String portnumber)
            throws ApplicationException {
        TsBO bo = TsBO.getInstance();
        bo.saveSinglePortsStatus(unit, status, portnumber);

    }

}
