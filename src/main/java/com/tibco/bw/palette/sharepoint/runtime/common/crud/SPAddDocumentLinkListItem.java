/*
 * Adds a link-to-document item by uploading a fixed page template, named after the link, into a
 * document library. addNewItem reads RootFolder from the input root and Name and URL from the
 * first Items/FieldValues element, and validates both. It then maps URL onto the content type's
 * URL field when that field exists. Finally it passes the template bytes and the field map to the
 * inherited UploadDocumentToLibrary.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AddListItem;
import com.tibco.palette.bw6.sharepoint.exception.SPDataValidationException;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPAddDocumentLinkListItem<N> extends SPAddDocumentListItem<N> {

	private static final String INPUT_Name = "Name";
	private static final String INPUT_URL = "URL";

	@Override
	public SPBatResults addNewItem(SPConnection connection, SPList splist,
			SPContentType contentType, AddListItem configParms, N inputData,
			ProcessingContext<N> pcx) throws RemoteException {

		Model<N> model = pcx.getModel();
		String folder = getInputRootNodeStringValueByName(model, inputData,
				INPUT_RootFolder);
		N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
		N fieldsNode = model.getFirstChildElementByName(itemsNode, null,
				INPUT_FieldValues);
		String Name = getInputRootNodeStringValueByName(model, fieldsNode,
				INPUT_Name);
		String URL = getInputRootNodeStringValueByName(model, fieldsNode, INPUT_URL);
		// Name becomes the file name, so an empty Name is rejected before any upload.
		if (SPStringUtils.IsNullOrEmpty(Name)) {
			throw new SPDataValidationException(SharedMessageBundle.ERROR_INPUT,
					new Object[] { "The value of Name field should not be empty." }); 	
		}
		
		if (!SPStringUtils.isAbsoluteURL(URL)) {
			throw new SPDataValidationException(SharedMessageBundle.ERROR_INPUT,
					new Object[] { "The URL should be start with 'http' or 'https'" });
		}
		Map<SPField,String> map = new HashMap<SPField,String>();
		SPFieldCollection fields = contentType.getFields();
		// A content type without a URL field still gets the document uploaded, but without the
		// link target set.
		SPField field =fields.getField("URL");
		if(field!=null){
			map.put(field, URL);
		}
		byte[] binary = SPDocumentUtils.getDocumentLinkTemplate();
		// The file name is Name plus .aspx, so the Name Spec gives Spec.aspx under the chosen
		// folder of the list.
		String DestinationUrl = generateDocumentAbsoluteUrl(connection, splist,folder, Name + ".aspx");
		LogUtil.getLogger().debug(SharedMessageBundle.DEBUG_DOCUMENT_URL, new Object[]{DestinationUrl});
		return super.UploadDocumentToLibrary(connection, splist,
				DestinationUrl, binary, contentType.getId(), map, true);
	}
}
