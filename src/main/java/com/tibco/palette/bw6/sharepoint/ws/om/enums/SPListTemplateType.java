package com.tibco.palette.bw6.sharepoint.ws.om.enums;

/**
 * The server template of a list, with its number.
 */
public enum SPListTemplateType {
	InvalidType(-1), GenericList(100), DocumentLibrary(101), Survey(102), Links(103), Announcements(104),
	Contacts(105), Events(106), Tasks(107), DiscussionBoard(108), PictureLibrary(109), WebPageLibrary(119),
	IssueTracking(1100);

	private final int id;

	private SPListTemplateType(int id) {
		this.id = id;
	}

	/**
	 * A number that no constant holds gives InvalidType.
	 */
	public static SPListTemplateType fromId(int id) {
		for (SPListTemplateType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return InvalidType;
	}
}
