/*
 * Keeps one shared Properties object filled from the classpath resource ts.properties: getInstance
 * builds and loads it on the first call and returns that same object afterwards. Read errors come
 * back as ApplicationException.
 */
package com.valtarex.alterpath.nmm.ts.common;

import com.valtarex.alterpath.common.exception.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class loads the ts.properties file
 *  
 */
public class NMMProperties extends Properties {
    private static NMMProperties singleton;
    
    public static NMMProperties getInstance() throws ApplicationException {
        if (singleton == null) {
            NMMProperties instance = new NMMProperties();

            instance.load();
            // Assigned only after load returns, so a failed load leaves singleton null and the
            // next call tries again.
            singleton = instance;
        }
        return singleton;
    }
    
    private NMMProperties() {
    }
       
    public void load() throws ApplicationException {
        try (InputStream in =
                this.getClass().getClassLoader().getResourceAsStream(
                        "com/valtarex/alterpath/nmm/ts/resource/ts.properties")) {
            load(in);
        } catch (IOException e) {
            throw new ApplicationException("unable to load ts properties at "
                    + "com/valtarex/alterpath/nmm/ts/resource/ts.properties", e);
        }
    }

}
