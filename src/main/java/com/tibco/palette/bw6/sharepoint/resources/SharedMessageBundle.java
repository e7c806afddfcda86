/*
 * Declares each plugin message as a public constant BundleMessage built from a pattern whose {n}
 * placeholders take the caller's parameters in order. The DEBUG_, ERROR_ and INFO_ prefixes only
 * name the intended use: the level comes from the logger method a caller picks, and SPLogger's
 * stderr output adds its own DEBUG, INFO or ERROR prefix. The constants are kept in alphabetical
 * order by name.
 */
package com.tibco.palette.bw6.sharepoint.resources;

import com.tibco.neo.localized.BundleMessage;

/**
 * The messages of the SharePoint plugin, in MessageFormat patterns.
 */
public class SharedMessageBundle {

	/**
	 * Both take the activity name, then the input or output text: ("Select", "<a/>") gives "Input
	 * of activity Select: <a/>".
	 */
	public static final BundleMessage DEBUG_ACTIVITY_INPUT = new BundleMessage("Input of activity {0}: {1}");
	public static final BundleMessage DEBUG_ACTIVITY_OUTPUT = new BundleMessage("Output of activity {0}: {1}");
	/**
	 * Passes any text through unchanged, for messages the caller builds itself.
	 */
	public static final BundleMessage DEBUG_COMMON_INFO = new BundleMessage("{0}");
	public static final BundleMessage DEBUG_DOCUMENT_UPLOAD_ERROR_MSG = new BundleMessage("Document upload error message: {0}");
	public static final BundleMessage DEBUG_DOCUMENT_UPLOAD_RESULT = new BundleMessage("Document upload result: {0}");
	/**
	 * Has no placeholder, so any parameters given are ignored.
	 */
	public static final BundleMessage DEBUG_DOCUMENT_UPLOAD_SUCCESS_MSG = new BundleMessage("Document uploaded");
	public static final BundleMessage DEBUG_DOCUMENT_URL = new BundleMessage("Document URL: {0}");
	public static final BundleMessage DEBUG_DYNAMIC_WEB_URL = new BundleMessage("Web URL: {0}");
	public static final BundleMessage DEBUG_EVENTSOURCE_RECEIVED_DATA = new BundleMessage("Event source {0} received: {1}");
	public static final BundleMessage DEBUG_JMS_MESSAGE_SELECTOR = new BundleMessage("JMS message selector: {0}");
	public static final BundleMessage ERROR_ACTIVITY_FAULT_OUTPUT = new BundleMessage("Activity fault: {0}");
	/**
	 * The ERROR_CANNOT_FIND_..._CONFIG messages take the activity name and report one missing
	 * setting of that activity.
	 */
	public static final BundleMessage ERROR_CANNOT_FIND_CAML_SOURCE_CONFIG = new BundleMessage("No CAML source is configured for activity {0}");
	public static final BundleMessage ERROR_CANNOT_FIND_CONNECTION = new BundleMessage("No JMS connection could be found");
	/**
	 * Has no placeholder; Topic and Queue match the two factory names that
	 * SharePointConnectionResource.createJmsConnection chooses between.
	 */
	public static final BundleMessage ERROR_CANNOT_FIND_CONNECTION_FACTORY_TYPE = new BundleMessage("The connection factory type is empty; choose Topic or Queue");
	public static final BundleMessage ERROR_CANNOT_FIND_CONTENT_TYPE_NAME_CONFIG = new BundleMessage("No content type is configured for activity {0}");
	/**
	 * Covers a durable subscription set without its name; NotificationListener keeps that name in
	 * durableName.
	 */
	public static final BundleMessage ERROR_CANNOT_FIND_DURABLE_TOPIC_SUBSCRIPTION_NAME = new BundleMessage("A durable subscription needs a durable subscription name");
	public static final BundleMessage ERROR_CANNOT_FIND_LIST_NAME_CONFIG = new BundleMessage("No list name is configured for activity {0}");
	public static final BundleMessage ERROR_CANNOT_FIND_SHARED_CONFIG = new BundleMessage("No SharePoint connection is configured for activity {0}");
	public static final BundleMessage ERROR_CANNOT_FIND_WEB_NAME_CONFIG = new BundleMessage("No web name is configured for activity {0}");
	public static final BundleMessage ERROR_CANNOT_JMS_MESSAGE = new BundleMessage("The JMS message could not be read");
	public static final BundleMessage ERROR_CREATE_FORM = new BundleMessage("The form could not be created: {0}");
	public static final BundleMessage ERROR_DESERIALIZE_ACTIVITY_OUTPUT = new BundleMessage("The output of activity {0} could not be read");
	/**
	 * Takes two parameters, the document and a second value shown in brackets;
	 * INFO_TRACE_DOC_CHECKIN has the same shape and INFO_TRACE_DOC_CHECKIN2 the one-value form.
	 */
	public static final BundleMessage ERROR_DOC_CHECKIN_FAIL_HAS_EXCEPTION = new BundleMessage("Check-in of document {0} ({1}) failed");
	public static final BundleMessage ERROR_FAIL = new BundleMessage("Failed: {0}");
	public static final BundleMessage ERROR_INPUT = new BundleMessage("Input error: {0}");
	public static final BundleMessage ERROR_INPUT_VALIDATION_ERROR = new BundleMessage("Validation error: {0}");
	/**
	 * {0,number,#} prints the number with no grouping separator or fraction, so 30000 gives
	 * "within 30000 ms" rather than "30,000"; the text labels the value as milliseconds.
	 */
	public static final BundleMessage ERROR_INVOKE_SERVER_TIMEOUT = new BundleMessage("The SharePoint server did not answer within {0,number,#} ms");
	public static final BundleMessage ERROR_JMS_EXCEPTION = new BundleMessage("JMS error: {0}");
	public static final BundleMessage ERROR_JMS_STOP_LISTENER = new BundleMessage("The JMS listener could not be stopped: {0}");
	public static final BundleMessage ERROR_READING_TEMPLATE = new BundleMessage("The template could not be read: {0}");
	public static final BundleMessage ERROR_REMOTE = new BundleMessage("SharePoint server error: {0}");
	/**
	 * Takes the activity name; AbstractSharedConnectionActivity keeps the time-out as an int that
	 * stays 0 until set.
	 */
	public static final BundleMessage ERROR_TIMEOUT_CANNOT_BE_ZERO = new BundleMessage("The time-out of activity {0} must not be zero");
	/**
	 * SharePointPluginException's plain-text constructor fills {0} with its text.
	 */
	public static final BundleMessage ERROR_UNKNOWN = new BundleMessage("Unknown error: {0}");
	public static final BundleMessage ERROR_UNSUPPORTED_ENCODING = new BundleMessage("Unsupported encoding: {0}");
	/**
	 * The run begin and end patterns and the start and stop patterns take the activity or
	 * event-source name.
	 */
	public static final BundleMessage INFO_ACTIVITY_RUN_BEGIN = new BundleMessage("Activity {0} starts");
	public static final BundleMessage INFO_ACTIVITY_RUN_END = new BundleMessage("Activity {0} ends");
	public static final BundleMessage INFO_EVENTSOURCE_OPERATION_NAME = new BundleMessage("Notification for operation {0}");
	public static final BundleMessage INFO_EVENTSOURCE_RUN_BEGIN = new BundleMessage("Event source {0} handles a message");
	public static final BundleMessage INFO_EVENTSOURCE_RUN_END = new BundleMessage("Event source {0} started a new event");
	public static final BundleMessage INFO_INIT_ACTIVITY = new BundleMessage("Initializing {0}");
	public static final BundleMessage INFO_START_EVENTSOURCE = new BundleMessage("Starting event source {0}");
	public static final BundleMessage INFO_START_JMS_SESSION = new BundleMessage("JMS session started");
	public static final BundleMessage INFO_STOP_EVENTSOURCE = new BundleMessage("Stopping event source {0}");
	public static final BundleMessage INFO_STOP_JMS_SESSION = new BundleMessage("JMS session stopped");
	public static final BundleMessage INFO_TRACE_DOC_CHECKIN = new BundleMessage("Checking in document {0} ({1})");
	public static final BundleMessage INFO_TRACE_DOC_CHECKIN2 = new BundleMessage("Checking in document {0}");
	public static final BundleMessage INFO_TRACE_DOC_CHECKIN_CAN_NOT_GETDOC = new BundleMessage("The uploaded document {0} could not be found");
	public static final BundleMessage INFO_TRACE_DOC_CHECKIN_FAIL = new BundleMessage("Check-in failed");
	public static final BundleMessage INFO_TRACE_DOC_CHECKIN_SUCCESS = new BundleMessage("Check-in done");
	/**
	 * Like the rest, these patterns contain no apostrophe; in a MessageFormat pattern a single
	 * quote starts quoted text, so a new pattern must write one twice.
	 */
	public static final BundleMessage INFO_TRACE_DOC_CHECKOUT = new BundleMessage("Checking out document {0}");
	public static final BundleMessage INFO_TRACE_DOC_CHECKOUT_FAIL = new BundleMessage("Check-out failed");
	public static final BundleMessage INFO_TRACE_DOC_CHECKOUT_SUCCESS = new BundleMessage("Check-out done");
}
