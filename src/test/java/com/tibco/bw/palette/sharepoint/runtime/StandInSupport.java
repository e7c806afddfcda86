/*
 * Base class for the activity tests: it starts one SharePointStandIn per test class and stops it
 * when the class ends, and gives static helpers that build the engine Properties, create and init
 * an activity, execute it and read its output. Settings are key=value strings laid over defaults
 * that point at the running server, and they are applied in order, so a later key wins.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import com.tibco.bw.runtime.AsyncActivity;
import com.tibco.bw.runtime.EngineRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import standin.SharePointStandIn;

/**
 * Starts the SharePoint stand-in for each test class and runs activities as the engine runner does.
 */
abstract class StandInSupport {

	/**
	 * Static and assigned in BeforeAll, so the helpers that read it work only while the test class
	 * is running.
	 */
	static SharePointStandIn server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 picks a free port; the site data comes from site.xml in the same package as
		// SharePointStandIn.
		server = new SharePointStandIn(0, -1, SharePointStandIn.class.getResourceAsStream("site.xml"));
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	static Properties properties(String activity, String... settings) {
		Properties p = new Properties();
		// Only the simple class name is given; a nested class must be given as Outer$Inner.
		p.setProperty("activity", "com.tibco.bw.palette.sharepoint.runtime." + activity);
		p.setProperty("activityConfig.sharedConnection", "SharePointConnection");
		p.setProperty("activityConfig.timeout", "10");
		p.setProperty("activityConfig.webName", "/");
		p.setProperty("sharedConnection.sharePointSiteCollection", server.getSiteUrl());
		for (String setting : settings) {
			// The setting is split at its first '=' only, so values such as CAML with Name='Title'
			// stay whole. A setting with no '=' gives -1 here and makes substring throw.
			int eq = setting.indexOf('=');
			p.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
		}
		return p;
	}

	/** The first settings, then the more ones, which win on a repeated key. */
	static String[] join(String[] more, String... first) {
		// Example: join({"b=2"}, "a=1", "b=1") gives {a=1, b=1, b=2}, and because properties
		// applies them in order, b=2 wins.
		String[] all = Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	/** Creates and initializes the activity; settings are key=value. */
	@SuppressWarnings("unchecked")
	static AsyncActivity<Node> activity(String activity, String... settings) throws Exception {
		AsyncActivity<Node> a = (AsyncActivity<Node>) EngineRunner.create(properties(activity, settings));
		// init must run before any execute.
		a.init();
		return a;
	}

	static Node input(String xml) throws Exception {
		// Parses the text and returns the root element, not the document node.
		return EngineRunner.XML.getFirstChildElement(EngineRunner.XML.newDocumentHandler().parse(new InputSource(new StringReader(xml)), null));
	}

	static Node execute(AsyncActivity<Node> activity, String input) throws Exception {
		return EngineRunner.XML.getFirstChildElement(EngineRunner.execute(activity, input(input)));
	}

	/** One execution of a new activity. */
	static Node run(String activity, String input, String... settings) throws Exception {
		AsyncActivity<Node> a = activity(activity, settings);
		try {
			return execute(a, input);
		} finally {
			// Destroys the activity even when execute throws, so one failed run cannot leave an
			// activity behind for the next.
			a.destroy();
		}
	}

	/** The texts of the elements at the path of child names below the node, e.g. "Results/Result/Success". */
	static List<String> texts(Node node, String path) {
		// Moves down one level for each name in the path and keeps every child whose local name
		// matches. For example, Results/Item/Title collects the Title of every Item. Namespaces
		// are ignored.
		List<Node> nodes = List.of(node);
		for (String name : path.split("/")) {
			List<Node> next = new ArrayList<Node>();
			for (Node n : nodes) {
				for (Node c : EngineRunner.XML.getChildElements(n)) {
					if (EngineRunner.XML.getLocalName(c).equals(name)) {
						next.add(c);
					}
				}
			}
			nodes = next;
		}
		List<String> texts = new ArrayList<String>();
		for (Node n : nodes) {
			// getTextContent joins all the text found beneath the element.
			texts.add(n.getTextContent());
		}
		return texts;
	}

	static String text(Node node, String path) {
		List<String> all = texts(node, path);
		// Gives null when nothing matches, which is not the same as "" for an element that is
		// present but empty.
		return all.isEmpty() ? null : all.get(0);
	}
}
