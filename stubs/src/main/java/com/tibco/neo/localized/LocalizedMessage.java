// Stand-in for the process engine's localized message: a bundle message with its parameters.
package com.tibco.neo.localized;

public class LocalizedMessage {

	private final BundleMessage message;
	private final Object[] params;

	public LocalizedMessage(BundleMessage message, Object... params) {
		this.message = message;
		this.params = params;
	}

	@Override
	public String toString() {
		return message.format(params);
	}
}
