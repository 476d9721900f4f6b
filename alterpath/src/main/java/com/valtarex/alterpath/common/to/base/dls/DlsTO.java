package com.valtarex.alterpath.common.to.base.dls;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
 * One row of the data logging (DLS) table: the connection (port or appliance name), its status
 * ("Enabled"/"Disabled") and its type (such as "Appliance").
 */
public class DlsTO extends AbstractTransferObject
{
	private static final long serialVersionUID = 6409813325780516952L;

	private String connection;
	private String status;
	private String type;

	public String getConnection()
	{
		return connection;
	}

	public void setConnection(String connection)
	{
		this.connection = connection;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
