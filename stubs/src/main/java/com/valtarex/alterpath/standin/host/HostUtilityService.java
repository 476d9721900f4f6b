// Stands in for the host: its localised texts, read from host-resources.properties next to this
// class (UTF-8).
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.UtilityService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class HostUtilityService implements UtilityService
{
    private final Properties resources = new Properties();

    public HostUtilityService()
    {
        try (InputStream in = HostUtilityService.class.getResourceAsStream("host-resources.properties"))
        {
            resources.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Returns null for a key the host has no text for.
     */
    public String getResource(String key)
    {
        return resources.getProperty(key);
    }
}
