/*
 * Checked exception that board parsers throw when board text is missing, too short or cannot be
 * parsed; it carries a message, a cause, or both.
 */
package com.valtarex.alterpath.nmm.common.discovery;

public class UnknownAlterpathProductFound extends Exception
{
	private static final long serialVersionUID = 381620648680996100L;

	public UnknownAlterpathProductFound(String str)
	{
		super(str);
	}
	
	public UnknownAlterpathProductFound(Throwable cause)
	{	
		super(cause);
	}
	
	public UnknownAlterpathProductFound(String remarks, Throwable cause)
	{	
		super(remarks, cause);
	}
	
	
}
