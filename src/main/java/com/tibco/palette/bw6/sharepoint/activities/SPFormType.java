package com.tibco.palette.bw6.sharepoint.activities;

/**
 * The form a field value is read for.
 */
public enum SPFormType {
	NewForm, UpdateForm, QueryForm
}
