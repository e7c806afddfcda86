// Stand-in for the XML data model API: builds a document element by element.
package org.genxdm.io;

import java.net.URI;

public interface FragmentBuilder<N> {

	void startDocument(URI documentURI, String docTypeDecl);

	void startElement(String namespaceURI, String localName, String prefix);

	void endElement();

	void endDocument();

	N getNode();
}
