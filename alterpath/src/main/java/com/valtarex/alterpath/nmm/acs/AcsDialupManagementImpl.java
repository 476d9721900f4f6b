/*
 * Handles dial-up callbacks for appliances by passing them to the DialUpManager, SSHSessionFactory
 * and ModemUploadManager singletons, and keeps no state of its own. The main work happens in
 * dialbackNumberChanged. It walks the given appliances and skips those without dial-back. It
 * checks that each remaining one can be operated on non-interactively, builds its dial-back number
 * from its stored modem configuration and uploads it. A failure on one appliance is logged and
 * reported as an event, and the loop moves on to the next.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.modem.ModemConstants;
import com.valtarex.alterpath.common.modem.ModemUploadManager;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsDialupManagementImpl implements DialupManagementInterface,
        DSViewConstantsInterface
{
    private static final Logger logger = LoggerUtil.getLogger();

    /**
     * The add-on argument is not kept, because every method reaches its collaborators through the
     * singletons.
     */
    public AcsDialupManagementImpl(AcsNmmAddOn acsNmmAddOn)
    {
    }

    public void disconnectModemSession(Map controllerMap, Map targetMap,
            Map sessionMap) throws DSViewException
    {
        // Closes every SSH connection to the remote IP stored in the session map under the
        // modem-session key, passing the false flag through unchanged.
        SSHSessionFactory.getInstance().closeAllConnectionsTo((String) sessionMap.get("AvctUnitModemSessionRemoteIp"), false);
    }

    public void dialRequestComplete(Map controllerMap, Map targetMap,
            Map sessionMap) throws DSViewException
    {
        DialUpManager.getInstance().dialRequestComplete(controllerMap,
                sessionMap);
    }

    public void dialbackNumberChanged(Map dialbackMap, List unitList)
            throws DSViewException
    {
        DialUpManager dum = DialUpManager.getInstance();
        ModemUploadManager mum = ModemUploadManager.getInstance();

        // dialbackMap is never read; each number comes from that unit's own dial-up configuration.
        for (Iterator i = unitList.iterator(); i.hasNext();)
        {
            Map unit = (Map) i.next();
            // only appliances with dial-back enabled need the new number
            if (!dum.isDialBackEnabled(unit))
            {
                // ignore this appliance
                continue;
            }
            try
            {
                // If this check throws, the appliance gets unableToUpdateDialBackNumberEvent and
                // no upload is tried for it.
                dum.willPerformNonInteractiveOperation(unit);
            }
            catch(DSViewException ex)
            {
                logger.log(Level.SEVERE, "can not update dial-back number for an appliance that is not reachable via the primary network", ex);
                dum.generateEvent(unit, "unableToUpdateDialBackNumberEvent");
                continue;
            }

            // Throwable is caught so that any error stops only this appliance. That includes a
            // missing modem type, or a type code with no entry in DIALTYPE_TYPE_MAP that leaves
            // modemType null.
            try
            {
                Map modemConfig = dum.loadDialUpConfiguration(unit);
                Integer modemTypeInt = (Integer) modemConfig
                        .get("AvctUnitModemType");
                String modemType = (String) ModemConstants.DIALTYPE_TYPE_MAP
                        .get(modemTypeInt.toString());
                String number = null;
                // Any mapped type other than analog takes the digital number.
                if (modemType.equals("analog"))
                {
                    number = (String) modemConfig
                            .get("AvctServerDialbackAnalogNumber");
                }
                else
                {
                    number = (String) modemConfig
                            .get("AvctServerDialbackDigitalNumber");
                }
                String prefix = (String) modemConfig
                        .get("AvctUnitModemDialbackPrefix");
                // With prefix 9 and number 5551234 the uploaded number is 95551234; with no prefix
                // the stored number is sent as is.
                if (prefix != null)
                {
                    number = prefix + number;
                }
                mum
                        .updateDialBackNumber((String) unit.get("AvctAddress"),
                                unit, (String) unit.get("AvctType"), modemType,
                                number);
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "error updating dial back number", ex);
                dum.generateEvent(unit, "unableToUpdateDialBackNumberEvent");
            }
        }
    }

    public boolean isNetworkUp(Map unitMap) throws DSViewException
    {
        // The answer comes straight from DialUpManager.isPrimaryNetworkUp for the given unit.
        return DialUpManager.getInstance().isPrimaryNetworkUp(unitMap);
    }
}
