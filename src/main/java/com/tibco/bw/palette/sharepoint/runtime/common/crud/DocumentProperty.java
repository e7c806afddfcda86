/*
 * Supplies the upload size limit for documents, read once from a plugin property with a fallback
 * of 25 MiB, plus a message that quotes the limit in MiB.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.palette.bw6.sharepoint.PluginConfiguration;

public class DocumentProperty {

	private static final String PropName_MaxDocumentSize = "com.tibco.plugin.SharePoint.list.UPLOAD_DOCUMENT_MAX_SIZE";

	private static final long Default_DocumentSize = 25 * 1024 * 1024; //25M

	/**
	 * Zero means not yet loaded, so a configured value of 0 is read again on every call.
	 */
	private static long _MaxDocumentSize = 0;

	public static long MaxDocumentSize() {
		if (_MaxDocumentSize == 0) {
			_MaxDocumentSize = Default_DocumentSize;
			String maxUploadDocumentSize = (String) PluginConfiguration
					.getObject()
					.getProperty(PropName_MaxDocumentSize);
			if (maxUploadDocumentSize != null
					&& maxUploadDocumentSize.length() > 0) {
				try {
					_MaxDocumentSize = Long.valueOf(maxUploadDocumentSize);
				} catch (Exception e) {
					_MaxDocumentSize = Default_DocumentSize;
				}

			}
		}
		return _MaxDocumentSize;
	}

	public static double MaxDocumentSizeM() {
		long max = MaxDocumentSize();
		// Whole MiB values use integer division, so 26214400 gives 25.0; other values keep the
		// fraction, so 1572864 gives 1.5.
		if (max % (1024 * 1024) == 0) {
			return max / (1024 * 1024);
		}
		return max / (1024.0 * 1024);
	}

	public static String getMessage_FileTooBig() {
		String template = "The document is too big,it must be less than %s M";
		return String.format(template, MaxDocumentSizeM());
	}

}
