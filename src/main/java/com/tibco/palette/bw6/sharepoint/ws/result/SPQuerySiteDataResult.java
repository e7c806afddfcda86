package com.tibco.palette.bw6.sharepoint.ws.result;

import com.tibco.palette.bw6.sharepoint.ws.SPWebService;

import org.apache.axiom.om.OMElement;

/**
 * The result of QuerySiteDataEx: a Table element with one Row per item, whose children are the
 * columns (WebId, ListId, then the view fields).
 */
public class SPQuerySiteDataResult {

	private final DataTable table = new DataTable();

	public SPQuerySiteDataResult(OMElement tableElement) {
		for (OMElement rowElement : SPWebService.children(tableElement, "Row")) {
			DataRow row = table.newRow();
			for (OMElement cell : SPWebService.children(rowElement, null)) {
				row.setValue(table.column(cell.getLocalName()), cell.getText());
			}
		}
	}

	public DataTable getTable() {
		return table;
	}
}
