package com.valtarex.protocols.aidp;

/**
 * Replacement of the maker's appliance discovery protocol library class com.valtarex.protocols.aidp.Aidp
 * (served by no registry): the IPv6 groups that AidpSession requests are sent to, one per scope. The
 * original values are not known; these defaults are the replacement's own. Each may be set by a system
 * property, read once when this class is first used; runs on this machine set all three to a loopback
 * address (e.g. ::1) where the appliance stand-in answers:
 * com.valtarex.protocols.aidp.groupLL, com.valtarex.protocols.aidp.groupOL,
 * com.valtarex.protocols.aidp.groupGL.
 */
public class Aidp
{
    /** Link-local scope */
    public static final String AIDP_MULTICAST_GROUP_LL =
            System.getProperty("com.valtarex.protocols.aidp.groupLL", "ff02::a1d9");

    /** Organisation-local scope */
    public static final String AIDP_MULTICAST_GROUP_OL =
            System.getProperty("com.valtarex.protocols.aidp.groupOL", "ff08::a1d9");

    /** Global scope */
    public static final String AIDP_MULTICAST_GROUP_GL =
            System.getProperty("com.valtarex.protocols.aidp.groupGL", "ff0e::a1d9");
}
