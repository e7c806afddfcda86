/*
 * Base for SharePoint list-item activities: it reads the web and list name from the activity's
 * configuration, caches list and content-type metadata per connection, and turns the batch results
 * of a SharePoint call into the activity's XML output. initConfigParms runs first and rejects a
 * missing web name, a missing list name or a zero timeout. The batch outcome is held in results,
 * which evalOutput reads. evalOutput builds the ActivityOutput element and writes one Result per
 * batch entry, and through generateOutputData it adds each returned item's ID and its form-visible
 * fields. destroy releases the results and both caches.
 */
package com.tibco.bw.palette.sharepoint.runtime.base;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepoint.model.sharepoint.ListItemActivity;
import com.tibco.bw.palette.sharepoint.model.sharepoint.SharePointQuery;
import com.tibco.bw.palette.sharepoint.runtime.common.crud.SPFieldTypeMapperRT;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointActivityLifeCycleFault;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPListItem;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.util.HashMap;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

/**
 * This is the abstract class for most standard sharepoint activities When
 * developing you should extends from it
 * 
 * 
 * @param <N>
 */
public abstract class SharePointCrudAbstractActivity<N> extends SharePointAbstractActivity<N> {

	/**
	 * Set by initConfigParms from getWebName and never empty once that method returns normally.
	 */
	protected String webName;

	/**
	 * Set by initConfigParms from getListName; generateOutputData uses it as the list title for
	 * content-type lookups.
	 */
	protected String listName;

	/**
	 * Batch outcome of the last SharePoint call; evalOutput reads it and replaces a null or empty
	 * value with a one-entry error instance.
	 */
	protected SPBatResults results;
	
	/**
	 * the content type name
	 * @return
	 */
	protected abstract String getContentTypeName();
	
	/**
	 * get the parent activity instance
	 * @return
	 */
	protected abstract AbstractSharedConnectionActivity getActivityConfig();
	
	/**
	 * the configuration value of connection sharepoint.
	 */
	@Override
	public String getSharePointConnectionPropertyValue() {
		return this.getActivityConfig().getSharedConnection();
	}

	@Override
	protected String getWebName() {
		AbstractSharedConnectionActivity activity = this.getActivityConfig();
		if (activity instanceof ListItemActivity) {
			return ((ListItemActivity) activity).getWebName();
		} else if (activity instanceof SharePointQuery) {
			return ((SharePointQuery) activity).getWebName();
		}
		// Any other configuration type has no web name; initConfigParms turns this null into a
		// lifecycle fault.
		return null;
	}

	@Override
	protected String getListName() {
		AbstractSharedConnectionActivity activity = this.getActivityConfig();
		if (activity != null) {
			// ListItemActivity supplies its list name and SharePointQuery its list template;
			// either one is converted from display form through getListNameValueFromDisplayName.
			if (activity instanceof ListItemActivity) {
				String listName = ((ListItemActivity) activity)
						.getListName();
				if (!SPStringUtils.IsNullOrEmpty(listName)) {
					return SPStringUtils
							.getListNameValueFromDisplayName(listName);
				}
			} else if (activity instanceof SharePointQuery) {
				String listName = ((SharePointQuery) activity)
						.getListTemplate();
				if (!SPStringUtils.IsNullOrEmpty(listName)) {
					return SPStringUtils
							.getListNameValueFromDisplayName(listName);
				}
			}
		}
		// A missing or unknown configuration gives an empty string rather than null;
		// initConfigParms rejects it through IsNullOrEmpty.
		return "";
	}

	//cache
	protected Map<String, SPContentType> m_SPContentTypeCache = new HashMap<String, SPContentType>();

	protected Map<String, SPList> m_SPListCache = new HashMap<String, SPList>();

