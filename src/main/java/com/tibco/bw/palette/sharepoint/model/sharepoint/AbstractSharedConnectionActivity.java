package com.tibco.bw.palette.sharepoint.model.sharepoint;

/**
 * The configuration every activity has: the shared SharePoint connection's name and the time-out
 * in seconds.
 */
public abstract class AbstractSharedConnectionActivity {

	private String sharedConnection;
	private int timeout;

	public String getSharedConnection() {
		return sharedConnection;
	}

	public void setSharedConnection(String sharedConnection) {
		this.sharedConnection = sharedConnection;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
