package com.tibco.palette.bw6.sharepoint.constants;

/**
 * Configuration values and message schema names shared by the activities and the notification
 * listener.
 */
public interface Constants {

	// CAML source of the select and query activities
	String CAML_SIMPLE = "Simple";
	String CAML_INPUT = "Input";
	String CAML_SIMPLE_UI = "Simple Query";
	String CAML_INPUT_UI = "CAML Input";

	// query scope of the query activity; QUERY_SCOPE_UI holds the SiteCollection label, then the
	// Recursive one
	String QUERY_SCOPE_ALL_WEB = "AllWebs";
	String QUERY_SCOPE_SUB_WEB = "SubWeb";
	String[] QUERY_SCOPE_UI = { "All webs in the site collection", "The web and its sub-webs" };

	// notification listener
	String SP_NOTIFICATION_TYPE_EVENT_HANDLER = "EventHandler";
	String SP_NOTIFICATION_TYPE_REFRESH_DATA = "RefreshData";
	String SP_PUB_CONFIG_PUBLISH_SELECT_ALL = "All";
	String SP_PUB_CONFIG_PUBLISH_ADDED = "ItemAdded";
	String SP_PUB_CONFIG_PUBLISH_UPDATED = "ItemUpdated";
	String SP_PUB_CONFIG_PUBLISH_DELETING = "ItemDeleting";
	String SP_PUB_CONFIG_PUBLISH_DELETED = "ItemDeleted";

	/** Context values of an event-handler notification. */
	String[] SP_EVENT_HANDLER_SCHEMA_COMMON_CHILD_NODE_NAMES = { "EventType", "SiteUrl", "WebUrl", "ListId", "ListTitle",
			"ListItemId", "UserLoginName" };

	/** The item's URL and its field values, sent for events other than deletions. */
	String[] SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED = { "ListItemUrl", "ListItemData" };

	/** Values of a refresh-data command, in the order they follow its header. */
	String[] SP_RPCC_OUTPUT_SCHEMA_CHILD_NODE_NAMES = { "SiteUrl", "WebUrl", "ListId", "ListTitle" };
}
