/*
 * Single entry point for the power wizard: it forwards adding, removing and detecting an IPDU on a
 * unit port to the PowerWizardBO instance, passing arguments and results through unchanged.
 */
package com.valtarex.alterpath.nmm.pm.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;

import java.util.Map;

public class PowerWizardFacade {
	private static PowerWizardFacade singleton=null;

	private PowerWizardFacade() {
	}

	/**
	 * Lazily creates one shared facade on the first call; the facade holds no state of its own.
	 */
	public static PowerWizardFacade getInstance() {
		if (singleton == null) {
			singleton = new PowerWizardFacade();
		}
		return singleton;
	}
	
	public Map addIpdu(String port, UnitUCTO unit) throws ApplicationException{
		PowerWizardBO bo = PowerWizardBO.getInstance();
		
		return bo.addIpdu(port, unit);
	}

	public Map removeIpdu(String port, UnitUCTO unit) throws ApplicationException{
		PowerWizardBO bo = PowerWizardBO.getInstance();
		
		return bo.removeIpdu(port, unit);
	}

	public boolean isIpduDetected(String port, UnitUCTO unit){
		PowerWizardBO bo = PowerWizardBO.getInstance();
		
		return bo.isIpduDetected(port, unit);
	}

}
