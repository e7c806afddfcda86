package com.tibco.palette.bw6.sharepoint.ws.om.enums;

/**
 * The base type of a list, in the order of its number (0 to 5).
 */
public enum SPBaseType {
	GenericList, DocumentLibrary, Unused, DiscussionBoard, Survey, Issue;

	public static SPBaseType fromId(int id) {
		return id >= 0 && id < values().length ? values()[id] : GenericList;
	}
}
