package com.tibco.palette.bw6.sharepoint.ws.utils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * String helpers of the SharePoint client.
 */
public class SPStringUtils {

	private static final String DISPLAY_VALUE_SEPARATOR = "---";

	private static final DateTimeFormatter ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public static boolean IsNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * A name of the form "display---value" stands for its value; any other name stands for itself.
	 */
	public static String getListNameValueFromDisplayName(String displayName) {
		if (displayName == null) {
			return null;
		}
		int index = displayName.indexOf(DISPLAY_VALUE_SEPARATOR);
		return index < 0 ? displayName : displayName.substring(index + DISPLAY_VALUE_SEPARATOR.length());
	}

	/**
	 * Removes the given characters from both ends.
	 */
	public static String Trim(String value, String trimChars) {
		return TrimStart(TrimEnd(value, trimChars), trimChars);
	}

	private static String TrimStart(String value, String trimChars) {
		if (value == null) {
			return null;
		}
		int start = 0;
		while (start < value.length() && trimChars.indexOf(value.charAt(start)) >= 0) {
			start++;
		}
		return value.substring(start);
	}

	public static String TrimEnd(String value, String trimChars) {
		if (value == null) {
			return null;
		}
		int end = value.length();
		while (end > 0 && trimChars.indexOf(value.charAt(end - 1)) >= 0) {
			end--;
		}
		return value.substring(0, end);
	}

	public static boolean isAbsoluteURL(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public static String join(String[] values, String separator) {
		return String.join(separator, values);
	}

	/**
	 * Formats a date as ISO 8601 in UTC; null gives an empty string.
	 */
	public static String DateToISO8601String(Date date) {
		if (date == null) {
			return "";
		}
		return ISO8601.format(date.toInstant().atOffset(ZoneOffset.UTC));
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" as SharePoint writes it, or ISO 8601 with or without an offset;
	 * a time without an offset is taken as UTC. Anything else gives null.
	 */
	public static Date ISO8601StringToDateEx(String value) {
		if (IsNullOrEmpty(value)) {
			return null;
		}
		String text = value.trim().replace(' ', 'T');
		try {
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			try {
				return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
			} catch (DateTimeParseException e2) {
				return null;
			}
		}
	}

	/**
	 * Makes a valid XML element name for a field: its display name when that is ASCII, else its
	 * internal name; characters that a name can't hold become '_'.
	 */
	public static String handleAsciiString(String name, String displayName) {
		String value = displayName;
		if (IsNullOrEmpty(value) || !value.chars().allMatch(c -> c < 128)) {
			value = name;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
		}
		if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}
}
