package com.valtarex.alterpath.common.to.base.event;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
 * How the unit reports an event: as an SNMP trap, as a syslog message, or both.
 */
public class EventNotificationTypeTO extends AbstractTransferObject
{
	private static final long serialVersionUID = 1390637711264580253L;

	private boolean isSNMPTrapMsgEnable;
	private boolean isSysLogMsgEnabled;

	public boolean getIsSNMPTrapMsgEnable()
	{
		return isSNMPTrapMsgEnable;
	}

	public void setIsSNMPTrapMsgEnable(boolean isSNMPTrapMsgEnable)
	{
		this.isSNMPTrapMsgEnable = isSNMPTrapMsgEnable;
	}

	public boolean getIsSysLogMsgEnabled()
	{
		return isSysLogMsgEnabled;
	}

	public void setIsSysLogMsgEnabled(boolean isSysLogMsgEnabled)
	{
		this.isSysLogMsgEnabled = isSysLogMsgEnabled;
	}
}
