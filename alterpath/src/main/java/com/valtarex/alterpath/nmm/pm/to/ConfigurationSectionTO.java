/*
 * Holds one vendor's credentials from pmd.conf lines shaped "<type>.username value" or
 * "<type>.password value", and writes them back out. parseLine fills one field per call, so a
 * username line and a password line can be fed to the same instance. buildUpLine then emits one
 * line for each credential that is not empty, prefixed by the lowercased type.
 */
package com.valtarex.alterpath.nmm.pm.to;

import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.util.StringTokenizer;

public class ConfigurationSectionTO extends AbstractTransferObject {
	
    private String username = "";
    private String password = "";
    private String ipduType = "";
    private static final String newLine = "\n";
    
    public ConfigurationSectionTO(String line) throws ParseException {
        parseLine(line);
    }

    public ConfigurationSectionTO() {
        
    }
    
    public void parseLine(String line) throws ParseException{
        StringTokenizer st = new StringTokenizer(line);
        
        // Exactly two whitespace-separated tokens, key and value, are accepted. Any other count
        // throws, including a blank line with zero tokens.
        if (st.countTokens() == 2) {
            String token = st.nextToken();
            
            // The vendor prefix is matched case-insensitively at the start of the key, so
            // "cyclades.username" sets ipduType to "Cyclades". An unrecognised prefix leaves the
            // earlier type as it was.
            if (token.toUpperCase().indexOf("Cyclades".toUpperCase()) == 0) {
                ipduType = "Cyclades";
            }else if (token.toUpperCase().indexOf("SPC".toUpperCase()) == 0) {
                ipduType = "SPC"; 
            }else if (token.toUpperCase().indexOf("ServerTech".toUpperCase()) == 0) {
                ipduType = "ServerTech";
            }
            
            // "username" must occur after position 0 of the key, so a bare "username" key with no
            // prefix sets nothing.
            if (token.indexOf("username") > 0) {
                username = st.nextToken();
                username = username.replaceAll(newLine, "");
            }
            else if (token.indexOf("password") > 0) {
                password = st.nextToken();
                password = password.replaceAll(newLine, "");
            }
        } else {
            throw new ParseException("error parsing pmd.conf");
        }
    }
    
    /**
     * The stored type is lowercased, so "Cyclades" is written as "cyclades.username". Empty fields
     * produce no line, and an instance with both fields empty returns an empty string.
     */
    public String buildUpLine() {
        StringBuffer sb = new StringBuffer();
        if(!"".equals(username)){
            sb.append(ipduType.toLowerCase());
            sb.append(".username ");
            sb.append(username);
            sb.append(newLine);
        }
        
        if(!"".equals(password)){
            sb.append(ipduType.toLowerCase());
            sb.append(".password ");
            sb.append(password);
            sb.append(newLine);
        }
        
        return sb.toString();
    }
    
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

	public String getIpduType() {
		return ipduType;
	}

	public void setIpduType(String ipduType) {
		this.ipduType = ipduType;
	}
    
}
