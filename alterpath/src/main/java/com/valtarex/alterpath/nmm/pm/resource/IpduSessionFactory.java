package com.valtarex.alterpath.nmm.pm.resource;

import com.valtarex.alterpath.common.exception.ResourceException;

/**
 * class that instantiate the PduSession instance for the speficied device type
 * @see IpduSession
 */
public final class IpduSessionFactory {

	/**
	 * Static use only. Being final, this class cannot be subclassed, and the protected constructor
	 * allows instances only from this package.
	 */
	protected IpduSessionFactory() {}

	/**
	 * instanciate the session object for the default device : CYCLADES
	 *
	 * @throws ResourceException
	 */
	public static IpduSession createIpduSession() throws ResourceException {
                // Same as passing CYCLADES.
                return createIpduSession(CYCLADES);
	}
	/**
	 * instanciate the session object for the specified device
	 *
	 * @param typeIpdu, one of defined values of this class
	 * @throws ResourceException
	 */
	public static IpduSession createIpduSession(int typeIpdu) throws ResourceException {
		IpduSession ipduSession = null;

		// to support other remote ipdus another connection must be created here
        switch(typeIpdu) {
			// Every type value, unknown ones included, yields a CycladesIpduSession. An unknown
			// type never raises ResourceException.
			case CYCLADES :
				ipduSession = new CycladesIpduSession();
			break;
			default:
				ipduSession = new CycladesIpduSession();
			break;
		}

        return ipduSession;
	}

	// remote ipdu types defines
	// after add a new defines you need to add a new class
	// in this factory, the "createIpduSession(int typeIpdu)" method
	/**
	 * cyclades remote ipdu
	 */
	public static final int CYCLADES = 0;
}
