package com.tibco.palette.bw6.sharepoint.ws.om.objects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * A list item, read from the ows_ attributes of a z:row element.
 */
public class SPListItem {

	private final Map<String, String> values = new HashMap<String, String>();

	public SPListItem(OMElement row) {
		for (Iterator<OMAttribute> it = row.getAllAttributes(); it.hasNext();) {
			OMAttribute a = it.next();
			String name = a.getLocalName();
			values.put(name.startsWith("ows_") ? name.substring(4) : name, a.getAttributeValue());
		}
	}

	public int getId() {
		return Integer.parseInt(values.get("ID"));
	}

	/** The value as the server wrote it, or null. */
	public String getFieldValue(SPField field) {
		return values.get(field.getName());
	}

	/** A lookup value "id;#value" gives its value part. */
	public String getLookupValue(String name) {
		String value = values.get(name);
		int index = value == null ? -1 : value.indexOf(";#");
		return index < 0 ? value : value.substring(index + 2);
	}
}
