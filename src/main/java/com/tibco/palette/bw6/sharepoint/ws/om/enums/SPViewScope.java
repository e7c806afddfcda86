package com.tibco.palette.bw6.sharepoint.ws.om.enums;

/**
 * Which items of a list's folders a query sees.
 */
public enum SPViewScope {
	RecursiveAll
}
