/*
 * Carries one on/off flag for a service, false until set. Its getter uses the get prefix rather
 * than is.
 */
package com.valtarex.alterpath.common.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.Serializable;

public class DaemonServiceTO extends AbstractTransferObject implements Serializable
{
	private static final long serialVersionUID = 3745866424883391055L;
	
	private boolean isServiceEnabled;
	
    public void setIsServiceEnabled(boolean status)
    {
        this.isServiceEnabled = status;
    }
    
    public boolean getIsServiceEnabled()
    {
        return this.isServiceEnabled;
    }
}
