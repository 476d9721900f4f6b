package com.valtarex.alterpath.nmm.common;

/**
 * The SSH connection to an appliance could not be set up, for instance because no certificate
 * and key for the login could be had. SSHSessionFactory then falls back to a dial-up link.
 */
public class ConnectionEstablishmentException extends Exception {

    private static final long serialVersionUID = -1718301417208911542L;

    public ConnectionEstablishmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
