/*
 * Loads the on-site properties resource from the classpath once and shares that one Properties
 * instance.
 */
package com.valtarex.alterpath.nmm.onsite.common;

import com.valtarex.alterpath.common.exception.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NMMProperties extends Properties {
	
	private static NMMProperties singleton;
	
	/**
	 * Synchronized, so a single thread does the first load; singleton is assigned only after
	 * load() succeeds, so a failed load leaves it null and the next call tries again.
	 */
	public static synchronized NMMProperties getInstance() throws ApplicationException
	{
		if (singleton == null)
		{
			NMMProperties instance = new NMMProperties();
			instance.load();
			singleton = instance;
		}
		
		return singleton;
	}
	
	private NMMProperties()
	{}
	
	/**
	 * Reads the resource into this object's existing entries; an IOException is rethrown as
	 * ApplicationException that names the resource path.
	 */
	public void load() throws ApplicationException
	{
		try
		{
			InputStream in = getClass().getClassLoader().getResourceAsStream(
					"com/valtarex/alterpath/nmm/onsite/resource/onsite.properties");
				
			try
			{
				load(in);
			}
			finally
			{
				// getResourceAsStream gives null when the resource is absent, so close is skipped
				// in that case.
				if (in != null)
				{
					in.close();
				}
			}
		}
		catch (IOException e)
		{
			throw new ApplicationException("unable to load onsite properties at " +
					"com/valtarex/alterpath/nmm/onsite/resource/onsite.properties", e);
		}
	}

}
