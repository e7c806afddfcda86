/*
 * Calls the Lists service through SPWebService's helpers. Each method builds a request element
 * named after the operation, adds its parameters, invokes it and reads the operation's Result
 * child. Adding, updating and deleting items all go through one private method. It writes a CAML
 * Batch string with one Method per item and maps each returned Result back to its item by the
 * method number. Document lookups build a CAML Where on ID or on FileRef and reuse getListItems
 * across all folders, asking only for FileRef.
 */
package com.tibco.palette.bw6.sharepoint.ws;

import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPCheckinType;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPViewScope;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPListItem;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPListItemCollection;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPQueryOptions;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.CAML;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.Query;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.Where;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;

/**
 * The client of the Lists web service (_vti_bin/Lists.asmx).
 */
public class SPListsWS extends SPWebService {

	/**
	 * The field that lookups read as a document's URL and that Delete methods send.
	 */
	private static final String FILE_REF = "FileRef";

	public SPListsWS(SPConnection connection, boolean designTime) {
		super(connection, designTime, "Lists.asmx", SP_NAMESPACE);
	}

	/** The list with this title or ID, with its fields. */
	public SPList getList(String listName) throws RemoteException {
		OMElement request = request("GetList");
		param(request, "listName", listName);
		// invoke gives GetListResult, and its List child is what SPList reads.
		return new SPList(child(invoke(request), "List"));
	}

	/** The list's content type with this name, with its fields; null when the list has none. */
	public SPContentType getListContentType(String listName, String contentTypeName) throws RemoteException {
		OMElement request = request("GetListContentTypes");
		param(request, "listName", listName);
		param(request, "contentTypeId", "0x");
		// Two calls are made: the first lists the content types' names and IDs, and the second
		// fetches the matching one with its fields. The name match is exact and case-sensitive,
		// and the first match wins.
		for (OMElement ctype : children(child(invoke(request), "ContentTypes"), "ContentType")) {
			if (ctype.getAttributeValue(qname("Name")).equals(contentTypeName)) {
				OMElement get = request("GetListContentType");
				param(get, "listName", listName);
				param(get, "contentTypeId", ctype.getAttributeValue(qname("ID")));
				return new SPContentType(child(invoke(get), "ContentType"));
			}
		}
		return null;
	}

	/**
	 * One page of the items that the CAML query selects. The query may be a Query element or only
	 * what it holds.
	 */
	public SPListItemCollection getListItems(String listName, String viewName, String query, String viewFields,
			int rowLimit, SPQueryOptions queryOptions, String webID) throws RemoteException {
		OMElement request = request("GetListItems");
		param(request, "listName", listName);
		param(request, "viewName", viewName);
		// A null or blank query gives an empty string, which xmlParam sends as an empty parameter.
		// A bare "<Where>…</Where>" becomes "<Query><Where>…</Where></Query>".
		String camlQuery = query == null ? "" : query.trim();
		if (camlQuery.length() > 0 && !camlQuery.startsWith("<Query")) {
			camlQuery = "<Query>" + camlQuery + "</Query>";
		}
		xmlParam(request, "query", camlQuery);
		xmlParam(request, "viewFields", viewFields);
		param(request, "rowLimit", String.valueOf(rowLimit));
		// queryOptions is dereferenced here, so it must not be null.
		xmlParam(request, "queryOptions", queryOptions.getAsXmlString());
		// webID is left out entirely when null, whereas param would send the other parameters with
		// empty text.
		if (webID != null) {
			param(request, "webID", webID);
		}
		OMElement data = child(child(invoke(request), "listitems"), "data");
		// The paging token for the next page; it is null when the data element has no such
		// attribute.
		SPListItemCollection items = new SPListItemCollection(data.getAttributeValue(qname("ListItemCollectionPositionNext")));
		for (OMElement row : children(data, "row")) {
			items.add(new SPListItem(row));
		}
		return items;
	}

