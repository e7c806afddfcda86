/*
 * Declares an empty class with no fields or methods.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

public class SPCrudItemForm {}
