/*
 * Updates ordinary list items by parsing the field values of each child of the Items element and
 * sending them through the lists service in one call.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.UpdateListItem;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.palette.bw6.sharepoint.ws.SPListsWS;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;

import java.rmi.RemoteException;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPUpdateGenericListItem extends SPUpdateItemForm {

    @Override
    public <N> SPBatResults updateItems(SPConnection connection, SPList list,
        SPContentType ctype, UpdateListItem configParms, N inputData,
        ProcessingContext<N> pcx) throws SharePointPluginException,RemoteException {
        
        Model<N> model = pcx.getModel();
        
        N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
        // Items without an ID element are dropped, and a missing Items element gives an empty map.
        Map<Integer,Map<String,String>> ItemMap = super.getInputFieldValues(model,itemsNode,ctype);
        
        if(ItemMap.size()>0)
        {
            WsFactory factory = WsFactory.getInstance();
            SPListsWS ws = factory.getSPListsService(connection, false);
            return ws.updateGenericListItems(list.getTitle(), ItemMap);
        }
        // Null, not an empty result, signals that no update was sent to the server.
        return null; 
    }
}
