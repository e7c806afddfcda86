package com.tibco.bw.palette.sharepoint.model.sharepoint;

/**
 * The configuration of the Update List Item activity; uploadDocument lets it replace a
 * document's content.
 */
public class UpdateListItem extends ListItemActivity {

	private String contentType;
	private boolean uploadDocument;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isUploadDocument() {
		return uploadDocument;
	}

	public void setUploadDocument(boolean uploadDocument) {
		this.uploadDocument = uploadDocument;
	}
}
