// Stands in for the host's API: the factory of add-on contexts that the host installs.
package com.valtarex.dsview.external.nmmapi;

public abstract class NmmAddonContextFactory
{
    private static volatile NmmAddonContextFactory factory;

    /**
     * Returns null until the host has installed a factory.
     */
    public static NmmAddonContextFactory getNmmAddonContextFactory()
    {
        return factory;
    }

    /**
     * Called by the host when it starts (and with null when it stops).
     */
    public static void setNmmAddonContextFactory(NmmAddonContextFactory contextFactory)
    {
        factory = contextFactory;
    }

    public abstract NmmAddonContext getNmmAddonContext();
}
