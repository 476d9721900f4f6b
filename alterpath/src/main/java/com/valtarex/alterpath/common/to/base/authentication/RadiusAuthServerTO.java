package com.valtarex.alterpath.common.to.base.authentication;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
 * The RADIUS settings of /etc/raddb/server: two authentication and two accounting servers sharing
 * one secret, timeout, retry count and service type ("true" or "false"). The servers start empty,
 * never null: an empty server is left out of the file.
 */
public class RadiusAuthServerTO extends AbstractTransferObject
{
	private static final long serialVersionUID = -3093520841752106126L;

	private String firstAuthServer = "";
	private String secondAuthServer = "";
	private String firstAccServer = "";
	private String secondAccServer = "";
	private String secret;
	private String timeout;
	private String retries;
	private String serviceType;

	public String getFirstAuthServer()
	{
		return firstAuthServer;
	}

	public void setFirstAuthServer(String firstAuthServer)
	{
		this.firstAuthServer = firstAuthServer;
	}

	public String getSecondAuthServer()
	{
		return secondAuthServer;
	}

	public void setSecondAuthServer(String secondAuthServer)
	{
		this.secondAuthServer = secondAuthServer;
	}

	public String getFirstAccServer()
	{
		return firstAccServer;
	}

	public void setFirstAccServer(String firstAccServer)
	{
		this.firstAccServer = firstAccServer;
	}

	public String getSecondAccServer()
	{
		return secondAccServer;
	}

	public void setSecondAccServer(String secondAccServer)
	{
		this.secondAccServer = secondAccServer;
	}

	public String getSecret()
	{
		return secret;
	}

	public void setSecret(String secret)
	{
		this.secret = secret;
	}

	public String getTimeout()
	{
		return timeout;
	}

	public void setTimeout(String timeout)
	{
		this.timeout = timeout;
	}

	public String getRetries()
	{
		return retries;
	}

	public void setRetries(String retries)
	{
		this.retries = retries;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	public void setServiceType(String serviceType)
	{
		this.serviceType = serviceType;
	}
}
