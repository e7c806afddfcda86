package com.tibco.bw.palette.sharepoint.model.sharepoint;

/**
 * The configuration of the Select List Item activity: CAMLSource is Simple, Input or Custom,
 * and CAMLText is the query that Custom sends.
 */
public class SelectListItem extends ListItemActivity {

	private String camlSource;
	private String camlText;
	private int pageSize;

	public String getCAMLSource() {
		return camlSource;
	}

	public void setCAMLSource(String camlSource) {
		this.camlSource = camlSource;
	}

	public String getCAMLText() {
		return camlText;
	}

	public void setCAMLText(String camlText) {
		this.camlText = camlText;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
