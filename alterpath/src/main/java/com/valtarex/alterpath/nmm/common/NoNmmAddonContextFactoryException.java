package com.valtarex.alterpath.nmm.common;

/**
 * Throw in case there is an error creating initial Nmm Addon context.
 * 
 */
public class NoNmmAddonContextFactoryException extends Exception
{

    /**
     * The message is fixed, and no cause can be attached.
     */
    public NoNmmAddonContextFactoryException()
    {
        super("no NmmAddonContextFactory found");
    }

}
