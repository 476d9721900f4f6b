/*
 * Parses one line of power-monitor output about an input feed into the IPDU name, feed name and
 * current. The token count decides which layout is assumed, and every accepted layout sets status
 * to "Normal". The IPDU name is the text before the first colon, and the current is the text
 * before "A.". Unlike the section objects, it has no method that writes a line back.
 */
package com.valtarex.alterpath.nmm.pm.to;

import com.valtarex.alterpath.common.configfile.ParseException;

import java.util.StringTokenizer;

public class InputFeedTO {

    private String inputFeedName;
    private String status;
    private String current;//in Amps
    private String ipduName;
    
    public String getInputFeedName() {
        return inputFeedName;
    }
    public void setInputFeedName(String inputFeedName) {
        this.inputFeedName = inputFeedName;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getCurrent() {
        return current;
    }
    public void setCurrent(String current) {
        this.current = current;
    }
    public String getIpduName() {
        return ipduName;
    }
    public void setIpduName(String ipduName) {
        this.ipduName = ipduName;
    }
    
    public void parseLine(String line) throws ParseException{
        StringTokenizer st = new StringTokenizer(line);
        String token;
        // Seven tokens: the sixth token is appended to the IPDU name and cut at its colon to form
        // the feed name. For example, "pdu1:" and "AA:" give ipduName "pdu1" and inputFeedName
        // "pdu1AA", and a seventh token "2.5A." gives current "2.5".
        if (st.countTokens() == 7) {
            token = st.nextToken();
            ipduName = token;
            // If the first token has no colon, or the current lacks "A.", substring throws
            // StringIndexOutOfBoundsException rather than ParseException. The same holds in every
            // branch.
            ipduName = ipduName.substring(0, ipduName.indexOf(":"));
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            inputFeedName = ipduName+token;
            inputFeedName = inputFeedName.substring(0, inputFeedName.indexOf(":"));
            status = "Normal";
            token = st.nextToken();
            current = token;
            current = current.substring(0, current.indexOf("A."));
        } else if (st.countTokens() == 5) {
            token = st.nextToken();
            ipduName = token;
            ipduName = ipduName.substring(0, ipduName.indexOf(":"));
            inputFeedName = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            current = st.nextToken();
            status = "Normal";
            current = current.substring(0, current.indexOf("A."));
        } else if (st.countTokens() == 8 && line.indexOf("True RMS current for infeed ") >= 0) {
            token = st.nextToken();
            ipduName = token;
            ipduName = ipduName.substring(0, ipduName.indexOf(":"));
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            inputFeedName = st.nextToken();
            inputFeedName = inputFeedName.replaceAll(":", "");
            current = st.nextToken();
            status = "Normal";
            current = current.substring(0, current.indexOf("A."));
        } else if (st.countTokens() == 8) {
            token = st.nextToken();
            ipduName = token;
            ipduName = ipduName.substring(0, ipduName.indexOf(":"));
            inputFeedName = "";
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            current = st.nextToken();
            status = "Normal";
            current = current.substring(0, current.indexOf("A."));
        } else if (st.countTokens() == 9) {
            token = st.nextToken();
            ipduName = token;
            token = st.nextToken();
            ipduName = ipduName+token;
            ipduName = ipduName.substring(0, ipduName.indexOf(":"));
            inputFeedName = ipduName;
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();
            current = st.nextToken();
            status = "Normal";
            current = current.substring(0, current.indexOf("A."));
        } else {
           throw new ParseException("error parsing pmd.conf");
        }
        
    }
}
