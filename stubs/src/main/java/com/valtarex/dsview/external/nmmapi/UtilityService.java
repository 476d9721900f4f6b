// Stands in for the host's API: the host's localised texts.
package com.valtarex.dsview.external.nmmapi;

public interface UtilityService
{
    /**
     * Returns null when the host has no text for the key.
     */
    String getResource(String key) throws DSViewException;
}
