/*
 * Runs SelectListItemActivity on the Projects list in each of the three CAMLSource modes: Simple
 * builds a query from FieldValues, Input takes escaped CAML text from the input, and Custom takes
 * it from the activityConfig.CAMLText setting. The tests check filtering, ordering, comparisons
 * that follow the value type, and paging. For paging, one activity instance is kept and executed
 * several times, so its state carries from one execution to the next.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.bw.runtime.AsyncActivity;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class SelectListItemTest extends StandInSupport {

	/**
	 * Fixes the list name and a page size of 10; any extra settings come last and override these.
	 */
	static Node select(String source, String input, String... more) throws Exception {
		return run("SelectListItemActivity", input, join(more, "activityConfig.listName=Projects", "activityConfig.CAMLSource=" + source,
				"activityConfig.pageSize=10"));
	}

	@Test
	void simpleInputAndCustomQueries() throws Exception {
		// Both conditions must hold, so only Alpha and Gamma match.
		Node out = select("Simple", "<ActivityInput><FieldValues><Status>Open</Status><Active>true</Active></FieldValues></ActivityInput>");
		assertEquals("2", text(out, "ResultCount"));
		assertEquals(List.of("Alpha", "Gamma"), texts(out, "Results/Item/Title"));
		// The date is returned in ISO form with a Z suffix.
		assertEquals("2026-01-15T09:30:00Z", text(out, "Results/Item/Due_Date"));
		// In Input mode the CAML is escaped text inside CAMLText, not child elements.
		out = select("Input", "<ActivityInput><CAMLText>&lt;Query&gt;&lt;Where&gt;&lt;Eq&gt;&lt;FieldRef Name='Title'/&gt;"
				+ "&lt;Value Type='Text'&gt;Beta&lt;/Value&gt;&lt;/Eq&gt;&lt;/Where&gt;&lt;/Query&gt;</CAMLText></ActivityInput>");
		assertEquals(List.of("Beta"), texts(out, "Results/Item/Title"));
		// In Custom mode the input is empty and the query comes only from the setting.
		out = select("Custom", "<ActivityInput/>", "activityConfig.CAMLText=<Query><Where><Eq><FieldRef Name='Budget'/>"
				+ "<Value Type='Number'>400</Value></Eq></Where></Query>");
		assertEquals(List.of("Gamma"), texts(out, "Results/Item/Title"));
		assertEquals("Custom", text(out, "CAMLSource"));
	}

	@Test
	void rangesOrderAndDatesCompareByType() throws Exception {
		// Budget is compared as a number and the list is sorted with Ascending FALSE, which gives
		// Gamma, Beta, then Alpha.
		Node out = select("Custom", "<ActivityInput/>", "activityConfig.CAMLText=<Query><Where><And><Geq><FieldRef Name='Budget'/>"
				+ "<Value Type='Number'>100</Value></Geq><IsNotNull><FieldRef Name='Title'/></IsNotNull></And></Where>"
				+ "<OrderBy><FieldRef Name='Budget' Ascending='FALSE'/></OrderBy></Query>");
		assertEquals(List.of("Gamma", "Beta", "Alpha"), texts(out, "Results/Item/Title"));
		// In Simple mode the field is named by its XML name Due_Date and given a full timestamp.
		out = select("Simple", "<ActivityInput><FieldValues><Due_Date>2026-01-15T09:30:00Z</Due_Date></FieldValues></ActivityInput>");
		assertEquals(List.of("Alpha"), texts(out, "Results/Item/Title"));
		// The CAML uses the internal name DueDate; a date-only DateTime value still matches Alpha,
		// whose stored time is 09:30.
		out = select("Custom", "<ActivityInput/>", "activityConfig.CAMLText=<Query><Where><Eq><FieldRef Name='DueDate'/>"
				+ "<Value Type='DateTime'>2026-01-15</Value></Eq></Where></Query>");
		assertEquals(List.of("Alpha"), texts(out, "Results/Item/Title"));
	}

	@Test
	void pagesAreWalkedAcrossExecutions() throws Exception {
		// A page size of 2 over the five items gives three pages: 1,2 then 3,4 then 5.
		AsyncActivity<Node> activity = activity("SelectListItemActivity", "activityConfig.listName=Projects",
				"activityConfig.CAMLSource=Input", "activityConfig.pageSize=2");
		try {
			// The first page sets a non-empty NextPage, which shows more items are waiting.
			Node first = execute(activity, "<ActivityInput/>");
			assertEquals(List.of("1", "2"), texts(first, "Results/Item/ID"));
			assertTrue(text(first, "NextPage").length() > 0);
			// another query starts at its own first page
			assertEquals(List.of("2"), texts(execute(activity, "<ActivityInput><CAMLText>&lt;Query&gt;&lt;Where&gt;&lt;Eq&gt;&lt;FieldRef "
					+ "Name='Title'/&gt;&lt;Value Type='Text'&gt;Beta&lt;/Value&gt;&lt;/Eq&gt;&lt;/Where&gt;&lt;/Query&gt;</CAMLText></ActivityInput>"),
					"Results/Item/ID"));
			// Going back to the empty input starts again from IDs 1 and 2, and the next executions
			// continue from there.
			first = execute(activity, "<ActivityInput/>");
			assertEquals(List.of("1", "2"), texts(first, "Results/Item/ID"));
			assertEquals(List.of("3", "4"), texts(execute(activity, "<ActivityInput/>"), "Results/Item/ID"));
			Node last = execute(activity, "<ActivityInput/>");
			assertEquals(List.of("5"), texts(last, "Results/Item/ID"));
			// An empty NextPage marks the last page.
			assertEquals("", text(last, "NextPage"));
			// After the last page, the next execution wraps round to the first page.
			assertEquals(List.of("1", "2"), texts(execute(activity, "<ActivityInput/>"), "Results/Item/ID"));
		} finally {
			activity.destroy();
		}
	}
}
