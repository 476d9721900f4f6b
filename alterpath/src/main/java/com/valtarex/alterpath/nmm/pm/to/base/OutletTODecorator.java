package com.valtarex.alterpath.nmm.pm.to.base;

/**
 * Transfer object holding outlet representation
 */
public abstract class OutletTODecorator extends OutletTO {

    /**
     * Return outlet state.
     * @return Outlet state
     */
    public abstract String getState();
    
    /**
     * Return outlet turn.
     * @return Outlet turn (on or off)
     */
    public abstract String getTurn();
}
