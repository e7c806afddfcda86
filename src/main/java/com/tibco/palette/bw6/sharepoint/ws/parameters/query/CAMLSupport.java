package com.tibco.palette.bw6.sharepoint.ws.parameters.query;

import java.util.Map;

/**
 * Fills the formal parameters of a configured CAML text.
 */
public class CAMLSupport {

	/**
	 * Replaces each {name} whose name is a key of the map with the escaped value; other text stays
	 * as it is.
	 */
	public static String fillFormalParametersInCAML(String caml, Map<String, String> parameters) {
		String result = caml;
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			result = result.replace("{" + p.getKey() + "}", CAML.escape(p.getValue()));
		}
		return result;
	}
}
