package com.tibco.palette.bw6.sharepoint.ws.parameters.query;

/**
 * A CAML Query; without conditions it selects every item.
 */
public class Query {

	private Where where;

	public void setWhere(Where where) {
		this.where = where;
	}

	@Override
	public String toString() {
		return where == null || where.isEmpty() ? "<Query />" : "<Query>" + where + "</Query>";
	}
}
