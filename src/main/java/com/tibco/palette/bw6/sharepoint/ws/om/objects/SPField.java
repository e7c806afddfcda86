/*
 * Reads one Field element's attributes once in the constructor: its names, type, flags, length and
 * range limits, and its choice texts. The getters derive from these values. Form visibility
 * combines the hidden, read-only and show flags. The length and range getters turn missing
 * attributes into open limits.
 */
package com.tibco.palette.bw6.sharepoint.ws.om.objects;

import com.tibco.palette.bw6.sharepoint.ws.SPWebService;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPFieldType;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMElement;

/**
 * A field of a list or content type, read from its Field element.
 */
public class SPField {

	private final String name;
	private final String bwDisplayName;
	private final SPFieldType type;
	private final boolean required;
	private final boolean readOnly;
	private final boolean hidden;
	private final boolean showInNewForm;
	private final boolean showInEditForm;
	private final boolean fillInChoice;
	private final String maxLength;
	private final String min;
	private final String max;
	private final List<String> choices = new ArrayList<String>();

	public SPField(OMElement field) {
		this.name = field.getAttributeValue(SPWebService.qname("Name"));
		String display = field.getAttributeValue(SPWebService.qname("DisplayName"));
		// When DisplayName is absent, the internal name is used in its place, and both go to
		// handleAsciiString.
		this.bwDisplayName = SPStringUtils.handleAsciiString(name, display == null ? name : display);
		this.type = SPFieldType.fromName(field.getAttributeValue(SPWebService.qname("Type")));
		this.required = isTrue(field, "Required");
		this.readOnly = isTrue(field, "ReadOnly");
		this.hidden = isTrue(field, "Hidden");
		// The show flags default to true, and only an explicit FALSE in any case clears them. The
		// isTrue flags do the opposite and default to false.
		this.showInNewForm = !"FALSE".equalsIgnoreCase(field.getAttributeValue(SPWebService.qname("ShowInNewForm")));
		this.showInEditForm = !"FALSE".equalsIgnoreCase(field.getAttributeValue(SPWebService.qname("ShowInEditForm")));
		this.fillInChoice = isTrue(field, "FillInChoice");
		this.maxLength = field.getAttributeValue(SPWebService.qname("MaxLength"));
		this.min = field.getAttributeValue(SPWebService.qname("Min"));
		this.max = field.getAttributeValue(SPWebService.qname("Max"));
		// With no CHOICES element, the list stays empty.
		OMElement choiceList = SPWebService.child(field, "CHOICES");
		if (choiceList != null) {
			for (OMElement choice : SPWebService.children(choiceList, "CHOICE")) {
				choices.add(choice.getText());
			}
		}
	}

	/**
	 * Only TRUE in any case counts; an absent attribute or any other text gives false.
	 */
	private static boolean isTrue(OMElement field, String attribute) {
		return "TRUE".equalsIgnoreCase(field.getAttributeValue(SPWebService.qname(attribute)));
	}

	/** The internal name. */
	public String getName() {
		return name;
	}

	/** The name of the field's element in activity input and output. */
	public String getBWDisplayName() {
		return bwDisplayName;
	}

	public SPFieldType getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean canShowInNewForm() {
		return !hidden && !readOnly && showInNewForm;
	}

	public boolean canShowInEditForm() {
		return !hidden && !readOnly && showInEditForm;
	}

	public boolean isFillInChoice() {
		return fillInChoice;
	}

	/**
	 * The list itself is returned, not a copy, so a caller's changes alter this field.
	 */
	public List<String> getChoices() {
		return choices;
	}

	/** MaxLength, or 255 for a Text field without one. */
	public int getMaxTextLength() {
		if (maxLength != null) {
			// A non-numeric MaxLength throws NumberFormatException.
			return Integer.parseInt(maxLength);
		}
		// A Text field without MaxLength gives 255, while a Note without one gives
		// Integer.MAX_VALUE, which means no limit.
		return type == SPFieldType.Text ? 255 : Integer.MAX_VALUE;
	}

	public double getMinRange() {
		// -Double.MAX_VALUE is the lowest finite double, unlike Double.MIN_VALUE, which is the
		// smallest positive value.
		return min == null ? -Double.MAX_VALUE : Double.parseDouble(min);
	}

	public double getMaxRange() {
		return max == null ? Double.MAX_VALUE : Double.parseDouble(max);
	}
}
