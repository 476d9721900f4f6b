/*
 * Contract for turning a trap or a syslog message, with maps keyed by integer, into argument
 * strings.
 */
package com.valtarex.alterpath.nmm.common;

import java.util.Map;

public interface NmmEventHandlerInterface {
    

    String[] getArgsFromTraps(final Integer trapId, final Map trapArgs, final Map<Integer, Map> argMaps);

    String[] getArgsFromSyslog(final Integer facility, final String message, final Map<Integer, Map> argMaps);
}
