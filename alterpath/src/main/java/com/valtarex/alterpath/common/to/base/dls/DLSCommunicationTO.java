package com.valtarex.alterpath.common.to.base.dls;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
 * The log pipe settings of /etc/logpipe/logpipe.conf: the SSH tunnel from the unit to the syslog
 * server (server address and user, its SSH and syslog ports, the unit's local end of the tunnel),
 * the tunnel timing and the buffer alert levels.
 */
public class DLSCommunicationTO extends AbstractTransferObject
{
	private static final long serialVersionUID = -870436620497913021L;

	private String syslogServerIP;
	/**
	 * The user the tunnel logs in as at the syslog server. Nothing sets it, so the tunnel command
	 * carries an empty user.
	 */
	private String dlsUserName = "";
	private int unitLocalPort;
	private int remoteServerSSHDport;
	private int remoteServerSyslogPort;
	private int interval;
	private int maximumPipeCount;
	private long tunnelTimeout;
	private long tunnelThreshold;
	private long lowBufferfulAlert;
	private long medBufferfulAlert;
	private long maxBufferSize;
	private long max_size;

	public String getSyslogServerIP()
	{
		return syslogServerIP;
	}

	public void setSyslogServerIP(String syslogServerIP)
	{
		this.syslogServerIP = syslogServerIP;
	}

	public String getDlsUserName()
	{
		return dlsUserName;
	}

	public int getUnitLocalPort()
	{
		return unitLocalPort;
	}

	public void setUnitLocalPort(int unitLocalPort)
	{
		this.unitLocalPort = unitLocalPort;
	}

	public int getRemoteServerSSHDport()
	{
		return remoteServerSSHDport;
	}

	public void setRemoteServerSSHDport(int remoteServerSSHDport)
	{
		this.remoteServerSSHDport = remoteServerSSHDport;
	}

	public int getRemoteServerSyslogPort()
	{
		return remoteServerSyslogPort;
	}

	public void setRemoteServerSyslogPort(int remoteServerSyslogPort)
	{
		this.remoteServerSyslogPort = remoteServerSyslogPort;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public int getMaximumPipeCount()
	{
		return maximumPipeCount;
	}

	public void setMaximumPipeCount(int maximumPipeCount)
	{
		this.maximumPipeCount = maximumPipeCount;
	}

	public long getTunnelTimeout()
	{
		return tunnelTimeout;
	}

	public void setTunnelTimeout(long tunnelTimeout)
	{
		this.tunnelTimeout = tunnelTimeout;
	}

	public long getTunnelThreshold()
	{
		return tunnelThreshold;
	}

	public void setTunnelThreshold(long tunnelThreshold)
	{
		this.tunnelThreshold = tunnelThreshold;
	}

	public long getLowBufferfulAlert()
	{
		return lowBufferfulAlert;
	}

	public void setLowBufferfulAlert(long lowBufferfulAlert)
	{
		this.lowBufferfulAlert = lowBufferfulAlert;
	}

	public long getMedBufferfulAlert()
	{
		return medBufferfulAlert;
	}

	public void setMedBufferfulAlert(long medBufferfulAlert)
	{
		this.medBufferfulAlert = medBufferfulAlert;
	}

	public long getMaxBufferSize()
	{
		return maxBufferSize;
	}

	public void setMaxBufferSize(long maxBufferSize)
	{
		this.maxBufferSize = maxBufferSize;
	}

	/**
	 * The dls section's max_size, kept as read; merge does not write it back.
	 */
	public void setMax_size(long max_size)
	{
		this.max_size = max_size;
	}
}
