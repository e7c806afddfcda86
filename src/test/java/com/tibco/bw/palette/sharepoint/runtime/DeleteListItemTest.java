/*
 * Runs the delete-item activity for a generic list and a document library and checks the server
 * afterwards, including the output for an ID that does not exist.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class DeleteListItemTest extends StandInSupport {

	/**
	 * An empty WebName is sent with every call.
	 */
	static Node delete(String list, String ids) throws Exception {
		return run("DeleteListItemActivity", "<ActivityInput><WebName></WebName>" + ids + "</ActivityInput>", "activityConfig.listName=" + list);
	}

	@Test
	void genericItemsByIdAndAMissingId() throws Exception {
		Node out = delete("Projects", "<ID>2</ID><ID>3</ID>");
		assertEquals("true", text(out, "Success"));
		assertEquals(List.of("2", "3"), texts(out, "Results/Result/Item/ID"));
		assertNull(server.item("Projects", 2));
		assertNull(server.item("Projects", 3));
		// An unknown ID makes the whole output fail, and the result message names the ID and the
		// server's error code.
		out = delete("Projects", "<ID>99</ID>");
		assertEquals("false", text(out, "Success"));
		assertTrue(text(out, "Results/Result/ErrorMessage").startsWith("errorItemId:[99],errorCode:[0x81020016]"));
	}

	@Test
	void documentsById() throws Exception {
		Node out = delete("Documents", "<ID>1</ID><ID>2</ID>");
		assertEquals(List.of("true", "true"), texts(out, "Results/Result/Success"));
		assertNull(server.item("Documents", 1));
		// Deleting a document item also removes its file from the library.
		assertNull(server.file("/sites/demo/Documents/plan.txt"));
		out = delete("Documents", "<ID>42</ID>");
		assertEquals("false", text(out, "Results/Result/Success"));
	}
}
