/*
 * Carries one KVM port connection: the connection properties shared through
 * AbstractConnectionUCTO, plus KVM-only details such as machine and OS data, a KvmProfileUCTO, and
 * flags for port enablement and an active session. An instance can be built empty or from any
 * ConnectionUCTO, is copied whole by clone through Java serialization, and counts as equal to
 * another when their A-end ports match.
 */
package com.valtarex.alterpath.nmm.kvm.to;

import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.ConnectionUCTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class KvmConnectionUCTO extends AbstractConnectionUCTO {

    private boolean portEnabled;
    private String description;
    private String location;
    private String machineType;
    private String machineName;
    private String OSType;
    private String OSVersion;
    private KvmProfileUCTO kvmProfile;
    private boolean isActiveSession;
    
    /**
     * Sets portEnabled to false, which is also the field's default; all other KVM fields stay null
     * or false.
     */
    public KvmConnectionUCTO() {
        portEnabled = false;
    }

    /**
     * Copies the seventeen common properties from connUCTO through its getters; the KVM-only
     * fields, including kvmProfile and portEnabled, keep their defaults and must be set
     * afterwards. A null connUCTO throws NullPointerException at the first getter.
     */
    public KvmConnectionUCTO(ConnectionUCTO connUCTO) {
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
     * @param portProfile The kvm profile to set.
     */
    public void setKvmProfile(KvmProfileUCTO portProfile) {
        this.kvmProfile = portProfile;
    }

    /**
     * @return Returns the kvm profile.
     */
    public KvmProfileUCTO getKvmProfile() {
        return kvmProfile;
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
     * Writes this object and every object it reaches, kvmProfile included, to a byte array and
     * reads it back, so the copy shares no mutable state with this one. If any step throws, for
     * example because a reached field is not serializable, the stack trace is printed and null is
     * returned.
     */
    public Object clone() {
        Object deepCopy = null;
    
		try {
			// Serialize to a byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);

			// Reconstitute the copy
			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			deepCopy = ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
	return deepCopy;
    }

    
    public void setPortEnabled(boolean portEnabled) {
        this.portEnabled = portEnabled;
    }
    
    public boolean getPortEnabled() {
        return portEnabled;
    }
    
    /**
     * test if the two objects are the same - false if different.
     *
     * @param obj - the other object - this is null safe
     */
    public boolean equals(Object obj) {
        // Only the A-end port decides equality, so two connections with different labels or
        // profiles but the same A-end port compare equal; null or any other type gives false.
        if (obj != null && obj instanceof KvmConnectionUCTO) {
            return getAEndPort() == ((KvmConnectionUCTO)obj).getAEndPort();
        }
        return false;
    }

	public boolean isActiveSession() {
		return isActiveSession;
	}

	public void setActiveSession(boolean isActiveSession) {
		this.isActiveSession = isActiveSession;
	}
}
