/*
 * Fills the session detail card with the device, duration, user and type of one active session,
 * plus its client from a matching drill-down row, both looked up by the first target resource key.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.List;
import java.util.logging.Logger;

public class SessionInfoController extends BaseController
{
    private static Logger log = Logger.getLogger(SessionInfoController.class.getName());

    private static final String tableKey = "sessionsActiveTable";

    @Override
    public void populateCardImpl()
    {
        // The session table has four columns, and the drill-down table uses the same key with
        // ".drilldown" added and three columns.
        setCardId("sessionInfo");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        TableHelper sessionTable =
            TableHelper.getTableHelperObject(tableKey, 4, cd);
        TableHelper drilldownTable =
            TableHelper.getTableHelperObject(tableKey + ".drilldown", 3, cd);

        String[] sessionRow = sessionTable.getRow(getKey());
        String[] drilldownRow = drilldownTable.getRow(getKey());

        // With no session row for the key the fields stay empty. The drill-down row is read only
        // after this check.
        if (sessionRow == null)
            return;
        // Session columns map in order to device (0), duration (1), user (2) and type (3).
        fd.setPropertyValue("device", sessionRow[0]);
        fd.setPropertyValue("type", sessionRow[3]);
        fd.setPropertyValue("user", sessionRow[2]);
        fd.setPropertyValue("duration", sessionRow[1]);
        fd.setPropertyValue("client", drilldownRow[0]);
    }

    /**
     * Takes the first entry of the target resource list as the row key. An empty list makes get(0)
     * throw.
     */
    public String getKey()
    {
        ControllerData cd = getControllerData();
        List targetResourceList = cd.getTargetResourceList();
        String key = (String) (targetResourceList.get(0));
        return key;
    }

}
