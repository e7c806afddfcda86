// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime;

import com.tibco.neo.localized.LocalizedMessage;

import org.genxdm.ProcessingContext;
import org.genxdm.io.FragmentBuilder;

/** A fault of an activity; its data is the fault document the engine hands to the process. */
public class ActivityFault extends Exception {

	private static final long serialVersionUID = 1L;

	private transient Object data;

	public ActivityFault(ActivityContext<?> context, LocalizedMessage message, Throwable cause) {
		super(message == null ? null : message.toString(), cause);
	}

	public Object getData() {
		return data;
	}

	public <N> void buildFault(ProcessingContext<N> pc) {
		FragmentBuilder<N> fb = pc.newFragmentBuilder();
		fb.startDocument(null, "xml");
		fb.startElement("", getClass().getSimpleName(), "");
		fb.startElement("", "msg", "");
		fb.endElement();
		fb.endElement();
		fb.endDocument();
		N msg = pc.getModel().getFirstChildElement(pc.getModel().getFirstChildElement(fb.getNode()));
		pc.getMutableContext().getModel().appendChild(msg, pc.getMutableContext().getModel().getFactory(msg).createText(getMessage()));
		data = pc.getModel().getFirstChildElement(fb.getNode());
	}
}
