// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

import org.genxdm.xs.components.ElementDefinition;

/**
 * Holds the activity name, module name, class loader and output type given at construction, with
 * no way to change them.
 */
public class ActivityContext<N> {

	private final String activityName;
	private final String moduleName;
	private final ClassLoader classLoader;
	private final ElementDefinition outputType;

	public ActivityContext(String activityName, String moduleName, ClassLoader classLoader, ElementDefinition outputType) {
		this.activityName = activityName;
		this.moduleName = moduleName;
		this.classLoader = classLoader;
		this.outputType = outputType;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public ElementDefinition getActivityOutputType() {
		return outputType;
	}
}
