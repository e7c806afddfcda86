/*
 * Updates items in a SharePoint document library from an XML input tree, and can replace a
 * document's content first. updateItems rejects input that has no list item IDs. It then runs
 * tryToUploadDocument, which uploads the decoded or locally read bytes to the first item's
 * document URL through the copy service. If that upload returns an error result, the call ends
 * there. Otherwise updateFieldValuesWithCheck sends the field values through the lists service.
 * When the list requires check-out, the documents are checked out before the field update and
 * checked in afterwards, even if the update throws. Field values named FileLeafRef are renamed to
 * BaseName before they are sent.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.UpdateListItem;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.palette.bw6.sharepoint.exception.SPPluginException;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.SPCopyWS;
import com.tibco.palette.bw6.sharepoint.ws.SPListsWS;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPCheckinType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepoint.ws.soap.CopyStub;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPUpdateDocumentListItem extends SPUpdateItemForm {

   //ActivityInput
    private static final String INPUT_Item = "Item";
    /**
     * Element names read directly under the activity input. A non-empty LocalFileLocation wins
     * over FileContent, which carries the document bytes as Base64 text.
     */
    private static final String INPUT_FileContent = "FileContent";
    private static final String INPUT_LocalFileLocation = "LocalFileLocation";
          
    
    //Item
    protected static final String INPUT_BaseName = "BaseName";
    
    //reserved
    protected static final String Reserved_FileLeafRef = "FileLeafRef";
    
    
    /**
     * Entry point. A missing or empty ID list yields an error result without any server call. An
     * upload error result is returned as it is, and the field update is skipped.
     */
    @Override
    public <N> SPBatResults updateItems(SPConnection connection, SPList list,
                    SPContentType ctype, UpdateListItem configParms, N inputData,
                    ProcessingContext<N> pcx) throws RemoteException, SharePointPluginException {
        
        Model<N> model = pcx.getModel();
        
        // IDs are read here only for the emptiness check; updateFieldValuesWithCheck reads them
        // again.
        int[] itemIds = getInputListItemIds(model,inputData);
        
        
        if(itemIds==null ||itemIds.length == 0 )
        {
            return SPBatResults.generateErrorInstance(
                "0x0000000x",
                "Input id is empty!");
        }
        
        // Null means nothing was uploaded or the upload reported success; only then are the field
        // values updated.
        SPBatResults result = tryToUploadDocument(connection,configParms,model,inputData,list);
        if(result != null)
        {
            return result;
        }
        else
        {
            return updateFieldValuesWithCheck(connection,model,inputData,list,ctype);
        }
    }
    
    /**
     * Builds the new document content and uploads it over the file of the item whose ID is in the
     * first Item element. Returns an error result when the upload fails and null otherwise. Throws
     * when the Base64 text can't be read or the decoded content exceeds the maximum document size.
     */
    private  <N> SPBatResults tryToUploadDocument(SPConnection connection, UpdateListItem configParms, Model<N> model, N inputData, SPList list) throws RemoteException, SharePointPluginException
    {
        byte[] binary = null;
        
        // Starting empty lets a missing LocalFileLocation element fall through to the FileContent
        // branch.
        String fileURL = "";
        
        boolean bUpload = configParms.isUploadDocument();
        if(bUpload)
        {
            N localFileURL = model.getFirstChildElementByName(inputData, null,
                INPUT_LocalFileLocation);
            if(localFileURL != null )
            {
                fileURL = model.getStringValue(localFileURL);
            }
            
            if(fileURL.length()>0)
            {
                // The local file path takes precedence, and the maximum size is passed along to
                // the reader.
                binary = SPDocumentUtils.getLocalFileContent(fileURL,DocumentProperty.MaxDocumentSize());
            }
            else
            {
                try
                {
                    N fileContent = model.getFirstChildElementByName(inputData, null,
                        INPUT_FileContent);
                    
                    if(fileContent != null)
                    {
                        // Any failure while reading or decoding is rewrapped as an input error
                        // that carries the original exception's text.
                        binary = Base64.decodeBase64(model.getStringValue(fileContent).getBytes());
                    }
                }
                catch(Exception e)
                {
                    throw new SPPluginException(
                        SharedMessageBundle.ERROR_INPUT,
                        new Object[] { e.toString() });
                }
                
                //check the fileSize only when binary is not null
                if(binary != null && binary.length > DocumentProperty.MaxDocumentSize() )
                {
                    throw new SPPluginException(
                        SharedMessageBundle.ERROR_INPUT,
                        new Object[] { DocumentProperty.getMessage_FileTooBig()});
                }
            }
        }
        
        // Nothing is uploaded when upload is disabled, when no content element was given, or when
        // the content is zero bytes long.
        if(binary != null && binary.length > 0)
        {
            N  itemNode = model.getFirstChildElementByName(inputData, null,
                INPUT_Item);
            
            // Only the first Item element is used, so at most one document is replaced per call.
            N fieldValuesNode = model.getFirstChildElementByName(itemNode,null,INPUT_FieldValues);
            
            N listItemId = model.getFirstChildElementByName(fieldValuesNode, null, INPUT_ListItemID);
            if(listItemId != null)
            {
                // A non-numeric ID makes Integer.valueOf throw NumberFormatException.
                int itemId = Integer.valueOf(model.getStringValue(listItemId));
                
                //get document url
                WsFactory factory = WsFactory.getInstance();
                SPListsWS ws = factory.getSPListsService(connection, false);
                
                String relativeUrl = ws.getDocumentURL(list.getTitle(), itemId);
                
                // The server returns a site-relative path, which is made absolute from the
                // connection's host and port; an empty path stays empty.
                String DestinationUrl = getFileURL(connection,relativeUrl);
                
                //checkout?
                boolean checkoutResult = false;
                // Check-out is attempted only for lists that require it, and only when a document
                // URL was found.
                if( (DestinationUrl != null && DestinationUrl.length() != 0) && list.isRequireCheckout())
                {
                    LogUtil.getLogger().info(
                        SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT,
                        new Object[]{DestinationUrl} );
                    
                    // A failed check-out is only logged; the upload still goes ahead.
                    checkoutResult = ws.checkOutFile(DestinationUrl, false, "");
                    
                    if(checkoutResult)
                    {
                        LogUtil.getLogger().info(
                            SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT_SUCCESS);
                    }
                    else
                    {
                        LogUtil.getLogger().info(
                            SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT_FAIL);
                    }
                    
                }
                
                //upload
                SPCopyWS copyWS = factory.getSPCopyWSService(connection, false);
                // Uploads to the same absolute URL with no extra field information.
                CopyStub.CopyResult result = copyWS.uploadFile(DestinationUrl, new CopyStub.FieldInformation[0], binary,true);
                
                String errorCode =result.getErrorCode().getValue();
                
                // Any error code other than Success turns the server's error message into the
                // returned error result.
                if(!"Success".equals(errorCode))
                {
                    // the document checked out above is checked back in unchanged
                    if(checkoutResult)
                    {
                        ws.checkInFile(DestinationUrl, "BW plugin update", SPCheckinType.OverwriteCheckIn);
                    }
                    String errorText = result.getErrorMessage();
                    return SPBatResults.generateErrorInstance(
                        "0x0000000x",
                        errorText);
                }
            }
        }
        
        return null;//no upload error
    }
    
    /**
     * Wraps the field update in a check-out and check-in cycle when the list requires check-out;
     * otherwise it calls updateFieldValues directly. Throws an input error when none of the input
     * IDs maps to a document URL.
     */
    protected <N> SPBatResults updateFieldValuesWithCheck(SPConnection connection, Model<N> model, N inputData,
        SPList list, SPContentType ctype) throws RemoteException,SharePointPluginException
    {
        SPBatResults result = null;
        
        int[] itemIds = getInputListItemIds(model,inputData);
        Map<Integer,String> IdURLPairs = null;
        
        //if check out is required, first check out
        if(list.isRequireCheckout())
        {
            WsFactory factory = WsFactory.getInstance();
            SPListsWS ws = factory.getSPListsService(connection, false);
                        
            // Looks up a site-relative URL for each input ID in one call, keyed by item ID.
            Map<Integer,String> map = ws.getDocumentURL(list.getTitle(), itemIds);
            if(map==null || map.size()==0)
            {
                throw new SPPluginException(SharedMessageBundle.ERROR_INPUT,
                    new Object[] { "can not find document by id" });
            }
            
            // getFileURLs rewrites the map in place and returns it, so the loop below over
            // map.values() already sees absolute URLs.
            IdURLPairs = getFileURLs(connection,map);
            
            for (String url : map.values()) 
            {
                LogUtil.getLogger().info(
                    SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT,
                    new Object[]{url} );
                
                // Each check-out failure is only logged, and the update runs regardless.
                boolean checkout = ws.checkOutFile(url, false, "");
                
                if(checkout)
                {
                    LogUtil.getLogger().info(
                        SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT_SUCCESS);  
                }
                else
                {
                    LogUtil.getLogger().info(
                        SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT_FAIL);
                } 
            }
            
            try
            {
            result = updateFieldValues(connection, model, inputData, list, ctype);
            }
            finally
            {
            // URLs are read again after the update because a BaseName change can rename the file,
            // which would leave the earlier URL stale. The documents are checked in even when the
            // update throws.
            map = ws.getDocumentURL(list.getTitle(), itemIds);
            
            IdURLPairs = getFileURLs(connection,map);
            
            for (String url : IdURLPairs.values()) 
            {
                LogUtil.getLogger().info(
                    SharedMessageBundle.INFO_TRACE_DOC_CHECKIN2,
                    new Object[]{url} );
                
                // Every document found is checked in with an overwrite check-in, including those
                // whose check-out failed.
                boolean checkIn = ws.checkInFile(url, "BW plugin update", SPCheckinType.OverwriteCheckIn);
                
                if(checkIn)
                {
                    LogUtil.getLogger().info(
                        SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_SUCCESS);
                }
                else
                {
                    LogUtil.getLogger().info(
                        SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_FAIL);
                }
            }
            }
        }
        else
        {
            result = updateFieldValues(connection, model, inputData, list, ctype);
        }
        return result;
    }
    
    /**
     * Collects the field values of every item that carries an ID and sends them to the lists
     * service in one call. Returns null when no item has an ID.
     */
    private <N> SPBatResults updateFieldValues(SPConnection connection, Model<N> model, N inputData,
        SPList list, SPContentType ctype) throws RemoteException, SharePointPluginException
    {
        WsFactory factory = WsFactory.getInstance();
        SPListsWS ws = factory.getSPListsService(connection, false);
        
        // The Items element is preferred, with a single Item element as the fallback, matching
        // getInputListItemIds.
        N tempNode = model.getFirstChildElementByName(inputData,null,INPUT_Items);
        if(tempNode == null)
        {
            tempNode = model.getFirstChildElementByName(inputData,null,INPUT_Item);
        }
        
        // Dispatches to this class's override, so FileLeafRef values are already renamed to
        // BaseName.
        Map<Integer,Map<String,String>> ItemMap = getInputFieldValues(model,tempNode,ctype);
        
        if(ItemMap.size()>0)
        {
            return ws.updateGenericListItems(list.getTitle(), ItemMap);
        }
        return null;  
    }
    
    
    /**
     * Reuses the base parsing, then for each item moves a non-empty FileLeafRef value to BaseName.
     * For example, FileLeafRef=report.docx becomes BaseName=report.docx, and the FileLeafRef key
     * disappears.
     */
    @Override
    protected <N> Map<Integer, Map<String, String>> getInputFieldValues(Model<N> model,
        N itemsParentNode, SPContentType ctype) throws SharePointPluginException {
     
        Map<Integer,Map<String,String>> map = super.getInputFieldValues(model,itemsParentNode,ctype);
        
        //convert FileLeafRef from input to BaseName
        if(map!=null && map.size()>0)
        {
            for (Map<String, String> innerMap : map.values()) 
            {
                if(innerMap.containsKey(Reserved_FileLeafRef))
                {
                    String value = innerMap.get(Reserved_FileLeafRef);
                    // An empty or null FileLeafRef is left in the map under its own key.
                    if(value!=null && value.length()>0)
                    {
                        innerMap.remove(Reserved_FileLeafRef);
                        innerMap.put(INPUT_BaseName, value);
                    }
                }
            }
            
        }
        
        return map;
    }
    
  //get all ids from input
    private <N> int[] getInputListItemIds(Model<N> model, N inputData)
    {
        // Collects the ID of every child of Items, or of Item when Items is absent, in document
        // order. For example, three children with IDs 5, none and 9 give [5, 9], and no such node
        // gives an empty array.
        N tempNode = model.getFirstChildElementByName(inputData,null,INPUT_Items);
        if(tempNode == null)
        {
            tempNode = model.getFirstChildElementByName(inputData,null,INPUT_Item);
        }
        
        if(tempNode == null)
        {
            return new int[0];
        }
        
        List<Integer> idList = new ArrayList<Integer>();
        
        Iterator<N> fieldValuesIt = model.getChildElements(tempNode).iterator();

        
        while(fieldValuesIt.hasNext())
        {
            N fieldValuesNode = fieldValuesIt.next();
            
            N listItemId = model.getFirstChildElementByName(fieldValuesNode, null, INPUT_ListItemID);
            
            if(listItemId != null)
            {
                String listItemIdStr = model.getStringValue(listItemId);
                
                // Non-numeric ID text throws NumberFormatException out of this method.
                int itemId = Integer.valueOf(listItemIdStr);
                
                idList.add(itemId);  
            }  
        }
        
        int[] ids = new int[idList.size()];
        
        for (int i = 0; i < ids.length; i++) {
            Integer id = idList.get(i);
            
            ids[i]= id == null ? 0 : id; 
        }
        return ids;
    }
    
    /**
     * Joins the connection's host and port with a site-relative path using exactly one slash. For
     * example, host part H and path /Docs/a.docx give H/Docs/a.docx, while an empty or null path
     * gives an empty string.
     */
    private String getFileURL(SPConnection conn ,String relativeUrl) throws SharePointPluginException
    {
        if (relativeUrl == null || relativeUrl.length() == 0) {
            return "";
        }

        if (relativeUrl.startsWith("/")) {
            relativeUrl = relativeUrl.substring(1);
        }

        return conn.getHostAndPort() + "/" + relativeUrl;
    }
    
    /**
     * Replaces each value of the given map with its absolute URL and returns the same map; a null
     * or empty map is returned unchanged.
     */
    private Map<Integer,String> getFileURLs(SPConnection conn ,Map<Integer,String> relativeUrls) throws SharePointPluginException {
       
        if(relativeUrls == null || relativeUrls.size() <=0)
        {
            return relativeUrls;
        }
        
        for(Integer key : relativeUrls.keySet())
        {
            String absURL = getFileURL(conn,relativeUrls.get(key));
            relativeUrls.put(key, absURL);//change url with absURL
        }
        
        return relativeUrls;
    }
}
