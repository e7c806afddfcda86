package com.tibco.palette.bw6.sharepoint.ws.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a query across webs gives, with their columns in order.
 */
public class DataTable {

	private final List<DataColumn> columns = new ArrayList<DataColumn>();
	private final List<DataRow> rows = new ArrayList<DataRow>();

	/** The column of that name, made and added at the end when there is none. */
	DataColumn column(String name) {
		DataColumn column = getColumn(name);
		if (column == null) {
			column = new DataColumn(name);
			columns.add(column);
		}
		return column;
	}

	DataRow newRow() {
		DataRow row = new DataRow(this);
		rows.add(row);
		return row;
	}

	public DataColumn getColumn(String name) {
		for (DataColumn column : columns) {
			if (column.getName().equals(name)) {
				return column;
			}
		}
		return null;
	}

	public List<DataColumn> getColumns() {
		return columns;
	}

	public List<DataRow> getRows() {
		return rows;
	}

	public int getRowCount() {
		return rows.size();
	}
}
