/*
 * Abstract base for appliance business classes. It gives subclasses a UnitDAO field and a helper
 * that picks which column of a table row holds the name used for push or pull.
 */
package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.resource.UnitDAO;
import com.valtarex.alterpath.common.to.UnitUCTO;

import java.util.List;

/**
 * {@link UnitBO} is a generic abstract class that provides useful methods for the specific business packages that manage
 * appliances.
 */
public abstract class UnitBO extends AbstractBusiness {

    protected UnitDAO dao;

    /**
     * Column choice: appliance type "PM" takes column 0. Otherwise a name of "nameInAppliance"
     * takes column 1. Otherwise column 1 is used when the fifth column contains "ipdu" in any
     * letter case, else column 2. Example: a non-PM row [a, b, c, d, "IPDU-4"] with another name
     * yields "b".
     */
    protected String getNamesToPushPull(String name, List row, UnitUCTO unitUCTO) {
        String realName = null;

        if (unitUCTO.getApplianceType().equals("PM")) {
            realName = row.get(0).toString();
        } else {
            if (name.equals("nameInAppliance")) {
                realName = row.get(1).toString();
            } else {
                String serialPortType = "";
                // Rows with fewer than five entries keep the empty port type, so they fall through
                // to column 2.
                if (row.size() >= 5) {
                    serialPortType = (String) row.get(4);
                }
                if (serialPortType.toLowerCase().contains("ipdu")) {
                    realName = row.get(1).toString();
                } else {
                    realName = row.get(2).toString();
                }
            }
        }
        return realName;
    }
}
