package com.tibco.palette.bw6.sharepoint.ws.client;

import com.tibco.palette.bw6.sharepoint.ws.CusListManagementWS;
import com.tibco.palette.bw6.sharepoint.ws.SPCopyWS;
import com.tibco.palette.bw6.sharepoint.ws.SPListsWS;

/**
 * Gives the web-service clients of a connection. With designTime true they use the design-time
 * credentials, else the run-time ones.
 */
public class WsFactory {

	private static final WsFactory instance = new WsFactory();

	public static WsFactory getInstance() {
		return instance;
	}

	public SPListsWS getSPListsService(SPConnection connection, boolean designTime) {
		return new SPListsWS(connection, designTime);
	}

	public SPCopyWS getSPCopyWSService(SPConnection connection, boolean designTime) {
		return new SPCopyWS(connection, designTime);
	}

	public CusListManagementWS getListManagementService(SPConnection connection, boolean designTime) {
		return new CusListManagementWS(connection, designTime);
	}
}
