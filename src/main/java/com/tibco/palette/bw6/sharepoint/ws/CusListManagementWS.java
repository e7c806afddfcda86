package com.tibco.palette.bw6.sharepoint.ws;

import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.result.SPQuerySiteDataResult;

import java.rmi.RemoteException;

import org.apache.axiom.om.OMElement;

/**
 * The client of the custom list-management web service (_vti_bin/CusListManagement.asmx), which
 * runs one CAML query over the lists of many webs.
 */
public class CusListManagementWS extends SPWebService {

	public CusListManagementWS(SPConnection connection, boolean designTime) {
		super(connection, designTime, "CusListManagement.asmx", SP_NAMESPACE);
	}

	/**
	 * @param webs the Webs element, whose Scope is SiteCollection or Recursive (below this web)
	 * @param lists the Lists element, naming a ServerTemplate
	 * @param viewFields the FieldRef elements of the columns
	 * @param query the Where element
	 * @param rowLimit the most rows to give
	 */
	public SPQuerySiteDataResult querySiteDataEx(String webs, String lists, String viewFields, String query, int rowLimit)
			throws RemoteException {
		OMElement request = request("QuerySiteDataEx");
		param(request, "webs", webs);
		param(request, "lists", lists);
		param(request, "viewFields", viewFields);
		param(request, "query", query);
		param(request, "rowLimit", String.valueOf(rowLimit));
		return new SPQuerySiteDataResult(child(invoke(request), "Table"));
	}
}
