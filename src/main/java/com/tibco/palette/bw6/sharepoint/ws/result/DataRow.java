package com.tibco.palette.bw6.sharepoint.ws.result;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of a data table: one value per column.
 */
public class DataRow {

	private final DataTable table;
	private final Map<DataColumn, String> values = new HashMap<DataColumn, String>();

	DataRow(DataTable table) {
		this.table = table;
	}

	void setValue(DataColumn column, String value) {
		values.put(column, value);
	}

	/** The value in the column of that name, or an empty string. */
	public String getValueString(String columnName) {
		String value = values.get(table.getColumn(columnName));
		return value == null ? "" : value;
	}
}
