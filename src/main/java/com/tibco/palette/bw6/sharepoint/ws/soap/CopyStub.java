/*
 * Calls the Copy web service through the inherited SOAP helpers: copyIntoItems uploads one byte
 * array to one or more destination URLs with field values and turns each CopyResult element of the
 * reply into a CopyResult object, and getItemExists asks GetItem for a URL and looks at the
 * returned stream. The nested classes only carry values into and out of these calls.
 */
package com.tibco.palette.bw6.sharepoint.ws.soap;

import com.tibco.palette.bw6.sharepoint.ws.SPWebService;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.axiom.om.OMElement;

/**
 * The SOAP calls of the Copy web service (_vti_bin/Copy.asmx) and the types they carry.
 */
public class CopyStub extends SPWebService {

	public CopyStub(SPConnection connection, boolean designTime) {
		super(connection, designTime, "Copy.asmx", SP_NAMESPACE);
	}

	/** Stores the bytes at each destination URL with the field values; one result a destination. */
	public CopyResult[] copyIntoItems(String sourceUrl, String[] destinationUrls, FieldInformation[] fields, byte[] stream)
			throws RemoteException {
		OMElement request = request("CopyIntoItems");
		param(request, "SourceUrl", sourceUrl);
		OMElement urls = element(request, "DestinationUrls");
		// Each destination URL becomes its own string child of DestinationUrls.
		for (String url : destinationUrls) {
			param(urls, "string", url);
		}
		OMElement fieldList = element(request, "Fields");
		for (FieldInformation field : fields) {
			OMElement info = element(fieldList, "FieldInformation");
			// Each field's four values go out as attributes, not child elements, with no
			// namespace.
			info.addAttribute("Type", field.type, null);
			info.addAttribute("DisplayName", field.displayName, null);
			info.addAttribute("InternalName", field.internalName, null);
			info.addAttribute("Value", field.value, null);
		}
		// The bytes travel Base64-encoded as the Stream text; a null array throws
		// NullPointerException.
		param(request, "Stream", Base64.getEncoder().encodeToString(stream));
		List<CopyResult> results = new ArrayList<CopyResult>();
		// The results keep the order of the CopyResult elements; error codes are kept as strings
		// and not checked here.
		for (OMElement result : children(child(invokeForResponse(request), "Results"), "CopyResult")) {
			results.add(new CopyResult(result.getAttributeValue(qname("ErrorCode")), result.getAttributeValue(qname("ErrorMessage"))));
		}
		return results.toArray(new CopyResult[0]);
	}

	/** Whether a file is stored at the URL: GetItem then gives its bytes. */
	public boolean getItemExists(String url) throws RemoteException {
		OMElement request = request("GetItem");
		param(request, "Url", url);
		OMElement stream = child(invokeForResponse(request), "Stream");
		// An absent Stream element and an empty one both count as no file.
		return stream != null && stream.getText().length() > 0;
	}

	public static class FieldInformation {

		private final String type;
		private final String displayName;
		private final String internalName;
		private final String value;

		public FieldInformation(String type, String displayName, String internalName, String value) {
			this.type = type;
			this.displayName = displayName;
			this.internalName = internalName;
			this.value = value;
		}
	}

	/** Success, DestinationInvalid, DestinationMWS, SourceInvalid, DestinationCheckedOut, InvalidUrl or Unknown. */
	public static class CopyErrorCode {

		private final String value;

		public CopyErrorCode(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public static class CopyResult {

		private final CopyErrorCode errorCode;
		private final String errorMessage;

		public CopyResult(String errorCode, String errorMessage) {
			this.errorCode = new CopyErrorCode(errorCode);
			this.errorMessage = errorMessage;
		}

		public CopyErrorCode getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
