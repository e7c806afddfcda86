/*
 * Answers SharePointMetaDataRepo by asking the server on every call, through a lists service that
 * WsFactory supplies each time; nothing is cached here, so each lookup is a web-service round trip
 * and may throw RemoteException.
 */
package com.tibco.palette.bw6.sharepoint.metadata;

import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;

import java.rmi.RemoteException;

/**
 * Reads the schema from the SharePoint server, with the run-time credentials.
 */
public class SharePointMetaDataRepoServer implements SharePointMetaDataRepo {

	public SPList getList(SPConnection connection, String listName) throws RemoteException {
		return WsFactory.getInstance().getSPListsService(connection, false).getList(listName);
	}

	public SPContentType getListContentType(SPConnection connection, String listName, String contentTypeName)
			throws RemoteException {
		// The list title or ID and the content-type name go to the service unchanged.
		return WsFactory.getInstance().getSPListsService(connection, false).getListContentType(listName, contentTypeName);
	}
}
