package com.valtarex.alterpath.nmm.common;

import java.util.logging.Logger;

/**
 * Returns a logger named after the calling class, so no class argument has to be passed.
 * 
 * Usage:
 * private static Logger log = LoggerUtil.getLogger();
 */
public class LoggerUtil {

    /**
     * Index 1 is the direct caller. Called through a helper method, the logger would be named
     * after that helper's class.
     */
    public static Logger getLogger()
    {
    	Throwable t = new Throwable();
        StackTraceElement[] e = t.getStackTrace();
        
        // The stack trace element at index [1] shows who
        // called getLogger
        return Logger.getLogger(e[1].getClassName());    
    }

}
