/*
 * Carries the unit's SNMP settings as plain fields, each read and written through its own getter
 * and setter with no checking, conversion or derived value.
 */
package com.valtarex.alterpath.common.to.base.snmp;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.util.List;

/**
 * The unit's SNMP settings: the system group, the communities, whether snmpd runs, the managers
 * allowed to query it (snmpd.conf) and the trap destinations (event_notif.conf). The two lists hold
 * address strings and are null until set.
 */
public class SNMPTO extends AbstractTransferObject
{
	/**
	 * Serialised copies depend on this fixed value, so changing it makes previously serialised
	 * forms of this class fail to load.
	 */
	private static final long serialVersionUID = 4787291934521637011L;

	/**
	 * The text settings start null and stay null until their setter runs.
	 */
	private String systemName;
	private String systemDescription;
	private String systemContact;
	private String systemLocation;
	private String readCommunity;
	private String readWriteCommunity;
	private String trapCommunity;
	/**
	 * Defaults to false, so a new object reports snmpd as not running until this is set.
	 */
	private boolean isSnmpEnabled;
	/**
	 * Raw lists; every element must be Serializable or a copy by serialisation of this object
	 * fails.
	 */
	private List managers;
	private List trapDestination;

	public String getSystemName()
	{
		return systemName;
	}

	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	public String getSystemDescription()
	{
		return systemDescription;
	}

	public void setSystemDescription(String systemDescription)
	{
		this.systemDescription = systemDescription;
	}

	public String getSystemContact()
	{
		return systemContact;
	}

	public void setSystemContact(String systemContact)
	{
		this.systemContact = systemContact;
	}

	public String getSystemLocation()
	{
		return systemLocation;
	}

	public void setSystemLocation(String systemLocation)
	{
		this.systemLocation = systemLocation;
	}

	public String getReadCommunity()
	{
		return readCommunity;
	}

	public void setReadCommunity(String readCommunity)
	{
		this.readCommunity = readCommunity;
	}

	public String getReadWriteCommunity()
	{
		return readWriteCommunity;
	}

	public void setReadWriteCommunity(String readWriteCommunity)
	{
		this.readWriteCommunity = readWriteCommunity;
	}

	public String getTrapCommunity()
	{
		return trapCommunity;
	}

	public void setTrapCommunity(String trapCommunity)
	{
		this.trapCommunity = trapCommunity;
	}

	public boolean getIsSnmpEnabled()
	{
		return isSnmpEnabled;
	}

	public void setIsSnmpEnabled(boolean isSnmpEnabled)
	{
		this.isSnmpEnabled = isSnmpEnabled;
	}

	public List getManagers()
	{
		return managers;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show here.
	 */
	public void setManagers(List managers)
	{
		this.managers = managers;
	}

	/**
	 * Returns the stored list itself, so a caller adding or removing destinations changes this
	 * object.
	 */
	public List getTrapDestination()
	{
		return trapDestination;
	}

	public void setTrapDestination(List trapDestination)
	{
		this.trapDestination = trapDestination;
	}
}
