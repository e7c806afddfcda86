/*
 * Holds a list content type's ID, its fields and its New and Edit form templates. All of these are
 * read once in the constructor from a ContentType element.
 */
package com.tibco.palette.bw6.sharepoint.ws.om.objects;

import com.tibco.palette.bw6.sharepoint.ws.SPWebService;

import org.apache.axiom.om.OMElement;

/**
 * A content type of a list, read from its ContentType element.
 */
public class SPContentType {

	private final String id;
	private final SPFieldCollection fields;
	private String formNew;
	private String formEdit;

	public SPContentType(OMElement contentType) {
		this.id = contentType.getAttributeValue(SPWebService.qname("ID"));
		this.fields = new SPFieldCollection(SPWebService.child(contentType, "Fields"));
		// Each XmlDocument that has FormTemplates overwrites both forms, so the last one wins. A
		// missing XmlDocuments element gives an empty loop, because children accepts null.
		for (OMElement doc : SPWebService.children(SPWebService.child(contentType, "XmlDocuments"), "XmlDocument")) {
			OMElement forms = SPWebService.child(doc, "FormTemplates");
			if (forms != null) {
				formNew = text(SPWebService.child(forms, "New"));
				formEdit = text(SPWebService.child(forms, "Edit"));
			}
		}
	}

	/**
	 * A missing element gives null rather than throwing.
	 */
	private static String text(OMElement element) {
		return element == null ? null : element.getText();
	}

	public String getId() {
		return id;
	}

	public SPFieldCollection getFields() {
		return fields;
	}

	public String getFormNew() {
		return formNew;
	}

	public String getFormEdit() {
		return formEdit;
	}
}
