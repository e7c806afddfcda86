// Stand-in for the XML data model API: creates nodes for the document of one node.
package org.genxdm.mutable;

public interface NodeFactory<N> {

	N createElement(String namespaceURI, String localName, String prefix);

	/** A null value gives an empty text node. */
	N createText(String value);

	N createAttribute(String namespaceURI, String localName, String prefix, String value);
}
