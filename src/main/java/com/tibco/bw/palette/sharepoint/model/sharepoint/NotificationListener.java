/*
 * Carries the notification listener's settings as plain properties: the inherited shared
 * connection, time-out, web and list, and on top of them how to reach the JMS server and which
 * notifications to take. The setters store whatever they are given without checking it.
 */
package com.tibco.bw.palette.sharepoint.model.sharepoint;

/**
 * The configuration of the notification listener: the list ("title---ID"), the JMS destination
 * and the notifications it takes.
 */
public class NotificationListener extends ListItemActivity {

	/**
	 * An empty value is what ERROR_CANNOT_FIND_CONNECTION_FACTORY_TYPE reports, asking for Topic
	 * or Queue.
	 */
	private String connectionFactoryType;
	private String destinationName;
	private boolean durableSubscription;
	/**
	 * Goes with durableSubscription being true; ERROR_CANNOT_FIND_DURABLE_TOPIC_SUBSCRIPTION_NAME
	 * is the message for a durable subscription without a name.
	 */
	private String durableName;
	private String notificationType;
	private String sharePointEvent;

	public String getConnectionFactoryType() {
		return connectionFactoryType;
	}

	public void setConnectionFactoryType(String connectionFactoryType) {
		this.connectionFactoryType = connectionFactoryType;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public boolean isDurableSubscription() {
		return durableSubscription;
	}

	public void setDurableSubscription(boolean durableSubscription) {
		this.durableSubscription = durableSubscription;
	}

	public String getDurableName() {
		return durableName;
	}

	public void setDurableName(String durableName) {
		this.durableName = durableName;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getSharePointEvent() {
		return sharePointEvent;
	}

	public void setSharePointEvent(String sharePointEvent) {
		this.sharePointEvent = sharePointEvent;
	}
}
