package com.tibco.bw.palette.sharepoint.runtime.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

/**
 * XML helpers of the activities.
 */
public class XMLUtil {

	/**
	 * Writes the node as indented XML, with the given class loader as the thread's context loader.
	 */
	public static <N> String serializeNodeWithPrettyFormat(N node, ProcessingContext<N> pc, ClassLoader classLoader)
			throws IOException {
		Thread thread = Thread.currentThread();
		ClassLoader backup = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader == null ? backup : classLoader);
		try {
			StringWriter plain = new StringWriter();
			pc.newDocumentHandler().write(plain, node);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter pretty = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(plain.toString())), new StreamResult(pretty));
			return pretty.toString().trim();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			thread.setContextClassLoader(backup);
		}
	}

	/** The first child element of that name in any namespace; null when the parent is null. */
	public static <N> N getChildByName(Model<N> model, N parent, String name) {
		return parent == null ? null : model.getFirstChildElementByName(parent, null, name);
	}

	/** The text of the first child element of that name, or null. */
	public static <N> String getChildStringValue(Model<N> model, N parent, String name) {
		N child = getChildByName(model, parent, name);
		return child == null ? null : model.getStringValue(child);
	}
}
