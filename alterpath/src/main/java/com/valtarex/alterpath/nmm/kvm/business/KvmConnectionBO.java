/*
 * Applies protocol and port-enabled changes from a caller's connection list onto the unit's own
 * connections, and passes the loading and saving of KVM connection maps straight through to
 * KvmUnitDAO. No state is kept between calls apart from the lazily created singleton, and each
 * method looks up the DAO singleton again. The protocol update depends on order: the pslave map is
 * read from the DAO before any connection is touched, and it is handed back to the DAO only after
 * every change has been applied.
 */
package com.valtarex.alterpath.nmm.kvm.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.kvm.resource.KvmUnitDAO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

public class KvmConnectionBO {
    private static Logger logger = Logger.getLogger(Utils.getClassName());
    private static KvmConnectionBO singleton = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static KvmConnectionBO getInstance() {
        if (singleton == null) {
            singleton = new KvmConnectionBO();
        }
        return singleton;
    }

    /*
     * Copies protocol and port status of the given connections onto the
     * matching connections of the unit, then writes the pslave file content
     * read at the start back to the unit.
     */
    public void saveConnectionsProtocolAndPortStatus(
            List listOfKvmconnection,
            UnitUCTO unit)
            throws ApplicationException {
        KvmUnitDAO kvmUnitDAO = KvmUnitDAO.getInstance();
        Map map = kvmUnitDAO.getInformationFromPslaveFile(unit, false);
        List allConnections = unit.getConnectionList();
        ListIterator iter = listOfKvmconnection.listIterator();

        while (iter.hasNext()) {
            AbstractConnectionUCTO conn = (AbstractConnectionUCTO) iter.next();
            // Matching relies on the connection class's equals. A connection absent from the
            // unit's list gets index -1 and is skipped without error.
            int index = allConnections.indexOf(conn);
            if (index >= 0) {
                AbstractConnectionUCTO fileConn =
                        (AbstractConnectionUCTO) allConnections.get(index);
                ProfileUCTO profile = conn.getProfile();
                // A missing profile, a null protocol or an empty protocol string stops the loop.
                // Connections handled earlier keep their changes, but the pslave map is not
                // written back.
                if (profile == null
                        || profile.getProtocol() == null
                        || profile.getProtocol().length() == 0) {
                    throw new IllegalArgumentException(
                            "Profile Object or protocol is not set.");
                }

                // Only the protocol on the unit's existing profile is replaced, so its other
                // profile fields stay as they were. That profile must be non-null.
                ProfileUCTO acsProfileUCTO = fileConn.getProfile();
                acsProfileUCTO.setProtocol(profile.getProtocol());
                fileConn.setPortEnabled(conn.getPortEnabled());// true = enable,
                                                               // false =
                                                               // disabled
            }
        }
        // restore the orignal ACS information.
        kvmUnitDAO.saveInformationToPslaveFile(unit, map);
    }

    public void saveKvmConnections(KvmUnitUCTO unit, Map filecontent)
            throws ApplicationException {
        try {
            KvmUnitDAO kvmUnitDAO = KvmUnitDAO.getInstance();
            kvmUnitDAO.saveKvmConnections(unit, filecontent);
        } catch (ApplicationException ex) {
            // save failures are passed on to the caller
            throw ex;
        }
    }

    public Map getKvmConnections(KvmUnitUCTO unit) throws ApplicationException {
        KvmUnitDAO kvmUnitDAO = KvmUnitDAO.getInstance();
        return kvmUnitDAO.getKvmConnections(unit);
    }

}
