/*
 * Base for CACP errors that may carry the failing transaction, adding its text to the message and
 * exposing the server's response code and text once a response exists.
 */
package com.valtarex.alterpath.common.cacp;

public abstract class CacpException extends Exception {
	/** The CacpTransaction that caused this exception. */
	private CacpTransaction transaction;

	CacpException() {}
	/**
	 * Construct an CacpException with the specified description.
	 * This is only callable from subclasses of CacpException.
	 */
	CacpException(String description, CacpTransaction transaction) {
		super(description);
		this.transaction = transaction;
	}

	public String getMessage() {
		if (null == transaction)
			return super.getMessage();
		// Example: description "Request failed" becomes "Request failed (\n<transaction text>\n)".
		return super.getMessage() + " (\n" + transaction.transactionToString() + "\n)";
	}
	
	private AbstractCacpResponse getResponse()
	throws MalformedResponseException {		
		if (null == transaction || !transaction.haveResponse())
			return null;
		return transaction.getResponse();
	}
	
	/**
	 * Returns null when there is no transaction, no response yet, or the response is malformed.
	 */
	public String responseCode() {
		try {
			AbstractCacpResponse r = getResponse();
			if (null == r)
				return null;
			return r.responseCode();
		} catch (MalformedResponseException e) {
			return null;
		}
	}
	
	public String responseText() {
		try {
			AbstractCacpResponse r = getResponse();
			if (null == r)
				return null;
			return r.responseText();
		} catch (MalformedResponseException e) {
			return null;
		}
	}
}
