/*
 * Holds the properties of one list, read once from the List element of a GetList response,
 * together with its fields. The constructor parses every attribute up front, so the getters only
 * return stored values; the template enum alone is resolved again on each call.
 */
package com.tibco.palette.bw6.sharepoint.ws.om.objects;

import com.tibco.palette.bw6.sharepoint.ws.SPWebService;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPBaseType;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPListTemplateType;

import org.apache.axiom.om.OMElement;

/**
 * A list, read from the List element of GetList.
 */
public class SPList {

	private final String title;
	private final int serverTemplateID;
	private final SPBaseType baseType;
	private final String rootFolder;
	private final boolean requireCheckout;
	private final SPFieldCollection fields;

	public SPList(OMElement list) {
		this.title = list.getAttributeValue(SPWebService.qname("Title"));
		// Integer.parseInt throws NumberFormatException when ServerTemplate or BaseType is absent,
		// so a List element without them can't be read.
		this.serverTemplateID = Integer.parseInt(list.getAttributeValue(SPWebService.qname("ServerTemplate")));
		this.baseType = SPBaseType.fromId(Integer.parseInt(list.getAttributeValue(SPWebService.qname("BaseType"))));
		this.rootFolder = list.getAttributeValue(SPWebService.qname("RootFolder"));
		// Only a case-insensitive "TRUE" gives true; a missing attribute gives false.
		this.requireCheckout = "TRUE".equalsIgnoreCase(list.getAttributeValue(SPWebService.qname("RequireCheckout")));
		this.fields = new SPFieldCollection(SPWebService.child(list, "Fields"));
	}

	public String getTitle() {
		return title;
	}

	public int getServerTemplateID() {
		return serverTemplateID;
	}

	public SPListTemplateType getServerTemplate() {
		return SPListTemplateType.fromId(serverTemplateID);
	}

	public SPBaseType getBaseType() {
		return baseType;
	}

	/** The server-relative URL of the list's root folder. */
	public String getRootFolder() {
		return rootFolder;
	}

	public boolean isRequireCheckout() {
		return requireCheckout;
	}

	public SPFieldCollection getFields() {
		return fields;
	}
}
