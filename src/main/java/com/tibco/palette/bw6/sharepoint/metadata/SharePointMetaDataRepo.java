package com.tibco.palette.bw6.sharepoint.metadata;

import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;

import java.rmi.RemoteException;

/**
 * Where the activities get the schema of lists and content types.
 */
public interface SharePointMetaDataRepo {

	/** The list with this title or ID. */
	SPList getList(SPConnection connection, String listName) throws RemoteException;

	/** The list's content type with this name, or null. */
	SPContentType getListContentType(SPConnection connection, String listName, String contentTypeName)
			throws RemoteException;
}
