/*
 * Adds ordinary list items through the Lists service in one call. It resolves the list title from
 * the display name and builds an optional target folder from RootFolder. It reads the Items field
 * values, tags each item with the content type id, and sends them all to addGenericListItems.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AddListItem;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.palette.bw6.sharepoint.ws.SPListsWS;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPAddGenericListItem<N> extends SPAddItemForm<N>{
	
	@Override
	public SPBatResults addNewItem(SPConnection connection, SPList spList,
			SPContentType ctype, AddListItem configParms, N inputData, ProcessingContext<N> pcx)
			throws RemoteException {
		
		//Parse list name 
		String listTitle=SPStringUtils.getListNameValueFromDisplayName(spList.getTitle());
		
		// create SharePoint object
		WsFactory factory = WsFactory.getInstance();
		SPListsWS ws = factory.getSPListsService(connection, false);
		
		// get input
		Model<N> model = pcx.getModel();
		N rootFolderNode = model.getFirstChildElementByName(inputData, null, INPUT_RootFolder);
		String folderName=null;
		if(rootFolderNode != null){
			folderName=model.getStringValue(rootFolderNode);
			// A relative folder such as "sub" becomes the list root folder plus "/sub", while an
			// absolute URL is kept; an absent or empty RootFolder leaves folderName null or empty.
			if(!SPStringUtils.IsNullOrEmpty(folderName)){
				folderName = SPStringUtils.Trim(folderName, " ");
				folderName = SPStringUtils.Trim(folderName, "/");
				if(!SPStringUtils.isAbsoluteURL(folderName)){
					folderName = spList.getRootFolder()+"/"+folderName;
				}
			}
		}
		
		N itemsNode = model.getFirstChildElementByName(inputData, null,INPUT_Items);
		List<Map<String, String>> listMap = null;
		// If field extraction throws, the exception is printed, listMap stays null, and the method
		// returns null without adding anything.
		try {
			listMap = super.getInputFieldValues(model,itemsNode,ctype);
		} catch (SharePointPluginException e1) {
			e1.printStackTrace();
		}
		
		// do add operation
		SPBatResults results=null;
		if(listMap!=null){
			for(Map<String,String> item:listMap){
				// Every item gets the selected content type id, replacing any value already under
				// that key.
				item.put("ContentTypeId", ctype.getId());
			}
			results = ws.addGenericListItems(listTitle, listMap, folderName);
		}
		return results;
	}
}
