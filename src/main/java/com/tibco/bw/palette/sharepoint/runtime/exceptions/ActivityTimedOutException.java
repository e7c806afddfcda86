package com.tibco.bw.palette.sharepoint.runtime.exceptions;

import com.tibco.bw.runtime.ActivityContext;
import com.tibco.neo.localized.BundleMessage;

/**
 * The SharePoint server did not answer within the configured time-out.
 */
public class ActivityTimedOutException extends SharePointPluginAbstractException {

	private static final long serialVersionUID = 1L;

	public ActivityTimedOutException(ActivityContext<?> context, Throwable cause, BundleMessage message, Object... params) {
		super(context, cause, message, params);
	}
}
