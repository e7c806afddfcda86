/*
 * Updates SharePoint list items of one configured content type. initConfigParms runs the base
 * configuration and then requires a content type name. execute picks the connection from the
 * optional WebName input and loads the list and content type from the caches. It asks
 * SPFormFactory for an update form, stores the outcome of updateItems in the inherited results
 * field, and builds the output through evalOutput.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepoint.model.sharepoint.UpdateListItem;
import com.tibco.bw.palette.sharepoint.runtime.base.SharePointCrudAbstractActivity;
import com.tibco.bw.palette.sharepoint.runtime.common.crud.SPFormFactory;
import com.tibco.bw.palette.sharepoint.runtime.common.crud.SPUpdateForm;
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

@SuppressWarnings({"rawtypes"})
public class UpdateListItemActivity<N> extends SharePointCrudAbstractActivity<N>
{
	@Property
	public UpdateListItem activityConfig;

	// It's a sharedResource binding config
	@Property(name = "sharedConnection")
	public SharePointConnectionResource sharedResource;
	
	//Action config
	private String contentTypeName;

	@Override
	protected void initConfigParms() throws ActivityLifecycleFault {
		// The base configuration runs first, and only then is the content type name read and
		// required.
		super.initConfigParms();
		contentTypeName = activityConfig.getContentType();
		// A null or empty content type name stops initialisation with a lifecycle fault naming the
		// activity.
		if (SPStringUtils.IsNullOrEmpty(contentTypeName)) {
			throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_CONTENT_TYPE_NAME_CONFIG, new Object[]{getActivityName()});
		}
	}
	
	// A null input is logged and rejected with the localized ERROR_INPUT message before any
	// SharePoint call is made.
	@Override
	protected void validateActivityInput(N input)
			throws SharePointPluginAbstractException {
		
		if (input == null) {
			String errInfo = "Activity Input is null";
			LocalizedMessage message = new LocalizedMessage(SharedMessageBundle.ERROR_INPUT, new String[]{errInfo});
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_INPUT, new Object[]{errInfo});
			throw new SharePointPluginException(activityContext, message, null);
		}
	}
	
	@Override
	public String getContentTypeName() {
		return contentTypeName;
	}

	@Override
	protected int getTimeOut() {
		return activityConfig.getTimeout();
	}

	@Override
	protected SharePointConnectionResource getSharePointConnectionResource() {
		return sharedResource;
	}

	@Override
	protected N execute(N input, ProcessContext<N> processContext)
			throws Exception {
		
		ActivityLogger logger = this.getActivityLogger();
		
		Model<N> model = processContext.getXMLProcessingContext().getMutableContext().getModel();
		// When no WebName element is present, an empty string is passed on when the connection is
		// chosen below.
		N webName = model.getFirstChildElementByName(input, null, "WebName");
		String dynamicSubWebURL = "";
		if (webName != null) {
			dynamicSubWebURL = model.getStringValue(webName);
		}

		SPConnection connection = getSPConnectionOverwriteByInputDynamicWebName(dynamicSubWebURL);
		logger.debug(SharedMessageBundle.DEBUG_DYNAMIC_WEB_URL, new Object[]{connection.getURL()});
		String listName = getListName();
		String contentType = getContentTypeName();
		
		// When any lookup here or below returns null, the update is skipped, results is left
		// unassigned, and evalOutput still builds the output.
		if (connection != null && listName != null && contentType != null) {
			SPList list = getSPListCached(connection, listName);
			// Uses the contentTypeName field, the same value that getContentTypeName returned
			// above.
			SPContentType ctype = getListContentTypeCached(connection, listName, contentTypeName);
			
			if (list != null && ctype != null) {
				SPUpdateForm form = SPFormFactory.getInstance().getUpdateItemForm(list, ctype);
				
				if (form != null) {
					// The update form receives the connection, list, content type, configuration
					// and raw input, and its return value replaces the inherited results field.
					results = form.updateItems(connection, list, ctype, activityConfig, input, processContext.getXMLProcessingContext());
				}
				
			}
		}
		
		
		return evalOutput(input, processContext.getXMLProcessingContext());
		
	}

	@Override
	protected AbstractSharedConnectionActivity getActivityConfig() {
		return activityConfig;
	}
	
}
