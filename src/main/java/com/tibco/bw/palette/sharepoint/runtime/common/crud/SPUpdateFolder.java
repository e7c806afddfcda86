/*
 * Updates folders in a list. It parses the field values under Items, marks every item as a folder
 * and turns FileLeafRef into BaseName, then sends the batch through the lists service. Results
 * that report success without row data are rewritten into errors.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.UpdateListItem;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.palette.bw6.sharepoint.ws.SPListsWS;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;

import java.rmi.RemoteException;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPUpdateFolder extends SPUpdateItemForm {

    @Override
    public <N> SPBatResults updateItems(SPConnection connection, SPList list,
        SPContentType ctype, UpdateListItem configParms, N inputData,
        ProcessingContext<N> pcx) throws SharePointPluginException,RemoteException {
        
        Model<N> model = pcx.getModel();
        
        N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
        
        // With no Items element the map is empty, and the method returns null without contacting
        // the server.
        Map<Integer,Map<String,String>> ItemsMap = super.getInputFieldValues(model,itemsNode,ctype);
        
        //check each item
        ItemsMap = checkFolderValues(ItemsMap);
        
        if(ItemsMap.size()>0)
        {
            WsFactory factory = WsFactory.getInstance();
            SPListsWS ws = factory.getSPListsService(connection, false);
            
            SPBatResults results=ws.updateGenericListItems(list.getTitle(), ItemsMap);
            
            //check result
            for (int i = 0; i < results.size(); i++) 
            {
                SPBatMethodResult result = results.get(i);
                
                // A success that returns no row data is rewritten in place as an error stating
                // that the item does not exist.
                if(result.IsSuccess() && result.getRowData() == null)
                {
                    result.setErrorCode("0xFFFFFFFF");
                    result.setErrorText("item does not exist.");
                }
            }
            
            return results;
        }
        return null; 
    }
    
    /**
     * Adds FSObjType=1 to every item and always drops FileLeafRef, copying it to BaseName only
     * when it is non-empty. For example, FileLeafRef=Archive gives BaseName=Archive, while an
     * empty FileLeafRef is just removed. The map is changed in place and returned.
     */
    private Map<Integer,Map<String,String>> checkFolderValues(Map<Integer,Map<String,String>> items)
    {
        for (Map<String, String> item : items.values()) {
            item.put("FSObjType", "1");//1:folder
            
            if(item.containsKey("FileLeafRef"))//map to BaseName for folder
            {
                String newName = item.get("FileLeafRef");
                if(newName!=null &&newName.length()>0)
                {
                    item.put("BaseName", newName);
                }
                
                item.remove("FileLeafRef");
            }
        }
        return items;
    }

}
