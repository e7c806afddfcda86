package com.tibco.palette.bw6.sharepoint.activities;

/**
 * Maps SharePoint field values to and from their palette form.
 */
public class SPFieldTypeMapper {

	/**
	 * Joins the URL and the description of a URL field value, and splits them again: URL "u" and
	 * description "d" become "u, d" and back.
	 */
	public static final String URLSpliter = ", ";
}
