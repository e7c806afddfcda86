// Stand-in for the XML data model API that the process engine hands to activities: the members
// the activities call, implemented over W3C DOM by org.genxdm.dom.DomProcessingContext.
package org.genxdm;

public interface Model<N> {

	/** A null namespace matches any namespace. */
	N getFirstChildElementByName(N parent, String namespaceURI, String localName);

	N getFirstChild(N node);

	N getFirstChildElement(N node);

	N getNextSibling(N node);

	Iterable<N> getChildElements(N parent);

	String getLocalName(N node);

	String getStringValue(N node);

	String getAttributeStringValue(N element, String namespaceURI, String localName);
}