	/**
	 * Entries live for the lifetime of the instance and are keyed by connection URL and list title
	 * joined with '$', so a connection at URL U and list Tasks give the key U$Tasks; only destroy
	 * removes them.
	 */
	protected SPList getSPListCached(SPConnection connection, String listTitle)
			throws Exception {
		String key = connection.getURL() + "$" + listTitle;
		SPList listObj = m_SPListCache.get(key);
		// A null from the repository is stored but still reads as a miss, so it is fetched again
		// on the next call.
		if (listObj == null) {
			listObj = this.getMetaDataRepo().getList(connection, listTitle);
			m_SPListCache.put(key, listObj);
		}
		return listObj;
	}

	/**
	 * Same caching as getSPListCached with the content type name added to the key, so each list
	 * and content type pair is fetched once per instance.
	 */
	protected SPContentType getListContentTypeCached(SPConnection connection,
			String listTitle, String contentType) throws Exception {
		String key = connection.getURL() + "$" + listTitle + "$" + contentType;
		SPContentType ctype = m_SPContentTypeCache.get(key);
		if (ctype == null) {
			ctype = this.getMetaDataRepo().getListContentType(connection,
					listTitle, contentType);
			m_SPContentTypeCache.put(key, ctype);
		}
		return ctype;
	}

	@Override
	protected void initConfigParms() throws ActivityLifecycleFault {
		this.webName = this.getWebName();
		if (SPStringUtils.IsNullOrEmpty(this.webName)) {
			throw new SharePointActivityLifeCycleFault(
					SharedMessageBundle.ERROR_CANNOT_FIND_WEB_NAME_CONFIG,
					new Object[] { this.getActivityName() });
		}
		this.listName = this.getListName();
		if (SPStringUtils.IsNullOrEmpty(this.listName)) {
			throw new SharePointActivityLifeCycleFault(
					SharedMessageBundle.ERROR_CANNOT_FIND_LIST_NAME_CONFIG,
					new Object[] { this.getActivityName() });
		}
		if (this.getTimeOut() == 0) {
			throw new SharePointActivityLifeCycleFault(
					SharedMessageBundle.ERROR_TIMEOUT_CANNOT_BE_ZERO,
					new Object[] { this.getActivityName() });
		}
	}

	/**
	 * Creates a standalone document holding one empty ActivityOutput element in the output type's
	 * target namespace with prefix ns0, and returns that element, the document's first child, for
	 * evalOutput to fill.
	 */
	protected N buildActivityOutput(final ProcessingContext<N> processContext) {
		final FragmentBuilder<N> builder = processContext
				.newFragmentBuilder();
		final Model<N> model = processContext.getModel();
		String nsPrefix = "ns0";

		builder.startDocument(null, "xml");
		try {
			builder.startElement(this.activityContext.getActivityOutputType()
					.getTargetNamespace(), "ActivityOutput", nsPrefix);
			builder.endElement();

		} finally {
			// Calling endDocument in finally closes the builder's document even when startElement
			// fails.
			builder.endDocument();
		}
		return model.getFirstChild(builder.getNode());
	}

