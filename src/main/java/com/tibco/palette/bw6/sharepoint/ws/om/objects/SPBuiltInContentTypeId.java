package com.tibco.palette.bw6.sharepoint.ws.om.objects;

/**
 * Tells the built-in content types apart by the IDs they inherit from: a content type ID starts
 * with the ID of its parent.
 */
public class SPBuiltInContentTypeId {

	public static final String Item = "0x01";
	public static final String Document = "0x0101";
	public static final String Link = "0x01010A";
	public static final String Folder = "0x0120";
	public static final String Discussion = "0x012002";

	private static boolean inherits(String contentTypeId, String parentId) {
		return contentTypeId != null && contentTypeId.toUpperCase().startsWith(parentId.toUpperCase());
	}

	public static boolean isGenericItem(String contentTypeId) {
		return inherits(contentTypeId, Item);
	}

	public static boolean isDocument(String contentTypeId) {
		return inherits(contentTypeId, Document);
	}

	public static boolean isDocumentLink(String contentTypeId) {
		return inherits(contentTypeId, Link);
	}

	public static boolean isFolder(String contentTypeId) {
		return inherits(contentTypeId, Folder);
	}

	public static boolean isDiscussionFolder(String contentTypeId) {
		return inherits(contentTypeId, Discussion);
	}
}
