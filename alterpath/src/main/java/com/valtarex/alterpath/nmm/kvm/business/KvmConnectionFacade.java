/*
 * Finds and saves connections of a KVM unit, and builds lookup maps from the map-based connection
 * and target entries returned by the getConnections(Map) and getTarget(Map) helpers. A port lookup
 * fills a new KvmUnitUCTO through KvmFacade and then scans its connection list, while saves go
 * through KvmConnectionBO. The ID and OID maps follow each connection of an entity to its target,
 * and descend into targets whose AvctType is a key of NmmConstants.KVM_SUPPORTED_CASCADE_TYPE. A
 * DSViewException from the helpers is rethrown wrapped in ApplicationException.
 */
package com.valtarex.alterpath.nmm.kvm.business;

import com.valtarex.alterpath.common.business.AbstractConnectionFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.kvm.to.KvmConnectionUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class KvmConnectionFacade extends AbstractConnectionFacade {
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    private static KvmConnectionFacade singleton = null;

    public static KvmConnectionFacade getInstanceKvm() {
        if (singleton == null) {
            singleton = new KvmConnectionFacade();
        }
        return singleton;
    }

    @Override
    public AbstractConnectionUCTO getConnection(
            int port,
            UnitUCTO unitUCTO)
            throws ApplicationException {
        // getPortsInformation fills the connection list of this new KvmUnitUCTO, and that list is
        // what the search below runs on.
        KvmUnitUCTO kvmUnit = new KvmUnitUCTO(unitUCTO);
        KvmFacade kvmFacade = KvmFacade.getInstanceKvm();
        kvmFacade.getPortsInformation(kvmUnit);
        List ports = kvmUnit.getConnectionList();
        return getConnection(port, ports);
    }

    public KvmConnectionUCTO getConnection(int port, List ports)
            throws ApplicationException {
        Iterator i = ports.iterator();
        while (i.hasNext()) {
            KvmConnectionUCTO conn = (KvmConnectionUCTO) i.next();
            conn.getAEndPort();
            // The absolute value is compared, so a connection whose A-end port is stored as -3
            // matches port 3. The first match is returned, and an empty list or no match ends in
            // the exception below.
            if (Math.abs(conn.getAEndPort()) == port) {
                return conn;
            }
        }
        throw new ApplicationException("unable to find port = "
                + port
                + " in list of connections for unit");
    }

    public Map getConnections(UnitUCTO unit) throws ApplicationException {
        KvmConnectionBO bo = KvmConnectionBO.getInstance();
        // The unit must be a KvmUnitUCTO; any other UnitUCTO subtype fails the cast with
        // ClassCastException.
        return bo.getKvmConnections((KvmUnitUCTO) unit);
    }

    /**
     * Builds one flat map over the whole cascade tree. Keys are AvctIdentifier values, prefixed
     * with the parent key and a dot below the top level: a top-level connection 5 whose target is
     * a cascaded switch with connection 2 gives the keys 5 and 5.2. Each value is the target's
     * AvctName or the whole target map, chosen by targetnameOnly. Connections with no target add
     * no entry and are not descended into.
     */
    private Map getConnIdToDSViewNameMapImpl(
            Map entityMap,
            String parentPortConnectionID,
            boolean targetnameOnly)
            throws ApplicationException {
        Map connIdToDSNameMap = new HashMap();
        List connList = null;
        try {
            connList = getConnections(entityMap);
        } catch (DSViewException d) {
            throw new ApplicationException(d);
        }

        Iterator i = connList.iterator();
        while (i.hasNext()) {

            Map connMap = (Map) i.next();
            String id = (String) connMap.get("AvctIdentifier");
            Map target = null;
            try {
                target = getTarget(connMap);
            } catch (DSViewException e) {
                throw new ApplicationException(e);
            }
            if (target != null) {
                id = (parentPortConnectionID == null) ? id
                        : parentPortConnectionID + "." + id;
                if (targetnameOnly) {
                    connIdToDSNameMap.put(id,
                            (String) target.get("AvctName"));
                } else {
                    connIdToDSNameMap.put(id, target);
                }

                // Recursion passes the target as the new entity and the prefixed key as the
                // parent, so the nesting depth follows the cascade depth.
                if (NmmConstants.KVM_SUPPORTED_CASCADE_TYPE.containsKey(target.get("AvctType"))) {
                    Map subPorts = getConnIdToDSViewNameMapImpl(target, id,
                            targetnameOnly);
                    connIdToDSNameMap.putAll(subPorts);
                }

            }
        }
        return connIdToDSNameMap;
    }

    public void saveKvmConnections(KvmUnitUCTO unit, Map filecontent)
            throws ApplicationException {
        try {
            KvmConnectionBO bo = KvmConnectionBO.getInstance();
            bo.saveKvmConnections(unit, filecontent);
        } catch (ApplicationException ex) {
            // save failures are passed on to the caller
            throw ex;
        }
    }

    @Override
    public Map saveConnectionsProtocolAndPortStatus(
            List listOfKvmconnection,
            UnitUCTO unit)
            throws ApplicationException {
        KvmConnectionBO bo = KvmConnectionBO.getInstance();
        bo.saveConnectionsProtocolAndPortStatus(
                listOfKvmconnection, unit);
        // Always returns null, because the BO method returns nothing to pass on.
        return null;
    }

    public Map getKvmConnectionIdToDsviewNameMap(Map entityMap)
            throws ApplicationException {
        return getConnIdToDSViewNameMapImpl(entityMap, null, true);
    }

    public Map getKvmConnectoinIdToDsViewTargetMap(Map entityMap)
            throws ApplicationException {
        return getConnIdToDSViewNameMapImpl(entityMap, null, false);
    }

    /**
     * Maps the AvctOid of each connection on a cascaded switch to the top-level connection map
     * whose target is that switch. Only one cascade level is walked and null entries are skipped.
     * If two top-level connections reach the same OID, the later one in the list wins.
     */
    public Map getCascadedConnectionOIDToCascadedSwitchMap(Map entityMap)
            throws ApplicationException {
        Map connectionOIDToConnnectionSwithMap = new HashMap();
        List connList = null;
        try {
            connList = getConnections(entityMap);

            Iterator i = connList.iterator();
            while (i.hasNext()) {
                Map masterConnection = (Map) i.next();
                Map target = getTarget(masterConnection);

                if (target != null) {
                    if (NmmConstants.KVM_SUPPORTED_CASCADE_TYPE.containsKey(target.get("AvctType"))) {
                        List cascadedConnections = getConnections(target);
                        Iterator iter = cascadedConnections.iterator();
                        while (iter.hasNext()) {
                            Map casMap = (Map) iter.next();
                            if (casMap != null) {
                                connectionOIDToConnnectionSwithMap.put(
                                        casMap.get("AvctOid"), masterConnection);
                            }
                        }
                    }
                }
            }

            return connectionOIDToConnnectionSwithMap;
        } catch (DSViewException d) {
            throw new ApplicationException(d);
        }

    }
}
