package com.valtarex.alterpath.common.to;

/**
 * One authentication server of the unit, as listed in /etc/adsap2.conf.
 */
public class AuthenticationServerUCTO extends AbstractTransferObject
{
	private static final long serialVersionUID = 2950911093306645284L;

	private String address;

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	/**
	 * Two servers are equal when their addresses are, so a server can be found in and removed
	 * from the unit's list by a new object carrying its address.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AuthenticationServerUCTO))
		{
			return false;
		}
		String other = ((AuthenticationServerUCTO) obj).address;
		return address == null ? other == null : address.equals(other);
	}

	public int hashCode()
	{
		return address == null ? 0 : address.hashCode();
	}
}
