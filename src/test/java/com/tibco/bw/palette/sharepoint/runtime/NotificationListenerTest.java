/*
 * Checks the notification event source end to end: a server started with a message broker
 * publishes list events, listeners started through listen receive them into a blocking queue, and
 * the activities run by add and change produce those events. One test checks the message filter
 * alone, without a broker.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.EngineRunner;
import com.tibco.bw.runtime.EventSourceContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

import standin.SharePointStandIn;

class NotificationListenerTest extends StandInSupport {

	/**
	 * The list setting uses the display---value form; its value part is the list ID that events
	 * carry as ListId.
	 */
	static final String PROJECTS = "Projects---{5E0A9D42-7B1C-4E2F-9A30-000000000001}";
	static final String ADD = "<ActivityInput><Items><FieldValues><Title>%s</Title></FieldValues></Items></ActivityInput>";

	/**
	 * Every listener started with this queue adds its events to it, so a test's listeners share
	 * it.
	 */
	final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	/**
	 * Replaces the server inherited from the base class with one built from site.xml, whose JMS
	 * URL listen reads.
	 */
	@BeforeAll
	static void startServerWithBroker() throws Exception {
		server.stop();
		server = new SharePointStandIn(0, 0, SharePointStandIn.class.getResourceAsStream("site.xml"));
	}

	@SuppressWarnings("unchecked")
	static NotificationListenerEventSource<Node> listen(BlockingQueue<Object> events, String module, String... settings) throws Exception {
		Properties p = properties("NotificationListenerEventSource", join(settings, "module=" + module, "eventSourceConfig.listName=" + PROJECTS,
				"eventSourceConfig.webName=/", "eventSourceConfig.connectionFactoryType=Topic",
				"eventSourceConfig.destinationName=SharePoint.Notifications", "eventSourceConfig.notificationType=EventHandler",
				"sharedConnection.jndiContextFactory=org.apache.activemq.jndi.ActiveMQInitialContextFactory",
				"sharedConnection.jmsProviderURL=" + server.getJmsUrl(),
				"sharedConnection.topicConnectionFactoryName=TopicConnectionFactory",
				"sharedConnection.queueConnectionFactoryName=QueueConnectionFactory"));
		NotificationListenerEventSource<Node> source = (NotificationListenerEventSource<Node>) EngineRunner.create(p);
		// The event sink appends each delivered event to the given queue.
		EngineRunner.start(source, p, events::add);
		return source;
	}

	static void close(NotificationListenerEventSource<Node> source) {
		// The source is destroyed before its shared connection resource.
		source.destroy();
		source.sharedResource.destroy();
	}

	static Node next(BlockingQueue<Object> events) throws InterruptedException {
		// Waits at most ten seconds and gives null on timeout, so a missing event can't hang the
		// test.
		return (Node) events.poll(10, TimeUnit.SECONDS);
	}

	static String add(String list, String web, String title) throws Exception {
		return text(run("AddListItemActivity", String.format(ADD, title), "activityConfig.listName=" + list, "activityConfig.webName=" + web,
				"activityConfig.contentType=Item"), "Results/Result/Item/ID");
	}

	static void change(String activity, String input) throws Exception {
		// Update runs get the Item content type; every other activity gets a name=Delete setting
		// instead.
		run(activity, input, "activityConfig.listName=Projects", activity.startsWith("Update") ? "activityConfig.contentType=Item" : "name=Delete");
	}

	@Test
	void topicSubscriberGetsOnlyAddedItemsOfItsList() throws Exception {
		NotificationListenerEventSource<Node> source = listen(events, "TopicModule", "eventSourceConfig.sharePointEvent=ItemAdded");
		try {
			// An item added to a list in the sub web must not reach this listener, so the first
			// event is the Kickoff item.
			add("Sub Projects", "sub", "Elsewhere");
			String id = add("Projects", "/", "Kickoff");
			Node event = next(events);
			assertEquals("ItemAdded", text(event, "EventType"));
			assertEquals(id, text(event, "ListItemId"));
			assertEquals("Kickoff", text(event, "ListItemData/Title"));
			assertEquals("{5E0A9D42-7B1C-4E2F-9A30-000000000001}", text(event, "ListId"));
			change("UpdateListItemActivity", "<ActivityInput><Items><FieldValues><ID>" + id + "</ID><Status>Closed</Status></FieldValues></Items></ActivityInput>");
			// The update must bring no event within one second, as only ItemAdded is subscribed.
			assertNull(events.poll(1, TimeUnit.SECONDS));
		} finally {
			close(source);
		}
	}

	@Test
	void durableSubscriberGetsEventsSentWhileAwayAndDeletedEventsCarryNoItemData() throws Exception {
		BlockingQueue<Object> deletedEvents = new LinkedBlockingQueue<Object>();
		// Both starts of the durable listener use the same durable name, so events published while
		// it is closed are kept for it.
		String[] durable = { "eventSourceConfig.sharePointEvent=All", "eventSourceConfig.durableSubscription=true",
				"eventSourceConfig.durableName=everything" };
		// Starting and closing once registers the durable subscription before any change happens.
		close(listen(events, "DurableModule", durable));
		NotificationListenerEventSource<Node> deleted = listen(deletedEvents, "DeletedModule", "eventSourceConfig.sharePointEvent=ItemDeleted");
		NotificationListenerEventSource<Node> all = null;
		try {
			String id = add("Projects", "/", "Short lived");
			change("UpdateListItemActivity", "<ActivityInput><Items><FieldValues><ID>" + id + "</ID><Budget>3</Budget></FieldValues></Items></ActivityInput>");
			change("DeleteListItemActivity", "<ActivityInput><ID>" + id + "</ID></ActivityInput>");
			all = listen(events, "DurableModule", durable);
			List<String> types = new ArrayList<String>();
			// The four events of add, update and delete come in this order, with ItemDeleting
			// before ItemDeleted.
			for (int i = 0; i < 4; i++) {
				types.add(text(next(events), "EventType"));
			}
			assertEquals(List.of("ItemAdded", "ItemUpdated", "ItemDeleting", "ItemDeleted"), types);
			Node event = next(deletedEvents);
			assertEquals(id, text(event, "ListItemId"));
			// A deleted event still names the item but has no ListItemData.
			assertNull(text(event, "ListItemData"));
		} finally {
			if (all != null) {
				close(all);
			}
			close(deleted);
		}
	}

	@Test
	void queueConsumerAndRefreshCommand() throws Exception {
		NotificationListenerEventSource<Node> queue = listen(events, "QueueModule", "eventSourceConfig.connectionFactoryType=Queue",
				"eventSourceConfig.destinationName=SharePoint.Notifications.Queue");
		NotificationListenerEventSource<Node> refresh = listen(events, "RefreshModule", "eventSourceConfig.notificationType=RefreshData");
		try {
			change("UpdateListItemActivity", "<ActivityInput><Items><FieldValues><ID>1</ID><Notes>queued</Notes></FieldValues></Items></ActivityInput>");
			Node updated = next(events);
			// Any event whose ListItemId is not 1 is skipped until the update of item 1 arrives.
			while (!"1".equals(text(updated, "ListItemId"))) {
				updated = next(events);
			}
			assertEquals("queued", text(updated, "ListItemData/Notes"));
			assertEquals("ItemUpdated", text(updated, "EventType"));
			// Requesting the refresh path on the server, with the list as query parameter, makes
			// it publish a refresh command for Projects.
			URI.create(server.getSiteUrl().replace("/sites/demo", "/_standin/refresh?list=Projects")).toURL().openStream().close();
			Node command = next(events);
			assertEquals("Projects", text(command, "ListTitle"));
			assertEquals("{5E0A9D42-7B1C-4E2F-9A30-000000000001}", text(command, "ListId"));
			assertEquals(server.getSiteUrl(), text(command, "WebUrl"));
		} finally {
			close(queue);
			close(refresh);
		}
	}

	@Test
	void messageFilterChecksListOperationAndCommandHeader() {
		// Built without starting, so isValidMessage can be called without a broker.
		NotificationListenerEventSource<Node> source = new NotificationListenerEventSource<Node>();
		source.eventSourceConfig = new com.tibco.bw.palette.sharepoint.model.sharepoint.NotificationListener();
		source.setEventSourceContext(new EventSourceContext<Node>("L", "M", getClass().getClassLoader(), EngineRunner.XML, null, events::add));
		// The filter accepts list {L1} and only the ItemAdded and ItemUpdated events.
		SPNotificationListener<Node> filter = new SPNotificationListener<Node>(source, null, "{L1}", new String[] { "ItemAdded", "ItemUpdated" },
				new ActivityLogger("L"));
		assertTrue(filter.isValidMessage("1", "EventHandler", "<ListId>{L1}</ListId><EventType>ItemUpdated</EventType>"));
		assertFalse(filter.isValidMessage("1", "EventHandler", "<ListId>{L2}</ListId><EventType>ItemUpdated</EventType>"));
		// The right list with an event type outside the allowed two is rejected, as is an empty
		// message.
		assertFalse(filter.isValidMessage("1", "EventHandler", "<ListId>{L1}</ListId><EventType>ItemDeleted</EventType>"));
		assertFalse(filter.isValidMessage("1", "EventHandler", ""));
		// A refresh message passes only with the expected command prefix before the list ID.
		assertTrue(filter.isValidMessage("1", "RefreshData", "Tibco.SharePoint.FreshData.Command@@TIBCO##{L1}"));
		assertFalse(filter.isValidMessage("1", "RefreshData", "Other@@TIBCO##{L1}"));
	}
}
