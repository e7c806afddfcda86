package com.tibco.bw.palette.sharepoint.runtime.exceptions;

import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;

/**
 * A configuration or start-up error of an activity or event source.
 */
public class SharePointActivityLifeCycleFault extends ActivityLifecycleFault {

	private static final long serialVersionUID = 1L;

	public SharePointActivityLifeCycleFault(BundleMessage message, Object... params) {
		super(new LocalizedMessage(message, params));
	}
}
