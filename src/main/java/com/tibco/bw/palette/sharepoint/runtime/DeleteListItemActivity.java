/*
 * Deletes SharePoint list items by numeric ID. Each execution picks a connection from the optional
 * WebName input element and reads the IDs from the input. It then checks the list's base type
 * through a per-instance list cache. Generic lists are cleared through a single batch removal by
 * ID. For document libraries, each ID is first mapped to an absolute document URL, IDs with no
 * document get a placeholder entry, and the items are removed by URL. The batch outcome lands in
 * the inherited results field, and generateOutputData turns each result into an Item/ID element.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepoint.model.sharepoint.DeleteListItem;
import com.tibco.bw.palette.sharepoint.runtime.base.SharePointCrudAbstractActivity;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginAbstractException;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.sharepoint.runtime.SharePointConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.SPListsWS;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPBaseType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

public class DeleteListItemActivity<N>
extends SharePointCrudAbstractActivity<N>
{
	/**
	 * The input element name for item IDs; it is also the output ID element name inside each Item.
	 */
	protected static final String INPUT_ListItemID = "ID";

	  protected static final String OUTPUT_ErrorMSG = "ErrorMessage";

	  protected static final String OUTPUT_ListItem = "Item";

	  protected static final String OUTPUT_ListItemID = "ID";

	@Property
	public DeleteListItem activityConfig;
	
	@Property(name="sharedConnection")
	public SharePointConnectionResource sharedResource;
	/**
	 * Set at initialization from getSPConnection(null), then replaced on every execution by the
	 * connection resolved from WebName.
	 */
	private SPConnection connection;

	@Override
	protected void validateActivityInput(N input) throws SharePointPluginAbstractException
	{
		if (input == null)
		{
			String errInfo =  "Activity Input is null";
			LocalizedMessage message = 
					new LocalizedMessage(
							SharedMessageBundle.ERROR_INPUT, new String[] {errInfo});
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_INPUT, new Object[] {errInfo});
			throw new SharePointPluginException(activityContext, message, null);
		}
	}

	@Override
	protected N execute(N input,
			ProcessContext<N> processContext) throws Exception
	{
		// executeInternal only fills the results field; the returned node comes from evalOutput.
		this.executeInternal(input, processContext);
		return this.evalOutput(input, processContext.getXMLProcessingContext());
	}
	
	private void executeInternal(N input,	ProcessContext<N> processContext) 
			throws Exception
	{
		ActivityLogger logger = getActivityLogger();
		Model<N> model = processContext.getXMLProcessingContext().getMutableContext().getModel();
		N webName = model.getFirstChildElementByName(input, null, "WebName");
		String dynamicSubWebURL = "";
		if(webName != null)
		{
			dynamicSubWebURL = model.getStringValue(webName);
		}
		connection = this.getSPConnectionOverwriteByInputDynamicWebName(dynamicSubWebURL);
		logger.debug(SharedMessageBundle.DEBUG_DYNAMIC_WEB_URL, new Object[]{connection.getURL()});
		if (connection != null)
		{
		      WsFactory factory = WsFactory.getInstance();
		      final SPListsWS ws = factory.getSPListsService(connection, false);
		      // Starting at the first ID element, every following sibling is parsed with
		      // Integer.valueOf, whatever its name. For example, ID 3 followed by ID 7 gives [3,
		      // 7], and a non-numeric value throws NumberFormatException.
		      N idNode = model.getFirstChildElementByName(input, null, INPUT_ListItemID);
		      List<Integer> idList = new ArrayList<Integer>();
		      while (idNode != null)
		      {
		        String id = model.getStringValue(idNode);
		        idList.add(Integer.valueOf(id));
		        idNode = model.getNextSibling(idNode);
		      }

		      // With no IDs, an error result is stored and no service call is made.
		      if (idList.size() == 0)
		      {
		        results = SPBatResults.generateErrorInstance("0x00000X", "Input is empty");
		        return;
		      }

		      // The service calls take a primitive int array, so the collected Integers are
		      // unboxed here.
		      int[] ids = new int[idList.size()];
		      for (int i = 0; i < ids.length; ++i)
		      {
		        Integer id = idList.get(i);
		        ids[i] = ((id == null) ? 0 : id);
		      }
		      // The list's base type decides the path: a document library is removed by URL, and
		      // any other list is removed by ID.
		      boolean isDocumentItem = isDocumentLibrary(connection, listName);
		      if (!isDocumentItem)
		      {
		        results = ws.removeGenericListItems(listName, ids);
		        return;
		      }
		      // The service returns a URL per ID, and fixAbsoluteDocumentURL rewrites them in
		      // place to host-and-port based absolute URLs.
		      Map<Integer, String> map = ws.getDocumentURL(listName, ids);
		      map = fixAbsoluteDocumentURL(connection, map);

		      // ids without a document URL are still passed on, marked as invalid
		      if ((map != null) && (map.size() < ids.length))
		      {
		        // For example, with ids [3, 7] and URLs found only for 3, ID 7 is added with the
		        // placeholder text, so the removal call receives both.
		        for (int allId : ids)
		        {
		          if (!map.containsKey(allId))
		            map.put(allId, "invalid id::item doesn't exist!");
		        }
		      }

		      traceDocumentURL(map);
		      // A null or empty map skips the removal, and the fallback below then supplies an
		      // error result.
		      if ((map != null) && (map.size() > 0))
		      {
		        results = ws.removeDocumentItems(listName, map);
		      }

		      // This catches both a skipped document removal and a removal call that returned
		      // null.
		      if (results == null)
		      {
		        results = SPBatResults.generateErrorInstance("0x00000X", "Input error, can not find document item");
		      }
		}
	}
	
	@Override
	    protected void generateOutputData(MutableModel<N> mutableModel, NodeFactory<N> nodeFactory, N outputResultNode, SPBatMethodResult result) {
	        // Each result becomes an Item element holding an ID element, with the operate id as
	        // text and an empty namespace and prefix. For example, operate id 5 gives Item
	        // containing ID with the text 5, appended under outputResultNode.
	        N childNode = nodeFactory.createElement("",OUTPUT_ListItemID,"");
	        N valueNode = nodeFactory.createText(String.valueOf(result.getOperateId()));
	        mutableModel.appendChild(childNode, valueNode);
	        N outputListItem = nodeFactory.createElement("",OUTPUT_ListItem,"");        
	        mutableModel.appendChild(outputResultNode, outputListItem);
	        mutableModel.appendChild(outputListItem, childNode);
	        
	    }
	 @Override
	  protected void initConfigParms()
	    throws ActivityLifecycleFault
	  {
	    super.initConfigParms();
	    this.connection = getSPConnection(null);
	  }
	 
	 private boolean isDocumentLibrary(SPConnection connection, String listTitle)
    throws SharePointPluginException, RemoteException
  {
    // The cache key joins the connection URL and the list title with "$", so the same title on
    // different sites is cached separately. A null list is stored too but counts as a miss on the
    // next lookup.
    String key = connection.getURL() + "$" + listTitle;
    SPList list = this.m_SPListCache.get(key);
    if (list == null)
    {
      WsFactory factory = WsFactory.getInstance();
      SPListsWS ws = factory.getSPListsService(connection, false);
      list = ws.getList(listTitle);
      this.m_SPListCache.put(key, list);
    }
    if (list != null)
    {
      SPBaseType baseType = list.getBaseType();
      // Only the DocumentLibrary base type returns true; a missing list returns false and takes
      // the generic path.
      if (baseType.equals(SPBaseType.DocumentLibrary))
        return true;
    }
    return false;
  }

  private Map<Integer, String> fixAbsoluteDocumentURL(SPConnection connection, Map<Integer, String> relativeUrlMap)
  {
    if ((relativeUrlMap != null) && (relativeUrlMap.size() > 0))
    {
      for (Integer key : relativeUrlMap.keySet())
      {
        String relativeUrl = relativeUrlMap.get(key);
        // One leading slash is dropped so the joined URL has a single separator. For example,
        // "/sites/a/f.txt" with host and port H becomes H + "/sites/a/f.txt". Entries are updated
        // in place and the same map is returned.
        if (relativeUrl.startsWith("/"))
        {
          relativeUrl = relativeUrl.substring(1);
        }
        String absoluteUrl = connection.getHostAndPort() + "/" + relativeUrl;
        relativeUrlMap.put(key, absoluteUrl);
      }
    }

    return relativeUrlMap;
  }

  private void traceDocumentURL(Map<Integer, String> map)
  {
    ActivityLogger logger = getActivityLogger();
    // A null map is traced as a count of 0, followed by one "id---url" line for each entry.
    int count = (map == null) ? 0 : map.size();
    logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[] {"---Document URL Count:" + count + "---" });

    if (count > 0)
    {
      for (Integer id : map.keySet())
      {
        logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[] { id + "---" + map.get(id) });
      }
    }
    logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[] {"---Document URL trace complete---" });
  }

	
	@Override
	protected int getTimeOut()
	{
		return this.activityConfig.getTimeout();
	}

	@Override
	protected SharePointConnectionResource getSharePointConnectionResource()
	{
		return this.sharedResource;
	}

	@Override
	protected String getContentTypeName()
	{
		// Delete works by item ID and has no configured content type, so this returns null.
		return null;
	}

	@Override
	protected AbstractSharedConnectionActivity getActivityConfig()
	{
		return this.activityConfig;
	}
}
