/*
 * Holds the shared SharePoint connection's settings and owns one JMS connection and session that
 * event sources share. createJmsConnection builds them from the JNDI and JMS settings and keeps
 * them until destroy closes them; both methods are synchronized on the instance. The getters read
 * the fields without locking and return null before the first create or after destroy.
 */
package com.tibco.bw.sharedresource.sharepoint.runtime;

import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The shared SharePoint connection: the site collection, how to sign in at run time and design
 * time, and the JMS server that carries the list notifications. It keeps one JMS connection and
 * session for the event sources that use it, until destroy.
 */
public class SharePointConnectionResource {

	private String sharePointSiteCollection;
	private String deploymentType;
	private String authenticationMethod;
	private String runtimeUsername;
	private String runtimePassword;
	private String designtimeUsername;
	private String designtimePassword;
	private String kerberosKRB5ConfigurationFile;
	private String kerberosLoginConfigurationFile;
	private String jndiContextFactory;
	private String jmsProviderURL;
	private String topicConnectionFactoryName;
	private String queueConnectionFactoryName;
	private String jmsUsername;
	private String jmsPassword;

	private Connection jmsConnection;
	private Session jmsSession;

	/**
	 * Fetches the list, so that an unreachable server or an unknown list fails here.
	 */
	public void tryToConnectToServerByUsingFetchList(SPConnection connection, String listName) throws RemoteException {
		// The returned list is discarded; only a thrown exception matters.
		WsFactory.getInstance().getSPListsService(connection, false).getList(listName);
	}

	/**
	 * Looks the topic or queue connection factory up by JNDI and opens a connection, whose client
	 * ID is the module name, with one session. An open connection is kept unless force is true.
	 */
	public synchronized void createJmsConnection(boolean force, boolean topic, String moduleName)
			throws JMSException, NamingException {
		// Without force an existing connection is reused, so repeated calls share one connection
		// and the topic flag and module name of later calls are ignored.
		if (jmsConnection != null && !force) {
			return;
		}
		// Hashtable rejects null values, so jndiContextFactory and jmsProviderURL must be set
		// first or put throws NullPointerException.
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, jndiContextFactory);
		env.put(Context.PROVIDER_URL, jmsProviderURL);
		InitialContext context = new InitialContext(env);
		ConnectionFactory factory;
		try {
			// The topic flag picks the topic factory's JNDI name, otherwise the queue one; the
			// looked-up object must be a ConnectionFactory or the cast fails.
			factory = (ConnectionFactory) context.lookup(topic ? topicConnectionFactoryName : queueConnectionFactoryName);
		} finally {
			// The JNDI context is needed only for the lookup and is closed even when the lookup
			// fails.
			context.close();
		}
		// With no JMS user name, as SPStringUtils.IsNullOrEmpty judges it, the factory's default
		// identity is used and the password is ignored.
		Connection connection = SPStringUtils.IsNullOrEmpty(jmsUsername) ? factory.createConnection()
				: factory.createConnection(jmsUsername, jmsPassword);
		try {
			// JMS requires the client ID to be set before any other use of the connection, so this
			// must stay ahead of createSession.
			connection.setClientID(moduleName);
			jmsSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (JMSException e) {
			connection.close();
			throw e;
		}
		// Stored only after the session exists, so a non-null connection comes with its session;
		// the connection is not started here, and JMS delivers no messages to consumers until
		// start is called.
		jmsConnection = connection;
	}

	public Connection getJmsConnection() {
		return jmsConnection;
	}

	public Session getJmsSession() {
		return jmsSession;
	}

	/** Closes the JMS connection with its session. */
	public synchronized void destroy() {
		// Closing a JMS connection also closes its sessions; a close error is printed and
		// swallowed, so the fields are still cleared and a later createJmsConnection opens a new
		// connection.
		if (jmsConnection != null) {
			try {
				jmsConnection.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
		jmsConnection = null;
		jmsSession = null;
	}

	public String getSharePointSiteCollection() {
		return sharePointSiteCollection;
	}

	public void setSharePointSiteCollection(String sharePointSiteCollection) {
		this.sharePointSiteCollection = sharePointSiteCollection;
	}

	public String getDeploymentType() {
		return deploymentType;
	}

	public void setDeploymentType(String deploymentType) {
		this.deploymentType = deploymentType;
	}

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	public String getRuntimeUsername() {
		return runtimeUsername;
	}

	public void setRuntimeUsername(String runtimeUsername) {
		this.runtimeUsername = runtimeUsername;
	}

	public String getRuntimePassword() {
		return runtimePassword;
	}

	public void setRuntimePassword(String runtimePassword) {
		this.runtimePassword = runtimePassword;
	}

	public String getDesigntimeUsername() {
		return designtimeUsername;
	}

	public void setDesigntimeUsername(String designtimeUsername) {
		this.designtimeUsername = designtimeUsername;
	}

	public String getDesigntimePassword() {
		return designtimePassword;
	}

	public void setDesigntimePassword(String designtimePassword) {
		this.designtimePassword = designtimePassword;
	}

	public String getKerberosKRB5ConfigurationFile() {
		return kerberosKRB5ConfigurationFile;
	}

	public void setKerberosKRB5ConfigurationFile(String kerberosKRB5ConfigurationFile) {
		this.kerberosKRB5ConfigurationFile = kerberosKRB5ConfigurationFile;
	}

	public String getKerberosLoginConfigurationFile() {
		return kerberosLoginConfigurationFile;
	}

	public void setKerberosLoginConfigurationFile(String kerberosLoginConfigurationFile) {
		this.kerberosLoginConfigurationFile = kerberosLoginConfigurationFile;
	}

	public void setJndiContextFactory(String jndiContextFactory) {
		this.jndiContextFactory = jndiContextFactory;
	}

	public void setJmsProviderURL(String jmsProviderURL) {
		this.jmsProviderURL = jmsProviderURL;
	}

	public void setTopicConnectionFactoryName(String topicConnectionFactoryName) {
		this.topicConnectionFactoryName = topicConnectionFactoryName;
	}

	public void setQueueConnectionFactoryName(String queueConnectionFactoryName) {
		this.queueConnectionFactoryName = queueConnectionFactoryName;
	}

	public void setJmsUsername(String jmsUsername) {
		this.jmsUsername = jmsUsername;
	}

	public void setJmsPassword(String jmsPassword) {
		this.jmsPassword = jmsPassword;
	}
}
