/*
 * Uploads a document's bytes and field values to one URL through a CopyStub built from the
 * connection and the design-time flag. The map overload turns each field into a FieldInformation
 * and hands the array to the other overload, which does the upload and gives back a single result.
 */
package com.tibco.palette.bw6.sharepoint.ws;

import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.soap.CopyStub;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Uploads documents through the Copy web service.
 */
public class SPCopyWS {

	private final CopyStub stub;

	public SPCopyWS(SPConnection connection, boolean designTime) {
		this.stub = new CopyStub(connection, designTime);
	}

	public CopyStub.CopyResult uploadFile(String destinationUrl, Map<SPField, String> fieldValues, byte[] content,
			boolean overwrite) throws RemoteException {
		// The array is sized to the map, and its order follows the map's iteration order.
		CopyStub.FieldInformation[] fields = new CopyStub.FieldInformation[fieldValues.size()];
		int i = 0;
		for (Map.Entry<SPField, String> field : fieldValues.entrySet()) {
			SPField f = field.getKey();
			fields[i++] = new CopyStub.FieldInformation(f.getType().name(), f.getBWDisplayName(), f.getName(), field.getValue());
		}
		return uploadFile(destinationUrl, fields, content, overwrite);
	}

	/**
	 * Stores the content at the URL. Without overwrite, a file already there is left as it is and
	 * the result is DestinationInvalid.
	 */
	public CopyStub.CopyResult uploadFile(String destinationUrl, CopyStub.FieldInformation[] fields, byte[] content,
			boolean overwrite) throws RemoteException {
		// With overwrite true the existence check is skipped, which saves one call to the server.
		if (!overwrite && stub.getItemExists(destinationUrl)) {
			return new CopyStub.CopyResult("DestinationInvalid", "A file exists at " + destinationUrl);
		}
		// The destination URL is passed both as the source and as the only destination.
		CopyStub.CopyResult[] results = stub.copyIntoItems(destinationUrl, new String[] { destinationUrl }, fields, content);
		// An empty result array gives an Unknown result instead of an index error.
		return results.length > 0 ? results[0] : new CopyStub.CopyResult("Unknown", "No result");
	}
}
