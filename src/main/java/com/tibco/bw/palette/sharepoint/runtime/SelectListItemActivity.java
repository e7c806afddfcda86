/*
 * Runs a query for SharePoint list items as a BW activity and turns the returned rows into the
 * activity's XML output. initConfigParms must run first: it reads and checks the list title, CAML
 * source and web name, and opens the connection that each later evalOutput call uses. Each
 * execution builds a CAML query from the configured source. It sends that query, with every field
 * of the list as a view field, through the lists web service. It then writes a count, a paging
 * token, the source name and one Item per row into a new output node. The nextPage cursor carries
 * the paging token from one execution to the next.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepoint.model.sharepoint.SelectListItem;
import com.tibco.bw.palette.sharepoint.runtime.base.SharePointCrudAbstractActivity;
import com.tibco.bw.palette.sharepoint.runtime.common.crud.SPFieldTypeMapperRT;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointActivityLifeCycleFault;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginAbstractException;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.sharepoint.runtime.SharePointConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepoint.activities.SPFormType;
import com.tibco.palette.bw6.sharepoint.constants.Constants;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.SPListsWS;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPFieldType;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPViewScope;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPListItem;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPListItemCollection;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPQueryOptions;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPViewFields;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.CAML;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.CAMLSupport;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.Query;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.Where;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

public class SelectListItemActivity<N> extends SharePointCrudAbstractActivity<N> {

	/**
	 * Injected activity configuration; it supplies the page size, CAML source and text, web name
	 * and timeout.
	 */
	@Property
	public SelectListItem activityConfig;

	@Property(name = "sharedConnection")
	public SharePointConnectionResource sharedResource;

	/**
	 * Set once in initConfigParms and read on every execution; it is never empty after a
	 * successful init.
	 */
	private String listTitle;

	/**
	 * Selects the query branch in evalOutput: "Custom", the simple constant, or any other value,
	 * which means the CAML comes from the input.
	 */
	private String queryCAMLSource;

	private static String webTitle;

	/**
	 * Opened in initConfigParms from the web name; evalOutput uses it both to fetch list metadata
	 * and to create the web service client.
	 */
	private SPConnection connection;

	/**
	 * Paging cursor kept between executions of this instance, as the CAML query and the next-page
	 * token of its last result: it is sent as the paging option when the same query runs again,
	 * so successive executions of one query walk forward through the list. One reference holds
	 * both, so concurrent executions never pair a token with another query.
	 */
	private volatile String[] nextPage = null;

	@Override
	protected void validateActivityInput(N input) throws SharePointPluginAbstractException {
		// A null input is logged and raised as a plugin exception, so no query runs.
		if (input == null) {

			String errInfo = "Activity Input is null";

			LocalizedMessage message = new LocalizedMessage(SharedMessageBundle.ERROR_INPUT, new String[] { errInfo });

			LogUtil.getLogger().error(SharedMessageBundle.ERROR_INPUT, new Object[] { errInfo });
			throw new SharePointPluginException(activityContext, message, null);

		}

	}

	@Override
	public N execute(N input, ProcessContext<N> processContext) throws Exception {
		return evalOutput(input, processContext.getXMLProcessingContext());
	}
	
	/**
	 * Get the parameter value of the given parameter name.
	 */
	public String getInputParameterStringValueByName(final N inputData, final ProcessingContext<N> processContext,
			final String parameterName) {
		// Looks up only the first child element with this name, passing a null namespace; a
		// missing element gives "" rather than null.
		Model<N> model = processContext.getMutableContext().getModel();
		N parameter = model.getFirstChildElementByName(inputData, null, parameterName);
		if (parameter == null) {
			return "";
		} else {
			return model.getStringValue(parameter);
		}
    }
	
	/**
	 * Get the parameter value of the given parameter name.
	 */
	public boolean getInputParameterBooleanValueByName(final N inputData, final ProcessingContext<N> processContext,
			final String parameterName) {
		// A missing element gives false, and Boolean.parseBoolean accepts only "true" in any case,
		// so values such as "yes" or "1" also give false.
		Model<N> model = processContext.getMutableContext().getModel();
		N parameter = model.getFirstChildElementByName(inputData, null, parameterName);
		if (parameter == null) {
			return false;
		} else {
			String valueStr = model.getStringValue(parameter);
			return Boolean.parseBoolean(valueStr);
		}
    }

	@Override
	protected N evalOutput(final N inputData, ProcessingContext<N> processContext) throws Exception {
		String viewName = "";
		String camlQuery = "";
		String camlviewFields = "";
		// The configured page size is passed unchanged as the item count of getListItems.
		int itemCount = this.activityConfig.getPageSize();
		String webID = null;
		SPListItemCollection results;

		SPQueryOptions queryOptions = new SPQueryOptions();
		queryOptions.setViewAttributesScope(SPViewScope.RecursiveAll);

		// The list metadata feeds two steps: generateQueryCAML for the simple source and
		// generateViewFields for the requested columns.
		SPList list = getSPListCached(connection, listTitle);
		Model<N> model = processContext.getMutableContext().getModel();
		// A "Custom" source fills the configured CAML text using an empty parameter map. The
		// simple source builds the query from the FieldValues input. Any other source reads the
		// CAMLText input element as the query.
		if("Custom".equalsIgnoreCase(this.queryCAMLSource)) {
        	String camlText = this.activityConfig.getCAMLText();
        	Map<String, String> map = new HashMap<String, String>();
        	camlQuery = CAMLSupport.fillFormalParametersInCAML(camlText, map);
        }else if (Constants.CAML_SIMPLE.equalsIgnoreCase(this.queryCAMLSource)) {
			camlQuery = generateQueryCAML(inputData, processContext, list, model);
		}else{
        	camlQuery = getInputParameterStringValueByName(inputData, processContext, "CAMLText");
        }
		// The cursor is read once into a local, so its query and token come from the same array
		// even if another execution replaces the field meanwhile.
		String[] cursor = this.nextPage;
		// The stored token is reused only when the same query runs again. For example, running
		// query A stores [A, T1], so the next run of A asks for page T1. Running query B instead
		// sends no paging and starts B from its first page.
		queryOptions.setPaging(cursor != null && cursor[0].equals(camlQuery) ? cursor[1] : null);

		SPViewFields viewFields = generateViewFields(list);
		if (viewFields == null) {
			String errInfo = "viewFields is  null!";
			throw new SharePointPluginException(activityContext, errInfo);
		}

		camlviewFields = viewFields.getAsXmlString();
		WsFactory factory = WsFactory.getInstance();
		SPListsWS ws = factory.getSPListsService(connection, false);
		try {
			String traceInfo = String.format(
					"listTitle=[%s];viewName=[%s];camlQuery=[%s];camlviewFields=[%s];itemCount=[%s];queryOptions=[%s];webID=[%s]",
					listTitle, viewName, camlQuery, camlviewFields, itemCount, queryOptions.getAsXmlString(), webID);
			getActivityLogger().debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[] { "Before excute method: getListItems" });
			getActivityLogger().debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[] { "paramters:" + traceInfo });
			results = ws.getListItems(listTitle, viewName, camlQuery, camlviewFields, itemCount, queryOptions, webID);
			// The cursor is replaced only after getListItems returns. A failed call therefore
			// leaves the earlier token in place for the next run of the same query.
			nextPage = new String[] { camlQuery, results.getNextPaging() };
			N output = buildActivityOutput(processContext);
			MutableModel<N> mutableModel = processContext.getMutableContext().getModel();
			NodeFactory<N> nodeFactory = mutableModel.getFactory(output);
			// The same viewFields used in the request drive the output columns, so every Item
			// carries exactly the fields that were asked for.
			this.generateOutput(nodeFactory, mutableModel, output, results, viewFields);
			return output;
		} catch (RemoteException e) {
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_REMOTE, new Object[] { e.getMessage() }, e);
			throw e;
		} catch (Exception ex) {
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_UNKNOWN, new Object[] { ex.getMessage() }, ex);
			throw ex;
		}
	}

	/**
	 * ResultCount, NextPage and CAMLSource are always appended, in that order, before Results.
	 * When results is null, the first two stay empty and no Results element is written. CAMLSource
	 * always carries the configured source name.
	 */
	public void generateOutput(NodeFactory<N> nodeFactory, MutableModel<N> mutableModel, N output,
			SPListItemCollection results, SPViewFields viewFields) {

		N outputResultCountNode = nodeFactory.createElement("", "ResultCount", "");
		N outputNextPageNode = nodeFactory.createElement("", "NextPage", "");
		N outputCAMLSourceNode = nodeFactory.createElement("", "CAMLSource","");
		mutableModel.appendChild(output, outputResultCountNode);
		mutableModel.appendChild(output, outputNextPageNode);
		mutableModel.appendChild(output, outputCAMLSourceNode);
		N camlSourceValueNode = nodeFactory.createText(queryCAMLSource);
		mutableModel.appendChild(outputCAMLSourceNode, camlSourceValueNode);

		if (results != null) {
			N resultCountValueNode = nodeFactory.createText(String.valueOf(results.size()));
			mutableModel.appendChild(outputResultCountNode, resultCountValueNode);
			N nextPageValueNode = nodeFactory.createText(results.getNextPaging());
			mutableModel.appendChild(outputNextPageNode, nextPageValueNode);
			this.generateOutputData(mutableModel, nodeFactory, output, results, viewFields);
		}
		// Declares the xsi prefix on the output element, presumably for use by the nodes the field
		// mapper creates.
		mutableModel.insertNamespace(output, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	/**
	 * Writes one Item per row under a single Results element. Each Item holds one child per view
	 * field, in view-field order. Fields for which the mapper returns null are left out of that
	 * Item.
	 */
	private void generateOutputData(MutableModel<N> mutableModel, NodeFactory<N> nodeFactory, N output,
			SPListItemCollection coll, SPViewFields viewFields) {
		N outputResultsNode = nodeFactory.createElement("", "Results", "");
		mutableModel.appendChild(output, outputResultsNode);
		for (SPListItem row : coll) {
			N outputItemNode = nodeFactory.createElement("", "Item", "");
			mutableModel.appendChild(outputResultsNode, outputItemNode);
			for (SPField field : viewFields) {
				String value = row.getFieldValue(field);
				N fieldNode = SPFieldTypeMapperRT.createOutputNode(mutableModel, nodeFactory, field, value, true);
				if (fieldNode != null) {
					mutableModel.appendChild(outputItemNode, fieldNode);
				}
			}
		}
	}

	@Override
	protected void initConfigParms() throws ActivityLifecycleFault {
		
		// The base class setup runs first, before this class reads its own settings.
		super.initConfigParms();

		// Each required setting is checked in turn. The first one that is null or empty raises a
		// lifecycle fault naming the activity, so the connection is never opened with an
		// incomplete configuration.
		listTitle = getListName();
		if (SPStringUtils.IsNullOrEmpty(listTitle)) {
			throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_LIST_NAME_CONFIG,
					new Object[] { getActivityName() });
		}

		queryCAMLSource = this.activityConfig.getCAMLSource();
		if (SPStringUtils.IsNullOrEmpty(queryCAMLSource)) {
			throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_CAML_SOURCE_CONFIG,
					new Object[] { getActivityName() });
		}

		webTitle = this.activityConfig.getWebName();
		if (SPStringUtils.IsNullOrEmpty(webTitle)) {
			throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_WEB_NAME_CONFIG,
					new Object[] { getActivityName() });
		}

		// The connection is built from getWebName(), after the web name has been checked.
		connection = getSPConnection(getWebName());
	}
	
	/**
	 * Builds a Where clause that ANDs one condition per child of FieldValues. Each child's local
	 * name is matched to a list field by its BW display name, and children with no matching field
	 * or an empty value are skipped. For example, Title="abc" on a Text field adds contains(Title,
	 * "Text", "abc"), while a field of a type outside the text-like group adds an eq condition
	 * instead. A null list short-circuits to an empty Query element.
	 */
	private String generateQueryCAML(final N inputData, final ProcessingContext<N> processContext, SPList list, Model<N> model) {
		if (list == null) {
			return "<Query />";
		}

		SPFieldCollection fields = list.getFields();
		Where where = CAML.where();
		N queryterms = model.getFirstChildElementByName(inputData, null, "FieldValues");
		Iterable<N> queryterm = null;
		if (queryterms != null) {
			queryterm = model.getChildElements(queryterms);
			if (queryterm != null) {
				for (N para : queryterm) {
					String fieldDisplayName = model.getLocalName(para);
					SPField f = fields.getFieldByBWDisplayName(fieldDisplayName);

					if (f != null) {

						// The value is read with the query form's conversion rules for this field
						// type.
						String value = SPFieldTypeMapperRT.getInputFieldValue(model, para, f, SPFormType.QueryForm);
                        
						if (value != null && value.length() > 0) {
							SPFieldType fieldType = f.getType();
							String fieldtypeName = fieldType.name();

							// Text-like fields match by substring, all others by equality
							if (fieldType.equals(SPFieldType.Text) || fieldType.equals(SPFieldType.Note)
									|| fieldType.equals(SPFieldType.URL) || fieldType.equals(SPFieldType.Choice)
									|| fieldType.equals(SPFieldType.MultiChoice) || fieldType.equals(SPFieldType.File)) {
								where.and(CAML.contains(f.getName(), fieldtypeName, value));
							} else {
								where.and(CAML.eq(f.getName(), fieldtypeName, value));
							}
						}
					}
				}
			}
		}

		Query query = new Query();
		query.setWhere(where);

		return query.toString();
	}

	/**
	 * Sorts the collection the list returns and adds every field. The sort order therefore sets
	 * both the requested columns and the order of children in each output Item.
	 */
	SPViewFields generateViewFields(SPList list) {
		SPFieldCollection fields = list.getFields();
		fields.sort();
		SPViewFields viewFields = new SPViewFields();

		for (SPField field : fields) {
			viewFields.add(field);
		}
		return viewFields;
	}

	@Override
	protected String getContentTypeName() {
		// Returns null, so this activity supplies no content type name to the base class.
		return null;
	}

	@Override
	protected int getTimeOut() {
		// Supplies the base class with the configured timeout, unchanged.
		return this.activityConfig.getTimeout();
	}

	@Override
	protected SharePointConnectionResource getSharePointConnectionResource() {
		// Supplies the base class with the injected shared connection resource, as given.
		return this.sharedResource;
	}

	@Override
	protected AbstractSharedConnectionActivity getActivityConfig() {
		return this.activityConfig;
	}

}
