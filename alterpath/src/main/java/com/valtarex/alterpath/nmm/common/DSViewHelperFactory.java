package com.valtarex.alterpath.nmm.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;

/**
 * Hands out the one DSViewHelper, created on first use from the host's NmmAddonContextFactory. While
 * the host gives no context yet, each call fails unchecked and the next call tries again.
 */
public class DSViewHelperFactory
{
    private static DSViewHelper instance;

    public static synchronized DSViewHelper getInstance()
    {
        if (instance == null)
        {
            try
            {
                instance = new DSViewHelperImpl();
            } catch (DSViewException ex)
            {
                throw new RuntimeException("error creating the DSView helper", ex);
            } catch (NoNmmAddonContextFactoryException ex)
            {
                throw new RuntimeException("error creating the DSView helper", ex);
            }
        }
        return instance;
    }
}
