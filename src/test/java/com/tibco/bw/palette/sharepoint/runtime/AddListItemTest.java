/*
 * Runs the add-item activity against a SharePoint server and checks both the activity output and
 * what the server stored for generic items, folders, discussions, documents, links and wiki pages.
 * Each test reads the new item's ID from the output and looks the item up on the server by list
 * and ID.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

class AddListItemTest extends StandInSupport {

	/**
	 * The list name and content type go in as activity settings; the input XML carries the field
	 * values.
	 */
	static Node add(String list, String contentType, String input) throws Exception {
		return run("AddListItemActivity", input, "activityConfig.listName=" + list, "activityConfig.contentType=" + contentType);
	}

	@Test
	void genericItemInTheListAndInASubFolder() throws Exception {
		// Budget and Active are sent as text and must come back as the same text; the nested
		// Website element carries a URL field's two parts.
		Node out = add("Projects", "Item", "<ActivityInput><Items><FieldValues><Title>Launch</Title><Budget>12</Budget><Active>1</Active>"
				+ "<Website><URL>http://x.org</URL><Description>X</Description></Website></FieldValues></Items></ActivityInput>");
		assertEquals("true", text(out, "Success"));
		String id = text(out, "Results/Result/Item/ID");
		assertEquals("12", text(out, "Results/Result/Item/Budget"));
		assertEquals("http://x.org", text(out, "Results/Result/Item/Website/URL"));
		assertEquals("1", text(out, "Results/Result/Item/Active"));
		// A generic item's FileRef is the list path plus its ID and "_.000"; with ID 5 that is
		// /sites/demo/Lists/Projects/5_.000.
		assertEquals("/sites/demo/Lists/Projects/" + id + "_.000", server.item("Projects", Integer.parseInt(id)).get("FileRef"));
		// The RootFolder " /Archive/ " has spaces and slashes around it, yet the item lands in the
		// Archive folder; the empty Budget and Status elements must not stop the add.
		out = add("Projects", "Item", "<ActivityInput><RootFolder> /Archive/ </RootFolder><Items><FieldValues><Title>Old</Title>"
				+ "<Budget/><Status/></FieldValues></Items></ActivityInput>");
		id = text(out, "Results/Result/Item/ID");
		assertEquals("/sites/demo/Lists/Projects/Archive/" + id + "_.000", server.item("Projects", Integer.parseInt(id)).get("FileRef"));
	}

	@Test
	void folderAndDiscussion() throws Exception {
		// A folder is named by its Name field and placed under RootFolder, here giving
		// Archive/2026, and the server marks it with FSObjType 1.
		Node out = add("Projects", "Folder", "<ActivityInput><RootFolder>Archive</RootFolder><Items><FieldValues><Name>2026</Name>"
				+ "</FieldValues></Items></ActivityInput>");
		Map<String, String> folder = server.item("Projects", Integer.parseInt(text(out, "Results/Result/Item/ID")));
		assertEquals("/sites/demo/Lists/Projects/Archive/2026", folder.get("FileRef"));
		assertEquals("1", folder.get("FSObjType"));
		// A discussion topic is stored as a folder named by Name directly under the list.
		out = add("Discussions", "Discussion", "<ActivityInput><Items><FieldValues><Name>Welcome</Name><Subject>Hello</Subject>"
				+ "<Body>First post</Body></FieldValues></Items></ActivityInput>");
		assertEquals("Hello", text(out, "Results/Result/Item/Subject"));
		Map<String, String> topic = server.item("Discussions", Integer.parseInt(text(out, "Results/Result/Item/ID")));
		assertEquals("/sites/demo/Lists/Discussions/Welcome", topic.get("FileRef"));
		assertEquals("1", topic.get("FSObjType"));
	}

	@Test
	void documentsFromContentAndFromLocalFileAreStoredAndCheckedIn(@TempDir Path dir) throws Exception {
		// The file name keeps its plus sign, percent sign and space literally in the stored path;
		// FileContent carries the file bytes inline.
		Node out = add("Documents", "Document", "<ActivityInput><FileName>a+1 100%.txt</FileName><FileContent>QUJD</FileContent>"
				+ "<Item><FieldValues><Title>From content</Title></FieldValues></Item></ActivityInput>");
		assertEquals("From content", text(out, "Results/Result/Item/Title"));
		assertArrayEquals("ABC".getBytes(), server.file("/sites/demo/Documents/a+1 100%.txt"));
		Map<String, String> item = server.item("Documents", Integer.parseInt(text(out, "Results/Result/Item/ID")));
		// No CheckoutUser on the item means the upload left the document checked in.
		assertFalse(item.containsKey("CheckoutUser"));
		Path local = Files.write(dir.resolve("local.bin"), new byte[] { 1, 2, 3 });
		// The same upload, with the bytes read from the path in LocalFileLocation.
		out = add("Documents", "Document", "<ActivityInput><LocalFileLocation>" + local + "</LocalFileLocation><FileName>b.bin</FileName>"
				+ "<Item><FieldValues><Title>From file</Title></FieldValues></Item></ActivityInput>");
		assertEquals("true", text(out, "Success"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.file("/sites/demo/Documents/b.bin"));
		assertEquals("From file", server.item("Documents", Integer.parseInt(text(out, "Results/Result/Item/ID"))).get("Title"));
	}

	@Test
	void linkToADocumentAndWikiPage() throws Exception {
		// A link item is stored as an .aspx page named by Name, with URL kept as a field and its
		// content type ID set as asserted.
		Node out = add("Documents", "Link to a Document", "<ActivityInput><Items><FieldValues><Name>Spec</Name>"
				+ "<URL>http://docs.example.org/spec</URL></FieldValues></Items></ActivityInput>");
		Map<String, String> link = server.item("Documents", Integer.parseInt(text(out, "Results/Result/Item/ID")));
		assertEquals("/sites/demo/Documents/Spec.aspx", link.get("FileRef"));
		assertEquals("http://docs.example.org/spec", link.get("URL"));
		assertEquals("0x01010AC3D4", link.get("ContentTypeId"));
		// A wiki page also becomes Name plus .aspx, and a non-empty page file must exist on the
		// server.
		out = add("Wiki", "Wiki Page", "<ActivityInput><Items><FieldValues><Name>Home</Name></FieldValues></Items></ActivityInput>");
		assertEquals("true", text(out, "Success"));
		assertEquals("/sites/demo/Wiki/Home.aspx", server.item("Wiki", Integer.parseInt(text(out, "Results/Result/Item/ID"))).get("FileRef"));
		assertFalse(server.file("/sites/demo/Wiki/Home.aspx").length == 0);
	}
}
