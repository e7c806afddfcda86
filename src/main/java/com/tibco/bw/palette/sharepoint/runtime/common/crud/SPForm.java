package com.tibco.bw.palette.sharepoint.runtime.common.crud;

/**
 * Reusable forms are cached and shared by SPFormFactory across calls.
 */
public interface SPForm {
	/**
	 * Whether the form could be cache and reused
	 * When form instance save some member variables during one action,
	 * it shouldn't be reused
	 * @return
	 */
	public boolean isReusable();
}