	/** Adds the items, each a map of field internal names to values, in the folder when one is given. */
	public SPBatResults addGenericListItems(String listName, List<Map<String, String>> items, String rootFolder)
			throws RemoteException {
		// Every method's ID field holds the text New instead of a number, so each
		// SPBatMethodResult of an add carries New as its id.
		return updateListItems(listName, rootFolder, "New", Collections.nCopies(items.size(), "New"), items);
	}

	/** Updates the items, keyed by ID. */
	public SPBatResults updateGenericListItems(String listName, Map<Integer, Map<String, String>> items)
			throws RemoteException {
		List<String> ids = new ArrayList<String>();
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();
		// The ids and values lists are filled in one loop, so index i pairs each ID with its
		// values, in the map's iteration order.
		for (Map.Entry<Integer, Map<String, String>> item : items.entrySet()) {
			ids.add(String.valueOf(item.getKey()));
			values.add(item.getValue());
		}
		return updateListItems(listName, null, "Update", ids, values);
	}

	public SPBatResults updateOneGenericListItem(String listName, int id, Map<String, String> fieldValues)
			throws RemoteException {
		return updateGenericListItems(listName, Collections.singletonMap(id, fieldValues));
	}

	public SPBatResults removeGenericListItems(String listName, int[] ids) throws RemoteException {
		// A LinkedHashMap keeps the array order, and a duplicate ID collapses into a single
		// Delete.
		Map<Integer, String> none = new LinkedHashMap<Integer, String>();
		for (int id : ids) {
			none.put(id, null);
		}
		return removeDocumentItems(listName, none);
	}

	/** Deletes the items, keyed by ID; a non-null value is sent as the document's FileRef. */
	public SPBatResults removeDocumentItems(String listName, Map<Integer, String> idToUrl) throws RemoteException {
		List<String> ids = new ArrayList<String>();
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();
		for (Map.Entry<Integer, String> item : idToUrl.entrySet()) {
			ids.add(String.valueOf(item.getKey()));
			// A null URL sends only the ID field; otherwise FileRef is sent too.
			values.add(item.getValue() == null ? Collections.<String, String>emptyMap()
					: Collections.singletonMap(FILE_REF, item.getValue()));
		}
		return updateListItems(listName, null, "Delete", ids, values);
	}

	/**
	 * Sends one batch of methods of the same command; method i names item ids[i] with values[i].
	 */
	private SPBatResults updateListItems(String listName, String rootFolder, String cmd, List<String> ids,
			List<Map<String, String>> values) throws RemoteException {
		// OnError='Continue' lets the later methods run after one fails, so each Result carries
		// its own error.
		StringBuilder batch = new StringBuilder("<Batch OnError='Continue'");
		if (!SPStringUtils.IsNullOrEmpty(rootFolder)) {
			batch.append(" RootFolder='").append(CAML.escape(rootFolder)).append("'");
		}
		batch.append(">");
		for (int i = 0; i < ids.size(); i++) {
			batch.append("<Method ID='").append(i + 1).append("' Cmd='").append(cmd).append("'>");
			batch.append("<Field Name='ID'>").append(CAML.escape(ids.get(i))).append("</Field>");
			for (Map.Entry<String, String> field : values.get(i).entrySet()) {
				// An ID key among the values is skipped, because the ID field is already written
				// from ids.
				if (!"ID".equals(field.getKey())) {
					batch.append("<Field Name='").append(CAML.escape(field.getKey())).append("'>")
							.append(CAML.escape(field.getValue() == null ? "" : field.getValue())).append("</Field>");
				}
			}
			batch.append("</Method>");
		}
		batch.append("</Batch>");

		OMElement request = request("UpdateListItems");
		param(request, "listName", listName);
		xmlParam(request, "updates", batch.toString());
		SPBatResults results = new SPBatResults();
		for (OMElement result : children(child(invoke(request), "Results"), "Result")) {
			String methodId = result.getAttributeValue(qname("ID"));
			// A Result ID such as "2,Update" gives 2 before the comma; minus one, that is index 1
			// into ids.
			int index = Integer.parseInt(methodId.substring(0, methodId.indexOf(','))) - 1;
			OMElement errorText = child(result, "ErrorText");
			OMElement row = child(result, "row");
			// ErrorCode is read directly, while a missing ErrorText or row element gives null.
			results.add(new SPBatMethodResult(child(result, "ErrorCode").getText(),
					errorText == null ? null : errorText.getText(), ids.get(index),
					row == null ? null : new SPListItem(row)));
		}
		return results;
	}

