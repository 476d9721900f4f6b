/*
 * Returns the IpduFacade for an IPDU type code; the switch sends CYCLADES and every other code
 * alike to CycladesIpduFacade.getInstance(), and the no-argument overload simply passes CYCLADES.
 */
package com.valtarex.alterpath.nmm.pm.business;

import com.valtarex.alterpath.common.exception.ApplicationException;

public final class IpduFactory {
	public static final int CYCLADES = 0;
	
	protected IpduFactory() {
	}

	public static IpduFacade createIpdu() throws ApplicationException {
		return createIpdu(CYCLADES);
	}
	
	public static IpduFacade createIpdu(int typeIpdu) throws ApplicationException {
		IpduFacade ipduOperation=null;

		switch (typeIpdu) {
			case CYCLADES:
				ipduOperation = CycladesIpduFacade.getInstance();
			break;
			default:
				ipduOperation = CycladesIpduFacade.getInstance();
			break;
		}

		return ipduOperation;
	}
}
