package com.valtarex.alterpath.nmm.kvm.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
 * This is used to describe a physical CATx cable and is a part of KvmUnitUCTO
 *
 */
public class KvmCascadeTO extends AbstractTransferObject implements Comparable 
{        
    /**the port number for user1*/
    private int cascadedUser1Port;
    
    /**the port number for user2*/
    private int cascadedUser2Port;
    
    /** this port is not null if this is a slave of another unit**/
    private KvmUnitUCTO masterDevice;    
    
    
    /** how many ports of slave are being used**/
    private int numberOfCascadedPorts;
    
    private String type;
    
    
    /**used in creation**/
    private String cascadedDeviceName;
    
    
    public int getCascadedUser2Port() {
        return cascadedUser2Port;
    }
    public int getCascadedUser1Port() {
        return cascadedUser1Port;
    }
    public KvmUnitUCTO getMasterDevice() {
        return masterDevice;
    }
    public int getNumberOfCascadedPorts() {
        return numberOfCascadedPorts;
    }
    
    /**
     * The parameter name does not match, but this sets the user2 port.
     */
    public void setCascadedUser2Port(int cascadedPort1) {
        this.cascadedUser2Port = cascadedPort1;
    }
    /**
     * This sets the user1 port, whatever the parameter name says.
     */
    public void setCascadedUser1Port(int cascadedPort2) {
        this.cascadedUser1Port = cascadedPort2;
    }
    public void setMasterDevice(KvmUnitUCTO masterDevice) {
        this.masterDevice = masterDevice;
    }
    public void setNumberOfCascadedPorts(int numberOfCascadedPorts) {
        this.numberOfCascadedPorts = numberOfCascadedPorts;
    }
    
    
    public String getCascadedDeviceName() {
        return cascadedDeviceName;
    }
    public void setCascadedDeviceName(String cascadedDeviceName) {
        this.cascadedDeviceName = cascadedDeviceName;
    }
    
    /**
     * Equality rests on the two user ports only; the master device, port count, type and name are
     * ignored.
     */
    public boolean equals(Object obj) {
        
        if (obj != null && (obj instanceof KvmCascadeTO)){
            KvmCascadeTO temp = (KvmCascadeTO)obj;
            return (cascadedUser2Port == temp.cascadedUser2Port && cascadedUser1Port == temp.cascadedUser1Port);
        }
        return false;        
    }
    
    /**
     * Orders by the user2 port alone, so two objects with the same user2 port but different user1
     * ports compare as 0 while not being equal. The subtraction assumes port values small enough
     * not to overflow int.
     */
    public int compareTo(Object obj1) {
        
        if (obj1 != null && (obj1 instanceof KvmCascadeTO)){            
            KvmCascadeTO temp1 = (KvmCascadeTO)obj1;
            return this.cascadedUser2Port - temp1.cascadedUser2Port;
        }
        
        // Any other type falls back to the difference of hash codes, with null counted as 0.
        return this.hashCode() - ((obj1 == null) ? 0 : obj1.hashCode());
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    
    
    
}
