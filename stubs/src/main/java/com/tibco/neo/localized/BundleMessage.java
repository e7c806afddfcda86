// Stand-in for the process engine's localized message type (the engine is not served by any registry).
package com.tibco.neo.localized;

import java.text.MessageFormat;

public class BundleMessage {

	private final String pattern;

	public BundleMessage(String pattern) {
		this.pattern = pattern;
	}

	public String format(Object[] params) {
		return MessageFormat.format(pattern, params == null ? new Object[0] : params);
	}
}
