package com.valtarex.alterpath.common.configfile;

/**
 * class provides the logic to initialized in regards to special parsers
 * <p>
 * </p>
 */   
public class DefaultConfigFileIntfFactory extends ConfigFileIntfFactory
{
    private static DefaultConfigFileIntfFactory defaultConfigFileFactory = null;
   
    /**
     * Private, so getInstance is the only way to create one.
     */
    private DefaultConfigFileIntfFactory()
    {
        super();
    }
    
    public static DefaultConfigFileIntfFactory getInstance()
    {
        // Created on first call. Each construction rebuilds the lookup map that all factories
        // share.
        if (defaultConfigFileFactory == null)
            defaultConfigFileFactory = new DefaultConfigFileIntfFactory();
        
        return defaultConfigFileFactory;        
    }

    /*
     * No custom parsers are added by default.
     */
    public void addCustomeParser()
    {
        
    }

   

}
