package com.valtarex.alterpath.common.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.Serializable;

/**
 * A target: the device behind a port of the unit (a server, a power unit).
 */
public class TargetTO extends AbstractTransferObject implements Serializable
{
	private static final long serialVersionUID = -4128736610912754391L;

	private Long oid;
	private String classification;
	private String name;
	private String status;
	/**
	 * True while the name is still the one the appliance generated, false once a user set it.
	 */
	private boolean isDefaultName;

	public TargetTO()
	{
	}

	public TargetTO(String classification, String name, String status)
	{
		this.classification = classification;
		this.name = name;
		this.status = status;
	}

	public Long getOid()
	{
		return oid;
	}

	public void setOid(Long oid)
	{
		this.oid = oid;
	}

	public String getClassification()
	{
		return classification;
	}

	public void setClassification(String classification)
	{
		this.classification = classification;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public boolean getIsDefaultName()
	{
		return isDefaultName;
	}

	public void setIsDefaultName(boolean isDefaultName)
	{
		this.isDefaultName = isDefaultName;
	}
}
