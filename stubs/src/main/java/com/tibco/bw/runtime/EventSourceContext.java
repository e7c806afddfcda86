// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

import java.util.function.Consumer;

import org.genxdm.ProcessingContext;
import org.genxdm.xs.components.ElementDefinition;

public class EventSourceContext<N> {

	private final String eventSourceName;
	private final String moduleName;
	private final ClassLoader classLoader;
	private final ProcessingContext<N> xmlProcessingContext;
	private final ElementDefinition outputType;
	private final Consumer<Object> events;

	/** Each new event, a document or a Throwable, goes to the given consumer. */
	public EventSourceContext(String eventSourceName, String moduleName, ClassLoader classLoader,
			ProcessingContext<N> xmlProcessingContext, ElementDefinition outputType, Consumer<Object> events) {
		this.eventSourceName = eventSourceName;
		this.moduleName = moduleName;
		this.classLoader = classLoader;
		this.xmlProcessingContext = xmlProcessingContext;
		this.outputType = outputType;
		this.events = events;
	}

	public String getEventSourceName() {
		return eventSourceName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public ProcessingContext<N> getXMLProcessingContext() {
		return xmlProcessingContext;
	}

	public ElementDefinition getEventSourceOutputType() {
		return outputType;
	}

	/** Starts a new process instance with the given output. */
	public void newEvent(N output, Object key) {
		events.accept(output);
	}

	public void newEvent(Throwable error) {
		events.accept(error);
	}
}
