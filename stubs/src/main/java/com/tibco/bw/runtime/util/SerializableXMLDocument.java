// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime.util;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import org.genxdm.ProcessingContext;
import org.xml.sax.InputSource;

/** A document that crosses threads as its serialized text. */
public class SerializableXMLDocument<N> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String xml;

	public SerializableXMLDocument(ProcessingContext<N> pc, N node) throws IOException {
		StringWriter w = new StringWriter();
		pc.newDocumentHandler().write(w, node);
		this.xml = w.toString();
	}

	public N getXMLDocument(ProcessingContext<N> pc) throws IOException {
		return pc.newDocumentHandler().parse(new InputSource(new StringReader(xml)), null);
	}
}
