/*
 * Marks faults coming from the SharePoint server's side, so callers can tell them apart from
 * SharePointPluginException and from time-outs.
 */
package com.tibco.bw.palette.sharepoint.runtime.exceptions;

import com.tibco.bw.runtime.ActivityContext;
import com.tibco.neo.localized.BundleMessage;

/**
 * A fault that the SharePoint server reported.
 */
public class SharePointRemoteException extends SharePointPluginAbstractException {

	private static final long serialVersionUID = 1L;

	public SharePointRemoteException(ActivityContext<?> context, Throwable cause, BundleMessage message, Object... params) {
		super(context, cause, message, params);
	}
}
