package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.UpdateListItem;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;

import java.rmi.RemoteException;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

/**
 * Update document link list item in Document library.
 */
public class SPUpdateDocumentLinkListItem extends SPUpdateDocumentListItem {


	/**
	 * Executes the SharePoint update operation on a set of items.
	 * 
	 * @param connection
	 *            the SharePoint connection.
	 * @param list
	 *            the target list.
	 * @param ctype
	 *            the content type of the items.
	 * @param configParms
	 *            the update configuration parameters.
	 * @param inputData
	 *            the input data node.
	 * @param pcx
	 *            the current processing context.
	 * 
	 * @throws RemoteException
	 * @throws SharePointPluginException
	 */
	@Override
	public <N> SPBatResults updateItems(SPConnection connection, SPList list,
			SPContentType ctype, UpdateListItem configParms, N inputData,
			ProcessingContext<N> pcx) throws RemoteException, SharePointPluginException {
		// The update runs through the inherited updateFieldValuesWithCheck, which reads the input
		// node with the model taken from the processing context.
		Model<N> model = pcx.getModel();
		return super.updateFieldValuesWithCheck(connection,
				model, inputData, list, ctype);
	}
}
