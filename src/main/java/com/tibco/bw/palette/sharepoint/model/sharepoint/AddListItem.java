package com.tibco.bw.palette.sharepoint.model.sharepoint;

/**
 * The configuration of the Add List Item activity.
 */
public class AddListItem extends ListItemActivity {

	private String contentType;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
