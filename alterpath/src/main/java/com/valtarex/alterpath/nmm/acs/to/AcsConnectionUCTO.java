package com.valtarex.alterpath.nmm.acs.to;

import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;

/**
 * Connection transfer object for ACS units: a serial port with its alert settings and the
 * description of the machine on it. ConnectionUCTO.clone copies it by serialisation.
 */
public class AcsConnectionUCTO extends AbstractConnectionUCTO {

    private AlertTO alertTo;

    String description;

    String location;

    String machineType;

    String machineName;

    String OSType;

    String OSVersion;

    /**
     * Kept fixed so the stream class ID does not change when members are added or reordered.
     */
    private static final long serialVersionUID = -6092783340161855418L;

    private boolean portEnabled;

    /**
     * Starts with an empty AlertTO so that getAlertTo() is non-null for objects built this way.
     */
    public AcsConnectionUCTO() {
        portEnabled = false;
        alertTo = new AlertTO();
    }

    public void setPortEnabled( boolean isPortEnabled) {
        this.portEnabled = isPortEnabled; 
    }

    public  boolean getPortEnabled() {
        return this.portEnabled;
    }


    public void setAlertTo(AlertTO listTo) {
        this.alertTo = listTo;
    }


    public AlertTO getAlertTo() {
        return alertTo;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getDescription() {
        return description;
    }


    public void setLocation(String location) {
        this.location = location;
    }


    public String getLocation() {
        return location;
    }


    public void setMachineType(String machineType) {
        this.machineType = machineType;
    }


    public String getMachineType() {
        return machineType;
    }


    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }


    public String getMachineName() {
        return machineName;
    }


    public void setOSType(String OSType) {
        this.OSType = OSType;
    }


    public String getOSType() {
        return OSType;
    }


    public void setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
    }


    public String getOSVersion() {
        return OSVersion;
    }


    /**
     * Two connections are equal when their A-end ports match and, if both A-end labels are
     * non-null, the labels match as well. If either label is null, only the port counts. This is
     * how a connection from a form is found again among those parsed from pslave.conf.
     */
    public boolean equals(Object obj){
        //Compare only those attibutes that belongs to the object.
        boolean label_well_set = false;
        boolean port_match = false;
        boolean label_match = false;
        if((obj != null)&&( obj instanceof AcsConnectionUCTO)){
            port_match = (this.getAEndPort()== ((AcsConnectionUCTO)obj).getAEndPort());
            if((this.getAEndLabel() != null) && (((AcsConnectionUCTO)obj).getAEndLabel() != null)){
                label_well_set = true;
                label_match = (this.getAEndLabel().equals(((AcsConnectionUCTO)obj).getAEndLabel()));
            }
            return (label_well_set) ? ( port_match && label_match ) : port_match;
        }
        return false;
    }

    /**
     * Consistent with equals, which may ignore the label: only the A-end port counts.
     */
    public int hashCode(){
        return getAEndPort();
    }
}
