/*
 * Represents one port line of pmd.conf as colon-separated fields: serial device, speed, data size,
 * parity, stop bits, flow control, IPDU type and an optional poll rate. parseLine assigns these
 * fields by position. buildUpLine joins them back with colons and ends the line with a newline.
 */
package com.valtarex.alterpath.nmm.pm.to;

import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.to.AbstractTransferObject;

public class PortConfigurationSectionTO extends AbstractTransferObject {
    
    private String serialDeviceName = "";
    private String speed = "";
    private String dataSize = "";
    private String parity = "";
    private String stopBits = "";
    private String flowControl = "";
    private String ipduType = "";
    private String pollrate = "";

    private static final String separator = ":";
    private static final String newLine = "\n";
    
    public PortConfigurationSectionTO(){}
    
    public PortConfigurationSectionTO(String line) throws ParseException{
        parseLine(line);
    }
    
    public void parseLine(String line) throws ParseException{
               
    	// Fewer than seven fields makes an array access throw ArrayIndexOutOfBoundsException, not
    	// ParseException. String.split drops trailing empty strings, so a line whose seventh field
    	// is empty, as in "ttyS1:9600:8:none:1:none:", also throws. Fields after the eighth are
    	// ignored.
    	String[] tokens = line.split(separator);
    	int i = 0;
    	serialDeviceName = tokens[i];
    	i++;
    	speed = tokens[i];
    	i++;
    	dataSize = tokens[i];
    	i++;
    	parity = tokens[i];
    	i++;
    	stopBits = tokens[i];
    	i++;
    	flowControl = tokens[i];
    	i++;
    	ipduType = tokens[i];
    	i++;
    	// The eighth field is optional; without it pollrate keeps its earlier value, which is
    	// empty for a new instance.
    	if (i < tokens.length) {
    		pollrate = tokens[i];
    	}
        // Only ipduType is stripped of newlines. This covers a line that ends after the seventh
        // field with its newline still attached by split.
        ipduType = ipduType.replaceAll(newLine, "");
    }
    
    public String buildUpLine() {
        StringBuffer sb = new StringBuffer(serialDeviceName);
        sb.append(separator);
        sb.append(speed);
        sb.append(separator);
        sb.append(dataSize);
        sb.append(separator);
        sb.append(parity);
        sb.append(separator);
        sb.append(stopBits);
        sb.append(separator);
        sb.append(flowControl);
        sb.append(separator);
        sb.append(ipduType);
        // The poll rate segment is added only when it is not empty, so a line parsed without it is
        // written back with seven fields. With pollrate "5000", the line ends ":5000" before the
        // newline.
        if ((pollrate != null) && (!pollrate.equals(""))) {
        	sb.append(":");
        	sb.append(pollrate);
        }
        sb.append(newLine);

        return sb.toString();
    }

    public String getSerialDeviceName() {
        return serialDeviceName;
    }

    public void setSerialDeviceName(String serialDeviceName) {
        this.serialDeviceName = serialDeviceName;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDataSize() {
        return dataSize;
    }

    public void setDataSize(String dataSize) {
        this.dataSize = dataSize;
    }

    public String getParity() {
        return parity;
    }

    public void setParity(String parity) {
        this.parity = parity;
    }

    public String getStopBits() {
        return stopBits;
    }

    public void setStopBits(String stopBits) {
        this.stopBits = stopBits;
    }

    public String getFlowControl() {
        return flowControl;
    }

    public void setFlowControl(String flowControl) {
        this.flowControl = flowControl;
    }

    public String getIpduType() {
        return ipduType;
    }

    public void setIpduType(String ipduType) {
        this.ipduType = ipduType;
    }

	public String getPollrate() {
		return pollrate;
	}

	public void setPollrate(String pollrate) {
		this.pollrate = pollrate;
	}
    
}
