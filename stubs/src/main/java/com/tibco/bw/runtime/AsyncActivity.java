// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

import java.io.Serializable;

/** An activity whose execution finishes later, through the notifier of its controller. */
public abstract class AsyncActivity<N> {

	protected ActivityContext<N> activityContext;
	protected ActivityLogger activityLogger;

	public void init() throws ActivityLifecycleFault {
	}

	public void destroy() {
	}

	public void cancel(ProcessContext<N> processContext) {
	}

	public abstract void execute(N input, ProcessContext<N> processContext, AsyncActivityController controller) throws ActivityFault;

	public abstract N postExecute(Serializable result, ProcessContext<N> processContext) throws ActivityFault;

	public ActivityContext<N> getActivityContext() {
		return activityContext;
	}

	public void setActivityContext(ActivityContext<N> activityContext) {
		this.activityContext = activityContext;
	}

	public void setActivityLogger(ActivityLogger activityLogger) {
		this.activityLogger = activityLogger;
	}
}
