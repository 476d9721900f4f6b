package com.valtarex.lib.util;

/**
 * Replacement of the maker's utility library class com.valtarex.lib.util.OS (served by no registry).
 */
public class OS
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
