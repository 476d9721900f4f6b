/*
 * Contract for pushing SSH and syslog port changes to an appliance; NmmServerPropertiesListener
 * calls it for each managed unit.
 */
package com.valtarex.alterpath.nmm.common;

public interface NmmServerHandlerInterface {
	/**
	 * NmmServerPropertiesHandler saves only when dsviewIP is null or equals the appliance's syslog
	 * server IP, and skips null ports.
	 */
	void pushServerPropertiesIfServerMatches(String applianceIP, String dsviewIP, String sshPort, String syslogPort);
}
