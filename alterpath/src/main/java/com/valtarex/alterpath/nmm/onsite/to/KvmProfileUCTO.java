/*
 * Holds the settings of one KVM port: an active flag and alias kept as text, a physical id, local
 * and remote AGC, brightness and contrast, four indexed brightness and contrast slots, power
 * outlets and a lockout macro. The setters store values without checks, except that the indexed
 * pairs reach into fixed-size arrays. clone produces an independent copy by serialising the object
 * to bytes and reading it back, so the arrays are duplicated rather than shared.
 */
package com.valtarex.alterpath.nmm.onsite.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This object is used to represent all attributes related to a KVM profile.
 *  
 */
public class KvmProfileUCTO extends AbstractTransferObject {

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
     * Four slots, all zero until set; the valid indexes are 0 to 3.
     */
    private int[] ipBrightness = new int[4];
    
    private int[] ipContrast = new int[4];
    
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
     * An index outside 0-3 throws ArrayIndexOutOfBoundsException and nothing is stored; the getter
     * and the contrast pair behave the same way.
     */
    public void setIpBrightness(int ipBrightness,int index) {
        this.ipBrightness[index] = ipBrightness;
    }

    public int getIpBrightness(int index) {
        return this.ipBrightness[index];
    }

    public void setIpContrast(int ipContrast, int index) {
        this.ipContrast[index] = ipContrast;
    }

    public int getIpContrast(int index) {
        return this.ipContrast[index];
    }
    
    public void setPortIsActive(String portIspresent) {
        this.portIsActive = portIspresent;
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
     * Does not call super.clone, so Cloneable is not needed; callers must cast the returned
     * Object.
     */
    public Object clone(){
        Object b = null;
        try{  
        //Serialize object
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // Throws if any field reachable from this object cannot be serialised, which ends in the
        // catch below.
        oos.writeObject(this);  

        //Deserialize object  
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bais);
        b = ois.readObject();  

        }
        catch(Exception e){
        // On any failure the stack trace is printed and b stays null, so the caller receives null
        // rather than an exception.
        e.printStackTrace();}        
        return b;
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

	public void setPmOutlets(String outlets) {
		this.pmOutlets = outlets;
	}

}
