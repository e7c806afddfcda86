package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.palette.bw6.sharepoint.activities.SPFieldTypeMapper;
import com.tibco.palette.bw6.sharepoint.activities.SPFormType;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPFieldType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import org.genxdm.Model;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

/**
 * Converts SharePoint field values between runtime XML nodes and the strings sent to or read from
 * the server.
 */
public class SPFieldTypeMapperRT extends SPFieldTypeMapper{

	/**
	 * A node marked xsi:nil="true", in any letter case, stands for no value.
	 */
	private static <N> boolean isNilNode(Model<N> model, final N xNode) {
		String nil = model.getAttributeStringValue(xNode,
				"http://www.w3.org/2001/XMLSchema-instance", "nil");
		return "true".equalsIgnoreCase(nil);
	}

	@SuppressWarnings("unchecked")
	public static <N> String getInputFieldValue(Model<N> model, N xNode,
			SPField field, SPFormType spFormType) {
		// A nil input yields null rather than an empty string, so an unset field stays distinct
		// from an empty one.
		if (isNilNode(model, xNode)) {
			return null;
		}
		String value = null;
		SPFieldType type = field.getType();
		// URL field: join URL and description
		if (type.equals(SPFieldType.URL)
				&& (spFormType == SPFormType.NewForm || spFormType == SPFormType.UpdateForm)) {
			// Only New and Update forms join the two parts; a missing URL or Description child
			// counts as an empty string.
			N url = model.getFirstChildElementByName(xNode, null, "URL");
			N desc = model.getFirstChildElementByName(xNode, null,
					"Description");
			String urlValue = "";
			String description = "";
			if (url != null) {
				urlValue = model.getStringValue(url);
			}
			if (desc != null) {
				description = model.getStringValue(desc);
			}
			value = SPStringUtils.join(new String[] { urlValue, description },
					URLSpliter);
		}
		// boolean-like fields are sent as "1" or "0"
		else if (type.equals(SPFieldType.Boolean)
				|| type.equals(SPFieldType.AllDayEvent)
				|| type.equals(SPFieldType.Recurrence)
				|| type.equals(SPFieldType.CrossProjectLink)) {
			value = model.getStringValue(xNode);
			// "true" in any case and "1" become "1"; "yes" or an empty value become "0".
			boolean bv = Boolean.valueOf(value) || "1".equals(value);
			value = bv ? "1" : "0";
		} else {
			value = model.getStringValue(xNode);
		}
		return value;
	}

	/**
	 * create output node for a field value
	 * 
	 * @param mutableModel
	 * @param nodeFactory
	 * @param field
	 * @param value
	 * @param allowEmpty
	 * @return
	 */
	public static <N> N createOutputNode(MutableModel<N> mutableModel,
			NodeFactory<N> nodeFactory, SPField field, String value,
			boolean allowEmpty) {
		SPFieldType type = field.getType();
		String fieldDisplayName = field.getBWDisplayName();
		// Null and empty values both take the empty-node path before any type-specific handling.
		if (value == null || value.length() == 0) {
			return generateEmptyNode(nodeFactory, mutableModel, field, value,
					allowEmpty);
		}
		// URL field
		if (type == SPFieldType.URL) {
			return createURLOutputNode(mutableModel, nodeFactory,
					fieldDisplayName, value);
		}
		else if (type == SPFieldType.DateTime) {
			return createDateTimeOutputNode(nodeFactory, mutableModel,
					fieldDisplayName, value);
		}

		// Every other type is written as a single text child holding the value unchanged.
		N fieldNode = nodeFactory.createElement("",
				fieldDisplayName, "");
		N valueNode = nodeFactory.createText(value);
		mutableModel.appendChild(fieldNode, valueNode);
		return fieldNode;
	}

