// Stand-in for the process engine's runtime API (the engine is not served by any registry).
// It writes to stderr; debug output is on when the system property bw.logger.debug is true.
package com.tibco.bw.runtime;

import com.tibco.neo.localized.BundleMessage;

public class ActivityLogger {

	private final String name;

	public ActivityLogger(String name) {
		this.name = name;
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("bw.logger.debug");
	}

	public void debug(BundleMessage message, Object... params) {
		if (isDebugEnabled()) {
			write("DEBUG", message, params);
		}
	}

	public void info(BundleMessage message, Object... params) {
		write("INFO", message, params);
	}

	public void error(BundleMessage message, Object... params) {
		write("ERROR", message, params);
	}

	private void write(String level, BundleMessage message, Object[] params) {
		System.err.println(level + " [" + name + "] " + message.format(params));
	}
}
