package com.tibco.palette.bw6.sharepoint.ws.om.enums;

/**
 * The kind of check-in, in the order of the number CheckInFile takes (0 to 2).
 */
public enum SPCheckinType {
	MinorCheckIn, MajorCheckIn, OverwriteCheckIn
}
