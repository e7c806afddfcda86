/*
 * Turns the listed fields into a ViewFields element with one escaped FieldRef per field, by
 * internal name, in list order; an empty list gives an empty ViewFields element.
 */
package com.tibco.palette.bw6.sharepoint.ws.parameters;

import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.CAML;

import java.util.ArrayList;

/**
 * The viewFields of GetListItems: the fields each row brings.
 */
public class SPViewFields extends ArrayList<SPField> {

	private static final long serialVersionUID = 1L;

	public String getAsXmlString() {
		StringBuilder sb = new StringBuilder("<ViewFields>");
		for (SPField field : this) {
			sb.append(CAML.fieldRef(field.getName()));
		}
		return sb.append("</ViewFields>").toString();
	}
}
