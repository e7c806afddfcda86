// Stand-in for a SharePoint server, which can't be had here: a small HTTP server on localhost that
// holds webs, lists, fields, content types, items and file bytes in memory, seeded from
// stubs/src/main/resources/standin/site.xml, and answers SOAP 1.1 for the operations the client
// calls: Lists (GetList, GetListContentTypes, GetListContentType, GetListItems, UpdateListItems,
// CheckOutFile, CheckInFile), Copy (CopyIntoItems, GetItem) and the custom list-management
// service (QuerySiteDataEx). It embeds an ActiveMQ broker and publishes a notification for every
// item added, updated or deleted, and a refresh-data command on GET /_standin/refresh?list=NAME.
// Dates are stored in UTC and answered in the site's time zone (the Site's TimeZone in site.xml)
// unless GetListItems asks for UTC. No sign-in: credentials are accepted as sent.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers SOAP calls from an in-memory tree of webs, lists and items. Each item is a map from
 * internal field name to string, and its FileRef, the server-relative path, is also the key of its
 * bytes in files, so renames, deletes and copies must change both together. Every request goes
 * through the synchronized handle, which picks the web from the path and passes the operation
 * element to dispatch. New items go through newItem and changes through update, both storing dates
 * in UTC through storedForm. After each change, publish sends one JMS message to both the topic
 * and the queue.
 */
public class SharePointStandIn {

	/**
	 * Namespace of each response element, and of errorstring and errorcode in a fault detail.
	 */
	static final String SP_NS = "http://schemas.microsoft.com/sharepoint/soap/";
	static final String ITEM_MISSING = "0x81020016";
	static final String INVALID_FILE_NAME = "0x81020030";
	/**
	 * Fields that every GetListItems row carries; when viewFields adds none, rows carry all stored
	 * fields.
	 */
	static final String[] ROW_FIELDS = { "ID", "FileRef", "FileLeafRef", "FSObjType", "Modified" };
	/**
	 * Form of dates sent in the site's zone: a space instead of T and no offset; compare takes its
	 * first ten characters as the day.
	 */
	static final DateTimeFormatter LOCAL_FORM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Put ahead of each list's own fields in load; a list field of the same name replaces the XML
	 * but keeps this position, since fieldXml is a LinkedHashMap.
	 */
	private static final String SYSTEM_FIELDS = "<Field Name='ID' DisplayName='ID' Type='Counter' ReadOnly='TRUE'/>"
			+ "<Field Name='FileLeafRef' DisplayName='Name' Type='File' Required='TRUE'/>"
			+ "<Field Name='FileRef' DisplayName='URL Path' Type='Lookup' ReadOnly='TRUE' Hidden='TRUE'/>"
			+ "<Field Name='FSObjType' DisplayName='Item Type' Type='Lookup' ReadOnly='TRUE' Hidden='TRUE'/>"
			+ "<Field Name='ContentTypeId' DisplayName='Content Type ID' Type='ContentTypeId' Hidden='TRUE'/>"
			+ "<Field Name='Modified' DisplayName='Modified' Type='DateTime' ReadOnly='TRUE'/>"
			+ "<Field Name='CheckoutUser' DisplayName='Checked Out To' Type='User' ReadOnly='TRUE'/>";

	static class Web {
		String url, id;
		final List<SPList> lists = new ArrayList<SPList>();
	}

	static class SPList {
		Web web;
		String id, title, rootFolder, fieldsXml;
		/**
		 * nextId stays one past the highest ID seen, so seeded items with explicit IDs push later
		 * new items beyond them.
		 */
		int template, baseType, nextId = 1;
		boolean requireCheckout;
		/**
		 * Internal name to Type; isDate and compare read it, and names missing from it count as
		 * Text.
		 */
		final Map<String, String> fieldTypes = new HashMap<String, String>();
		final Map<String, String> fieldXml = new LinkedHashMap<String, String>();
		final List<String[]> contentTypes = new ArrayList<String[]>(); // id, name, field names
		/**
		 * Keyed by ID in insertion order; folders live here too, as items with FSObjType 1.
		 */
		final Map<Integer, Map<String, String>> items = new LinkedHashMap<Integer, Map<String, String>>();
	}

	private final HttpServer http;
	private final BrokerService broker;
	private final String host;
	/**
	 * Set from the Site element's Topic and Queue attributes; send writes every message to both.
	 */
	private String topic, queue;
	private ZoneId zone;
	private final List<Web> webs = new ArrayList<Web>();
	/**
	 * Keyed by the exact FileRef, so lookups here are case-sensitive, while findFile matches
	 * FileRef ignoring case.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private Connection jmsConnection;
	private Session jmsSession;
	private MessageProducer producer;

	/**
	 * @param httpPort the HTTP port, 0 for a free one
	 * @param jmsPort the broker's port, 0 for a free one, -1 for no broker
	 * @param data the seed data
	 */
	public SharePointStandIn(int httpPort, int jmsPort, InputStream data) throws Exception {
		// Seed data is loaded before the server exists, so the first request already sees it.
		load(data);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		// The port is read back from the bound address, so with port 0 host holds the port
		// actually picked.
		host = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
		// With -1, broker, connection and producer stay null, and publish then sends nothing.
		if (jmsPort >= 0) {
			broker = new BrokerService();
			broker.setBrokerName("standin" + http.getAddress().getPort());
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.addConnector("tcp://127.0.0.1:" + jmsPort);
			broker.start();
			broker.waitUntilStarted();
			jmsConnection = new ActiveMQConnectionFactory(getJmsUrl()).createConnection();
			jmsConnection.start();
			jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// No fixed destination, so send names the topic and the queue per message.
			producer = jmsSession.createProducer(null);
		} else {
			broker = null;
		}
		// Started last, so no request arrives before the broker and producer exist.
		http.start();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		int jmsPort = args.length > 1 ? Integer.parseInt(args[1]) : 61616;
		SharePointStandIn server = new SharePointStandIn(httpPort, jmsPort,
				SharePointStandIn.class.getResourceAsStream("site.xml"));
		System.out.println("SharePoint stand-in: " + server.getSiteUrl() + (server.broker == null ? "" : ", JMS " + server.getJmsUrl()));
	}

