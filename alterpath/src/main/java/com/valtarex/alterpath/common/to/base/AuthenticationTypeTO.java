/*
 * Wraps one authentication-type string that is null until set. UnitUCTO keeps separate instances
 * for its general and PPP authentication.
 */
package com.valtarex.alterpath.common.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.Serializable;

public class AuthenticationTypeTO extends AbstractTransferObject implements Serializable
{
	private static final long serialVersionUID = 3745866424883391055L;
	
	private String authenticationType;

	
    public void setAuthenticationType(String authType)
    {
        this.authenticationType = authType;
    }
    
    public String getAuthenticationType()
    {
        return this.authenticationType;
    }
}
