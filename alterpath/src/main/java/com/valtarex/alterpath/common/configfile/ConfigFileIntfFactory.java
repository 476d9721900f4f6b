package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class provides the means to access the
 * {@link ConfigFileHandlerIntf} Known Subclasses can be found in the class
 * doc to {@link ConfigFileHandlerIntf};
 * </p>
 * <p>
 * It maps a particular remote file name in the appliance to the implementation of
 * {@link ConfigFileHandlerIntf}, that is responsible for reading and writing
 * to the remote file.All the remote file names are mapped to a instance of
 * {@link DefaultConfigFileHandler} as default otherwise.
 * </p>
 * 
 */
public abstract class ConfigFileIntfFactory
{

    /**
     * Static, so every factory instance shares one map. Each construction replaces it, and the
     * most recently built factory's entries apply to all instances.
     */
    private static Map lookUpMap = null;

    /**
     * the default handler for the files that have no special package based file handler handles
     * them.
     */
    private static final String DEFAULT = "defaultparser";

    private static Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * By default put in entries of the following file handlers
     */
    protected ConfigFileIntfFactory()
    {
        // Built-in entries go in first. addCustomeParser runs last from this constructor, so a
        // subclass can replace any of them, including DEFAULT. It runs before the subclass's own
        // fields are initialised.
        lookUpMap = new HashMap();

        // add the default to handle any files that are not in Look Up Map, but those files will be
        // only be able to handle by the DefaultConfigFileHandler
        lookUpMap.put(DEFAULT, new DefaultConfigFileHandler());

        // This gives a hookup to the event notification file with the EventConfigFileHandler
        lookUpMap.put("/etc/event_notif.conf", new EventConfigFileHandler());

        // This gives a hookup to the logpipe configuration file with the LogpipeConfigFileHandler
        lookUpMap.put("/etc/logpipe/logpipe.conf", new LogpipeConfigFileHandler());

        // This gives a hookup to the snmpd file with the SnmpdConfigFileHandler
        lookUpMap.put("/etc/snmp/snmpd.conf", new SnmpdConfigFileHandler());

        // This gives a hookup to the authenication configuration file with the
        // AuthenticationConfigFileHandler
        lookUpMap.put("/etc/adsap2.conf", new AuthenticationConfigFileHandler());

        // Gives the ability for add extenders to insert plugins
        addCustomeParser();

    }

    /**
     * @param fileName the sting name of the file on the remote, built in, Appliance
     * @return a Implementation of {@link ConfigFileHandlerIntf} or an
     *         instance of {@link DefaultConfigFileHandler} if there is no specialized
     *         {@link ConfigFileHandlerIntf}
     */
    public ConfigFileHandlerIntf getConfigFileHandler (String fileName)
    {
        if (logger.isLoggable(Level.INFO))
            logger.log(Level.INFO, "getConfigFileHandler(" + fileName + ") was called.");

        ConfigFileHandlerIntf intf = null;

        // Lookup is an exact string match on the path. A differently spelled path to the same
        // file, or a null name, falls through to DEFAULT.
        intf = (ConfigFileHandlerIntf) lookUpMap.get(fileName);
        
        if (intf == null) {
        	// This never returns null as long as the DEFAULT entry has not been replaced with
        	// null.
        	intf = (ConfigFileHandlerIntf) lookUpMap.get(DEFAULT);
        }
            
        if (logger.isLoggable(Level.INFO))
            logger.log(Level.INFO, "return ( " + intf + " ) from  getConfigFileHandler.");

        return intf;
    }

    /**
     * <p>
     * Classes that extend this can override this method to add their custom file parsers that can
     * parse via {@link #addParser(String, ConfigFileHandlerIntf)}
     * </p>
     * 
     */
    public abstract void addCustomeParser ();

    /**
     * <p>
     * Adds the <code>fileName</code> to the HashMap and associates it with
     * <code>fileParser</code>.{@link ConfigFileHandlerIntf} based classes will
     * be able to handle the particular file names
     * </p>
     * <p>
     * If the map already contains a mapping for the file then the existing value will be lost and
     * it should be resolved by the user right away
     * </p>
     * 
     * @param fileName The name of the file as it resides in the appliance.
     * @param fileParser An implementation of the {@link ConfigFileHandlerIntf}
     */
    protected final void addParser (String fileName, ConfigFileHandlerIntf fileParser)
    {
        // The map is static, so a replaced entry changes lookups for every factory instance.
        lookUpMap.put(fileName, fileParser);
    }

}