	/** The server-relative URLs of the documents, keyed by ID; IDs that match no item are left out. */
	public Map<Integer, String> getDocumentURL(String listName, int[] ids) throws RemoteException {
		Map<Integer, String> urls = new HashMap<Integer, String>();
		// Empty input returns an empty map without a call, which also avoids sending a Where with
		// no conditions.
		if (ids.length == 0) {
			return urls;
		}
		Where where = CAML.where();
		// One Eq on the ID field for each ID, joined with Or, and the row limit equals the number
		// of IDs asked for.
		for (int id : ids) {
			where.or(CAML.eq("ID", "Counter", String.valueOf(id)));
		}
		for (SPListItem item : findDocuments(listName, where, ids.length)) {
			urls.put(item.getId(), item.getLookupValue(FILE_REF));
		}
		return urls;
	}

	public String getDocumentURL(String listName, int id) throws RemoteException {
		// Null when no item has this ID.
		return getDocumentURL(listName, new int[] { id }).get(id);
	}

	/** The ID of the document at this URL, or -1. */
	public int getDocumentId(String listName, String url) throws RemoteException {
		String path = url;
		if (SPStringUtils.isAbsoluteURL(url)) {
			int slash = url.indexOf('/', url.indexOf("://") + 3);
			path = slash < 0 ? "/" : url.substring(slash);
		}
		// The row limit of 1 means only the first match is used.
		SPListItemCollection items = findDocuments(listName, CAML.where().and(CAML.eq(FILE_REF, "Text", path)), 1);
		return items.isEmpty() ? -1 : items.get(0).getId();
	}

	private SPListItemCollection findDocuments(String listName, Where where, int rowLimit) throws RemoteException {
		Query query = new Query();
		query.setWhere(where);
		SPQueryOptions options = new SPQueryOptions();
		// RecursiveAll makes the query see items in subfolders too, not only in the list's root.
		options.setViewAttributesScope(SPViewScope.RecursiveAll);
		// An empty viewName is sent, the ViewFields hold only FileRef, and webID is null, so it is
		// not sent.
		return getListItems(listName, "", query.toString(), "<ViewFields>" + CAML.fieldRef(FILE_REF) + "</ViewFields>",
				rowLimit, options, null);
	}

	public boolean checkOutFile(String pageUrl, boolean checkoutToLocal, String lastModified) throws RemoteException {
		OMElement request = request("CheckOutFile");
		param(request, "pageUrl", pageUrl);
		param(request, "checkoutToLocal", String.valueOf(checkoutToLocal));
		param(request, "lastmodified", lastModified);
		// invoke gives CheckOutFileResult. Text other than "true" in any case, such as "false" or
		// an empty string, gives false.
		return Boolean.parseBoolean(invoke(request).getText());
	}

	public boolean checkInFile(String pageUrl, String comment, SPCheckinType checkinType) throws RemoteException {
		OMElement request = request("CheckInFile");
		param(request, "pageUrl", pageUrl);
		param(request, "comment", comment);
		// The enum's ordinal is sent, so MajorCheckIn sends 1, and reordering the constants
		// changes what is sent.
		param(request, "CheckinType", String.valueOf(checkinType.ordinal()));
		return Boolean.parseBoolean(invoke(request).getText());
	}
}
