/*
 * Checks the CRUD form rules directly, with no server: SPList, SPContentType and SPField objects
 * are built from OMElement trees parsed from literal XML. It covers which form the factory picks,
 * the FieldValueValidator rules, and how the add and update forms turn input XML into maps from
 * internal field name to string value. Input is parsed as DOM through EngineRunner.XML, the same
 * way the activities receive it.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.bw.runtime.EngineRunner;
import com.tibco.palette.bw6.sharepoint.exception.SPDataValidationException;
import com.tibco.palette.bw6.sharepoint.exception.SPPluginException;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class FormRulesTest {

	static OMElement om(String xml) {
		return OMXMLBuilderFactory.createOMBuilder(new StringReader(xml)).getDocumentElement();
	}

	static Node dom(String xml) throws Exception {
		return EngineRunner.XML.getFirstChildElement(EngineRunner.XML.newDocumentHandler().parse(new InputSource(new StringReader(xml)), null));
	}

	static SPList list(int template) {
		// Only ServerTemplate changes between calls; the other list attributes are fixed.
		return new SPList(om("<List ID='{1}' Title='L' ServerTemplate='" + template + "' BaseType='0' RootFolder='/L'><Fields/></List>"));
	}

	static SPContentType ctype(String id, String fields) {
		return new SPContentType(om("<ContentType ID='" + id + "' Name='C'><Fields>" + fields + "</Fields></ContentType>"));
	}

	@Test
	void formFactoryChoosesByTemplateAndContentTypeId() {
		SPFormFactory factory = SPFormFactory.getInstance();
		// The tests expect these values of the list template and the content type ID to choose the
		// folder update form.
		assertInstanceOf(SPUpdateFolder.class, factory.getUpdateItemForm(list(108), ctype("0x012002AB", "")));
		// An add form the factory cannot match gives null, not an exception.
		assertNull(factory.getAddNewItemForm(list(100), ctype("0x02", "")));
	}

	static SPField field(String attributes) {
		return new SPField(om("<Field Name='F' DisplayName='F' " + attributes + "/>"));
	}

	static String failure(SPField field, String value) {
		// Returns the message of the validation exception; assertThrows fails the test if the
		// value passes.
		return assertThrows(SPDataValidationException.class, () -> new FieldValueValidator().checkFieldValue(field, value))
				.getMessage();
	}

	@Test
	void validatorAppliesRequiredUrlRangeAndChoiceRules() {
		FieldValueValidator validator = new FieldValueValidator();
		// An empty value in an optional Text field passes.
		validator.checkFieldValue(field("Type='Text'"), "");
		// URL values take the form "url, description", and a scheme other than http or https is
		// rejected.
		assertTrue(failure(field("Type='URL'"), "ftp://x, d").contains("should start with"));
		// In a required URL field, a bare scheme with no host is not a valid URL.
		assertTrue(failure(field("Type='URL' Required='TRUE'"), "http://").contains("valid URL"));
		validator.checkFieldValue(field("Type='URL'"), "https://x, d");
		assertTrue(failure(field("Type='Number' Min='1' Max='5'"), "abc").contains("should be a number"));
		// 5.5 lies outside Min 1 and Max 5, and the message shows the limits as doubles. 5 itself
		// passes.
		assertTrue(failure(field("Type='Number' Min='1' Max='5'"), "5.5").contains("great than 1.0 and less than 5.0"));
		validator.checkFieldValue(field("Type='Number' Min='1' Max='5'"), "5");
		String choice = "Type='Choice'><CHOICES><CHOICE>A</CHOICE><CHOICE>B</CHOICE></CHOICES></Field";
		SPField choiceField = new SPField(om("<Field Name='F' DisplayName='F' " + choice + ">"));
		// Choices are compared case by case, so "a" does not match choice A.
		assertTrue(failure(choiceField, "a").endsWith("it should in [A,B"));
		validator.checkFieldValue(choiceField, "B");
		// With FillInChoice TRUE, a value outside the choices is accepted.
		validator.checkFieldValue(new SPField(om("<Field Name='F' DisplayName='F' FillInChoice='TRUE' " + choice + ">")), "other");
	}

	/**
	 * Title is required with MaxLength 5. Done is shown as "Is Done", so its XML name is Is_Done.
	 * FileLeafRef is shown as Name.
	 */
	static final String FIELDS = "<Field Name='Title' DisplayName='Title' Type='Text' Required='TRUE' MaxLength='5'/>"
			+ "<Field Name='Done' DisplayName='Is Done' Type='Boolean'/>"
			+ "<Field Name='Link' DisplayName='Link' Type='URL'/>"
			+ "<Field Name='FileLeafRef' DisplayName='Name' Type='File'/>";

	@Test
	void addFormMapsFieldsByDisplayNameWithTruncationNilAndBooleans() throws Exception {
		Node items = dom("<Items xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><FieldValues><Title>Longer title</Title>"
				+ "<Is_Done>true</Is_Done><Link><URL>http://a</URL><Description>d</Description></Link></FieldValues>"
				+ "<FieldValues><Title>T</Title><Is_Done>yes</Is_Done><Link xsi:nil='true'/></FieldValues></Items>");
		// Returns one map for each FieldValues element, keyed by the internal field name.
		List<Map<String, String>> maps = new SPAddGenericListItem<Node>().getInputFieldValues(EngineRunner.XML, items, ctype("0x01", FIELDS));
		assertEquals(Map.of("Title", "Longe", "Done", "1", "Link", "http://a, d"), maps.get(0));
		// "yes" becomes "0", and the nil optional Link does not appear in the map at all.
		assertEquals(Map.of("Title", "T", "Done", "0"), maps.get(1));
		// a nil required field is checked as empty; a nil optional one is left out
		Node nilRequired = dom("<Items><FieldValues><Title xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:nil='true'/></FieldValues></Items>");
		assertThrows(SPDataValidationException.class, () -> new SPAddGenericListItem<Node>().getInputFieldValues(EngineRunner.XML, nilRequired, ctype("0x01", FIELDS)));
		Node unknown = dom("<Items><FieldValues><Nope>x</Nope></FieldValues></Items>");
		// An element that matches no field's XML name is a plugin error, not a validation error.
		assertTrue(assertThrows(SPPluginException.class, () -> new SPAddGenericListItem<Node>().getInputFieldValues(EngineRunner.XML, unknown, ctype("0x01", FIELDS)))
				.getMessage().contains("fieldName is invalid:Nope"));
	}

	@Test
	void updateFormsKeyItemsByIdAndRenameThroughBaseName() throws Exception {
		Node items = dom("<Items><FieldValues><ID>7</ID><Title></Title><Name>new</Name></FieldValues>"
				+ "<FieldValues><Title>no id</Title></FieldValues></Items>");
		// Items are keyed by their integer ID. Name maps to FileLeafRef in the generic form.
		Map<Integer, Map<String, String>> generic = new SPUpdateGenericListItem().getInputFieldValues(EngineRunner.XML, items, ctype("0x01", FIELDS));
		// the empty required Title is left out of the update; the item without ID is dropped
		assertEquals(Map.of(7, Map.of("ID", "7", "FileLeafRef", "new")), generic);
		// With this content type ID, the document form sends Name as BaseName in place of
		// FileLeafRef.
		Map<Integer, Map<String, String>> document = new SPUpdateDocumentListItem().getInputFieldValues(EngineRunner.XML, items, ctype("0x0101", FIELDS));
		assertEquals(Map.of("ID", "7", "BaseName", "new"), document.get(7));
		assertFalse(document.get(7).containsKey("FileLeafRef"));
	}
}
