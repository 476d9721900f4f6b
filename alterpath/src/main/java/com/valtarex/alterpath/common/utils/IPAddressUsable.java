package com.valtarex.alterpath.common.utils;

import java.util.Map;

/**
 * Whether an address typed into a form can be used as the address of a host (a server, a
 * gateway, the appliance): an IPv4 or IPv6 address (see IPAddressValidation), neither the
 * unspecified address (0.0.0.0, ::) nor a multicast one. Link-local addresses are usable (an IPv6
 * gateway is one).
 * <p>
 * A blank field is usable: the forms list a fixed number of address fields (SNMP managers and
 * destinations, authentication servers) and leave the unused ones empty. A blank address is
 * neither IPv4 nor IPv6, so the forms that need an address of one kind still refuse it.
 */
public class IPAddressUsable
{
    private IPAddressValidation ipAddressValidation;
    private boolean usable;

    /**
     * @param address the text of the form field, may be null
     * @param controllerEntityMap the entity map of the unit the form belongs to; no rule needs
     *            it
     */
    public IPAddressUsable(String address, Map controllerEntityMap)
    {
        this.ipAddressValidation = new IPAddressValidation(address);
        this.usable = address == null || address.trim().length() == 0
            || isHostAddress(ipAddressValidation);
    }

    public boolean isUsable()
    {
        return usable;
    }

    /**
     * The parsed address, whose getAddress() is the normalised text.
     */
    public IPAddressValidation getIpAddressValidation()
    {
        return ipAddressValidation;
    }

    /**
     * True when the text is a usable IPv6 address if ipv6, else a usable IPv4 address (a netmask
     * passes too). Blank text is false.
     */
    public static boolean isIPAddressUsable(String address, boolean ipv6)
    {
        IPAddressValidation validation = new IPAddressValidation(address);
        return isHostAddress(validation)
            && (ipv6 ? validation.isIpv6() : validation.isIpv4());
    }

    public static boolean isIPv6AddressUsable(String address)
    {
        return isIPAddressUsable(address, true);
    }

    /**
     * True for a link-local address: fe80::/10 or 169.254.0.0/16.
     */
    public static boolean isLinkLocal(String address)
    {
        return new IPAddressValidation(address).isLinkLocal();
    }

    /**
     * True when both texts name the same address, however each is written; a text that is no IP
     * address is compared as it is, ignoring case. Two nulls are equal.
     */
    public static boolean equals(String address1, String address2)
    {
        String normalized1 = new IPAddressValidation(address1, true).getAddress();
        String normalized2 = new IPAddressValidation(address2, true).getAddress();
        if (normalized1 == null)
        {
            return normalized2 == null;
        }
        return normalized1.equalsIgnoreCase(normalized2);
    }

    private static boolean isHostAddress(IPAddressValidation validation)
    {
        return (validation.isIpv4() || validation.isIpv6())
            && !validation.isUnspecified() && !validation.isMulticast();
    }
}
