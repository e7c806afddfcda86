package com.tibco.palette.bw6.sharepoint.log;

import com.tibco.neo.localized.BundleMessage;

/**
 * The logger that LogUtil hands out. This base writes to stderr; debug output is on when the
 * system property bw.logger.debug is true.
 */
public class SPLogger {

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("bw.logger.debug");
	}

	public void debug(BundleMessage message, Object... params) {
		if (isDebugEnabled()) {
			System.err.println("DEBUG " + message.format(params));
		}
	}

	public void info(BundleMessage message, Object... params) {
		System.err.println("INFO " + message.format(params));
	}

	public void error(BundleMessage message, Object... params) {
		System.err.println("ERROR " + message.format(params));
	}

	public void error(BundleMessage message, Object[] params, Throwable t) {
		error(message, params);
		t.printStackTrace();
	}
}
