/*
 * Unit tests of the web-service client helpers: how CAML builders turn into query text, how batch
 * results track errors, how display names become XML element names, and how SPStringUtils parses
 * and formats dates.
 */
package com.tibco.palette.bw6.sharepoint.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPListItem;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.CAML;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.Query;
import com.tibco.palette.bw6.sharepoint.ws.parameters.query.Where;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.io.StringReader;

import org.apache.axiom.om.OMXMLBuilderFactory;
import org.junit.jupiter.api.Test;

class ClientRulesTest {

	@Test
	void simpleQueryCamlJoinsConditionsPairwiseAndEscapesValues() {
		// Each added condition wraps what came before in a new And, giving ((Contains And Eq) And
		// Eq). The value a<b is escaped to a&lt;b.
		Where where = CAML.where().and(CAML.contains("Title", "Text", "a<b")).and(CAML.eq("Budget", "Number", "5"))
				.and(CAML.eq("Active", "Boolean", "1"));
		Query query = new Query();
		query.setWhere(where);
		assertEquals("<Query><Where><And><And><Contains><FieldRef Name='Title'/><Value Type='Text'>a&lt;b</Value></Contains>"
				+ "<Eq><FieldRef Name='Budget'/><Value Type='Number'>5</Value></Eq></And>"
				+ "<Eq><FieldRef Name='Active'/><Value Type='Boolean'>1</Value></Eq></And></Where></Query>", query.toString());
		// A Where with no conditions is left out, so the Query comes out empty.
		Query empty = new Query();
		empty.setWhere(CAML.where());
		assertEquals("<Query />", empty.toString());
		assertEquals("<Where />", CAML.where().toString());
	}

	static SPListItem row(String id) {
		// A row in the list service's form, with ows_ attributes and FileRef written as
		// "id;#path".
		return new SPListItem(OMXMLBuilderFactory.createOMBuilder(new StringReader("<z:row xmlns:z='#RowsetSchema' ows_ID='" + id
				+ "' ows_FileRef='" + id + ";#sites/d/a.txt'/>")).getDocumentElement());
	}

	@Test
	void batchResultsFollowTheErrorCode() {
		SPBatMethodResult created = new SPBatMethodResult("0x00000000", null, "New", row("12"));
		SPBatMethodResult deleted = new SPBatMethodResult("0x00000000", null, "3", null);
		SPBatResults results = new SPBatResults();
		results.add(created);
		results.add(deleted);
		// Both results start with the same error code, and the set reports no error.
		assertFalse(results.hasError());
		// Changing a result after it was added shows up in hasError, so the set checks its results
		// each time it is asked.
		deleted.setErrorCode("0xFFFFFFFF");
		assertFalse(deleted.IsSuccess());
		assertTrue(results.hasError());
		// Builds a set holding one result with the given code and message, whose operate ID is
		// null.
		SPBatResults error = SPBatResults.generateErrorInstance("0x81020016", "missing");
		assertEquals(1, error.size());
		assertTrue(error.hasError());
		assertNull(error.get(0).getOperateId());
	}

	@Test
	void displayNamesBecomeXmlNames() {
		// A leading digit gets an underscore in front, and the space becomes an underscore.
		assertEquals("_2nd_try", field("Second", "2nd try").getBWDisplayName());
		// With a non-ASCII letter in the display name, the result is Fecha, which matches Name
		// here.
		assertEquals("Fecha", field("Fecha", "Fecha l\u00edmite").getBWDisplayName());
	}

	static SPField field(String name, String displayName) {
		return new SPField(OMXMLBuilderFactory.createOMBuilder(new StringReader("<Field Name='" + name + "' DisplayName='"
				+ displayName + "' Type='Text'/>")).getDocumentElement());
	}

	@Test
	void datesComeInSharePointOrIsoFormAndGoOutAsIso() {
		// A space-separated value with no zone is read as UTC.
		assertEquals("2026-01-15T09:30:00Z", SPStringUtils.DateToISO8601String(SPStringUtils.ISO8601StringToDateEx("2026-01-15 09:30:00")));
		// The +02:00 offset is moved to UTC: 09:30 becomes 07:30Z.
		assertEquals("2026-01-15T07:30:00Z", SPStringUtils.DateToISO8601String(SPStringUtils.ISO8601StringToDateEx("2026-01-15T09:30:00+02:00")));
		// A form it cannot parse gives null, and formatting null gives an empty string.
		assertNull(SPStringUtils.ISO8601StringToDateEx("15/01/2026"));
		assertEquals("", SPStringUtils.DateToISO8601String(null));
	}
}
