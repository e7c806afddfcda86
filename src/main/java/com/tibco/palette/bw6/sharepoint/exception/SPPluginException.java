/*
 * Unchecked error that formats its message once, at construction, and also keeps the bundle
 * message and parameters so callers can read them back.
 */
package com.tibco.palette.bw6.sharepoint.exception;

import com.tibco.neo.localized.BundleMessage;

/**
 * An unchecked plugin error carrying its bundle message and parameters.
 */
public class SPPluginException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final BundleMessage bundleMessage;

	private final Object[] parameters;

	public SPPluginException(BundleMessage bundleMessage, Object[] parameters) {
		// A null bundle message throws NullPointerException here.
		super(bundleMessage.format(parameters));
		this.bundleMessage = bundleMessage;
		this.parameters = parameters;
	}

	public BundleMessage getBundleMessage() {
		return bundleMessage;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
