/*
 * Runs SharePointQueryActivity over the sites served by SharePointStandIn with the AllWebs and
 * SubWeb scopes. It checks the result count, the QueryScope and QueryMode text in the output, and
 * that each item carries the WebID and ListID of the place it came from.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class SharePointQueryTest extends StandInSupport {

	/**
	 * Fixes maxSize at 50, so no result set here is cut short.
	 */
	static Node query(String scope, String web, String template, String source, String input) throws Exception {
		return run("SharePointQueryActivity", input, "activityConfig.queryScope=" + scope, "activityConfig.webName=" + web,
				"activityConfig.listTemplate=" + template, "activityConfig.CAMLSource=" + source, "activityConfig.maxSize=50");
	}

	@Test
	void siteCollectionScopeFindsItemsInBothWebs() throws Exception {
		// The listTemplate value is passed exactly as it appears.
		Node out = query("AllWebs", "", "100---Projects", "Simple", "<ActivityInput><FieldValues><Status>Open</Status></FieldValues></ActivityInput>");
		assertEquals("3", text(out, "ResultCount"));
		assertEquals("All webs in the site collection", text(out, "QueryScope"));
		assertEquals("Simple Query", text(out, "QueryMode"));
		assertEquals(List.of("Alpha", "Gamma", "Delta"), texts(out, "Results/Item/Title"));
		// The third match, Delta, lies in the other web, so its WebID and ListID differ from those
		// of the first two.
		assertEquals("{6A1B0C51-2D3E-4F50-8A61-000000000002}", texts(out, "Results/Item/WebID").get(2));
		assertEquals("{5E0A9D42-7B1C-4E2F-9A30-000000000005}", texts(out, "Results/Item/ListID").get(2));
	}

	@Test
	void recursiveScopeBelowTheSubWebFindsOnlyItsOwn() throws Exception {
		// The CAML here is a bare Where with no Query wrapper around it.
		Node out = query("SubWeb", "sub", "100---Sub Projects", "Input", "<ActivityInput><CAMLText>&lt;Where&gt;&lt;Contains&gt;"
				+ "&lt;FieldRef Name='Status'/&gt;&lt;Value Type='Text'&gt;Open&lt;/Value&gt;&lt;/Contains&gt;&lt;/Where&gt;</CAMLText></ActivityInput>");
		assertEquals("The web and its sub-webs", text(out, "QueryScope"));
		assertEquals("CAML Input", text(out, "QueryMode"));
		assertEquals(List.of("Delta"), texts(out, "Results/Item/Title"));
	}
}
