/*
 * Gives the plugin's activity faults a common base over the engine's ActivityFault, with two ways
 * to build the message: a ready LocalizedMessage, or a bundle message with its parameters.
 */
package com.tibco.bw.palette.sharepoint.runtime.exceptions;

import com.tibco.bw.runtime.ActivityContext;
import com.tibco.bw.runtime.ActivityFault;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;

/**
 * Base of the faults that the SharePoint activities throw to the process.
 */
public abstract class SharePointPluginAbstractException extends ActivityFault {

	private static final long serialVersionUID = 1L;

	public SharePointPluginAbstractException(ActivityContext<?> context, LocalizedMessage message, Throwable cause) {
		super(context, message, cause);
	}

	/**
	 * The cause comes before the message here because varargs parameters must be last.
	 */
	public SharePointPluginAbstractException(ActivityContext<?> context, Throwable cause, BundleMessage message, Object... params) {
		super(context, new LocalizedMessage(message, params), cause);
	}
}
