/*
 * Declares the add-item contract: given a connection, target list, content type, configuration and
 * the input node with its processing context, addNewItem returns the batch result and may throw
 * RemoteException.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AddListItem;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;

import java.rmi.RemoteException;

import org.genxdm.ProcessingContext;

public interface SPAddForm<N> extends SPForm{

	public SPBatResults addNewItem(SPConnection connection, SPList splist,
			SPContentType contentType, AddListItem configParms,N inputData,
			ProcessingContext<N> pcx) throws RemoteException;

	
}
