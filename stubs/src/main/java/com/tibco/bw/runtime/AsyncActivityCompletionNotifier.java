// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

/** Hands the result of an asynchronous execution back to the engine. */
public class AsyncActivityCompletionNotifier {

	final CompletableFuture<Serializable> result = new CompletableFuture<Serializable>();

	public void setReady(Serializable result) {
		this.result.complete(result);
	}
}
