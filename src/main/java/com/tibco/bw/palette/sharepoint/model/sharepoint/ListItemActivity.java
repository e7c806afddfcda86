package com.tibco.bw.palette.sharepoint.model.sharepoint;

/**
 * The configuration of an activity on the items of one list of one web.
 */
public abstract class ListItemActivity extends AbstractSharedConnectionActivity {

	private String webName;
	private String listName;

	public String getWebName() {
		return webName;
	}

	public void setWebName(String webName) {
		this.webName = webName;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}
}
