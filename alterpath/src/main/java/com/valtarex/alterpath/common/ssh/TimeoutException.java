/*
 * Checked exception for a command or transfer that ran out of time, optionally carrying the stdout
 * and stderr captured before it stopped; the two-argument constructor leaves both null.
 */
package com.valtarex.alterpath.common.ssh;

public class TimeoutException extends Exception {
	private String stdout;
	private String stderr;
	
	public TimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TimeoutException(String message, String stdout, String stderr, Throwable cause) {
		super(message, cause);
		this.stderr = stderr;
		this.stdout = stdout;
	}

	public String getStdout() {
		return stdout;
	}

	public String getStderr() {
		return stderr;
	}
}
