// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncActivityController {

	private final AsyncActivityCompletionNotifier notifier = new AsyncActivityCompletionNotifier();
	private long pendingMillis;

	/** The activity says it will finish within the given time and gets the notifier to call. */
	public AsyncActivityCompletionNotifier setPending(long timeoutMillis) {
		this.pendingMillis = timeoutMillis;
		return notifier;
	}

	/** The engine's side: waits for the notifier, at most the pending time. */
	public Serializable waitForResult() throws Exception {
		try {
			return notifier.result.get(pendingMillis, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			throw new ActivityFault(null, null, e);
		}
	}
}
