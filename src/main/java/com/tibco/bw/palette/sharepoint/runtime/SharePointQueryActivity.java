/*
 * Runs a SharePoint site-data query and turns the returned table into an XML output tree.
 * initConfigParms checks the configuration and stores the scope, CAML source, list template, size
 * limit and connection in fields, so it must run before any execute call. execute hands off to
 * evalOutput. evalOutput builds the CAML from either the FieldValues input or the CAMLText input
 * and calls querySiteDataEx with Webs, Lists and ViewFields fragments. It then appends
 * ResultCount, QueryScope, QueryMode and a Results element holding one Item per table row.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepoint.model.sharepoint.SharePointQuery;
import com.tibco.bw.palette.sharepoint.runtime.base.SharePointCrudAbstractActivity;
import com.tibco.bw.palette.sharepoint.runtime.common.util.MultiQueryViewFields;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointActivityLifeCycleFault;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginAbstractException;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.sharepoint.runtime.SharePointConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepoint.activities.SPFieldTypeMapper;
import com.tibco.palette.bw6.sharepoint.activities.SPFormType;
import com.tibco.palette.bw6.sharepoint.constants.Constants;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.CusListManagementWS;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPFieldType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.CAML;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.Where;
import com.tibco.palette.bw6.sharepoint.ws.result.DataColumn;
import com.tibco.palette.bw6.sharepoint.ws.result.DataRow;
import com.tibco.palette.bw6.sharepoint.ws.result.DataTable;
import com.tibco.palette.bw6.sharepoint.ws.result.SPQuerySiteDataResult;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.util.Iterator;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SharePointQueryActivity<N> extends SharePointCrudAbstractActivity<N>
{

	@Property
	public SharePointQuery activityConfig;

	// It's a sharedResource binding config
	@Property(name = "sharedConnection")
	public SharePointConnectionResource sharedResource;
	
	private final static String OUTPUT_NODE_RESULTWEBID = "WebID";
	private final static String OUTPUT_NODE_RESULTLISTID = "ListID";
	private final static String OUTPUT_NODE_RESULTCOUNT = "ResultCount";
	private final static String OUTPUT_NODE_RESULT_QUERYSCOPE = "QueryScope";
	private final static String OUTPUT_NODE_RESULT_QUERYMODE = "QueryMode";
	private final static String OUTPUT_NODE_RESULTS = "Results";

	
	//query config
    private String queryScope;
    private String queryCAMLSource;
    private String listTemplate;
    private int maxResultSize;
    private SPConnection connection;
    private String webName;
    
	private static final String SITECOLLECTION = "SiteCollection";
	private static final String RECURSIVE = "Recursive";
	
	@Override
	protected void initConfigParms()
		throws ActivityLifecycleFault
	{
		webName = getWebName();
		if (activityConfig.getQueryScope().equals(Constants.QUERY_SCOPE_SUB_WEB) && SPStringUtils.IsNullOrEmpty(webName)) {
			throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_WEB_NAME_CONFIG, new Object[]{getActivityName()});
		}
		
		listName = getListName();
		if (SPStringUtils.IsNullOrEmpty(listName)) {
			throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_LIST_NAME_CONFIG, new Object[]{getActivityName()});
		}
		
		// A timeout of exactly zero stops initialisation with a lifecycle fault; any other value
		// is accepted here.
		if (getTimeOut() == 0) {
			throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_TIMEOUT_CANNOT_BE_ZERO, new Object[]{getActivityName()});
		}
		
		queryScope = activityConfig.getQueryScope();
		// Only the all-webs scope maps to SITECOLLECTION; every other configured scope, including
		// sub-web, becomes RECURSIVE, and evalOutput and generateScopeProperty test these two
		// values.
		if (queryScope.equals(Constants.QUERY_SCOPE_ALL_WEB)) {
			queryScope = SITECOLLECTION;
		} else {
			queryScope = RECURSIVE;
		}

		queryCAMLSource = activityConfig.getCAMLSource();
		listTemplate = activityConfig.getListTemplate();
		//listTemplate is with formatter like 107---Tasks, we need skip the pre-fix number.
		int index = listTemplate.indexOf("---"); 
		// For "107---Tasks", indexOf gives 3 and substring(6) leaves "Tasks". Without the
		// separator, indexOf returns -1 and the first two characters are dropped.
		listTemplate = listTemplate.substring(index + 3);
		// An empty configured web name falls back to "/". getInputFieldValue later uses this field
		// as the URL value for URL fields on new and update forms.
		webName = SPStringUtils.IsNullOrEmpty(activityConfig.getWebName())? "/" : activityConfig.getWebName();
		maxResultSize = activityConfig.getMaxSize();
		
		// The connection is built from getWebName(), not from the defaulted webName field set just
		// above.
		connection = getSPConnection(getWebName());
	}
	
	// Null input is logged and rejected with a SharePointPluginException carrying the localized
	// ERROR_INPUT message.
	@Override
	protected void validateActivityInput(N input) throws SharePointPluginAbstractException {
		//common input validation
		if (input == null) {
			String errInfo = "Activity Input is null";
			LocalizedMessage message = new LocalizedMessage(SharedMessageBundle.ERROR_INPUT, new String[]{errInfo});
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_INPUT, new Object[]{errInfo});
			throw new SharePointPluginException(activityContext, message, null);
		}
	}
	
	// Reads the first child element of the input with this local name under the null namespace and
	// returns its text, or "" when no such element exists.
	public String getInputParameterStringValueByName(N inputData, ProcessingContext<N> processContext, String parameterName) {
		Model<N> model = processContext.getMutableContext().getModel();
		N parameter = model.getFirstChildElementByName(inputData, null, parameterName);
		if (parameter == null) {
			return "";
		}
		return model.getStringValue(parameter);
	}

    
	@Override
	protected N evalOutput(N inputData, ProcessingContext<N> processContext)
		throws Exception
	{	
		// The list is fetched by the stripped template name, not by listName. It supplies the
		// field definitions for the CAML, the ServerTemplate id and the view fields.
		SPList spList = getSPListCached(connection, listTemplate);
		String camlQuery = null;
		//Add action by SimpleQuery.form Or input as the format: <Query><Where>...</Where> </Query>
		Model<N> model = processContext.getMutableContext().getModel();
		// When the CAML source matches neither constant, camlQuery stays null and is passed to the
		// service as null.
		if (queryCAMLSource.equals(Constants.CAML_SIMPLE)) {
			camlQuery = generateQueryCAML(inputData, processContext, spList, model);
		} else if (queryCAMLSource.equals(Constants.CAML_INPUT)) {
			camlQuery = getInputParameterStringValueByName(inputData, processContext, "CAMLText");
		}
		// The RECURSIVE or SITECOLLECTION value from initConfigParms becomes the Webs Scope
		// attribute.
		String camlWebs = generateScopeProperty(queryScope);
		String camlLists = generateListProperty(spList.getServerTemplateID());
		String camlviewFields = MultiQueryViewFields.generateViewFieldsXML(spList);
	
		WsFactory factory = WsFactory.getInstance();
		CusListManagementWS ws = factory.getListManagementService(connection, false);
	    
	    String traceInfo = String.format("camlWebs=[%s];camlLists=[%s];camlviewFields=[%s];camlQuery=[%s];maxResultSize=[%s]", 
	    								camlWebs, camlLists, camlviewFields, camlQuery, maxResultSize);
	    LogUtil.getLogger().debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[]{"Before excute method: querySiteDataEx"});
	    LogUtil.getLogger().debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[]{"paramters: " + traceInfo});
		// Every query argument comes from this call's input plus configuration fixed at
		// initialisation; only the returned table feeds the output below.
		SPQuerySiteDataResult result = ws.querySiteDataEx(camlWebs,camlLists,camlviewFields,camlQuery, maxResultSize);
	
		DataTable table = result.getTable();
		
		//rename the service's id columns to the output node names
		DataColumn webIdColumn = table.getColumn("WebId");
		DataColumn listIdColumn = table.getColumn("ListId");
		// The columns are renamed only when both are present; otherwise their service names are
		// kept and become element names in the Items.
		if( !(webIdColumn == null || listIdColumn == null )){
			webIdColumn.setName(OUTPUT_NODE_RESULTWEBID);
			listIdColumn.setName(OUTPUT_NODE_RESULTLISTID);
		}
		
		N output = buildActivityOutput(processContext);
		MutableModel<N> mutableModel = processContext.getMutableContext().getModel();
		NodeFactory<N> nodeFactory = mutableModel.getFactory(output);
		
		//OUTPUT_NODE_RESULTCOUNT
		N outputResultCountNode = nodeFactory.createElement("", OUTPUT_NODE_RESULTCOUNT, "");
		mutableModel.appendChild(output, outputResultCountNode);
		int resultCount = table.getRowCount();
		N resultCountValueNode = nodeFactory.createText(String.valueOf(resultCount));
		mutableModel.appendChild(outputResultCountNode, resultCountValueNode);
		
		N outputResultQueryScopeNode = nodeFactory.createElement("", OUTPUT_NODE_RESULT_QUERYSCOPE, "");
		mutableModel.appendChild(output, outputResultQueryScopeNode);
		N queryScopeValueNode = null;
		// Entry 0 of QUERY_SCOPE_UI is reported for the site-collection scope and entry 1 for the
		// recursive scope.
		if (queryScope.equals(SITECOLLECTION)) {
			queryScopeValueNode = nodeFactory.createText(Constants.QUERY_SCOPE_UI[0]);
		} else {
			queryScopeValueNode = nodeFactory.createText(Constants.QUERY_SCOPE_UI[1]);
		}
		mutableModel.appendChild(outputResultQueryScopeNode, queryScopeValueNode);
		
		N outputResultQueryModeNode = nodeFactory.createElement("", OUTPUT_NODE_RESULT_QUERYMODE, "");
		mutableModel.appendChild(output, outputResultQueryModeNode);
		N queryModeValueNode = null;
		if (queryCAMLSource.equals(Constants.CAML_SIMPLE)) {
			queryModeValueNode = nodeFactory.createText(Constants.CAML_SIMPLE_UI);
		} else {
			queryModeValueNode = nodeFactory.createText(Constants.CAML_INPUT_UI);
		}
		mutableModel.appendChild(outputResultQueryModeNode, queryModeValueNode);
		
		// Results is appended last, after ResultCount, QueryScope and QueryMode, which fixes the
		// order of the output's children.
		generateOutputData(mutableModel, nodeFactory, output, spList, table);

		
		// Declares the xsi prefix on the output root.
		mutableModel.insertNamespace(output, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
	
		return output;	
	
	}
	
	// Adds a Results element with one Item per row. Each Item holds one child per table column,
	// named by the field's display name, with the row's string value as text.
	private void generateOutputData(MutableModel<N> mutableModel,
									NodeFactory<N> nodeFactory,
									N output,
									SPList spList,
									DataTable table) 
	{
		N outputResultsNode = nodeFactory.createElement("", OUTPUT_NODE_RESULTS, "");
		mutableModel.appendChild(output, outputResultsNode);
	
		for (DataRow  row : table.getRows()) {
			N ItemNode = nodeFactory.createElement("", "Item", "");
			mutableModel.appendChild(outputResultsNode, ItemNode);
			// The list's field collection is fetched and sorted again for every row before the
			// column names are mapped to display names.
			SPFieldCollection collection = spList.getFields();
			collection.sort(); 
			String fieldName, value;
			for (DataColumn col : table.getColumns()) {

				
				fieldName = col.getName();
				value = row.getValueString(fieldName);
				// An empty or null display name falls back to the raw column name, so every column
				// still produces an element.
				String displayName = collection.getBWDisplayNameByFieldName(fieldName);
				if (displayName == null || displayName.length() == 0)
					displayName = fieldName;
				N fieldNode = nodeFactory.createElement("", displayName, "");
					
				mutableModel.appendChild(fieldNode, nodeFactory.createText(value));
				mutableModel.appendChild(ItemNode, fieldNode);
			}

			
		}
		
	}

	
	// Builds a Where clause that ANDs one term for each FieldValues child whose local name matches
	// a field's display name and whose value is non-empty. Unmatched names and empty values add
	// nothing, and a null list yields "<Where />".
	private String generateQueryCAML(N inputData, ProcessingContext<N> processContext,
			SPList list, Model<N> model) {
		
		if (list == null) {
			return "<Where />";
		}
		
		SPFieldCollection fields = list.getFields();
	
		Where where = CAML.where();
		N queryterms = model.getFirstChildElementByName(inputData, null, "FieldValues");
		
		Iterable<N> queryterm = null;
		if (queryterms != null) {
			queryterm = model.getChildElements(queryterms);
			if (queryterm != null) {
				Iterator<N> it = queryterm.iterator();
				while(it.hasNext()) {
					N para = it.next();
					
					String fieldDisplayName = model.getLocalName(para);
					SPField f = fields.getFieldByBWDisplayName(fieldDisplayName);
		
					if (f != null) {
						String value = getInputFieldValue(model, para, f, SPFormType.QueryForm);
						if (value != null && value.length() > 0) {
							SPFieldType fieldType = f.getType();
							String fieldtypeName = fieldType.name();
							
							// Text, Note, URL, Choice, MultiChoice and File fields are matched
							// with a contains term; every other field type uses an equality term.
							if (fieldType.equals(SPFieldType.Text) || fieldType.equals(SPFieldType.Note)  
									|| fieldType.equals(SPFieldType.URL) || fieldType.equals(SPFieldType.Choice) || fieldType.equals(SPFieldType.MultiChoice)
									|| fieldType.equals(SPFieldType.File)) 
							{
								where.and(CAML.contains(f.getName(), fieldtypeName, value));
							} else  {
								where.and(CAML.eq(f.getName(), fieldtypeName, value));
							}
						}
					
					}
				}
				
			}
		
		}	
		return where.toString();
	
	}
	
	// Converts an input element to the string sent to SharePoint. Boolean-like types become "1" or
	// "0". URL fields on new or update forms take webName joined to an empty description. All
	// other cases return the element's text.
	public String getInputFieldValue(Model<N> model, N para, SPField field, SPFormType form) {
        String value = null;
        
		SPFieldType type = field.getType();
		// generateQueryCAML passes QueryForm, so URL fields there take the final branch and keep
		// their input text.
		if( type.equals(SPFieldType.URL) && (form == SPFormType.NewForm || form ==  SPFormType.UpdateForm))
        {
            String url = webName;
            String desc = "";

            value = SPStringUtils.join(new String[] {
                url, desc
            }, SPFieldTypeMapper.URLSpliter);
            
        } 
		else if(	type.equals(SPFieldType.Boolean) || type.equals(SPFieldType.AllDayEvent) ||
        			type.equals(SPFieldType.Recurrence) || type.equals(SPFieldType.CrossProjectLink))
        {
            value = model.getStringValue(para);
             
            // "true" in any case and "1" give "1", while "yes" gives "0".
            boolean bv = Boolean.valueOf(value) || "1".equals(value);
            value = bv ? "1" : "0";
        } else {
        	
        	value = model.getStringValue(para);
        }
        return value;
	}
	
	// For template id 107 this returns "<Lists  ServerTemplate='107'></Lists>", with two spaces
	// because each append adds one.
	private String generateListProperty(int SPListTemplateTypeID) {
		StringBuffer listProp = new StringBuffer();
		listProp.append("<Lists ");
		listProp.append(" ServerTemplate='" + SPListTemplateTypeID + "'");
		listProp.append(">");
		listProp.append("</Lists>");
		return listProp.toString();
	}
	
	// The match is case-insensitive; null or any value other than Recursive yields the
	// SiteCollection scope.
	private String generateScopeProperty(String Scope) {
		
		if (Scope != null && Scope.equalsIgnoreCase(RECURSIVE)) {
			return "<Webs Scope=\"Recursive\"></Webs>";
		} else {
			return "<Webs Scope=\"SiteCollection\"></Webs>";
		}
	}

	// Passes the XML processing context to evalOutput, which builds the whole output.
	@Override
	public N execute(N input, ProcessContext<N> processContext)
			throws Exception
	{
		return evalOutput(input, processContext.getXMLProcessingContext());
	}


	// Returns null, so this query is not tied to a content type name.
	@Override
	protected String getContentTypeName() {
		return null;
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
	protected AbstractSharedConnectionActivity getActivityConfig() {
		return activityConfig;
	}
	
}
