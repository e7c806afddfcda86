/*
 * Carries the settings of the query across webs. It extends AbstractSharedConnectionActivity
 * directly rather than ListItemActivity, so it declares its own web name and names its list
 * through listTemplate instead of a list name.
 */
package com.tibco.bw.palette.sharepoint.model.sharepoint;

/**
 * The configuration of the query across webs: listTemplate is "template---list title",
 * queryScope AllWebs or SubWeb.
 */
public class SharePointQuery extends AbstractSharedConnectionActivity {

	private String webName;
	private String listTemplate;
	/**
	 * Constants gives the values AllWebs and SubWeb, with their UI labels in QUERY_SCOPE_UI.
	 */
	private String queryScope;
	private String camlSource;
	private int maxSize;

	public String getWebName() {
		return webName;
	}

	public void setWebName(String webName) {
		this.webName = webName;
	}

	public String getListTemplate() {
		return listTemplate;
	}

	public void setListTemplate(String listTemplate) {
		this.listTemplate = listTemplate;
	}

	public String getQueryScope() {
		return queryScope;
	}

	public void setQueryScope(String queryScope) {
		this.queryScope = queryScope;
	}

	public String getCAMLSource() {
		return camlSource;
	}

	public void setCAMLSource(String camlSource) {
		this.camlSource = camlSource;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
