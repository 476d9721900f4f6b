/*
 * Reads and writes the power-management configuration file /etc/pmd.conf for the
 * DefaultConfigFileHandler framework. parse reads the file line by line and switches between three
 * sections on their bracketed headers. It groups each data line under a key taken from the start
 * of the line, so all lines that share a key feed one section transfer object. The retrieve
 * helpers look keys up in the three map fields that parse resets at its start, so those fields
 * hold only one parse at a time. fileWriter writes the sections back from the single object that
 * parse stores; merge is not supported.
 */
package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.to.AbstractTransferObject;
import com.valtarex.alterpath.nmm.pm.to.ConfigurationSectionTO;
import com.valtarex.alterpath.nmm.pm.to.IpduConfigurationSectionTO;
import com.valtarex.alterpath.nmm.pm.to.PmdConfigurationFileTO;
import com.valtarex.alterpath.nmm.pm.to.PortConfigurationSectionTO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class PmdConfigParser extends DefaultConfigFileHandler {
    
    private static final String filename = "/etc/pmd.conf";

    private static final String KILL_ALL_ADMIN_SESSIONS_CMD = "sudo /bin/dsviewKillAdmin";
    private static final String RELOAD_CMD = "sudo /bin/runconf";
    
    /**
     * The headers are in lower case because parse lowercases each line before matching, so the
     * '[CONFIG]' form that fileWriter writes is recognised too.
     */
    public static final String CONFIG = "[config]";
    public static final String PORTS = "[ports]";
    public static final String IPDU = "[ipdu]";
    
    public static final String CONFIGURATION_FILE_KEY = "PmdConfigurationFileTO";
    public static final String CONFIGURATION_GROUP = "PmdGroupConfiguration";
    
    /**
     * Holds the per-key section objects of the current parse; parse reassigns it at its start, the
     * retrieve helpers read it, and the finished map is handed to the file transfer object.
     */
    private Map configMap = new HashMap();
    private Map portMap = new HashMap();
    private Map ipduMap = new HashMap();
    
    @Override
    public String getFileName() {
        return filename;
    }

    @Override
    public String getReLoadCommand() {
        // Returns one string with the session-kill command first and the reload command second,
        // separated by ';'.
        return KILL_ALL_ADMIN_SESSIONS_CMD + ";" + RELOAD_CMD;
    }

    public Map parse(InputStream in) throws IOException, ParseException {
        Map resultMap = new HashMap();
        ipduMap = new HashMap();
        configMap = new HashMap();
        portMap = new HashMap();

        PmdConfigurationFileTO pmdConfigurationFileTO = new PmdConfigurationFileTO();
        // Starts true, so lines that appear before any header are taken as part of the config
        // section.
        boolean isConfigSection = true;
        boolean isPortsSection = false;
        boolean isIpduSection = false;
        

        ConfigurationSectionTO configurationSectionTO = new ConfigurationSectionTO();
        IpduConfigurationSectionTO ipduConfigurationSectionTO = new IpduConfigurationSectionTO();
        String line;
        String key;
        PortConfigurationSectionTO portConfigurationSectionTO = new PortConfigurationSectionTO();
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            //leave comments behind
            if (line.indexOf("#") == 0 || line.length() == 0) {
                continue;
            }
            // A header counts only at the start of the trimmed line; any text after it on the same
            // line is ignored, because the whole line is skipped.
            if (line.toLowerCase().indexOf(CONFIG) == 0) {
                isConfigSection = true;
                isPortsSection = false;
                isIpduSection = false;                
                continue;
            }
            if (line.toLowerCase().indexOf(PORTS) == 0) {
                isConfigSection = false;
                isPortsSection = true;
                isIpduSection = false;
                continue;
            }
            if (line.toLowerCase().indexOf(IPDU) == 0) {
                isConfigSection = false;
                isPortsSection = false;
                isIpduSection = true;
                continue;
            }            
            // The header branches set exactly one of the three flags to true, so each data line
            // goes to exactly one section.
            if (isConfigSection) {
                // The key is the text before the first '.', so 'a.b=c' gives 'a'; a line with no
                // '.', or one that starts with '.', throws ParseException and ends the parse.
                key = parseId(line);
                configurationSectionTO = retrieveConfigurationSectionTO(key);
                configurationSectionTO.parseLine(line);
                // The put is needed for a new key; for a key already present it stores the same
                // object again.
                configMap.put(key, configurationSectionTO);
            }
            if (isPortsSection) {
                // Port lines are keyed by the text before the first ':' instead, so 'x:y' gives
                // 'x'.
                key = parsePort(line);
                portConfigurationSectionTO = retrievePortSectionTO(key);
                portConfigurationSectionTO.parseLine(line);
                portMap.put(key, portConfigurationSectionTO);
            }
            if (isIpduSection) {
                key = parseId(line);
                ipduConfigurationSectionTO = retrieveIpduConfigurationSectionTO(key); 
                ipduConfigurationSectionTO.parseLine(line);
                ipduMap.put(key, ipduConfigurationSectionTO);
            }                        
        }
        pmdConfigurationFileTO.setConfigurations(configMap);
        pmdConfigurationFileTO.setPorts(portMap);
        pmdConfigurationFileTO.setIpdu(ipduMap);
        // The result map holds only this one entry, and fileWriter reads it back under the same
        // key.
        resultMap.put(CONFIGURATION_FILE_KEY, pmdConfigurationFileTO);

        return resultMap;
    }

    @Override
    public void merge(AbstractTransferObject toObj, Map to) {
        throw new UnsupportedOperationException("unsupported operation");
        
    }

    @Override
    public void fileWriter(OutputStream out, Map parsedMap) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(out));
        try {
            PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) parsedMap.get(CONFIGURATION_FILE_KEY);
            // Each header carries its own newline, and the text that the transfer object builds
            // for that section is written right after it.
            bufferedWriter.write("[CONFIG]\n");
            bufferedWriter.write(pmdConfigurationFileTO.getConfigurationSection());
            bufferedWriter.write("[PORTS]\n");
            bufferedWriter.write(pmdConfigurationFileTO.getPortSection());
            bufferedWriter.write("[IPDU]\n");
            bufferedWriter.write(pmdConfigurationFileTO.getIpduSection());
            bufferedWriter.flush();
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // Closing the BufferedWriter in finally also closes the stream that was passed in.
            bufferedWriter.close();
        }
    }
    
    private String parseId(String line) throws ParseException{
        // The check indexOf > 0 rejects both a missing separator (-1) and a separator at position
        // 0, which would give an empty key.
        if (line.indexOf(".")>0) {
            return line.substring(0, line.indexOf("."));                
        } else {
            throw new ParseException("error parsing pmd.conf");
        }
    }
    
    private String parsePort(String line) throws ParseException{
        if (line.indexOf(":")>0) {
            return line.substring(0, line.indexOf(":"));                
        } else {
            throw new ParseException("error parsing pmd.conf");
        }
    }
    
    /**
     * Returns the object already collected for this key, so that repeated keys collect their lines
     * into one object through parseLine; otherwise it returns a new object that is not yet stored.
     */
    private ConfigurationSectionTO retrieveConfigurationSectionTO(String key) {
        ConfigurationSectionTO configurationSectionTO;
        if (configMap.containsKey(key)) {
            configurationSectionTO = (ConfigurationSectionTO)configMap.get(key);
        } else {
            configurationSectionTO = new ConfigurationSectionTO();
        }           
        return configurationSectionTO;
    }
    
    /**
     * Follows the same reuse rule as retrieveConfigurationSectionTO, but for port keys.
     */
    private PortConfigurationSectionTO retrievePortSectionTO(String key) {
        PortConfigurationSectionTO portConfigurationSectionTO;
        if (portMap.containsKey(key)) {
            portConfigurationSectionTO = (PortConfigurationSectionTO)portMap.get(key);
        } else {
            portConfigurationSectionTO = new PortConfigurationSectionTO();
        }          
        
        return portConfigurationSectionTO;
    }
    
    private IpduConfigurationSectionTO retrieveIpduConfigurationSectionTO(String key) {
        IpduConfigurationSectionTO ipduConfigurationSectionTO;
        if (ipduMap.containsKey(key)) {
            ipduConfigurationSectionTO = (IpduConfigurationSectionTO)ipduMap.get(key);
        } else {
            ipduConfigurationSectionTO = new IpduConfigurationSectionTO();
        }          
        
        return ipduConfigurationSectionTO;
    }    
}
