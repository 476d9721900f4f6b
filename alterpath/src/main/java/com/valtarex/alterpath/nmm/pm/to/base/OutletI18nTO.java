/*
 * Wraps an outlet and turns its raw state and turn strings into message keys for display,
 * comparing case-insensitively and falling back to a default key for anything unknown. Only
 * getState and getTurn read the wrapped outlet; every other getter inherited from the outlet class
 * returns this wrapper's own fields, not the wrapped ones.
 */
package com.valtarex.alterpath.nmm.pm.to.base;

public class OutletI18nTO extends OutletTODecorator {
    OutletTO outletTO;
    
    public OutletI18nTO(OutletTO outletTO)
    {
        this.outletTO = outletTO;
    }
    
    public String getState()
    {
        // Default for any unmatched value, including null, since equalsIgnoreCase returns false
        // for null; for example "unlocked" or "" both give this key.
        String state = "controller.sockets.outletto.state.unlocked"; // Unlocked
        if ("locked".equalsIgnoreCase(this.outletTO.getState()))
        {
            state = "controller.sockets.outletto.state.locked"; // Locked        
        }
        else if ("pend ON".equalsIgnoreCase(this.outletTO.getState()))
        {
            state = "controller.sockets.outletto.state.pendon"; // Pending ON
        }
        else if ("pend OFF".equalsIgnoreCase(this.outletTO.getState()))
        {
            state = "controller.sockets.outletto.state.pendoff"; // Pending OFF
        }
        else if ("pend cycle".equalsIgnoreCase(this.outletTO.getState()))
        {
            state = "controller.sockets.outletto.state.pendcycle"; // Pending Cycle
        }
        else if ("NOT SET".equalsIgnoreCase(this.outletTO.getState()))
        {
            state = "controller.sockets.outletto.state.notset"; // Not Set
        }
        else if ("ON(fixed)".equalsIgnoreCase(this.outletTO.getState()))
        {
            state = "controller.sockets.outletto.state.onfixed"; // On fixed
        }
        else if ("OFF(shutdown)".equalsIgnoreCase(this.outletTO.getState()))
        {
            state = "controller.sockets.outletto.state.offshutdown"; // Off(shutdown)
        }        
        else if ("fixed".equalsIgnoreCase(this.outletTO.getState()))
        {
            // Short form that maps to the same key as ON(fixed), just as shutdown below does for
            // OFF(shutdown).
            state = "controller.sockets.outletto.state.onfixed"; // On fixed
        }
        else if ("shutdown".equalsIgnoreCase(this.outletTO.getState()))
        {
            state = "controller.sockets.outletto.state.offshutdown"; // Off(shutdown)
        }

        return state;
    }
    
    public String getTurn()
    {
        // Only "off", in any case, yields the off key; "on", null or anything else yields this on
        // key.
        String turn = "controller.sockets.outletto.status.on"; // ON
        if ("off".equalsIgnoreCase(this.outletTO.getTurn()))
        {
            turn = "controller.sockets.outletto.status.off"; // OFF
        }
        
        return turn;
    }    
}
