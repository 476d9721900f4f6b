/*
 * Holds the appliance settings read from the classpath resource acs.properties as one shared
 * Properties object, which is created and filled on the first getInstance call.
 */
package com.valtarex.alterpath.nmm.acs.common;

import com.valtarex.alterpath.common.exception.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NMMProperties extends Properties {
    // singleton
    private static NMMProperties singleton;

    /**
     * The instance is stored only after load succeeds, so a failed load leaves the field null and
     * the next call tries again.
     */
    public static NMMProperties getInstance() throws ApplicationException {
        if(singleton == null) {
            NMMProperties instance = new NMMProperties();
            instance.load();
            singleton = instance;
        }
        return singleton;
    }

    // private constructor
    private NMMProperties() {
        super();
    }

    public void load() throws ApplicationException {
        try {
            InputStream in =  getClass()
                .getClassLoader()
                .getResourceAsStream("com/valtarex/alterpath/nmm/acs/resource/acs.properties");
            try {
                // Resolves to the inherited Properties.load(InputStream); the finally closes the
                // stream even when parsing fails.
                load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
	} catch (IOException e) {
            throw new ApplicationException(
		"unable to load acs properties at com/valtarex/alterpath/nmm/acs/resource/acs.properties", 
		e);
        }
    }
}
