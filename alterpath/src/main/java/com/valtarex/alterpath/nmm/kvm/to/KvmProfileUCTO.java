/*
 * Holds one KVM port's settings: port number, active flag, alias, physical id, local and remote
 * AGC, brightness and contrast, four indexed IP brightness and contrast pairs, power outlets and a
 * lockout macro. Most members are plain setters and getters; the IP values go through an index,
 * and clone returns an independent copy by serializing the object and reading it back.
 */
package com.valtarex.alterpath.nmm.kvm.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class KvmProfileUCTO extends AbstractTransferObject {
    private int portNumber;
    private String portIsActive;
    private String alias;
    private String physicalId;
    private String lclAgc;
    private int lclBrightness;
    private int lclContrast;
    private String remAgc;
    private int remBrightness;
    private int remContrast;
    /**
     * Fixed at four slots, the same count as the ip1 to ip4 bright and contr keys in
     * KvmConstants.PORT_CONFIGS; neither array is ever replaced or resized.
     */
    private int ipBrightness[]= new int[4];
    private int ipContrast[]= new int[4];
    private String pmOutlets;
    private String lockOutMacro;

    public void setRemAgc(String remAgc) {
        this.remAgc = remAgc;
    } 
    public String getRemAgc() {
        return remAgc;
    }
    
    public void setRemBrightness(int remBrightness) {
        this.remBrightness = remBrightness;
    } 
    public int getRemBrightness() {
        return remBrightness;
    }

    public void setRemContrast(int remContrast) {
        this.remContrast = remContrast;
    } 
    public int getRemContrast() {
        return remContrast;
    }

    public void setLclAgc(String lclAgc) {
        this.lclAgc = lclAgc;
    } 
    public String getLclAgc() {
        return lclAgc;
    }
    
    public void setLclBrightness(int lclBrightness) {
        this.lclBrightness = lclBrightness;
    } 
    public int getLclBrightness() {
        return lclBrightness;
    }

    public void setLclContrast(int lclContrast) {
        this.lclContrast = lclContrast;
    } 
    public int getLclContrast() {
        return lclContrast;
    }
     
    /**
     * index must be 0 to 3; for example setIpBrightness(50, 4) throws
     * ArrayIndexOutOfBoundsException and leaves the array unchanged. The value itself is stored as
     * given, with no range check.
     */
    public void setIpBrightness(int ipBrightness, int index) {
        this.ipBrightness[index] = ipBrightness;
    }
    public int getIpBrightness(int index) {
        return ipBrightness[index];
    }

    /**
     * Same 0 to 3 index range as the brightness slots; getIpContrast with index 4 or -1 throws as
     * well.
     */
    public void setIpContrast(int ipContrast, int index) {
        this.ipContrast[index] = ipContrast;
    }
    public int getIpContrast(int index) {
        return ipContrast[index] ;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    } 
    public int getPortNumber() {
        return portNumber;
    }
    
    public void setPortIsActive(String portIsActive) {
        this.portIsActive = portIsActive;
    } 
    public String getPortIsActive() {
        return portIsActive;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    } 
    public String getAlias() {
        return alias;
    }
    
    public void setPhysicalId(String physicalId) {
        this.physicalId = physicalId;
    } 
    public String getPhysicalId() {
        return physicalId;
    }
    
    /**
     * clones this object via Serialization.
     *   
     * @return Object the cloned object.
     */
    public Object clone() {
        // Deserialization builds new ipBrightness and ipContrast arrays, so changing an IP value
        // on the copy leaves this profile untouched. If any step throws, the stack trace is
        // printed and null is returned instead of a copy.
        Object deepCopy = null;
    
		try {
		    // Serialize to a byte array
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ObjectOutputStream oos = new ObjectOutputStream(baos);
		    oos.writeObject(this);
		
		    // Reconstitute the copy
		    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		    ObjectInputStream ois = new ObjectInputStream(bais);
		    deepCopy = ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
	return deepCopy;
    }
    public String getLockOutMacro() {
        return lockOutMacro;
    }
    public void setLockOutMacro(String lockOutMacro) {
        this.lockOutMacro = lockOutMacro;
    }
    public String getPmOutlets() {
        return pmOutlets;
    }
    public void setPmOutlets(String pmOutlets) {
        this.pmOutlets = pmOutlets;
    }
}
