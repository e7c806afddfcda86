package com.tibco.palette.bw6.sharepoint.ws.om.enums;

/**
 * The type of a list field, by the name that SharePoint gives in a field's Type attribute.
 */
public enum SPFieldType {
	Invalid, Integer, Text, Note, DateTime, Counter, Choice, Lookup, Boolean, Number, Currency, URL, Computed,
	Threading, Guid, MultiChoice, GridChoice, Calculated, File, Attachments, User, Recurrence, CrossProjectLink,
	ModStat, Error, ContentTypeId, PageSeparator, ThreadIndex, WorkflowStatus, AllDayEvent, WorkflowEventType;

	/**
	 * An unknown type name gives Invalid.
	 */
	public static SPFieldType fromName(String name) {
		for (SPFieldType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return Invalid;
	}
}
