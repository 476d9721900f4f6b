/*
 * Holds a unit's identity and inventory data: classification, numeric oid, name, address, type,
 * part, serial and asset-tag numbers, a description and a controller map. The copy constructor
 * fills a new object through the setters from the source's getters, and UnitUCTO's copy
 * constructor calls it first.
 */
package com.valtarex.alterpath.common.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.Serializable;
import java.util.Map;

public class UnitTO extends AbstractTransferObject implements Serializable
{
	private static final long serialVersionUID = 3745866424883391055L;

	private String classification;
	private long oid;
	private String name;
	private String address;	
	private String type;
	private String partNumber;
	private String serialNumber;
	private String assetTagNumber;
	private String description;
	
	/**
	 * Raw Map with no key or value type fixed here. It stays null until set, because no
	 * constructor creates one.
	 */
	private Map controllerMap;
	
	/**
	 * The controller map is shared by reference, so changing its contents through the source also
	 * changes the copy. A null argument throws NullPointerException at the first getter call.
	 */
	public UnitTO(UnitTO unit)
    {
		setOid(unit.getOid());
		setClassification(unit.getClassification());
		setName(unit.getName());
		setAddress(unit.getAddress());
		setType(unit.getType());
		setPartNumber(unit.getPartNumber());
		setSerialNumber(unit.getSerialNumber());
		setAssetTagNumber(unit.getAssetTagNumber());
		setDescription(unit.getDescription());
		
		setControllerMap(unit.getControllerMap());
    }
	
	/**
	 * Leaves every field at its default: oid 0 and the rest null.
	 */
	public UnitTO()
	{
		
	}
	
	/**
	 * Sets only these four fields, so oid stays 0 and the inventory fields, description and
	 * controller map stay null.
	 */
	public UnitTO(String classification, String name, String address, String type) {
			this.classification = classification;
			this.name = name;
			this.address = address;
			this.type = type;
		}

	public void setOid(long oid)
    {
        this.oid = oid;
    }
    
    public long getOid()
    {
        return this.oid;
    }
	
    public void setClassification(String classification)
    {
        this.classification = classification;
    }
    
    public String getClassification()
    {
        return this.classification;
    }
    
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
    public void setPartNumber(String partNum)
    {
        this.partNumber = partNum;
    }
    
    public String getPartNumber()
    {
        return this.partNumber;
    }
    
    public void setSerialNumber(String serialNum)
    {
        this.serialNumber = serialNum;
    }
    
    public String getSerialNumber()
    {
        return this.serialNumber;
    }
    
    public void setAssetTagNumber(String assetTagNum)
    {
        this.assetTagNumber = assetTagNum;
    }
    
    public String getAssetTagNumber()
    {
        return this.assetTagNumber;
    }
    
    public void setDescription(String desc)
    {
        this.description = desc;
    }
    
    public String getDescription()
    {
        return this.description;
    }
    
    public void setControllerMap(Map controllerMap)
    {
    	this.controllerMap = controllerMap;
    }
    
    public Map getControllerMap()
    {
    	return this.controllerMap;
    }

}
