// Stand-in for the XML data model API: parses and writes documents.
package org.genxdm.io;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;

import org.xml.sax.InputSource;

public interface DocumentHandler<N> {

	N parse(InputSource source, URI systemId) throws IOException;

	void write(Writer writer, N node) throws IOException;
}
