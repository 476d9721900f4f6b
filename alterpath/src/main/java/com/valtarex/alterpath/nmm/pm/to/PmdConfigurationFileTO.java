/*
 * Groups the parsed sections of pmd.conf in three maps and turns each back into text by calling
 * buildUpLine on its entries. Each map must be set before the matching get...Section call, because
 * that call iterates the map directly. Configuration and IPDU text follow the iteration order of
 * the supplied maps, while port text is sorted by serial device name.
 */
package com.valtarex.alterpath.nmm.pm.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PmdConfigurationFileTO extends AbstractTransferObject {

    private Map configurations;
    private Map ports;
    private Map ipdu;
    public PmdConfigurationFileTO() {

    }
    
    public String getConfigurationSection() {
        
        Iterator it = configurations.keySet().iterator();
        
        StringBuffer sb = new StringBuffer();
        
        while(it.hasNext()){
            // The values must be ConfigurationSectionTO instances; the keys are used only for
            // lookup.
            ConfigurationSectionTO configurationSectionTO = (ConfigurationSectionTO)configurations.get(it.next());
            sb.append(configurationSectionTO.buildUpLine());
        }
        return sb.toString();
    }

    public String getIpduSection() {
        
        Iterator it = ipdu.keySet().iterator();
        StringBuffer sb = new StringBuffer();
        
        while(it.hasNext()){
            IpduConfigurationSectionTO ipduConfigurationSectionTO = (IpduConfigurationSectionTO)ipdu.get(it.next());
            sb.append(ipduConfigurationSectionTO.buildUpLine());
        }
        return sb.toString();
    }

    /**
     * Ports are first rekeyed by serial device name, so entries sharing a device name collapse to
     * the one met last. A TreeMap then sorts them as strings, which puts "ttyS10" before "ttyS2".
     */
    public String getPortSection() {
        
        Iterator it = ports.keySet().iterator();
        Map auxMap = new HashMap();
        
        PortConfigurationSectionTO portConfigurationSectionTO = null;
        while(it.hasNext()){
            portConfigurationSectionTO = (PortConfigurationSectionTO)ports.get(it.next());
            auxMap.put(portConfigurationSectionTO.getSerialDeviceName(),portConfigurationSectionTO);
        }
        
        TreeMap treeMap = new TreeMap();
        treeMap.putAll(auxMap);
        Iterator itTreeMap = treeMap.keySet().iterator();
        StringBuffer sb = new StringBuffer();
        while(itTreeMap.hasNext()){
            portConfigurationSectionTO = (PortConfigurationSectionTO)treeMap.get(itTreeMap.next());
            sb.append(portConfigurationSectionTO.buildUpLine());
        }
        return sb.toString();
    }
    
    public Map getConfigurations() {
        return configurations;
    }

    public void setConfigurations(Map configurations) {
        this.configurations = configurations;
    }

    public Map getPorts() {
        return ports;
    }

    public void setPorts(Map ports) {
        this.ports = ports;
    }

    public Map getIpdu() {
        return ipdu;
    }

    public void setIpdu(Map ipdu) {
        this.ipdu = ipdu;
    }
    
}
