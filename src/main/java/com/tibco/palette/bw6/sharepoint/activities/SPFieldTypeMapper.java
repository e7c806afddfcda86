package com.tibco.palette.bw6.sharepoint.activities;

/**
 * Maps SharePoint field values to and from their palette form.
 */
public class SPFieldTypeMapper {

	/**
	 * Joins the URL and the description of a URL field value.
	 */
	public static final String URLSpliter = ", ";
}
