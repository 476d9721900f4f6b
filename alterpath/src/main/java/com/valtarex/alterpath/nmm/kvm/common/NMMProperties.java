/*
 * Loads kvm.properties from the classpath once and shares it as a single static Properties
 * instance returned by getInstance.
 */
package com.valtarex.alterpath.nmm.kvm.common;

import com.valtarex.alterpath.common.exception.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NMMProperties extends Properties {
	private static NMMProperties singleton;

	public static NMMProperties getInstance() throws ApplicationException {
		if (singleton == null) {
			NMMProperties instance = new NMMProperties();
			// load runs before the assignment, so a failed load leaves singleton null and the next
			// call tries again.
			instance.load();
			singleton = instance;
		}

		return singleton;
	}

	private NMMProperties() {
		super();
	}

	public void load() throws ApplicationException {

		InputStream in = null;
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(
				"com/valtarex/alterpath/nmm/kvm/resource/kvm.properties");

			// A missing resource gives a null stream, and Properties.load then throws
			// NullPointerException, which this catch does not handle.
			this.load(in);
		}
		catch (IOException e) {
			throw new ApplicationException("unable to load kvm properties at "
				+ "com/valtarex/alterpath/nmm/kvm/resource/kvm.properties", e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
	}
}
