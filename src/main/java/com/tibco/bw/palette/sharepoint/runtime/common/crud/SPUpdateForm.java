/*
 * Declares the single update operation that each item kind implements. It takes the connection,
 * target list, content type, activity configuration, and input node with its processing context,
 * and returns batch results or null.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.UpdateListItem;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;

import java.rmi.RemoteException;

import org.genxdm.ProcessingContext;

public interface SPUpdateForm extends SPForm {
    
    <N> SPBatResults updateItems(SPConnection connection, SPList list,
        SPContentType ctype, UpdateListItem configParms, N inputData,
        ProcessingContext<N> pcx) throws RemoteException,SharePointPluginException;

}