	public String getSiteUrl() {
		// The first Web of the seed data is the site; its URL also heads every notification and
		// refresh command.
		return host + webs.get(0).url;
	}

	public String getJmsUrl() throws Exception {
		return broker.getTransportConnectors().get(0).getConnectUri().toString();
	}

	public void stop() throws Exception {
		http.stop(0);
		if (broker != null) {
			// The client connection closes before the broker it uses stops.
			jmsConnection.close();
			broker.stop();
			broker.waitUntilStopped();
		}
	}

	/** The bytes stored at a server-relative path, or null. */
	public synchronized byte[] file(String path) {
		// Exact path, case-sensitive, as stored under FileRef.
		return files.get(path);
	}

	/** The item of a list (by title) with that ID, or null; its values are ows_ names without the prefix. */
	public synchronized Map<String, String> item(String listTitle, int id) {
		for (Web web : webs) {
			for (SPList list : web.lists) {
				// The first list with exactly this title across all webs wins; if it has no such
				// item the answer is null without looking further.
				if (list.title.equals(listTitle)) {
					return list.items.get(id);
				}
			}
		}
		return null;
	}

	// ---- seed data ----

	private void load(InputStream data) throws Exception {
		Element site = parse(new InputSource(data));
		topic = site.getAttribute("Topic");
		queue = site.getAttribute("Queue");
		// An absent TimeZone attribute reads as the empty string and means UTC.
		zone = ZoneId.of(site.getAttribute("TimeZone").isEmpty() ? "UTC" : site.getAttribute("TimeZone"));
		for (Element w : children(site, "Web")) {
			Web web = new Web();
			web.url = w.getAttribute("Url");
			web.id = w.getAttribute("ID");
			webs.add(web);
			for (Element l : children(w, "List")) {
				SPList list = new SPList();
				list.web = web;
				web.lists.add(list);
				list.id = l.getAttribute("ID");
				list.title = l.getAttribute("Title");
				list.rootFolder = l.getAttribute("RootFolder");
				// ServerTemplate and BaseType must be present and numeric, or load throws
				// NumberFormatException.
				list.template = Integer.parseInt(l.getAttribute("ServerTemplate"));
				list.baseType = Integer.parseInt(l.getAttribute("BaseType"));
				list.requireCheckout = "TRUE".equals(l.getAttribute("RequireCheckout"));
				// System fields are parsed anew for each list, so each list holds its own Field
				// elements.
				Element fields = parse("<Fields>" + SYSTEM_FIELDS + "</Fields>");
				for (Element f : children(fields, "Field")) {
					addField(list, f);
				}
				// Each List needs a Fields child; get(0) throws without one.
				for (Element f : children(children(l, "Fields").get(0), "Field")) {
					addField(list, f);
				}
				// Built once, in fieldXml order, and sent as it is by GetList.
				list.fieldsXml = String.join("", list.fieldXml.values());
				for (Element c : children(l, "ContentType")) {
					list.contentTypes.add(new String[] { c.getAttribute("ID"), c.getAttribute("Name"), c.getAttribute("Fields") });
				}
				for (Element i : children(l, "Item")) {
					Map<String, String> values = new LinkedHashMap<String, String>();
					NamedNodeMap attrs = i.getAttributes();
					for (int a = 0; a < attrs.getLength(); a++) {
						values.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
					}
					// Content is taken out before the other attributes become field values, so it
					// never shows as a field; its Base64 bytes are stored under the item's
					// FileRef.
					String content = values.remove("Content");
					// Seed items go in the list's root folder: newItem replaces any FileRef given
					// in the seed.
					Map<String, String> item = newItem(list, list.rootFolder, values);
					if (content != null) {
						files.put(item.get("FileRef"), Base64.getDecoder().decode(content));
					}
				}
			}
		}
	}

	private static void addField(SPList list, Element f) throws Exception {
		list.fieldTypes.put(f.getAttribute("Name"), f.getAttribute("Type"));
		list.fieldXml.put(f.getAttribute("Name"), xml(f));
	}

	/** Adds an item to a folder of the list; a generic item is named ID_.000 as SharePoint does. */
	private Map<String, String> newItem(SPList list, String folder, Map<String, String> values) {
		Map<String, String> item = new LinkedHashMap<String, String>();
		// A given ID is kept, e.g. seeded ID 7 with nextId 3 gives item 7 and nextId 8; without
		// one, nextId is used and then raised by one.
		int id = values.containsKey("ID") ? Integer.parseInt(values.get("ID")) : list.nextId;
		list.nextId = Math.max(list.nextId, id + 1);
		item.put("ID", String.valueOf(id));
		// Defaults come first so the given values can override them, e.g. a seeded FSObjType 1
		// makes a folder.
		item.put("FSObjType", "0");
		// The list's first content type is the default, so a list without a ContentType throws
		// here.
		item.put("ContentTypeId", list.contentTypes.get(0)[0]);
		item.putAll(storedForm(list, values));
		// Written again after putAll so the stored value matches the map key, e.g. a given ID 007
		// is stored as 7.
		item.put("ID", String.valueOf(id));
		if (!item.containsKey("FileLeafRef")) {
			item.put("FileLeafRef", id + "_.000");
		}
		// FileRef always derives from folder and leaf, and Modified is always now, whatever the
		// values held.
		item.put("FileRef", folder + "/" + item.get("FileLeafRef"));
		item.put("Modified", now());
		list.items.put(id, item);
		return item;
	}

