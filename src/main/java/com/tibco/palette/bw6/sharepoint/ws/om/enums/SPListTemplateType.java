package com.tibco.palette.bw6.sharepoint.ws.om.enums;

/**
 * The server template of a list, with its number.
 */
public enum SPListTemplateType {
	InvalidType(-1), WebPageLibrary(119);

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
