/*
 * Faults the plugin raises on its own behalf, buildable from a LocalizedMessage, from a bundle
 * message with parameters, or from plain text.
 */
package com.tibco.bw.palette.sharepoint.runtime.exceptions;

import com.tibco.bw.runtime.ActivityContext;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;

/**
 * A fault raised by the plugin itself: invalid input or an unexpected error.
 */
public class SharePointPluginException extends SharePointPluginAbstractException {

	private static final long serialVersionUID = 1L;

	public SharePointPluginException(ActivityContext<?> context, LocalizedMessage message, Throwable cause) {
		super(context, message, cause);
	}

	public SharePointPluginException(ActivityContext<?> context, Throwable cause, BundleMessage message, Object... params) {
		super(context, cause, message, params);
	}

	/**
	 * Puts the text into ERROR_UNKNOWN's {0} with no cause: "disk full" becomes "Unknown error:
	 * disk full".
	 */
	public SharePointPluginException(ActivityContext<?> context, String message) {
		super(context, null, SharedMessageBundle.ERROR_UNKNOWN, message);
	}
}
