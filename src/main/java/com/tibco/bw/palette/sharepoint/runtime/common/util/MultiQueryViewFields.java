package com.tibco.bw.palette.sharepoint.runtime.common.util;

import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.CAML;

/**
 * The view fields of a query across webs: the list's visible fields.
 */
public class MultiQueryViewFields {

	/**
	 * One FieldRef a visible field; Nullable keeps the rows of lists that lack the field.
	 */
	public static String generateViewFieldsXML(SPList list) {
		StringBuilder sb = new StringBuilder();
		for (SPField field : list.getFields().getVisibleFields()) {
			sb.append("<FieldRef Name='").append(CAML.escape(field.getName())).append("' Nullable='TRUE'/>");
		}
		return sb.toString();
	}
}
