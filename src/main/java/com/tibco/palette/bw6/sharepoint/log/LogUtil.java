package com.tibco.palette.bw6.sharepoint.log;

/**
 * Holds the logger bound to the current thread; without one, a logger that writes to stderr.
 */
public class LogUtil {

	private static final SPLogger defaultLogger = new SPLogger();

	private static final ThreadLocal<SPLogger> boundLogger = new ThreadLocal<SPLogger>();

	public static void bindLogger(SPLogger logger) {
		boundLogger.set(logger);
	}

	public static void unbindLogger() {
		boundLogger.remove();
	}

	public static SPLogger getLogger() {
		SPLogger logger = boundLogger.get();
		return logger == null ? defaultLogger : logger;
	}
}
