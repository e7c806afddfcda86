/*
 * Creates a wiki page by uploading a page template as "<Name>.aspx" into the library. It reuses
 * the parent's URL building and upload, so the same check-in logic applies. Only ContentTypeId is
 * set after the upload, and an existing page with the same name is overwritten.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AddListItem;
import com.tibco.palette.bw6.sharepoint.exception.SPPluginException;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPAddWikiPage<N> extends SPAddDocumentListItem<N> {

	private static final String INPUT_Name = "Name";

	@Override
	public SPBatResults addNewItem(SPConnection connection, SPList splist,
			SPContentType contentType, AddListItem configParms, N inputData, ProcessingContext<N> pcx)
			throws RemoteException {
		Model<N> model = pcx.getModel();
		
		String folder=getInputRootNodeStringValueByName(model, inputData, INPUT_RootFolder);
		
		N itemsNode=model.getFirstChildElementByName(inputData,null,INPUT_Items);
		// The page name is read from the Name element under Items/FieldValues.
		N fieldsNode=model.getFirstChildElementByName(itemsNode,null,INPUT_FieldValues);
		String Name=getInputRootNodeStringValueByName(model, fieldsNode, INPUT_Name);
		
		// An empty name is rejected before any URL is built or any service is called.
		if(SPStringUtils.IsNullOrEmpty(Name)){
			throw new SPPluginException(SharedMessageBundle.ERROR_INPUT,new Object[]{"The value of Name field should not be empty."});
		}
		
		// The empty map means the update after the upload sets only ContentTypeId.
		Map<SPField,String> map=new HashMap<SPField,String>();
		byte[] binary=SPDocumentUtils.getWikiPageTemplate();
		
		String DestinationUrl=super.generateDocumentAbsoluteUrl(connection, splist, folder, Name+".aspx");
		LogUtil.getLogger().debug(SharedMessageBundle.DEBUG_DOCUMENT_URL,new Object[] { DestinationUrl });
		// Overwrite is always true, so uploading a page with an existing name replaces that page.
		return super.UploadDocumentToLibrary(connection, splist,DestinationUrl, binary, contentType.getId(), map, true);
	}
}
