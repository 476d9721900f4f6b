package com.valtarex.alterpath.common.cacp;

/**
 * A subresponse received from a CACP server.
 */
class CacpSubresponse extends AbstractCacpResponse {
	/**
	 * Holds just an ID and one response line.
	 */
	public CacpSubresponse(String responseID, String responseLine) {
		super(responseID, responseLine);
	}
}