	protected N evalOutput(N inputData,
			final ProcessingContext<N> xmlProcessingContext)
			throws Exception {
		N output = this.buildActivityOutput(xmlProcessingContext);

		final MutableModel<N> mutableModel = xmlProcessingContext
				.getMutableContext().getModel();
		NodeFactory<N> nodeFactory = mutableModel.getFactory(output);

		// Child elements use an empty namespace and prefix; only the ActivityOutput root carries
		// the target namespace.
		N childNode = nodeFactory.createElement("", "Success", "");
		// The overall Success is computed before the null substitution below, so a missing result
		// set reports false while Results still holds a generated error entry. A batch with one
		// success and one failure also reports false.
		boolean success = results != null && !results.hasError() ;
		N valueNode = nodeFactory.createText(String
				.valueOf(success));
		mutableModel.appendChild(childNode, valueNode);
		mutableModel.appendChild(output, childNode);
		N resultsNode = nodeFactory.createElement("", "Results",
				"");
		mutableModel.appendChild(output, resultsNode);

		if (results == null || results.size() == 0) {
			// Makes the loop below emit at least one failed Result, and this error instance stays
			// in the results field.
			results = SPBatResults.generateErrorInstance("0x0000000X","results is null");
		}

		// Each batch entry becomes a Result with its own Success flag, followed by either item
		// data or an ErrorMessage.
		for (int i = 0; i < results.size(); i++) {
			N resultNode = nodeFactory.createElement("", "Result",
					"");
			mutableModel.appendChild(resultsNode, resultNode);
			// create the success element
			childNode = nodeFactory.createElement("", "Success", "");
			SPBatMethodResult result = results.get(i);
			boolean isSuccess = result.IsSuccess();
			valueNode = nodeFactory.createText(String.valueOf(isSuccess));
			mutableModel.appendChild(childNode, valueNode);
			mutableModel.appendChild(resultNode, childNode);
			if (isSuccess) {
				generateOutputData(mutableModel, nodeFactory, resultNode,
						result);
			} else {
				String errorItemId = result.getOperateId();
				String errorCode = result.getErrorCode();
				String errorText = result.getErrorText();
				// For example, an entry with operate id 12, code C and text T gives
				// errorItemId:[12],errorCode:[C],errorText:[T], which goes both into the output
				// and into the activity log.
				String errorMsg = "errorItemId:[" + errorItemId + "],errorCode:[" + errorCode + "],errorText:[" + errorText + "]";

				childNode = nodeFactory.createElement("",
						"ErrorMessage", "");
				mutableModel.appendChild(resultNode, childNode);
				valueNode = nodeFactory
						.createText(errorMsg);
				mutableModel.appendChild(childNode, valueNode);
				// add a log for error message
				getActivityLogger().error(
						SharedMessageBundle.ERROR_FAIL,
						new String[] { errorMsg });
			}
		}
		return output;
	}

	/**
	 * generate Output Data 
	 * @param mutableModel
	 * @param nodeFactory
	 * @param outputResultNode
	 * @param result
	 * @throws Exception
	 */
	protected void generateOutputData(final MutableModel<N> mutableModel,NodeFactory<N> nodeFactory,N outputResultNode,SPBatMethodResult result) throws Exception{
		SPListItem data = result.getRowData();
		// A successful entry without row data keeps only its Success element.
		if(data==null){
			return;
		}
		N outputListItem = nodeFactory.createElement(
				"", "Item", "");
		mutableModel.appendChild(outputResultNode, outputListItem);
		// ID
		N childNode = nodeFactory.createElement(
				"", "ID", "");
		N valueNode = nodeFactory.createText(String
				.valueOf(data.getId()));
		mutableModel.appendChild(outputListItem,
				childNode);
		mutableModel
				.appendChild(childNode, valueNode);

		// Field values follow the content type of the configured list; when there is no
		// connection, the Item holds only its ID.
		SPConnection connection = getSPConnection(getWebName());
		String contentTypeName = this.getContentTypeName();
		if (connection != null) {
			SPContentType ctype = getListContentTypeCached(connection,
					listName, contentTypeName);
			SPFieldCollection fields = ctype.getFields();

			// add fields
			for (SPField f : fields) {
				// Fields hidden from both the new form and the edit form are left out of the
				// output.
				if (!f.canShowInNewForm() && !f.canShowInEditForm()) {
					continue;
				}

				String value = data.getFieldValue(f);
				
				N node = SPFieldTypeMapperRT.createOutputNode(mutableModel, nodeFactory, f,value, true);

				// The mapper may return null for a field, and then nothing is added for that
				// field.
				if(node!=null){
					mutableModel.appendChild(outputListItem, node);
				}
			}
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Releases the batch results and the cached metadata held by this instance.
		results = null;
		m_SPContentTypeCache.clear();
		m_SPListCache.clear();
	}
	
}
