package com.valtarex.alterpath.common.to.base.event;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
 * One event of the unit's /etc/event_notif.conf: its id, name, whether it is on and how it is
 * reported.
 */
public class EventTO extends AbstractTransferObject
{
	private static final long serialVersionUID = -2406731592263718811L;

	private int applianceEventId;
	private String eventName;
	private boolean status;
	private EventNotificationTypeTO eventNotificationType;

	public int getApplianceEventId()
	{
		return applianceEventId;
	}

	public void setApplianceEventId(int applianceEventId)
	{
		this.applianceEventId = applianceEventId;
	}

	public String getEventName()
	{
		return eventName;
	}

	public void setEventName(String eventName)
	{
		this.eventName = eventName;
	}

	public boolean getStatus()
	{
		return status;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public EventNotificationTypeTO getEventNotificationType()
	{
		return eventNotificationType;
	}

	public void setEventNotificationType(EventNotificationTypeTO eventNotificationType)
	{
		this.eventNotificationType = eventNotificationType;
	}

	/**
	 * Two events are equal when their appliance event ids are, so an event of the unit's file
	 * can be found and replaced by a new object carrying its id (CycUnitBO.saveEventList).
	 */
	public boolean equals(Object obj)
	{
		return obj instanceof EventTO && ((EventTO) obj).applianceEventId == applianceEventId;
	}

	public int hashCode()
	{
		return applianceEventId;
	}
}
