/*
 * Renders GetListItems query options as XML text, with dates always requested in UTC and the scope
 * and paging elements added only when set.
 */
package com.tibco.palette.bw6.sharepoint.ws.parameters;

import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPViewScope;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.CAML;

/**
 * The queryOptions of GetListItems.
 */
public class SPQueryOptions {

	private SPViewScope viewAttributesScope;
	private String paging;

	public void setViewAttributesScope(SPViewScope scope) {
		this.viewAttributesScope = scope;
	}

	/** The ListItemCollectionPositionNext of the previous page; null or empty starts at the first. */
	public void setPaging(String paging) {
		this.paging = paging;
	}

	public String getAsXmlString() {
		StringBuilder sb = new StringBuilder("<QueryOptions><DateInUtc>TRUE</DateInUtc>");
		if (viewAttributesScope != null) {
			sb.append("<ViewAttributes Scope='").append(viewAttributesScope.name()).append("'/>");
		}
		// An empty token is treated like null, so a first page can be asked for with either.
		if (paging != null && paging.length() > 0) {
			// The token is escaped because it sits inside a single-quoted attribute.
			sb.append("<Paging ListItemCollectionPositionNext='").append(CAML.escape(paging)).append("'/>");
		}
		return sb.append("</QueryOptions>").toString();
	}
}
