/*
 * Builds UnitDAO objects by reflection from a fully qualified class name, through a single static
 * method.
 */
package com.valtarex.alterpath.common.resource;

import com.valtarex.alterpath.common.exception.ResourceException;

/**
 * Creates UnitDAO instances by class name.
 */
public final class UnitDAOFactory
{
    public static final int ACS = 0;
    public static final int ONBOARD = 1;
        
    protected UnitDAOFactory() {
    }
            
    public static UnitDAO createDAO(String classname) throws ResourceException 
    {
        UnitDAO dao = null;
        
        try {
            // The class needs a public no-argument constructor, and a missing class, a failed
            // construction or a non-UnitDAO result all end in the catch below.
            dao = (UnitDAO) Class.forName(classname).newInstance();
        }
        catch(Exception ex) {
            throw new ResourceException(ex);
        }
        
        return dao;
    }    
}
