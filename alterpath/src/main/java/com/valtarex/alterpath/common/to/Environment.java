package com.valtarex.alterpath.common.to;

import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * All state lives in static fields. The singleton instance carries none, so the static methods
 * work without calling getInstance.
 */
public class Environment
{
    private static Logger logger = LoggerUtil.getLogger();

    private static Environment environment;
    
    /**
     * Stays true until setIsFilesystemInRAM changes it.
     */
    private static boolean fileSystemInRAM = true; //by default always in RAM
    private static boolean isOnSiteKVMPortWorkaroundEnabled = false; // workaround for KVM ports

    /**
     * These are lists, not sets. An address added twice needs two removals before the matching
     * is... check returns false, because List.remove drops only the first match.
     */
    private static List insideWizardProcess = new ArrayList();   // record the devices which they are inside wizard process for now.
    private static List insidedDiscoveryProcess   = new ArrayList();    // record the devices which are inside the discovery process
    private static List insidedGetStatusProcess   = new ArrayList();    // record the devices which are inside the get status process
    //synchronization mechanism to ensure integrity of the MD5 data structure
    private static Map  indicatorsMD5 = new HashMap();
    
    // save the last instance of the device status
    private static Map  lastStatusMap = new Hashtable();
    
    private Environment()
    {
    }

    public static Environment getInstance()
    {
        if( environment == null )
        {
            synchronized(Environment.class)
            {
                if (environment == null) 
                {
                    environment = new Environment();
                }
            }
        }
        return environment;
    }

    /**
     * @return Returns the isOnSiteKVMPortWorkaroundEnabled.
     */
    public static boolean isOnSiteKVMPortWorkaroundEnabled() {
        return isOnSiteKVMPortWorkaroundEnabled;
    }
    /**
     * @param onSiteKVMPortWorkaroundEnabled The isOnSiteKVMPortWorkaroundEnabled to set.
     */
    public static void setOnSiteKVMPortWorkaroundEnabled(
        boolean onSiteKVMPortWorkaroundEnabled) {
        isOnSiteKVMPortWorkaroundEnabled = onSiteKVMPortWorkaroundEnabled;
    }
    public static boolean isFilesystemInRAM()
    {
        return fileSystemInRAM;
    }
    public static void setIsFilesystemInRAM( boolean value)
    {
        fileSystemInRAM = value;
    }
    
    /**
     * Remove and put run under one lock on the map, so concurrent writers for the same address do
     * not interleave.
     */
    public static void setIndicatorsMD5( String addr, String configFileMd5 ) 
    {
        
        synchronized(indicatorsMD5)
        {
            indicatorsMD5.remove(addr);    
            indicatorsMD5.put(addr, configFileMd5);
        }
    }
    
    /**
     * Returns null for an address that was never set.
     */
    public static String getIndicatorsMD5( String addr )
    {
        synchronized(indicatorsMD5)
        {
            return( (String)indicatorsMD5.get(addr) );
        }
    }
    
    
    /* 
     * Keep the address of a unit in a list while the wizard runs on it and remove it
     * when the wizard finishes, so other code can check whether the wizard is running.
     */

    public static void addInsideWizardProcess( String address)
    {
        synchronized (insideWizardProcess) 
        {
            insideWizardProcess.add(address);
        }
    }

    /**
     * This method holds the class lock as well as the list lock; the other list methods take only
     * the list lock.
     */
    public static  synchronized void removeInsideWizardProcess( String address )
    {
        synchronized (insideWizardProcess) 
        {
            insideWizardProcess.remove(address);	            
        }
    }
    
    public static boolean isInsideWizardProcess( String addr )
    {
        synchronized (insideWizardProcess) 
        {
            return( insideWizardProcess.contains( addr ) );
        }
    }

    public static void setInsideDiscovery( String ipAddress)
    {
        synchronized ( insidedDiscoveryProcess )
        {
            insidedDiscoveryProcess.add(ipAddress);
        }
    }

    public static void unSetInsideDiscovery( String ipAddress)
    {
        synchronized ( insidedDiscoveryProcess)
        {
            insidedDiscoveryProcess.remove(ipAddress);
        }
    }

    public static boolean isInsideDiscovery( String ipAddress )
    {
        synchronized ( insidedDiscoveryProcess )
        {
            return( insidedDiscoveryProcess.contains(ipAddress) );
        }
    }

    public static void setInsideGetStatus( String ipAddress )
    {
        synchronized ( insidedGetStatusProcess)
        {
            insidedGetStatusProcess.add(ipAddress);
        }
    }

    public static void unSetInsideGetStatus( String ipAddress)
    {
        synchronized ( insidedGetStatusProcess)
        {
            insidedGetStatusProcess.remove(ipAddress);
        }
    }

    public static boolean isInsideGetStatus( String ipAddress )
    {
        synchronized ( insidedGetStatusProcess )
        {
            return( insidedGetStatusProcess.contains(ipAddress) );
        }
    }
    
    /**
     * Hashtable rejects null keys and values, so a null ipAddress or statusData throws
     * NullPointerException. A later save for the same address replaces the earlier map.
     */
    public static void saveLastStatusMap( String ipAddress, Map statusData  )
    {
        lastStatusMap.put(ipAddress,statusData);
    }

    /**
     * Returns the stored map itself, or null if nothing was saved for the address.
     */
    public static Map getLastStatusMap( String ipAddress )
    {
        return( (Map)lastStatusMap.get(ipAddress));
    }
    
}
