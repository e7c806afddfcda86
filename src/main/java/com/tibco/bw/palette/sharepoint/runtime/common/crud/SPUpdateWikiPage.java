/*
 * Updates wiki page items using only the document-library field update. updateItems goes straight
 * to the check-out, field update and check-in cycle, with no content upload and no empty-ID check.
 * getUpdateWikiPageInstance returns a new instance on each call.
 */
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

public class SPUpdateWikiPage extends SPUpdateDocumentListItem {

    public static SPUpdateWikiPage getUpdateWikiPageInstance()
    {
        return new SPUpdateWikiPage();
    }
    
    @Override
    public <N> SPBatResults updateItems(SPConnection connection, SPList list,
        SPContentType ctype, UpdateListItem configParms, N inputData,
        ProcessingContext<N> pcx) throws RemoteException, SharePointPluginException {
        
        Model<N> model = pcx.getModel();
           
        return super.updateFieldValuesWithCheck(connection, model, inputData, list, ctype);
    } 
}
