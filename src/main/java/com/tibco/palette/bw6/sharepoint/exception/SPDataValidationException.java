package com.tibco.palette.bw6.sharepoint.exception;

import com.tibco.neo.localized.BundleMessage;

/**
 * Input data that fails validation; the activity reports it as an output with Success=false.
 */
public class SPDataValidationException extends SPPluginException {

	private static final long serialVersionUID = 1L;

	public SPDataValidationException(BundleMessage bundleMessage, Object[] parameters) {
		super(bundleMessage, parameters);
	}
}
