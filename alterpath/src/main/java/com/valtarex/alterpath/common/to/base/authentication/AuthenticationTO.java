package com.valtarex.alterpath.common.to.base.authentication;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

/**
 * Base of the transfer objects read from the unit's authentication side (VersionInfoUCTO).
 */
public class AuthenticationTO extends AbstractTransferObject
{
	private static final long serialVersionUID = 8154062914401783620L;
}
