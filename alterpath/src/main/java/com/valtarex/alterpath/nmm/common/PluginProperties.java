/*
 * Loads key/value properties from a class-loader resource into this Properties object. A
 * constructor fixes the resource path, either the default or one given by the caller, and load()
 * must be called before any property is read. A read failure becomes ApplicationException, and the
 * stream is closed afterwards.
 */
package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.exception.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginProperties extends Properties
{

    private String proprtyFileLocation = null;
    
    /**
     * The path is a class-loader resource path, not a file system path.
     */
    public PluginProperties()
    {
        proprtyFileLocation = 
            "com/valtarex/alterpath/nmm/acs/resource/acs.properties";
      
    }
    public PluginProperties(String PropertyFile)
    {
        
        proprtyFileLocation = PropertyFile;
     
    }
    
    public void load() throws ApplicationException
    {
        InputStream in = null;
      
        try
        {
            
            // getResourceAsStream returns null for a missing resource. load then fails with
            // NullPointerException, not ApplicationException.
            in = this.getClass().getClassLoader().getResourceAsStream(proprtyFileLocation);
            load(in);
        }
        catch(IOException ex)
        {
            throw  new ApplicationException("unable to load properties file " + proprtyFileLocation, ex);
        }
        finally
        {
            // in stays null when the resource is missing, so there is nothing to close.
            if (in != null)
            {
                try
                {
                    // A close failure is ignored, so it can't replace an IOException from load or
                    // fail a load that succeeded.
                    in.close();
                }
                catch(IOException ignored)
                {
                }
            }
        }
        
    }
  
    
}
