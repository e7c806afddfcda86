// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

import org.genxdm.ProcessingContext;

public class ProcessContext<N> {

	private final String activityExecutionId;
	private final ProcessingContext<N> xmlProcessingContext;

	public ProcessContext(String activityExecutionId, ProcessingContext<N> xmlProcessingContext) {
		this.activityExecutionId = activityExecutionId;
		this.xmlProcessingContext = xmlProcessingContext;
	}

	public String getActivityExecutionId() {
		return activityExecutionId;
	}

	public ProcessingContext<N> getXMLProcessingContext() {
		return xmlProcessingContext;
	}
}
