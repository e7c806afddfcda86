// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

import com.tibco.neo.localized.LocalizedMessage;

/** Unchecked: it is thrown from lifecycle methods that declare nothing. */
public class ActivityLifecycleFault extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ActivityLifecycleFault(String message) {
		super(message);
	}

	public ActivityLifecycleFault(LocalizedMessage message) {
		super(message.toString());
	}

	public ActivityLifecycleFault(Throwable cause) {
		super(cause);
	}
}
