/*
 * Holds a list of alert entries and one alarm flag. A new object starts with exactly ten
 * empty-string entries, so callers can set positions 0 to 9 without adding first.
 */
package com.valtarex.alterpath.common.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlertTO extends AbstractTransferObject implements Serializable
{
	private static final long serialVersionUID = 3745866424896391055L;
	private static final int DEFAULT_NUMBER_OF_ALERTS = 10;
	
	private boolean dsviewAlarmEnable;
	
	private List alertList = new ArrayList(DEFAULT_NUMBER_OF_ALERTS);

	/**
	 * The initial capacity alone adds no elements. Without this loop the list would be empty and
	 * get(0) would throw.
	 */
	public AlertTO()
	{
		//on creation, fill it as empty string
		for (int i=0; i < DEFAULT_NUMBER_OF_ALERTS; i++)
		{
			alertList.add("");
		}
	}
	
    /**
     * Replaces the list reference outright, so the new list may have any size or be null.
     */
    public void setAlertList(List listOfAlert)
    {
        this.alertList = listOfAlert;
    }
    
    public List getAlertList()
    {
        return this.alertList;
    }

	public void setDsviewAlarmEnable(boolean dsviewAlarmEnable)
	{
		this.dsviewAlarmEnable = dsviewAlarmEnable;	
	}
	
	public boolean isDsviewAlarmEnable()
	{
		return this.dsviewAlarmEnable;
	}	
}
