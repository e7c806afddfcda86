// Stand-in for the XML data model that the process engine provides: the org.genxdm members that
// the activities call, over W3C DOM with N = org.w3c.dom.Node.
package org.genxdm.dom;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.genxdm.ProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableContext;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DomProcessingContext implements ProcessingContext<Node>, MutableContext<Node>, MutableModel<Node> {

	private static Document newDocument() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public MutableModel<Node> getModel() {
		return this;
	}

	public MutableContext<Node> getMutableContext() {
		return this;
	}

	public FragmentBuilder<Node> newFragmentBuilder() {
		return new FragmentBuilder<Node>() {
			private Document doc;
			private final Deque<Node> open = new ArrayDeque<Node>();

			public void startDocument(URI documentURI, String docTypeDecl) {
				doc = newDocument();
				open.push(doc);
			}

			public void startElement(String namespaceURI, String localName, String prefix) {
				open.push(open.peek().appendChild(element(doc, namespaceURI, localName, prefix)));
			}

			public void endElement() {
				open.pop();
			}

			public void endDocument() {
				open.clear();
			}

			public Node getNode() {
				return doc;
			}
		};
	}

	public DocumentHandler<Node> newDocumentHandler() {
		return new DocumentHandler<Node>() {
			public Node parse(InputSource source, URI systemId) throws IOException {
				try {
					DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
					f.setNamespaceAware(true);
					Document doc = f.newDocumentBuilder().parse(source);
					// Unlike a plain namespace-aware JAXP parse, which keeps every text node, this
					// step removes whitespace-only text from each node that also has an element
					// child. Pretty-printed input therefore gives element siblings directly, while
					// whitespace alone inside a leaf element is kept.
					dropFormattingWhitespace(doc);
					return doc;
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e);
				}
			}

			public void write(Writer writer, Node node) throws IOException {
				try {
					Transformer t = TransformerFactory.newInstance().newTransformer();
					t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					t.transform(new DOMSource(node), new StreamResult(writer));
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		};
	}

	private static void dropFormattingWhitespace(Node node) {
		boolean hasElement = false;
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			hasElement |= c.getNodeType() == Node.ELEMENT_NODE;
		}
		Node c = node.getFirstChild();
		while (c != null) {
			Node next = c.getNextSibling();
			if (hasElement && c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) {
				node.removeChild(c);
			} else if (c.getNodeType() == Node.ELEMENT_NODE) {
				dropFormattingWhitespace(c);
			}
			c = next;
		}
	}

	private static Element element(Document doc, String namespaceURI, String localName, String prefix) {
		if (namespaceURI == null || namespaceURI.isEmpty()) {
			return doc.createElementNS(null, localName);
		}
		return doc.createElementNS(namespaceURI, prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName);
	}

	public Node getFirstChildElementByName(Node parent, String namespaceURI, String localName) {
		for (Node c : getChildElements(parent)) {
			if (localName.equals(getLocalName(c)) && (namespaceURI == null || namespaceURI.equals(c.getNamespaceURI() == null ? "" : c.getNamespaceURI()))) {
				return c;
			}
		}
		return null;
	}

	public Node getFirstChild(Node node) {
		return node.getFirstChild();
	}

	public Node getFirstChildElement(Node node) {
		for (Node c : getChildElements(node)) {
			return c;
		}
		return null;
	}

	public Node getNextSibling(Node node) {
		return node.getNextSibling();
	}

	public Iterable<Node> getChildElements(Node parent) {
		List<Node> list = new ArrayList<Node>();
		for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				list.add(c);
			}
		}
		return list;
	}

	public String getLocalName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	public String getStringValue(Node node) {
		return node.getTextContent();
	}

	public String getAttributeStringValue(Node element, String namespaceURI, String localName) {
		Attr a = ((Element) element).getAttributeNodeNS(namespaceURI, localName);
		return a == null ? null : a.getValue();
	}

	public NodeFactory<Node> getFactory(Node node) {
		final Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
		return new NodeFactory<Node>() {
			public Node createElement(String namespaceURI, String localName, String prefix) {
				return element(doc, namespaceURI, localName, prefix);
			}

			public Node createText(String value) {
				return doc.createTextNode(value == null ? "" : value);
			}

			public Node createAttribute(String namespaceURI, String localName, String prefix, String value) {
				Attr a = doc.createAttributeNS(namespaceURI, prefix + ":" + localName);
				a.setValue(value);
				return a;
			}
		};
	}

	public Node appendChild(Node parent, Node child) {
		return parent.appendChild(child);
	}

	public void insertNamespace(Node element, String prefix, String namespaceURI) {
		((Element) element).setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, namespaceURI);
	}

	public Node insertAttribute(Node element, Node attribute) {
		return ((Element) element).setAttributeNodeNS((Attr) attribute);
	}
}
