/*
 * Collects per-IPDU settings of pmd.conf from lines shaped "<ipduId>.<key> <value>". The settings
 * are poll rate, sequence and cycle intervals, inlet load limits, default voltage, power factor
 * and phase count. parseLine is called once per line on the same instance, and each call fills one
 * field. buildUpLine writes every non-empty field back in a fixed order, and getInlets exposes the
 * load limits as an InletConfigurationSectionTO. pollrate starts as "10000" and powerFactor as
 * "1", so both are written even if never parsed.
 */
package com.valtarex.alterpath.nmm.pm.to;

import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class IpduConfigurationSectionTO extends AbstractTransferObject {

    private String pollrate = "10000";
    private String ipduId = "";
    private String sequenceInterval = "";
    private String cycleInterval = "";
    private String inletLoadMax = "";
    private String inletLoadMin = "";
    private String defaultVoltage = "";
    private String powerFactor = "1";
    private String numPhases = "";
    private static final String separator = ":";
    private static final String newLine = "\n";
    
    public IpduConfigurationSectionTO(String line) throws ParseException {
        parseLine(line);
    }
    
    public IpduConfigurationSectionTO() {
        
    }
    
    public void parseLine(String line) throws ParseException{
        StringTokenizer st = new StringTokenizer(line);
        // Anything other than exactly two tokens throws, so a blank line is rejected too.
        if (st.countTokens() == 2) {
            String token = st.nextToken();
            // The id is everything before the last dot, so "pdu.1.pollrate" gives ipduId "pdu.1".
            // A key with no dot, or with its only dot at position 0, leaves every field unchanged.
            int index = token.lastIndexOf(".");
            
            if (index > 0) {
                // ipduId is overwritten for every dotted key, even when none of the known suffixes
                // follows, so the last line parsed decides the id.
                ipduId = token.substring(0, index);
                                
                // Suffixes are found with indexOf rather than by matching the whole key, so
                // "a.pollrate" and "a.pollratex" both set pollrate.
                index = token.indexOf(".pollrate");
                if (index > 0) 
                    pollrate = getTokenValue(st);
                    
                
                index = token.indexOf(".sequenceinterval");
                if (index > 0) 
                    sequenceInterval = getTokenValue(st);                                                       
                
                index = token.indexOf(".cycleinterval");
                if (index > 0)
                    cycleInterval = getTokenValue(st);                                      
                
                index = token.indexOf(".loadmax");
                if (index > 0)
                    inletLoadMax = getTokenValue(st);                        
                
                index = token.indexOf(".loadmin");
                if (index > 0)
                    inletLoadMin = getTokenValue(st);                    

                index = token.indexOf(".defvoltage");
                if (index > 0)
                    defaultVoltage = getTokenValue(st);                    

                index = token.indexOf(".pwrfactor");
                if (index > 0)
                    powerFactor = getTokenValue(st);
                
                index = token.indexOf(".numphases");
                if (index > 0)
                    numPhases = getTokenValue(st);                    
            }
        }
        else {
            throw new ParseException("error parsing pmd.conf");
        }
    }
    
    /**
     * Returns a new map with one entry keyed by ipduId. The inlet object in it holds the load
     * limits current at the time of the call, and later setter calls on this object do not reach
     * it.
     */
    public Map getInlets() {
        Map inlets = new HashMap();
        InletConfigurationSectionTO inletConfigurationSectionTO = new InletConfigurationSectionTO();
        inletConfigurationSectionTO.setIpduId(ipduId);
        inletConfigurationSectionTO.setInletLoadMax(inletLoadMax);
        inletConfigurationSectionTO.setInletLoadMin(inletLoadMin);
        inlets.put(ipduId, inletConfigurationSectionTO);
        return inlets;
    }
    
    /**
     * Writes, in this order: loadmin, loadmax, pollrate, sequenceinterval, cycleinterval,
     * defvoltage, pwrfactor, numphases. Each is written as "<ipduId>.<key> <value>" plus a
     * newline. For example, a fresh instance with ipduId "pdu1" yields "pdu1.pollrate
     * 10000\npdu1.pwrfactor 1\n".
     */
    public String buildUpLine() {
        StringBuffer sb = new StringBuffer();
        if(!"".equals(inletLoadMin)){
            sb.append(ipduId);
            sb.append(".loadmin ");
            sb.append(inletLoadMin);
            sb.append(newLine);
        }
        if(!"".equals(inletLoadMax)){
            sb.append(ipduId);
            sb.append(".loadmax ");
            sb.append(inletLoadMax);
            sb.append(newLine);
        }
        if(!"".equals(pollrate)){
            sb.append(ipduId);
            sb.append(".pollrate ");
            sb.append(pollrate);
            sb.append(newLine);
        }
        if(!"".equals(sequenceInterval)){
            sb.append(ipduId);
            sb.append(".sequenceinterval ");
            sb.append(sequenceInterval);
            sb.append(newLine);
        }
        if(!"".equals(cycleInterval)){
            sb.append(ipduId);
            sb.append(".cycleinterval ");
            sb.append(cycleInterval);
            sb.append(newLine);
        }
        if(!"".equals(defaultVoltage)){
            sb.append(ipduId);
            sb.append(".defvoltage ");
            sb.append(defaultVoltage);
            sb.append(newLine);
        }
        if(!"".equals(powerFactor)){
            sb.append(ipduId);
            sb.append(".pwrfactor ");
            sb.append(powerFactor);
            sb.append(newLine);
        }
        if(!"".equals(numPhases)){
            sb.append(ipduId);
            sb.append(".numphases ");
            sb.append(numPhases);
            sb.append(newLine);
        }
        
        return sb.toString();
    }
    
    public String getPollrate() {
        return pollrate;
    }
    public void setPollrate(String pollrate) {
        this.pollrate = pollrate;
    }
    public String getIpduId() {
        return ipduId;
    }
    public void setIpduId(String ipduId) {
        this.ipduId = ipduId;
    }
    public String getSequenceInterval() {
        return sequenceInterval;
    }
    public void setSequenceInterval(String sequenceInterval) {
        this.sequenceInterval = sequenceInterval;
    }
    public String getCycleInterval() {
        return cycleInterval;
    }
    public void setCycleInterval(String cycleInterval) {
        this.cycleInterval = cycleInterval;
    }
    public String getInletLoadMax() {
        return inletLoadMax;
    }
    public void setInletLoadMax(String inletLoadMax) {
        this.inletLoadMax = inletLoadMax;
    }
    public String getInletLoadMin() {
        return inletLoadMin;
    }
    public void setInletLoadMin(String inletLoadMin) {
        this.inletLoadMin = inletLoadMin;
    }
    
    /**
     * Reads the value token that follows the key. StringTokenizer's default delimiters include
     * newline, so the token never contains one.
     */
    private String getTokenValue(StringTokenizer st) {
        String result = st.nextToken();
        result.replaceAll(newLine, "");
        return result;
    }

	public String getDefaultVoltage() {
		return defaultVoltage;
	}

	public void setDefaultVoltage(String defaultVoltage) {
		this.defaultVoltage = defaultVoltage;
	}

	public String getNumPhases() {
		return numPhases;
	}

	public void setNumPhases(String numPhases) {
		this.numPhases = numPhases;
	}

	public String getPowerFactor() {
		return powerFactor;
	}

	public void setPowerFactor(String powerFactor) {
		this.powerFactor = powerFactor;
	}
    
}
