package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DSViewListener;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for notifications for a change in the Server object's properties.
 * These are properties such as the sshPort and syslogPort.
 * The changes are pushed to the managed appliances through the server handler
 * provided by ListenerHelper.
 */
public class NmmServerPropertiesListener implements DSViewListener {
    private static Logger logger = LoggerUtil.getLogger();
    private static BaseDAO baseDao = new BaseDAO();
    private DSViewInterface m_dsviewInterface;
    private String m_unitType;

    public NmmServerPropertiesListener(String unitType, DSViewInterface dsviewInterface) {
        m_dsviewInterface = dsviewInterface;
        m_unitType = unitType;
    }

    @Override
    public void notification(Map notificationMap) {
        logger.log(Level.FINE, "Server Properties listener received " + notificationMap);
        // ignore notifications whose classification is the server properties object itself
        if ("AvctServerProperties".equals(notificationMap.get("AvctClassification"))) {
            return;
        }
        DSViewHelper dsviewHelper = DSViewHelperFactory.getInstance();
        // attempts to retrieve information from the repository object
        Map dsviewServer;
        try {
            dsviewServer = dsviewHelper.getDsViewServerMap();
        } catch (DSViewException dsviewException) {
            logger.severe("Unable to retrieve Server Properties. " + dsviewException);
            return;
        }
        if (dsviewServer == null) {
            logger.severe("Repository returned null Server Properties.");
            return;
        }
        // Either port may be null, in which case that value is left unchanged on each appliance.
        String sshPort = (String) dsviewServer.get("AvctSshPort");
        String syslogPort = (String) dsviewServer.get("AvctSyslogPort");
        Long serverOID = (Long) dsviewServer.get("AvctOid");
        if (serverOID == null) {
            logger.severe("Repository returned null SERVER OID.");
            return;
        }
        // Filter out the list of units from the mapping set:
        Map filterMap = new HashMap();
        // Only units of this listener's type that belong to this server are queried.
        filterMap.put("AvctType", m_unitType);
        filterMap.put("AvctServerOid", serverOID);
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctUnit");
        queryMap.put("AvctQueryAttributes", filterMap);
        List unitList;
        try {
            unitList = m_dsviewInterface.getRepositoryService().getElements(queryMap);
        } catch (DSViewException dsviewException) {
            logger.severe("Unable to retrieve appliances managed by this plug-in. "
                    + dsviewException);
            return;
        }
        Iterator i = unitList.iterator();
        // One UnitUCTO is reused for every unit; only its address changes per iteration.
        UnitUCTO unit = new UnitUCTO();

        while (i.hasNext()) {
            Map m = (Map) i.next();
            String address = (String) m.get("AvctAddress");
            // Units without an address are skipped.
            if (address != null) {
                unit.setAddress(address);
                // The DSView IP is the local address of an SSH session to the appliance. It is
                // null when SSH fails, and the handler then pushes without the server check.
                String dsViewIP = getDSViewIP(unit);
                ListenerHelper.getInstance().getNmmServerHandler()
                        .pushServerPropertiesIfServerMatches(address, dsViewIP, sshPort, syslogPort);
            }
        }
    }

    /**
     * Attempts to SSH into the specified unit and get the DSView ip
     * @param unit to connect to 
     * @return The localIPAddress or null if it could not be retrieved
     * The ssh session is created and closed by this method
     */
    private String getDSViewIP(UnitUCTO unit) {
        String dsviewServerIP = null;
        SSHSession session = null;
        try {
            session = baseDao.getSSHSession(unit);
            InetAddress dsviewServerlocalIP = session.getLocalAddress();
            if (dsviewServerlocalIP != null) {
                dsviewServerIP = dsviewServerlocalIP.getHostAddress();
            }
        } catch (ApplicationException e) {
            logger.log(Level.WARNING,
                    "Server Properties Listener could not retrieve server IP when connecting to "
                            + unit.getAddress() + ". " + e.getMessage());
        } finally {
            // Runs in every case; session is still null here if getSSHSession threw.
            baseDao.releaseSSHSession(session);
        }

        return dsviewServerIP;
    }

}
