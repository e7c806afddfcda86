package com.tibco.palette.bw6.sharepoint.ws.parameters;

import java.util.ArrayList;

/**
 * The results of an UpdateListItems batch, one per method.
 */
public class SPBatResults extends ArrayList<SPBatMethodResult> {

	private static final long serialVersionUID = 1L;

	public boolean hasError() {
		for (SPBatMethodResult result : this) {
			if (!result.IsSuccess()) {
				return true;
			}
		}
		return false;
	}

	/** A batch result holding one failure. */
	public static SPBatResults generateErrorInstance(String errorCode, String errorText) {
		SPBatResults results = new SPBatResults();
		results.add(new SPBatMethodResult(errorCode, errorText, null, null));
		return results;
	}
}
