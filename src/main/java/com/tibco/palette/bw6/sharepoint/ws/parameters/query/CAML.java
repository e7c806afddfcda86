/*
 * Static helpers that build CAML fragments as strings; every field name, type and value passes
 * through escape.
 */
package com.tibco.palette.bw6.sharepoint.ws.parameters.query;

/**
 * Builds CAML query parts.
 */
public class CAML {

	public static Where where() {
		return new Where();
	}

	public static String eq(String fieldName, String fieldType, String value) {
		return compare("Eq", fieldName, fieldType, value);
	}

	public static String contains(String fieldName, String fieldType, String value) {
		return compare("Contains", fieldName, fieldType, value);
	}

	/**
	 * eq("Title", "Text", "x") gives <Eq><FieldRef Name='Title'/><Value
	 * Type='Text'>x</Value></Eq>.
	 */
	private static String compare(String operator, String fieldName, String fieldType, String value) {
		return "<" + operator + ">" + fieldRef(fieldName) + "<Value Type='" + escape(fieldType) + "'>" + escape(value)
				+ "</Value></" + operator + ">";
	}

	public static String fieldRef(String fieldName) {
		return "<FieldRef Name='" + escape(fieldName) + "'/>";
	}

	public static String escape(String value) {
		// The ampersand is replaced first; otherwise "a<b" would become "a&lt;b" and then
		// "a&amp;lt;b". A null value throws NullPointerException.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
