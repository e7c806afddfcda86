/*
 * Creates folders in a SharePoint list. addNewItem reads the optional RootFolder and the Items
 * field values, sets each item's ContentTypeId, and calls checkFolderValues. That method turns
 * each item's FileLeafRef into folder fields whose name includes the root folder path through
 * combineFolderPath. The items are then added in one Lists service call.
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

public class SPAddFolder<N> extends SPAddItemForm<N>{
	
	@Override
	public SPBatResults addNewItem(SPConnection connection, SPList splist,
			SPContentType contentType, AddListItem configParms, N inputData, ProcessingContext<N> pcx)
			throws RemoteException {
		
		// get input value
		Model<N> model = pcx.getModel();
		
		N rootFolderNode = model.getFirstChildElementByName(inputData, null, INPUT_RootFolder);
		String rootFolder=null;
		if(rootFolderNode != null){
			rootFolder=model.getStringValue(rootFolderNode);
		}
		
		N itemsNode = model.getFirstChildElementByName(inputData, null,INPUT_Items);
		List<Map<String, String>> items = null;
		// A SharePointPluginException is only printed; items stays null, so no service call is
		// made and the method returns null.
		try {
			items = super.getInputFieldValues(model,itemsNode,contentType);
		} catch (SharePointPluginException e) {
			e.printStackTrace();
		}
		
		SPBatResults results = null;
		if (items!=null){
			// set the content type Id on each item
			for(Map<String,String> item : items){
				item.put("ContentTypeId", contentType.getId());
			}
			
			// consider rootFolder and convert to the pattern sharepoint accepted
			items = checkFolderValues(items,rootFolder);
			
			// create Sharepoint object
			WsFactory factory = WsFactory.getInstance();
			SPListsWS ws = factory.getSPListsService(connection, false);
			
			// An absolute root folder is passed to the service as the target location; a relative
			// one is already part of each BaseName, so "" is passed instead.
			boolean isAbsRootFolder = SPStringUtils.isAbsoluteURL(rootFolder);
			String validRootFolder = isAbsRootFolder ? SPStringUtils.Trim(rootFolder, "/"): "";
			results = ws.addGenericListItems(splist.getTitle(),items, validRootFolder);
		}
		return results;
	}
	
	/**
	 * Only items with a non-empty FileLeafRef are rewritten: FSObjType is set to "1", BaseName to
	 * the combined path, and FileLeafRef is removed. Because addNewItem has already put
	 * ContentTypeId into every item, ContentType "Folder" is added only when this method is called
	 * on items without it.
	 */
	private List<Map<String, String>> checkFolderValues(List<Map<String, String>> items, String rootFolder) throws RemoteException{
		if(items!=null && items.size()>0){
			for(Map<String, String> item : items){
				// combine folder information
				if(item.containsKey("FileLeafRef")){
					String folderName = item.get("FileLeafRef");
					if(folderName!=null && folderName.length()>0){
						folderName = combineFolderPath(rootFolder, folderName);
						if(!item.containsKey("ContentTypeId")&& !item.containsKey("ContentType")){
							item.put("ContentType","Folder");
						}
						item.put("FSObjType","1");
						item.put("BaseName",folderName);
						item.remove("FileLeafRef");
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * For a relative root folder the root and folder name are joined, so root "a" and folder "b"
	 * give "a/b". For an absolute root only the last segment of the folder name is kept, so "x/y"
	 * gives "y"; lastIndexOf returns -1 when there is no slash, and then the whole name is kept.
	 */
	private String combineFolderPath(String rootFolder, String folderName){
		if(rootFolder==null || rootFolder.trim().isEmpty()){
			rootFolder="";
		}
		rootFolder = SPStringUtils.Trim(rootFolder, "/");
		folderName = SPStringUtils.Trim(folderName, "/");
		if(SPStringUtils.isAbsoluteURL(rootFolder)){
			int index= folderName.lastIndexOf("/");
			return index>0 ? folderName.substring(index+1): folderName; 
		}else{
			String folderPath = rootFolder+"/"+folderName;
			folderPath = SPStringUtils.Trim(folderPath, "/");
			return folderPath;
		}	
	}

}
