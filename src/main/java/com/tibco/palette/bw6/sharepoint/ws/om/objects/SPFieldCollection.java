package com.tibco.palette.bw6.sharepoint.ws.om.objects;

import java.util.ArrayList;
import java.util.Comparator;

import org.apache.axiom.om.OMElement;

import com.tibco.palette.bw6.sharepoint.ws.SPWebService;

/**
 * The fields of a list or content type, in the order the server gave them.
 */
public class SPFieldCollection extends ArrayList<SPField> {

	private static final long serialVersionUID = 1L;

	/** Reads the Field children of a Fields element; null gives an empty collection. */
	public SPFieldCollection(OMElement fields) {
		if (fields != null) {
			for (OMElement field : SPWebService.children(fields, "Field")) {
				add(new SPField(field));
			}
		}
	}

	public SPField getFieldByBWDisplayName(String bwDisplayName) {
		for (SPField f : this) {
			if (f.getBWDisplayName().equals(bwDisplayName)) {
				return f;
			}
		}
		return null;
	}

	/** The field with this internal name. */
	public SPField getField(String name) {
		for (SPField f : this) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	public String getBWDisplayNameByFieldName(String name) {
		SPField f = getField(name);
		return f == null ? null : f.getBWDisplayName();
	}

	public SPFieldCollection getVisibleFields() {
		SPFieldCollection visible = new SPFieldCollection(null);
		for (SPField f : this) {
			if (!f.isHidden()) {
				visible.add(f);
			}
		}
		return visible;
	}

	/** Orders the fields by the names of their elements. */
	public void sort() {
		sort(Comparator.comparing(SPField::getBWDisplayName));
	}
}
