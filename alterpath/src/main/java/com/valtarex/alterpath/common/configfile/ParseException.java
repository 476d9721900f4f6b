package com.valtarex.alterpath.common.configfile;

/**
 * A configuration file read from the appliance, or a value in it, could not be parsed. This is
 * not java.text.ParseException.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = -6390513541735287310L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
