/*
 * Describes one connection between two ends called A and Z, each with an int port and a string
 * label, plus identifiers, a classification, a type and a status. Every member is a plain
 * accessor, and fields start as null or 0.
 */
package com.valtarex.alterpath.common.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.Serializable;

public class ConnectionTO extends AbstractTransferObject implements Serializable
{
	private static final long serialVersionUID = 3745866424883391055L;
	
	/**
	 * Holds two identifiers, a String id and a long oid; nothing here ties one to the other.
	 */
	private String id;
	private long oid;
	private String classification;
	/**
	 * Ports have no range check. An unset port reads 0, which cannot be told apart from an
	 * explicit 0.
	 */
	private int AEndPort;
	private int ZEndPort;
	private String AEndLabel;
	private String ZEndLabel;
	private String connType;
	private String status;
	
	public void setClassification(String classification)
    {
        this.classification = classification;
    }
    
    public String getClassification()
    {
        return this.classification;
    }
	
	public void setOid(long oid)
    {
        this.oid = oid;
    }
    
    public long getOid()
    {
        return this.oid;
    }
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getAEndLabel() {
		return AEndLabel;
	}

	public void setAEndLabel(String endLabel) {
		AEndLabel = endLabel;
	}

	public String getZEndLabel() {
		return ZEndLabel;
	}

	public void setZEndLabel(String endLabel) {
		ZEndLabel = endLabel;
	}

	public String getStatus() {
	return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Two accessor pairs, getConnectionType/setConnectionType and getConnType/setConnType, read
	 * and write the same connType field, so the last setter called of either pair wins.
	 */
	public String getConnectionType() {
		return connType;
	}

	public void setConnectionType(String connType) {
		this.connType = connType;
	}

	public void setConnType(String type)
    {
        this.connType = type;
    }
	
	public String getConnType()
    {
        return connType;
    }
	
	public int getAEndPort()
    {
        return AEndPort;
    }
	
	public void setAEndPort(int port)
    {
        this.AEndPort = port;
    }
	
	public int getZEndPort()
    {
        return ZEndPort;
    }
	
	public void setZEndPort(int port)
    {
        this.ZEndPort = port;
    }
}
