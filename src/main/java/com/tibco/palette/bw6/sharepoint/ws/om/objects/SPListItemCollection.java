package com.tibco.palette.bw6.sharepoint.ws.om.objects;

import java.util.ArrayList;

/**
 * One page of list items, with the paging token of the next page (null on the last page).
 */
public class SPListItemCollection extends ArrayList<SPListItem> {

	private static final long serialVersionUID = 1L;

	private final String nextPaging;

	public SPListItemCollection(String nextPaging) {
		this.nextPaging = nextPaging;
	}

	public String getNextPaging() {
		return nextPaging;
	}
}
