/*
 * Runs UpdateListItemActivity on the Projects, Documents and Wiki lists served by
 * SharePointStandIn. Each test checks both the activity output and what the server stored, read
 * through server.item and server.file. The cases are a generic item, a folder rename, a document
 * whose fields and content are changed, a link to a document, and a wiki page.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class UpdateListItemTest extends StandInSupport {

	static Node update(String list, String contentType, String input, String... more) throws Exception {
		// Extra settings come last in join, so they override the list name and content type.
		return run("UpdateListItemActivity", input, join(more, "activityConfig.listName=" + list, "activityConfig.contentType=" + contentType));
	}

	@Test
	void genericItemAndFolderRename() throws Exception {
		// Only Status and Budget are sent, yet the returned item still has Title Alpha, so the
		// output holds the whole stored item.
		Node out = update("Projects", "Item", "<ActivityInput><Items><FieldValues><ID>1</ID><Status>Closed</Status><Budget>7</Budget>"
				+ "</FieldValues></Items></ActivityInput>");
		assertEquals("true", text(out, "Success"));
		assertEquals("Closed", text(out, "Results/Result/Item/Status"));
		assertEquals("Alpha", text(out, "Results/Result/Item/Title"));
		assertEquals("7", server.item("Projects", 1).get("Budget"));
		// A folder is renamed through Name, which changes its FileRef path.
		out = update("Projects", "Folder", "<ActivityInput><Items><FieldValues><ID>4</ID><Name>Old</Name></FieldValues></Items></ActivityInput>");
		assertEquals("true", text(out, "Success"));
		assertEquals("/sites/demo/Lists/Projects/Old", server.item("Projects", 4).get("FileRef"));
		// an ID that matches no folder comes back as a failed result
		out = update("Projects", "Folder", "<ActivityInput><Items><FieldValues><ID>99</ID><Name>X</Name></FieldValues></Items></ActivityInput>");
		assertEquals("false", text(out, "Results/Result/Success"));
	}

	@Test
	void documentFieldsAndContentAreCheckedOutAndIn() throws Exception {
		// With uploadDocument true, FileContent replaces the file, and a single Item element is
		// given instead of Items. The new Name keeps the file's .txt extension.
		Node out = update("Documents", "Document", "<ActivityInput><FileContent>TmV3</FileContent><Item><FieldValues><ID>1</ID>"
				+ "<Title>New title</Title><Name>readme2</Name></FieldValues></Item></ActivityInput>", "activityConfig.uploadDocument=true");
		assertEquals("true", text(out, "Success"));
		Map<String, String> item = server.item("Documents", 1);
		assertEquals("New title", item.get("Title"));
		assertEquals("/sites/demo/Documents/readme2.txt", item.get("FileRef"));
		assertArrayEquals("New".getBytes(), server.file("/sites/demo/Documents/readme2.txt"));
		// No CheckoutUser is left on the item, so the document was checked back in after the
		// update.
		assertFalse(item.containsKey("CheckoutUser"));
	}

	@Test
	void documentLinkAndWikiPage() throws Exception {
		// A URL field is given as nested URL and Description and is stored as "url, description".
		Node out = update("Documents", "Link to a Document", "<ActivityInput><Items><FieldValues><ID>3</ID><URL><URL>http://example.org/v2</URL>"
				+ "<Description>v2</Description></URL></FieldValues></Items></ActivityInput>");
		assertEquals("true", text(out, "Success"));
		assertEquals("http://example.org/v2, v2", server.item("Documents", 3).get("URL"));
		assertFalse(server.item("Documents", 3).containsKey("CheckoutUser"));
		out = update("Wiki", "Wiki Page", "<ActivityInput><Items><FieldValues><ID>1</ID><Wiki_Content>Hello wiki</Wiki_Content>"
				+ "</FieldValues></Items></ActivityInput>");
		// The field is named Wiki_Content in the XML, and the returned item carries the new
		// content.
		assertEquals("Hello wiki", text(out, "Results/Result/Item/Wiki_Content"));
	}
}
