package com.valtarex.alterpath.common.cacp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A response from the server, complete to the extent that all subresponse
 * blocks have been received and saved.
 */
class CacpResponse extends AbstractCacpResponse {
	/** The entire response from the server, as a Map of "InfoName" to
	 * List of subresponses for that info */
	private Map subresponseData;

	/**
	 * Construct a response with no subresponses.
	 */
	CacpResponse(String responseID, String responseLine) {
		this(responseID, responseLine, null);
	}


	/**
	 * Construct a response with subresponses.
	 * @param data the Map of subresponse IDs to a list of responses matching that ID
	 */
	CacpResponse(String responseID, String responseLine, Map data) {
		super(responseID, responseLine);
		subresponseData = data;
	}

	/**
	 * Subresponse lines come first, one per stored value in map key order, followed by the final
	 * line. Example: id A00003, key info, values x and y gives "A00003.info x\nA00003.info y\n"
	 * ahead of the base text.
	 */
	public String toStringWithId(String responseID) {
		String responseAsText = super.toStringWithId(responseID);
		if (null != subresponseData) {
			StringBuffer sb = new StringBuffer();
			
			for (Iterator i = subresponseData.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				for (Iterator j = ((List) subresponseData.get(key)).iterator(); j.hasNext();)
					sb.append(responseID + "." + key + " " + j.next() + "\n");
				
			}
			responseAsText = sb + responseAsText;
		}
			
		return responseAsText;
	}
	
	/**
	 * Null, not an empty array, when there is no subresponse data or none for this sub-id.
	 */
	protected String [] subresponseArrayForSubidentifier(String subID) {
		if (null == subresponseData)
			return null;
		List subresponse = (List) subresponseData.get(subID);
		if (null == subresponse)
			return null;
		return (String []) subresponse.toArray(new String[0]);
	}
	
	/**
	 * Values are unescaped and joined with '\n' with no trailing newline; null when the sub-id
	 * never appeared.
	 */
	public String subresponseStringForSubidentifier(String subID) {
		String [] subresponseArray = subresponseArrayForSubidentifier(subID);
		if (null == subresponseArray)
			return null;
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < subresponseArray.length; i++) {
			sb.append(CacpSocket.unescape(subresponseArray[i]));
			if (i < subresponseArray.length - 1)
				sb.append('\n');
		}
		return sb.toString();
	}
}
