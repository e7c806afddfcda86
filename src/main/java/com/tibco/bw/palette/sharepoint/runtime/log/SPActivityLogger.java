/*
 * Adapts the engine's ActivityLogger to SPLogger by passing each call straight through, so code
 * that logs through LogUtil reaches the engine's log once an instance is bound.
 */
package com.tibco.bw.palette.sharepoint.runtime.log;

import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.palette.bw6.sharepoint.log.SPLogger;

/**
 * Lets LogUtil's callers write to the engine's activity logger.
 */
public class SPActivityLogger extends SPLogger {

	private final ActivityLogger logger;

	public SPActivityLogger(ActivityLogger logger) {
		this.logger = logger;
	}

	@Override
	public void debug(BundleMessage message, Object... params) {
		logger.debug(message, params);
	}

	@Override
	public void info(BundleMessage message, Object... params) {
		logger.info(message, params);
	}

	@Override
	public void error(BundleMessage message, Object... params) {
		logger.error(message, params);
	}

	/**
	 * The throwable is not handed to the engine logger; its stack trace goes to stderr, and only
	 * while the engine logger has debug enabled.
	 */
	@Override
	public void error(BundleMessage message, Object[] params, Throwable t) {
		logger.error(message, params);
		if (logger.isDebugEnabled()) {
			t.printStackTrace();
		}
	}
}
