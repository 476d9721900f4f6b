/*
 * Describes one connection on an OnSite unit, adding machine and OS details, an alert record, a
 * KVM port profile, power outlets, and port-enabled and active-session flags to the common
 * connection data. The copy constructor lifts the shared fields of a generic ConnectionUCTO
 * through the inherited setters, while the class's own fields start at their defaults. equals
 * treats two connections as equal when their A-end ports match and, if both carry an A-end label,
 * the labels match as well. clone copies deeply through a serialisation round trip.
 */
package com.valtarex.alterpath.nmm.onsite.to;

import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class OnSiteConnectionUCTO extends AbstractConnectionUCTO {

    private AlertTO alertTo;

    /**
     * Null until set; neither constructor creates a profile.
     */
    private KvmProfileUCTO kvmProfile;

	String description;

    String location;

    String machineType;

    String machineName;

    String OSType;

    String OSVersion;

    int remoteDataBuffer;

    private static final long serialVersionUID = -3393319618666935245L;

    //Internal use fields
	private int operationalStatus;

	private int powerStatus;

    private List pmOutlets;
    
    private boolean portEnabled;
    
    private boolean isActiveSession;
    
    /**
     * Passes each inherited value to its setter. The description, the machine and OS data, alertTo
     * and kvmProfile are not copied, so alertTo stays null here, unlike with the no-arg
     * constructor.
     */
    public OnSiteConnectionUCTO(ConnectionUCTO connUCTO){
        setAEndLabel(connUCTO.getAEndLabel());
        setAEndPort(connUCTO.getAEndPort());
        setZEndLabel(connUCTO.getZEndLabel());
        setZEndPort(connUCTO.getZEndPort());
        setAlias(connUCTO.getAlias());
        setClassification(connUCTO.getClassification());
        setConnectionList(connUCTO.getConnectionList());
        setConnectionType(connUCTO.getConnectionType());
        setConnType(connUCTO.getConnType());
        setId(connUCTO.getId());
        setOid(connUCTO.getOid());
        setOperationalStatus(connUCTO.getOperationalStatus());
        setPowerStatus(connUCTO.getPowerStatus());
        setStatus(connUCTO.getStatus());
        setTarget(connUCTO.getTarget());
        setTargetMap(connUCTO.getTargetMap());
        setTargetType(connUCTO.getTargetType());
    }

    
    /**
     * Starts with a fresh AlertTO, so getAlertTo returns an object rather than null until it is
     * replaced.
     */
    public OnSiteConnectionUCTO() {
    	portEnabled = false;
        alertTo = new AlertTO();
    }
    
    public void setPmOutlets(List pmOutlets){
        this.pmOutlets = pmOutlets;
    }
    
    public List getPmOutlets(){
        return pmOutlets;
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

    
    public KvmProfileUCTO getKvmProfile() {
        return kvmProfile;
    }
    
    public void setKvmProfile(KvmProfileUCTO kvmProfile) {
        this.kvmProfile = kvmProfile;
    }
    
    
    /**
     * Status, the Z end and all other fields play no part. Example: equal ports with labels "a"
     * and null gives true, and equal ports with labels "a" and "b" gives false.
     */
    public boolean equals(Object obj){
    	//Compare only those attibutes that belongs to the object.
        boolean label_well_set = false;
        boolean port_match = false;
        boolean label_match = false;
        // instanceof is false for null, so a null argument or any other type reaches return false.
        if((obj != null)&&( obj instanceof OnSiteConnectionUCTO)){
            port_match = (this.getAEndPort()== ((OnSiteConnectionUCTO)obj).getAEndPort());
            if((this.getAEndLabel() != null) && (((OnSiteConnectionUCTO)obj).getAEndLabel() != null)){
                label_well_set = true;
                label_match = (this.getAEndLabel().equals(((OnSiteConnectionUCTO)obj).getAEndLabel()));
            }
            // When either label is null, the port comparison alone decides.
            return (label_well_set) ? ( port_match && label_match ) : port_match;
        }
        return false;
    }
    
	public Object clone() {
		Object b = null;
		try {
			// Serialize object
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);

			// Deserialize object
			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			b = ois.readObject();

		} catch (Exception e) {
			// Any exception is printed and null is returned in place of a copy.
			e.printStackTrace();
		}
		return b;
	}


	public boolean isActiveSession() {
		return isActiveSession;
	}


	public void setActiveSession(boolean isActiveSession) {
		this.isActiveSession = isActiveSession;
	}    
}