	@SuppressWarnings("unchecked")
	private static <N> N generateEmptyNode(NodeFactory<N> nodeFactory,
			MutableModel<N> mutableModel, SPField field, String value,
			boolean allowEmpty) {
		String fieldDisplayName = field.getBWDisplayName();
		N fieldNode = nodeFactory.createElement("",
				fieldDisplayName, "");
		value = getFieldDefaultValue(field);
		// the default value is not used; empty fields are written as nil
		value = null;
		// With value null, the element is marked xsi:nil only when allowEmpty is true; otherwise
		// it is returned with no content.
		if ("".equals(value)) {
			mutableModel.appendChild(fieldNode, nodeFactory.createText(""));
			return fieldNode;
		} else if (value == null && allowEmpty) {
			// The xsi prefix is declared on the element itself so the nil attribute resolves
			// wherever the node is placed.
			mutableModel.insertNamespace(fieldNode, "xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			N nilAttr = nodeFactory.createAttribute(
					"http://www.w3.org/2001/XMLSchema-instance", "nil", "xsi",
					"true");
			mutableModel.insertAttribute(fieldNode, nilAttr);
			return fieldNode;
		}
		return fieldNode;
	}

	/**
	 * create node for URL
	 * 
	 * @param mutableModel
	 * @param nodeFactory
	 * @param fieldDisplayName
	 * @param value
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static <N> N createURLOutputNode(MutableModel<N> mutableModel,
			NodeFactory<N> nodeFactory, String fieldDisplayName, String value) {
		N fieldNode = nodeFactory.createElement("",
				fieldDisplayName, "");
		// URL comes before Description, and both children are always present, even when the
		// description is empty.
		String[] urlAnddesc = getURLAndDescription(value);
		N childNode = nodeFactory.createElement("", "URL", "");
		N valueNode = nodeFactory.createText(urlAnddesc[0]);
		mutableModel.appendChild(fieldNode, childNode);
		mutableModel.appendChild(childNode, valueNode);

		childNode = nodeFactory.createElement("",
				"Description", "");
		valueNode = nodeFactory.createText(urlAnddesc[1]);
		mutableModel.appendChild(fieldNode, childNode);
		mutableModel.appendChild(childNode, valueNode);

		return fieldNode;
	}

	/**
	 * create node for datetime
	 * 
	 * @param nodeFactory
	 * @param mutableModel
	 * @param fieldDisplayName
	 * @param value
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static <N> N createDateTimeOutputNode(NodeFactory<N> nodeFactory,
			MutableModel<N> mutableModel, String fieldDisplayName, String value) {
		// The value is parsed and re-formatted, so the output always has the form
		// DateToISO8601String produces.
		String strValue = SPStringUtils
				.DateToISO8601String(SPStringUtils.ISO8601StringToDateEx(value));
		N fieldNode = nodeFactory.createElement("",
				fieldDisplayName, "");
		N valueNode = nodeFactory.createText(strValue);
		mutableModel.appendChild(fieldNode, valueNode);
		return fieldNode;
	}

	/**
	 * get default value of field
	 * 
	 * @param field
	 * @return
	 */
	private static String getFieldDefaultValue(SPField field) {
		// Text, Note, URL and Choice default to an empty string; every other type has no default.
		SPFieldType type = field.getType();
		// text field default value
		if (type == SPFieldType.Text || type == SPFieldType.Note
				|| type == SPFieldType.URL || type == SPFieldType.Choice) {
			return "";
		}

		// other field
		return null;
	}

	/**
	 * get URL and description
	 * 
	 * @param urlValue
	 * @return
	 */
	private static String[] getURLAndDescription(String urlValue) {
		String[] url_Desc = new String[] { "", "" };
		if (urlValue != null && urlValue.length() > 0) {
			// The first separator ends the URL: "u, d" gives {"u", "d"}, "u, d, e" gives {"u",
			// "d, e"} and "u, " gives URL "u" and an empty description.
			String[] values = urlValue.split(URLSpliter, 2);
			url_Desc[0] = values[0];
			if (values.length == 2) {
				url_Desc[1] = values[1];
			}
		}
		return url_Desc;
	}

}
