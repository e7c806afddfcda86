// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

/** A process starter: it makes new events through its context. */
public abstract class EventSource<N> {

	public enum EventSourceKind {
		PROCESS_STARTER
	}

	protected EventSourceContext<N> eventSourceContext;
	protected ActivityLogger activityLogger;

	public abstract void init(EventSourceKind kind) throws ActivityLifecycleFault;

	public abstract void start();

	public abstract void stop();

	public void destroy() {
	}

	public EventSourceContext<N> getEventSourceContext() {
		return eventSourceContext;
	}

	public void setEventSourceContext(EventSourceContext<N> eventSourceContext) {
		this.eventSourceContext = eventSourceContext;
	}

	public ActivityLogger getActivityLogger() {
		return activityLogger;
	}

	public void setActivityLogger(ActivityLogger activityLogger) {
		this.activityLogger = activityLogger;
	}
}
