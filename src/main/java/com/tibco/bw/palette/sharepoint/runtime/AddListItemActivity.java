/*
 * Adds one item to a SharePoint list. At initialization it reads the required content type name
 * from the activity configuration. Each execution picks a connection from the optional WebName
 * input element and looks up the list and content type through the base class's cached lookups. It
 * then asks the form factory for an add form, which performs the insert. The add outcome goes into
 * the inherited results field, and the activity output is then built by evalOutput from the
 * original input.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepoint.model.sharepoint.AddListItem;
import com.tibco.bw.palette.sharepoint.runtime.base.SharePointCrudAbstractActivity;
import com.tibco.bw.palette.sharepoint.runtime.common.crud.SPAddForm;
import com.tibco.bw.palette.sharepoint.runtime.common.crud.SPFormFactory;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointActivityLifeCycleFault;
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
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import org.genxdm.Model;

public class AddListItemActivity<N>
extends SharePointCrudAbstractActivity<N>
{

	@Property
	public AddListItem activityConfig;
	
	@Property(name="sharedConnection")
	public SharePointConnectionResource sharedResource;
	
	protected String contentTypeName;
	
	
	@Override
	protected void initConfigParms()
			throws ActivityLifecycleFault
	{
		// The base class setup runs first, so the inherited configuration is ready before the
		// content type is read.
		super.initConfigParms();
		
		this.contentTypeName = this.activityConfig.getContentType();
		// A missing or empty content type name fails the activity at lifecycle time, with the
		// activity name in the message, instead of failing on every execution.
		if(SPStringUtils.IsNullOrEmpty(this.contentTypeName))
		{
			throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_CONTENT_TYPE_NAME_CONFIG
			                                           ,new Object[] {getActivityName()});
		}
	}

	@Override
	protected void validateActivityInput(N input)
			throws SharePointPluginAbstractException
	{
		// A null input is logged and raised as a plugin exception carrying the activity context,
		// with no connection attempt.
		if (input == null)
		{
			String errInfo = "Activity Input is null";
			LocalizedMessage message = 
					new LocalizedMessage(
							SharedMessageBundle.ERROR_INPUT, new String[] {errInfo});
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_INPUT, new Object[] {errInfo});
			throw new SharePointPluginException(activityContext, message, null);
		}
	}

	@Override
	protected AbstractSharedConnectionActivity getActivityConfig()
	{
		return this.activityConfig;
	}

	@Override
	protected SharePointConnectionResource getSharePointConnectionResource()
	{
		return this.sharedResource;
	}

	@Override
	public String getContentTypeName()
	{
		return this.contentTypeName;
	}

	@Override
	protected int getTimeOut()
	{
		return this.activityConfig.getTimeout();
	}

	@Override
	protected N execute(N input, ProcessContext<N> processContext)
			throws Exception
	{
		ActivityLogger logger = getActivityLogger();
		Model<N> model = processContext.getXMLProcessingContext().getMutableContext().getModel();
		N webName = model.getFirstChildElementByName(input, null, "WebName");
		// When the input has no WebName element, an empty string is passed to the connection
		// lookup instead of null.
		String dynamicSubWebURL = "";
		if(webName != null)
		{
			dynamicSubWebURL = model.getStringValue(webName);
		}
		SPConnection connection = this.getSPConnectionOverwriteByInputDynamicWebName(dynamicSubWebURL);
		logger.debug(SharedMessageBundle.DEBUG_DYNAMIC_WEB_URL, new Object[]{connection.getURL()});
		
		String listName = this.getListName();
		String contentType = this.getContentTypeName();
		// If the connection, list name or content type is null, nothing is added and execution
		// goes straight to building the output.
		if ((connection != null) && (listName != null)
				&& (contentType != null))
		{
			SPList list = this.getSPListCached(connection, listName);
			// The contentTypeName field is passed here; it holds the same value as the local
			// contentType checked above.
			SPContentType ctype = this.getListContentTypeCached(connection,
							listName, contentTypeName);
			
			// An unknown list or content type, or a null form from the factory, also skips the add
			// without raising an error here.
			if ((list != null) && (ctype != null))
			{
				SPAddForm<N> form = SPFormFactory.getInstance().getAddNewItemForm(
												list, ctype);
				if (form != null)
				{
					// The form gets the connection, the resolved list and content type, the
					// configuration and the raw input, and returns the outcome that is stored in
					// the inherited results field.
					results = form.addNewItem(connection, list, ctype,
									this.activityConfig, input, processContext.getXMLProcessingContext());
				}
			}
		}

		return this.evalOutput(input, processContext.getXMLProcessingContext());
	}

}