	private static String now() {
		// Whole seconds in the form yyyy-MM-ddTHH:mm:ssZ, the same form utc returns.
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/** The values with each date in the stored form, UTC as yyyy-MM-ddTHH:mm:ssZ. */
	private Map<String, String> storedForm(SPList list, Map<String, String> values) {
		// A copy, so the caller's map is left as it is; setValue on entries of the copy is allowed
		// during the loop.
		Map<String, String> stored = new LinkedHashMap<String, String>(values);
		for (Map.Entry<String, String> value : stored.entrySet()) {
			if (isDate(list, value)) {
				value.setValue(utc(value.getValue()));
			}
		}
		return stored;
	}

	/** Whether the value is a date: not empty, of a DateTime field. */
	private static boolean isDate(SPList list, Map.Entry<String, String> value) {
		// An empty date stays empty and is never parsed.
		return "DateTime".equals(list.fieldTypes.get(value.getKey())) && !value.getValue().isEmpty();
	}

	/** A date with an offset, or without one in the site's time zone, or a day alone, as the stored form. */
	private String utc(String date) {
		// A ten-character value, a day alone, gets T00:00:00 appended, and a space between day and
		// time becomes T, so both forms reach the ISO parsers.
		String text = date.trim().replace(' ', 'T') + (date.trim().length() == 10 ? "T00:00:00" : "");
		try {
			// An offset or Z in the text wins; without one this parse fails and the text is read
			// as local time in the site's zone. Text neither form parses throws, and handle turns
			// that into a SOAP fault.
			return OffsetDateTime.parse(text).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
		} catch (DateTimeParseException e) {
			return LocalDateTime.parse(text).atZone(zone).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
		}
	}

	/** A stored date in the site's time zone, as SharePoint answers it unless asked for UTC. */
	private String local(String stored) {
		// Expects the stored UTC form; seconds are kept and the offset is dropped.
		return LOCAL_FORM.format(Instant.parse(stored).atZone(zone));
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String response;
		int status = 200;
		try {
			if (path.equals("/_standin/refresh")) {
				String query = exchange.getRequestURI().getRawQuery();
				// Everything after the first '=' of the raw query is the list name, e.g.
				// ?list=Tasks names Tasks, looked up only in the first web; a request without a
				// query ends in the generic fault branch.
				SPList list = findList(webs.get(0), URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
				publishRefresh(list);
				response = "refresh sent for " + list.title;
			} else {
				int vti = path.indexOf("/_vti_bin/");
				// The web is the path before /_vti_bin/, matched ignoring case, e.g.
				// /sites/a/_vti_bin/Lists.asmx selects web /sites/a; the service name after it is
				// not checked, so each endpoint reaches the same dispatch.
				Web web = vti < 0 ? null : findWeb(path.substring(0, vti));
				if (web == null) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				// The first element inside the SOAP Body is the operation; its local name picks
				// the case in dispatch and names the response element.
				Element operation = firstElement(child(parse(new InputSource(exchange.getRequestBody())), "Body"));
				response = envelope(operation.getLocalName() + "Response", dispatch(web, operation));
			}
		} catch (SoapFault fault) {
			status = 500;
			// A SoapFault adds a detail with errorstring and errorcode; any other exception gives
			// only a faultstring with its toString.
			response = envelope(null, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(fault.getMessage())
					+ "</faultstring><detail><errorstring xmlns='" + SP_NS + "'>" + esc(fault.getMessage())
					+ "</errorstring><errorcode xmlns='" + SP_NS + "'>" + fault.code + "</errorcode></detail></soap:Fault>");
		} catch (Exception e) {
			status = 500;
			response = envelope(null, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></soap:Fault>");
		}
		// The length comes from the encoded bytes, not the string, so non-ASCII text keeps a
		// correct Content-Length.
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static class SoapFault extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Sent as the errorcode text of the fault detail.
		 */
		final String code;

		SoapFault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static String envelope(String responseElement, String content) {
		// A null responseElement puts content straight into Body; faults use this.
		String body = responseElement == null ? content
				: "<" + responseElement + " xmlns='" + SP_NS + "'>" + content + "</" + responseElement + ">";
		return "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	@SuppressWarnings("unchecked")
	private String dispatch(Web web, Element op) throws Exception {
		String name = op.getLocalName();
		switch (name) {
		case "GetList": {
			SPList list = findList(web, param(op, "listName"));
			// Fields are the cached fieldsXml, system fields first.
			return result(name, "<List ID='" + list.id + "' Title='" + esc(list.title) + "' ServerTemplate='" + list.template
					+ "' BaseType='" + list.baseType + "' RootFolder='" + esc(list.rootFolder) + "' RequireCheckout='"
					+ (list.requireCheckout ? "TRUE" : "FALSE") + "' WebFullUrl='" + esc(list.web.url) + "'><Fields>"
					+ list.fieldsXml + "</Fields></List>");
		}
		case "GetListContentTypes": {
			StringBuilder sb = new StringBuilder("<ContentTypes>");
			for (String[] ct : findList(web, param(op, "listName")).contentTypes) {
				sb.append("<ContentType Name='").append(esc(ct[1])).append("' ID='").append(ct[0]).append("'/>");
			}
			return result(name, sb.append("</ContentTypes>").toString());
		}
		case "GetListContentType": {
			SPList list = findList(web, param(op, "listName"));
			for (String[] ct : list.contentTypes) {
				// The content type ID is compared exactly, letter case included.
				if (ct[0].equals(param(op, "contentTypeId"))) {
					StringBuilder sb = new StringBuilder("<ContentType ID='" + ct[0] + "' Name='" + esc(ct[1]) + "'><Fields>");
					// Fields come in the order the seed's Fields attribute lists them, separated
					// by single spaces.
					for (String field : ct[2].split(" ")) {
						sb.append(list.fieldXml.get(field));
					}
					return result(name, sb.append("</Fields></ContentType>").toString());
				}
			}
			throw new SoapFault("0x80004005", "Content type not found.");
		}
		case "GetListItems":
			return result(name, getListItems(findList(web, param(op, "listName")), op));
		case "UpdateListItems":
			return result(name, updateListItems(findList(web, param(op, "listName")), child(child(op, "updates"), "Batch")));
		case "CheckOutFile":
		case "CheckInFile": {
			Object[] found = findFile(pathOf(param(op, "pageUrl")));
			boolean done = false;
			if (found != null) {
				Map<String, String> item = (Map<String, String>) found[1];
				boolean out = item.containsKey("CheckoutUser");
				// Gives true only when the state changes: check-out of an item not checked out, or
				// check-in of one that is. The item always ends in the asked state, and a path no
				// item has gives false. No bytes are needed, so folders can be checked out too.
				done = name.equals("CheckOutFile") ? !out : out;
				if (name.equals("CheckOutFile")) {
					item.put("CheckoutUser", "system");
				} else {
					item.remove("CheckoutUser");
				}
			}
			return result(name, String.valueOf(done));
		}
		case "CopyIntoItems":
			return copyIntoItems(op);
		case "GetItem": {
			byte[] bytes = files.get(pathOf(param(op, "Url")));
			// The result 0 comes first, then Fields and Stream as its siblings inside the response
			// element; a path without bytes gives an empty Stream rather than a fault.
			return result(name, "0") + "<Fields/><Stream>" + (bytes == null ? "" : Base64.getEncoder().encodeToString(bytes)) + "</Stream>";
		}
		case "QuerySiteDataEx":
			return result(name, querySiteDataEx(web, op));
		default:
			throw new SoapFault("0x80004005", "Unknown operation " + name);
		}
	}

	private static String result(String operation, String content) {
		return "<" + operation + "Result>" + content + "</" + operation + "Result>";
	}

	private Web findWeb(String url) {
		for (Web web : webs) {
			if (web.url.equalsIgnoreCase(url)) {
				return web;
			}
		}
		return null;
	}

	/** A list of the web by title or by ID, braces optional, in any letter case. */
	private SPList findList(Web web, String name) throws SoapFault {
		// The title is compared with the name as sent, and the ID with braces removed on both
		// sides, so {ab12} and AB12 match the same list.
		String bare = name == null ? "" : name.replace("{", "").replace("}", "");
		for (SPList list : web.lists) {
			if (list.title.equalsIgnoreCase(name) || list.id.replace("{", "").replace("}", "").equalsIgnoreCase(bare)) {
				return list;
			}
		}
		throw new SoapFault("0x82000006", "List does not exist. The page you selected contains a list that does not exist.");
	}

	/** The list and item of the file at a server-relative path, or null. */
	private Object[] findFile(String path) {
		for (Web web : webs) {
			for (SPList list : web.lists) {
				for (Map<String, String> item : list.items.values()) {
					// The first match across all webs and lists in seed order, ignoring case.
					if (item.get("FileRef").equalsIgnoreCase(path)) {
						return new Object[] { list, item };
					}
				}
			}
		}
		return null;
	}

	private static String pathOf(String url) {
		// An absolute URL keeps only what follows its host, from the first slash after '://', or /
		// when there is none; a relative one gets a leading slash, and a query string is kept.
		int start = url.indexOf("://");
		if (start < 0) {
			return url.startsWith("/") ? url : "/" + url;
		}
		int slash = url.indexOf('/', start + 3);
		return slash < 0 ? "/" : url.substring(slash);
	}

	// ---- Lists ----

	private String getListItems(SPList list, Element op) throws SoapFault {
		// A missing queryOptions gives null here, and child, children and param accept a null
		// parent, so each option then takes its default.
		Element options = child(child(op, "queryOptions"), "QueryOptions");
		Element viewAttributes = child(options, "ViewAttributes");
		// An empty scope lists only items directly in the root folder, Recursive lists every
		// non-folder item at any depth, and RecursiveAll lists folders too.
		String scope = viewAttributes == null ? "" : viewAttributes.getAttribute("Scope");
		boolean utc = "TRUE".equalsIgnoreCase(param(options, "DateInUtc"));
		Element paging = child(options, "Paging");
		String after = null;
		if (paging != null) {
			String token = paging.getAttribute("ListItemCollectionPositionNext");
			// The ID after p_ID= is the last row of the previous page, e.g. Paged=TRUE&p_ID=40
			// resumes after item 40 in the current order.
			after = token.substring(token.indexOf("p_ID=") + 5);
		}
		Element query = child(child(op, "query"), "Query");
		Element where = firstElement(child(query, "Where"));
		List<String> viewFields = new ArrayList<String>(List.of(ROW_FIELDS));
		for (Element ref : children(child(child(op, "viewFields"), "ViewFields"), "FieldRef")) {
			viewFields.add(ref.getAttribute("Name"));
		}
		String limit = param(op, "rowLimit");
		// A missing, empty or 0 rowLimit gives pages of 100.
		int rowLimit = limit == null || limit.isEmpty() || limit.equals("0") ? 100 : Integer.parseInt(limit);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : list.items.values()) {
			boolean folder = "1".equals(item.get("FSObjType"));
			boolean inScope = scope.equals("RecursiveAll") || (scope.equals("Recursive") ? !folder
					: item.get("FileRef").equals(list.rootFolder + "/" + item.get("FileLeafRef")));
			if (inScope && matches(list, item, where)) {
				rows.add(item);
			}
		}
		// Rows are first put in ID order, then sorted by each OrderBy field from last to first.
		// List.sort is stable, so the first FieldRef decides, later ones break ties, and ID breaks
		// the rest; dates here compare with time.
		rows.sort(Comparator.comparing(item -> Integer.valueOf(item.get("ID"))));
		List<Element> orderBy = children(child(query, "OrderBy"), "FieldRef");
		for (int i = orderBy.size() - 1; i >= 0; i--) {
			String field = orderBy.get(i).getAttribute("Name");
			String type = list.fieldTypes.getOrDefault(field, "Text");
			Comparator<Map<String, String>> order = (a, b) -> compare(type, a.getOrDefault(field, ""), b.getOrDefault(field, ""), true);
			// Ascending='FALSE' reverses the order, which also puts empty values last.
			rows.sort("FALSE".equalsIgnoreCase(orderBy.get(i).getAttribute("Ascending")) ? order.reversed() : order);
		}
		int first = 0;
		for (int i = 0; i < rows.size(); i++) {
			// The page starts after the row whose ID equals the token; the last such index wins,
			// and no token, or an ID no longer present, starts at 0.
			first = rows.get(i).get("ID").equals(after) ? i + 1 : first;
		}
		// E.g. 250 rows, rowLimit 100, and the token at index 99 give first 100 and the rows at
		// 100 to 199.
		List<Map<String, String>> page = rows.subList(first, Math.min(rows.size(), first + rowLimit));
		StringBuilder sb = new StringBuilder("<listitems xmlns:rs='urn:schemas-microsoft-com:rowset' xmlns:z='#RowsetSchema'><rs:data ItemCount='")
				.append(page.size()).append("'");
		// A token is given only while rows remain past this page: for the second of 250 rows, 200
		// < 250 adds the ID of row 199; for the third, 300 does not.
		if (first + rowLimit < rows.size()) {
			sb.append(" ListItemCollectionPositionNext='").append(esc("Paged=TRUE&p_ID=" + page.get(page.size() - 1).get("ID"))).append("'");
		}
		sb.append(">");
		boolean allFields = viewFields.size() == ROW_FIELDS.length;
		for (Map<String, String> row : page) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> value : row.entrySet()) {
				if (allFields || viewFields.contains(value.getKey())) {
					// DateTime values go out in the site's zone unless DateInUtc is TRUE, in which
					// case the stored UTC form is sent.
					values.put(value.getKey(), isDate(list, value) && !utc ? local(value.getValue()) : value.getValue());
				}
			}
			sb.append(row(values));
		}
		return sb.append("</rs:data></listitems>").toString();
	}

	private static String row(Map<String, String> item) {
		StringBuilder sb = new StringBuilder("<z:row");
		for (Map.Entry<String, String> value : item.entrySet()) {
			// Each key gets the ows_ prefix; FileRef goes out as ID;#path without its leading
			// slash, e.g. item 5 at /Docs/a.txt gives 5;#Docs/a.txt.
			String v = value.getKey().equals("FileRef") ? item.get("ID") + ";#" + value.getValue().substring(1) : value.getValue();
			sb.append(" ows_").append(value.getKey()).append("='").append(esc(v)).append("'");
		}
		return sb.append("/>").toString();
	}

	/**
	 * Evaluates a CAML condition: Eq, Neq, Gt, Geq, Lt, Leq, IsNull, IsNotNull, Contains,
	 * BeginsWith, And, Or; none matches all.
	 */
	private boolean matches(SPList list, Map<String, String> item, Element condition) throws SoapFault {
		if (condition == null) {
			return true;
		}
		String op = condition.getLocalName();
		if (op.equals("And") || op.equals("Or")) {
			// And and Or take their first two child elements, and a third is ignored; both sides
			// are always evaluated.
			List<Element> parts = children(condition, null);
			boolean a = matches(list, item, parts.get(0));
			boolean b = matches(list, item, parts.get(1));
			return op.equals("And") ? a && b : a || b;
		}
		String field = child(condition, "FieldRef").getAttribute("Name");
		String actual = item.get(field);
		if (op.equals("IsNull") || op.equals("IsNotNull")) {
			// IsNull holds for a missing or empty value, and IsNotNull for the rest.
			return (actual == null || actual.isEmpty()) == op.equals("IsNull");
		}
		Element value = child(condition, "Value");
		String expected = value.getTextContent();
		// A missing or empty value fails each comparison, Neq included.
		if (actual == null || actual.isEmpty()) {
			return false;
		}
		if (field.equals("FileRef")) {
			// A full URL in Value becomes a server-relative path, so it can equal the stored
			// FileRef.
			expected = pathOf(expected);
		}
		if (op.equals("Contains") || op.equals("BeginsWith")) {
			// Both compare ignoring letter case.
			return op.equals("Contains") ? actual.toLowerCase().contains(expected.toLowerCase())
					: actual.toLowerCase().startsWith(expected.toLowerCase());
		}
		// IncludeTimeValue='TRUE' compares dates to the second; otherwise only the day in the
		// site's zone counts.
		int order = compare(list.fieldTypes.getOrDefault(field, "Text"), actual, expected, "TRUE".equalsIgnoreCase(value.getAttribute("IncludeTimeValue")));
		switch (op) {
		case "Eq":
			return order == 0;
		case "Neq":
			return order != 0;
		case "Gt":
			return order > 0;
		case "Geq":
			return order >= 0;
		case "Lt":
			return order < 0;
		case "Leq":
			return order <= 0;
		default:
			throw new SoapFault("0x80004005", "Unsupported CAML element " + op);
		}
	}

	/**
	 * Orders two values of a field type: numbers as numbers, dates as dates (by day in the site's
	 * time zone unless withTime), text as text; an empty value comes first.
	 */
	private int compare(String type, String a, String b, boolean withTime) {
		if (a.isEmpty() || b.isEmpty()) {
			// An empty value sorts before any other and two empties are equal, e.g. a empty and b
			// 3 give Boolean.compare(false, true) = -1.
			return Boolean.compare(!a.isEmpty(), !b.isEmpty());
		}
		switch (type) {
		case "Number":
		case "Counter":
		case "Integer":
		case "Currency":
			// Compared as doubles, so 9 comes before 10, unlike text order.
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		case "Boolean":
			// 1 or true in any case is true, anything else false; false sorts first.
			return Boolean.compare(flag(a), flag(b));
		case "DateTime":
			String x = local(utc(a));
			String y = local(utc(b));
			// Both sides go through utc then local, so a date with an offset and a zone-local one
			// compare as the same instant; the first ten characters are the local day.
			return withTime ? x.compareTo(y) : x.substring(0, 10).compareTo(y.substring(0, 10));
		default:
			// Other types, Lookup and Text among them, compare as text ignoring case.
			return a.compareToIgnoreCase(b);
		}
	}

	private static boolean flag(String value) {
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	@SuppressWarnings("unchecked")
	private String updateListItems(SPList list, Element batch) throws Exception {
		// The batch RootFolder, as a URL or a path, is the folder for New items without a slash in
		// BaseName; without it the list's root folder is used.
		String rootFolder = batch.getAttribute("RootFolder").isEmpty() ? list.rootFolder : pathOf(batch.getAttribute("RootFolder"));
		StringBuilder sb = new StringBuilder("<Results xmlns:z='#RowsetSchema'>");
		for (Element method : children(batch, "Method")) {
			String cmd = method.getAttribute("Cmd");
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Element field : children(method, "Field")) {
				values.put(field.getAttribute("Name"), field.getTextContent());
			}
			// Each Result's ID joins the Method ID and command, e.g. 1,New.
			sb.append("<Result ID='").append(method.getAttribute("ID")).append(",").append(cmd).append("'>");
			String error = null;
			Map<String, String> item = null;
			if (cmd.equals("New")) {
				// A sent ID is dropped, so newItem gives the next one.
				values.remove("ID");
				String folder = rootFolder;
				String baseName = values.remove("BaseName");
				if (baseName != null) {
					int slash = baseName.lastIndexOf('/');
					// A BaseName with a slash places the item under the list's root folder plus
					// the part before its last slash, whatever the batch RootFolder, e.g.
					// Sub/x.txt gives leaf x.txt in root/Sub.
					folder = slash < 0 ? folder : list.rootFolder + "/" + baseName.substring(0, slash);
					values.put("FileLeafRef", baseName.substring(slash + 1));
				}
				// The target folder must be the root folder or the FileRef of an existing item.
				if (!folder.equalsIgnoreCase(list.rootFolder) && findFile(folder) == null) {
					error = "0x8107026f\">The folder " + folder + " does not exist.";
				} else {
					item = newItem(list, folder, values);
					publish(list, item, "ItemAdded");
				}
			} else {
				// Other commands need an ID Field; without one parseInt throws and the whole
				// request faults, though earlier Methods of the batch are already applied.
				item = list.items.get(Integer.parseInt(values.get("ID")));
				// In a document library, BaseType 1, Delete finds the item by its FileRef instead,
				// and the item must belong to this list.
				boolean byFileRef = cmd.equals("Delete") && list.baseType == 1;
				if (byFileRef) {
					Object[] file = values.containsKey("FileRef") ? findFile(pathOf(values.get("FileRef"))) : null;
					item = file == null || file[0] != list ? null : (Map<String, String>) file[1];
				}
				if (item == null) {
					error = byFileRef ? INVALID_FILE_NAME + "\">Invalid file name. The file name you specified could not be used."
							: ITEM_MISSING + "\">Item does not exist. It may have been deleted by another user.";
				} else if (cmd.equals("Delete")) {
					// Deletion sends ItemDeleting, removes the item and each item under its path
					// with their bytes, then sends ItemDeleted; the items beneath get no
					// notifications of their own.
					publish(list, item, "ItemDeleting");
					// Loops over a copy so removing from items during the loop is allowed.
					for (Map<String, String> other : new ArrayList<Map<String, String>>(list.items.values())) {
						if (other == item || other.get("FileRef").startsWith(item.get("FileRef") + "/")) {
							list.items.remove(Integer.parseInt(other.get("ID")));
							files.remove(other.get("FileRef"));
						}
					}
					publish(list, item, "ItemDeleted");
					// Cleared so the success Result carries no row.
					item = null;
				} else if (list.requireCheckout && files.containsKey(item.get("FileRef")) && !item.containsKey("CheckoutUser")) {
					error = "0x80070130\">The file is not checked out. You must first check out this document before making changes.";
					item = null;
				} else {
					update(list, item, values);
					publish(list, item, "ItemUpdated");
				}
			}
			if (error != null) {
				// Error strings join the code and the text with a quote and '>', and are split at
				// that mark here.
				int split = error.indexOf("\">");
				sb.append("<ErrorCode>").append(error, 0, split).append("</ErrorCode><ErrorText>")
						.append(esc(error.substring(split + 2))).append("</ErrorText>");
			} else {
				sb.append("<ErrorCode>0x00000000</ErrorCode>");
				// An update answers with the changed item's row; a Delete or a refused change has
				// none.
				if (item != null) {
					sb.append(row(item));
				}
			}
			sb.append("</Result>");
		}
		return sb.append("</Results>").toString();
	}

	/** Sets the values; BaseName or FileLeafRef renames the file or folder (keeping a file's extension). */
	private void update(SPList list, Map<String, String> item, Map<String, String> values) {
		// Dates are converted first so the item keeps the UTC form.
		values = storedForm(list, values);
		values.remove("ID");
		String newName = values.remove("BaseName");
		String leaf = values.remove("FileLeafRef");
		// BaseName wins when both BaseName and FileLeafRef are sent.
		newName = newName == null ? leaf : newName;
		item.putAll(values);
		// Modified is set even when no values change.
		item.put("Modified", now());
		if (newName != null && !newName.isEmpty()) {
			String old = item.get("FileLeafRef");
			// A file's new name without a dot keeps the old extension, e.g. renaming report.docx
			// to final gives final.docx; a folder keeps the name as given.
			if (!newName.contains(".") && old.contains(".") && !"1".equals(item.get("FSObjType"))) {
				newName += old.substring(old.lastIndexOf('.'));
			}
			String oldRef = item.get("FileRef");
			// The new leaf replaces the old one at the end of the old path.
			String newRef = oldRef.substring(0, oldRef.length() - old.length()) + newName;
			item.put("FileLeafRef", newName);
			// Every item at or under the old path is repointed, this item included, and its bytes
			// move to the new key, so a renamed folder carries its contents along.
			for (Map<String, String> other : list.items.values()) {
				String ref = other.get("FileRef");
				if (ref.equals(oldRef) || ref.startsWith(oldRef + "/")) {
					other.put("FileRef", newRef + ref.substring(oldRef.length()));
					byte[] bytes = files.remove(ref);
					if (bytes != null) {
						files.put(other.get("FileRef"), bytes);
					}
				}
			}
		}
	}

	// ---- Copy ----

	@SuppressWarnings("unchecked")
	private String copyIntoItems(Element op) throws Exception {
		// One file body is read and stored at each destination.
		byte[] bytes = Base64.getDecoder().decode(param(op, "Stream").trim());
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Element info : children(child(op, "Fields"), "FieldInformation")) {
			values.put(info.getAttribute("InternalName"), info.getAttribute("Value"));
		}
		StringBuilder sb = new StringBuilder("<Results>");
		for (Element destination : children(child(op, "DestinationUrls"), "string")) {
			String path = pathOf(destination.getTextContent());
			String code = "Success";
			Object[] existing = findFile(path);
			SPList list = null;
			for (Web web : webs) {
				for (SPList l : web.lists) {
					// The deepest document library whose root folder starts the path takes the new
					// file, e.g. /Docs/Sub over /Docs when both are libraries; the prefix match is
					// case-sensitive.
					if (l.baseType == 1 && path.startsWith(l.rootFolder + "/") && (list == null || l.rootFolder.length() > list.rootFolder.length())) {
						list = l;
					}
				}
			}
			String folder = path.substring(0, path.lastIndexOf('/'));
			if (existing != null) {
				files.put(path, bytes);
				// An existing file, found ignoring case, gets the new bytes and fields and an
				// ItemUpdated notice.
				update((SPList) existing[0], (Map<String, String>) existing[1], new LinkedHashMap<String, String>(values));
				publish((SPList) existing[0], (Map<String, String>) existing[1], "ItemUpdated");
			} else if (list == null || (!folder.equalsIgnoreCase(list.rootFolder) && findFile(folder) == null)) {
				code = "DestinationInvalid";
			} else {
				Map<String, String> fields = new LinkedHashMap<String, String>(values);
				fields.put("FileLeafRef", path.substring(path.lastIndexOf('/') + 1));
				// A new file in a check-out list starts checked out, so a later UpdateListItems on
				// it is allowed.
				if (list.requireCheckout) {
					fields.put("CheckoutUser", "system");
				}
				files.put(path, bytes);
				publish(list, newItem(list, folder, fields), "ItemAdded");
			}
			sb.append("<CopyResult ErrorCode='").append(code).append("' DestinationUrl='").append(esc(destination.getTextContent()))
					.append("'").append(code.equals("Success") ? "" : " ErrorMessage='No document library holds this URL.'").append("/>");
		}
		// CopyIntoItemsResult 0 comes first, and Results follows as its sibling inside the
		// response element.
		return result("CopyIntoItems", "0") + sb.append("</Results>");
	}

	// ---- custom list management ----

	private String querySiteDataEx(Web web, Element op) throws Exception {
		// The webs parameter holds XML whose root Scope decides: SiteCollection takes every web,
		// otherwise this web and those below its URL.
		String scope = parse(param(op, "webs")).getAttribute("Scope");
		String lists = param(op, "lists");
		// The ServerTemplate number is taken from the lists text by a regex; text without one
		// throws NumberFormatException.
		int template = Integer.parseInt(lists.replaceAll("(?s).*ServerTemplate=['\"](\\d+)['\"].*", "$1"));
		List<String> columns = new ArrayList<String>();
		// Wrapped in V so a bare run of FieldRef elements parses as one document.
		for (Element ref : children(parse("<V>" + param(op, "viewFields") + "</V>"), "FieldRef")) {
			columns.add(ref.getAttribute("Name"));
		}
		String query = param(op, "query");
		// The query may be the Where element itself or hold one; a blank query leaves where null,
		// and matches then accepts every item.
		Element where = query == null || query.trim().isEmpty() ? null : parse(query);
		where = where == null || where.getLocalName().equals("Where") ? where : child(where, "Where");
		// A limit of 0 or less means no limit; past the limit, items are still visited but
		// skipped.
		int rowLimit = Integer.parseInt(param(op, "rowLimit"));
		StringBuilder sb = new StringBuilder("<Table>");
		int count = 0;
		for (Web w : webs) {
			boolean inScope = scope.equals("SiteCollection") || w.url.equals(web.url) || w.url.startsWith(web.url + "/");
			for (SPList list : inScope ? w.lists : new ArrayList<SPList>()) {
				for (Map<String, String> item : list.template == template ? list.items.values() : new ArrayList<Map<String, String>>()) {
					// Only items with FSObjType 0 count; folders never appear.
					if ("0".equals(item.get("FSObjType")) && matches(list, item, firstElement(where)) && (rowLimit <= 0 || count < rowLimit)) {
						count++;
						sb.append("<Row><WebId>").append(w.id).append("</WebId><ListId>").append(list.id).append("</ListId>");
						for (String column : columns) {
							// Values are sent as stored, dates in UTC form, and a field the item
							// lacks gives an empty element.
							sb.append("<").append(column).append(">").append(esc(item.getOrDefault(column, ""))).append("</").append(column).append(">");
						}
						sb.append("</Row>");
					}
				}
			}
		}
		return sb.append("</Table>").toString();
	}

	// ---- notifications ----

	private void publish(SPList list, Map<String, String> item, String eventType) throws Exception {
		// With no broker there is no producer, and nothing is sent.
		if (producer == null) {
			return;
		}
		StringBuilder sb = new StringBuilder("<Notification><Context><EventType>").append(eventType).append("</EventType><SiteUrl>")
				.append(esc(host + webs.get(0).url)).append("</SiteUrl><WebUrl>").append(esc(host + list.web.url))
				.append("</WebUrl><ListId>").append(list.id).append("</ListId><ListTitle>").append(esc(list.title))
				.append("</ListTitle><ListItemId>").append(item.get("ID")).append("</ListItemId><UserLoginName>system</UserLoginName>");
		// ItemDeleting and ItemDeleted carry neither ListItemUrl nor ListItemData.
		if (!eventType.startsWith("ItemDelet")) {
			sb.append("<ListItemUrl>").append(esc(host + item.get("FileRef"))).append("</ListItemUrl><ListItemData>");
			// Each stored field becomes an element named after its internal name, with the value
			// in stored form, dates in UTC.
			for (Map.Entry<String, String> value : item.entrySet()) {
				sb.append("<").append(value.getKey()).append(">").append(esc(value.getValue())).append("</").append(value.getKey()).append(">");
			}
			sb.append("</ListItemData>");
		}
		send(sb.append("</Context></Notification>").toString(), "EVENT_HANDLER", eventType);
	}

	private void publishRefresh(SPList list) throws Exception {
		// Parts joined by a fixed separator, in this order: command name, site URL, web URL, list
		// ID, list title.
		send(String.join("@@TIBCO##", "Tibco.SharePoint.FreshData.Command", host + webs.get(0).url, host + list.web.url, list.id, list.title),
				"REFRESH_DATA", null);
	}

	private void send(String text, String notificationType, String eventType) throws Exception {
		TextMessage message = jmsSession.createTextMessage(text);
		message.setStringProperty("NOTIFICATION_TYPE", notificationType);
		if (eventType != null) {
			message.setStringProperty("EventType", eventType);
		}
		// The same message goes first to the topic and then to the queue, carrying
		// NOTIFICATION_TYPE and, for item events, EventType.
		producer.send(new ActiveMQTopic(topic), message);
		producer.send(new ActiveMQQueue(queue), message);
	}

	// ---- XML ----

	/** The root element of the XML read from the source. */
	static Element parse(InputSource source) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace-aware, so getLocalName gives the local name of prefixed SOAP elements; without
		// it, parsed nodes would give null there.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(source).getDocumentElement();
	}

	static Element parse(String xml) throws Exception {
		return parse(new InputSource(new StringReader(xml)));
	}

	static String xml(Node node) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new javax.xml.transform.dom.DOMSource(node), new javax.xml.transform.stream.StreamResult(out));
		// Read as UTF-8, the transformer's default output encoding for XML.
		return out.toString("UTF-8");
	}

	/** Child elements of that local name (all for null); none for a null parent. */
	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			// Matches the local name alone, in any namespace, so soap:Body and Body both match.
			if (c instanceof Element && (name == null || name.equals(c.getLocalName()))) {
				list.add((Element) c);
			}
		}
		return list;
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	static Element firstElement(Element parent) {
		return child(parent, null);
	}

	static String param(Element op, String name) {
		Element e = child(op, name);
		return e == null ? null : e.getTextContent();
	}

	static String esc(String value) {
		// & goes first so the entities added after it are not escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
