// Stand-in for the XML data model API: the schema element of an activity's output.
package org.genxdm.xs.components;

public class ElementDefinition {

	private final String targetNamespace;
	private final String localName;

	public ElementDefinition(String targetNamespace, String localName) {
		this.targetNamespace = targetNamespace;
		this.localName = localName;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public String getLocalName() {
		return localName;
	}
}
