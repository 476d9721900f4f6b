/*
 * Contract for objects whose operational status is set from a state string.
 */
package com.valtarex.alterpath.nmm.common;

public interface OperationalStatusInterface
{

    public void setOperationalStatus(String stateOid);

}
