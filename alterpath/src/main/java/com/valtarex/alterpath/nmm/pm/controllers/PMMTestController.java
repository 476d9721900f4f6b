/*
 * A diagnostic card that builds a request for one unit in a serial port's daisy chain and shows
 * the result. It calls getExtendedData with a target map and three empty info maps, then prints
 * the returned map as key=value lines. Saving does nothing.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.AcsNmmAddOn;
import com.valtarex.alterpath.nmm.acs.AcsNmmConfigManagementImpl;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class PMMTestController extends BaseController {
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    private TableHelper table;

    public PMMTestController() {}

    /**
     * This card saves nothing.
     */
    @Override
    public void executeSave() {}

    @Override
    public void populateCardImpl() {
        ControllerData cd = getControllerData();
        Map controllerMap = cd.getControllerEntityMap();

        FormData fd = cd.getCardForm();

        HashMap fakeTargetMap = new HashMap();
        ArrayList innerList = new ArrayList();
        HashMap innerMap = new HashMap();
        List targetResourceList = cd.getTargetResourceList();
        // parsing the targetID: element 0 is the serial port,
        // element 4 is the position of the PM in the cascade
        String []id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        String portnumber = id[0];
        String posInCascade = id[4];
        // Port "3" and position "2" give "pmsInDaisyChain__SerialPort3__PM2".
        String pmsInDaisyChain = "pmsInDaisyChain__SerialPort" + portnumber +
                                    "__PM" + posInCascade;
        innerMap.put("AvctIdentifier",
                pmsInDaisyChain);
        innerList.add(innerMap);
        // The target map holds one connection, shaped as a list of maps under "AvctAConnections".
        fakeTargetMap.put("AvctAConnections",
                innerList);
        HashMap fakeInfoMap = new HashMap();
        // Each info category is passed as an empty map.
        fakeInfoMap.put("AvctPowerInfo",
                new HashMap());
        fakeInfoMap.put("AvctDataPropertyInfo",
                new HashMap());
        fakeInfoMap.put("AvctEnvironmentInfo",
                new HashMap());
        AcsNmmConfigManagementImpl configMgmt =
            new AcsNmmConfigManagementImpl(new AcsNmmAddOn());
        Map powerResult = null;
        // A DSViewException is printed to the error stream and leaves powerResult null, which
        // selects the fallback message below.
        try {
            powerResult = configMgmt.getExtendedData(controllerMap,
                        fakeTargetMap, fakeInfoMap);
        } catch (DSViewException e1) {
            e1.printStackTrace();
        }

        if (powerResult != null) {
            fd.setPropertyValue("pmmTestData",
                    printMap(powerResult));
        } else {
            fd.setPropertyValue("pmmTestData",
                        "Missing data. Contact SW Engineer Team");
        }
    }

    /**
     * Builds one key=value line per entry, each ending with the platform line separator, in the
     * map's iteration order. An empty map gives an empty string.
     */
    private String printMap(Map map) {
        Set keys = map.keySet();
        Iterator keyIter = keys.iterator();
        StringBuffer sb = new StringBuffer();
        while (keyIter.hasNext()) {
            Object key = keyIter.next();
            Object value = map.get(key);
            sb.append(key + "=" + value + System.getProperty("line.separator"));
        }
        return sb.toString();
    }
}
