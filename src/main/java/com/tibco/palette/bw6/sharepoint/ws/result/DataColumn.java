package com.tibco.palette.bw6.sharepoint.ws.result;

/**
 * A named column of a data table; renaming it renames it for every row.
 */
public class DataColumn {

	private String name;

	public DataColumn(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
