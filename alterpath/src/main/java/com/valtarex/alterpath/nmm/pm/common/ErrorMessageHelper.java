/*
 * Maps IPDU error message texts to message-bundle keys. A static table is filled when the class
 * loads. getMessageKey looks up a text exactly and retries without a final dot. When no key is
 * found it falls back to the text it was given.
 */
package com.valtarex.alterpath.nmm.pm.common;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessageHelper {
	/**
	 * Keys are full message texts, compared case-sensitively and without trimming; each value is a
	 * key beginning with "box.error.".
	 */
	private static Map errorMessagesMap = null;

	static {
		createErrorMessageMap();
	}

	/**
	 * Fills the table only if it is null or empty, so the static initializer builds it once and a
	 * repeated call leaves it unchanged.
	 */
	private static void createErrorMessageMap() {
		if (errorMessagesMap == null || errorMessagesMap.size() == 0) {
			errorMessagesMap = new HashMap();

			// Texts in this group carry the "[Error] - " prefix and must match it exactly; some
			// end with a dot and some do not, which matters for the dot retry in getMessageKey.
			errorMessagesMap.put("[Error] - Administrator is doing Upgrade Firmware",
					"box.error.admin.firm");
			errorMessagesMap.put("[Error] - Command not executed.",
					"box.error.ipdu.command.not.executed");
			errorMessagesMap.put("[Error] - Command queue is empty.",
					"box.error.ipdu.queue.empty");
			errorMessagesMap.put("[Error] - Command queue is full",
					"box.error.queue.full");
			errorMessagesMap.put("[Error] - Connection lost",
					"box.error.ipdu.connection.lost");
			errorMessagesMap
					.put(
							"[Error] - HW overcurrent protection is reset.",
							"box.error.ipdu.hw.overcurrent.reset");
			errorMessagesMap.put("[Error] - IPDU is waiting answer from another user",
					"box.error.ipdu.waiting");
			errorMessagesMap.put("[Error] - IPDU is not ready",
					"box.error.ipdu.notready");
			errorMessagesMap.put("[Error] - IPDU is busy",
					"box.error.ipdu.busy");
			errorMessagesMap.put("[Error] - IPDU restarted",
					"box.error.ipdu.restart");
			errorMessagesMap.put("[Error] - IPDU could not be logged in",
					"box.error.ipdu.notlog");
			errorMessagesMap.put(
							"[Error] - IPDU authentication error. Check if username/password is correct",
							"box.error.ipdu.auth");
			errorMessagesMap.put(
							"[Error] - Invalid IPDU number.",
							"box.error.ipdu.invalid.ipdu.number");
			errorMessagesMap.put(
							"[Error] - Invalid interval value.",
							"box.error.ipdu.invalid.interval");
			errorMessagesMap.put(
							"[Error] - Not have permission to manage the outlet(s).",
							"box.error.ipdu.access.denied");
			errorMessagesMap.put("[Error] - Port is not configured as IPDU",
					"box.error.port.notconf");
			errorMessagesMap.put("[Error] - Protocol IPDU is not set",
					"box.error.ipdu.notset");
			errorMessagesMap.put("[Error] - PMD has not started",
					"box.error.pmd");
			errorMessagesMap.put("[Error] - state machine wrong",
					"box.error.state.wrong");
			errorMessagesMap.put("[Error] - This command cannot be issued",
					"box.error.ipdu.unsupported.command");
			errorMessagesMap.put("[Error] - Timeout waiting for a response from the IPDU",
					"box.error.ipdu.timeout");
			errorMessagesMap.put("[Error] - Timeout waiting for a response (echo) from the IPDU",
					"box.error.ipdu.response.timeout");
			// This shorter text does not catch the two longer timeout messages above, because
			// lookup compares whole strings, not prefixes.
			errorMessagesMap.put("[Error] - Timeout waiting",
					"box.error.ipdu.timeout.waiting");
			errorMessagesMap.put(
							"[Error] - Upgrade Firmware NOK",
							"box.error.upgrade.firm");
			errorMessagesMap.put(
							"[Error] - Upgrade communication timeout.",
							"box.error.ipdu.comm.timeout");
			errorMessagesMap.put(
							"[Error] - Upgrade communication error.",
							"box.error.ipdu.comm.error");
			
			// Texts from here on have no "[Error] - " prefix.
			errorMessagesMap.put("ID is already being used in the chain.",
					"box.error.ipdu.duplicated.ipdu.id");
			errorMessagesMap.put("Invalid current threshold value.",
					"box.error.ipdu.invalid.threshold");
			errorMessagesMap.put("Invalid ID.",
					"box.error.ipdu.invalid.id");
			errorMessagesMap.put("Invalid outlet name.",
					"box.error.ipdu.invalid.outlet.name");
			errorMessagesMap.put("Name is already being used for outlet.",
					"box.error.ipdu.duplicated.outlet.name");
			errorMessagesMap.put("Not possible, outlet locked.",
					"box.error.ipdu.outlet.locked");
			errorMessagesMap.put("Cannot change interval because outlet is locked.",
					"box.error.ipdu.outlet.locked.interval");
			errorMessagesMap.put("Outlet disabled (over-current protection).",
					"box.error.ipdu.over.current");
			errorMessagesMap.put("Outlet could not be turned on.",
					"box.error.ipdu.outlet.not.on");
			errorMessagesMap.put("Outlet could not be turned off.",
					"box.error.ipdu.outlet.not.off");
			errorMessagesMap.put("Restore configuration from flash failed.",
					"box.error.ipdu.restore.failed");
			errorMessagesMap.put("Saving configuration to flash on IPDU ... Failed.",
					"box.error.ipdu.save.failed");
			errorMessagesMap.put("This is not a valid outlet",
					"box.error.ipdu.invalid.outlet.number");
			errorMessagesMap.put("Upgrade failed.",
					"box.error.ipdu.upgrade");
		}
	}

	/**
	 * Returns the bundle key for a message text, or the text unchanged when it is unknown.
	 * Example: "[Error] - Command queue is full." is not a key, so the dot is removed and "[Error]
	 * - Command queue is full" maps to box.error.queue.full. "Invalid ID." is found as is. A null
	 * argument becomes "" for the checks, finds nothing, and null is returned.
	 */
	public String getMessageKey(String messageKey) {
		String result = messageKey == null ? "" : messageKey;
		// the trailing dot is dropped only when the message is not known with it
		if (result.endsWith(".") && !errorMessagesMap.containsKey(result)) {
			result = result.substring(0, result.length() - 1);
		}
		// A text that matched neither with nor without its dot gives null here, and the next line
		// replaces it with the caller's original argument, dot included.
		result = (String) errorMessagesMap.get(result);
		return result == null ? messageKey : result;
	}
}
