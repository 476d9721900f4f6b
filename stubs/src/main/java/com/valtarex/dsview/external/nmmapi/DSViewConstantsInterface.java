// Stands in for the host's API: constants of the host. Only the unit types the add-on reads by
// reflection ("UNIT_TYPE_PM" + outlet count of a power unit) are here.
package com.valtarex.dsview.external.nmmapi;

public interface DSViewConstantsInterface
{
    String UNIT_TYPE_PM8 = "avctPm8";
    String UNIT_TYPE_PM10 = "avctPm10";
    String UNIT_TYPE_PM20 = "avctPm20";
    String UNIT_TYPE_PM42 = "avctPm42";
}
