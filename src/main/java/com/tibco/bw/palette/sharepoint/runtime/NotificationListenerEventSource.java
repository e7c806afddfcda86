/*
 * Runs a JMS-driven event source for SharePoint list notifications. init derives the list id from
 * the configured list name. start loads that list's metadata over a SharePoint connection, opens
 * the shared JMS connection, and attaches an SPNotificationListener to a topic, durable topic or
 * queue consumer whose message selector limits delivery to one notification type and, for event
 * handlers, one event. stop and destroy close the consumer. createConnection must run before the
 * listener is built, because it fills the operation names the listener checks.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import com.tibco.bw.palette.sharepoint.model.sharepoint.NotificationListener;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointActivityLifeCycleFault;
import com.tibco.bw.palette.sharepoint.runtime.log.SPActivityLogger;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.EventSource;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.sharepoint.runtime.SharePointConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepoint.constants.Constants;
import com.tibco.palette.bw6.sharepoint.exception.SPPluginException;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.metadata.SharePointMetaDataRepo;
import com.tibco.palette.bw6.sharepoint.metadata.SharePointMetaDataRepoServer;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.NamingException;

/**
 * Event source that listens for SharePoint notifications on a JMS topic or queue and hands each
 * accepted message to SPNotificationListener. The status is set to INITED in init, to STARTED
 * after a successful start, and to STOPPED in stop.
 */
public class NotificationListenerEventSource<N> extends EventSource<N>{
	  /**
	   * Values for status; isStarted is the only reader, and only STARTED counts as running.
	   */
	  public static final int STOPPED = 0;
	  public static final int STARTED = 1;
	  public static final int INITED = 2;
	  /**
	   * Injected configuration: list name, web name, destination, connection factory type, durable
	   * options, notification type and event. SPNotificationListener also reads it directly while
	   * handling messages.
	   */
	  @Property
	  public NotificationListener eventSourceConfig;
	  /**
	   * Supplies both the SharePoint site settings and credentials used by getSPConnection and the
	   * JMS connection and session used by start.
	   */
	  @Property(name="sharedConnection")
	  public SharePointConnectionResource sharedResource;
	  /**
	   * Set by start and closed by stop; it stays null until start reaches a consumer creation, so
	   * a stop before that only resets the status.
	   */
	  private MessageConsumer consumer = null;
	  private SPList spList = null;
	  /**
	   * Derived in init and handed to each listener, which drops any message whose text does not
	   * contain it.
	   */
	  private String listId = null;
	  /**
	   * Filled by createConnection only for event-handler notifications; it stays null for refresh
	   * data, where the listener never reads it.
	   */
	  private String[] operationNames = null;
	  private int status = STOPPED;
	  private SharePointMetaDataRepo metaDataRepo = null;
	 
	  
	  
	  /**
	   * Delegates to stop, so destroying closes the consumer exactly as stopping does.
	   */
	  synchronized public void destroy(){
		  stop();
	  }
	  
	  public synchronized boolean isStarted() {
		    // Both stopped and inited count as not started.
		    if (this.status == STARTED) {
		      return true;
		    }
		    return false;
		  }
	  @Override
	  public void init(EventSourceKind eventSourceKind) throws ActivityLifecycleFault{
		  try{
			  
			  LogUtil.bindLogger(new SPActivityLogger(this.getActivityLogger()));
			  LogUtil.getLogger().info(SharedMessageBundle.INFO_INIT_ACTIVITY, new Object[]{this.getEventSourceContext().getEventSourceName()});
			  
			  // Keeps the text after the first "---": a list name "Docs---1a2b" gives "1a2b". When
			  // "---" is absent, indexOf gives -1 and the substring starts at index 2.
			  this.listId = this.eventSourceConfig.getListName().substring(this.eventSourceConfig.getListName().indexOf("---")+3);
			 
			  // Reached only when the list id was derived without an exception.
			  this.status = INITED;
		  }catch(SPPluginException e){
			  // Plugin errors become a localized fault carrying their bundle message and
			  // parameters; any other exception is wrapped as is.
			  throw new SharePointActivityLifeCycleFault(e.getBundleMessage(), e.getParameters());
		  }catch (Exception e){
			  throw new ActivityLifecycleFault(e);
		  }finally{
			  // Pairs the bindLogger above with an unbind even when init throws.
			  LogUtil.unbindLogger();
		  }
	  }
	  
	  @SuppressWarnings("rawtypes")
	public synchronized void start(){
	   
	    try
	    {
	    	final ActivityLogger hLogger = this.getActivityLogger();
	    	LogUtil.bindLogger(new SPActivityLogger(hLogger));
	    	hLogger.info(SharedMessageBundle.INFO_START_EVENTSOURCE, new Object[]{this.getEventSourceContext().getEventSourceName()});
	    	
	    	ClassLoader startingClassLoader = Thread.currentThread().getContextClassLoader();
	    	// The metadata lookup runs under the event source's class loader, and the caller's
	    	// loader is put back straight after, even when the lookup throws.
	    	Thread.currentThread().setContextClassLoader(eventSourceContext.getClassLoader());
	    	try{
	    	// The returned SPList carries the field definitions the listener later uses to copy
	    	// item data.
	    	this.spList = this.getMetaDataRepo().getList(this.getSPConnection(), this.listId);
	    	}finally{
	    	Thread.currentThread().setContextClassLoader(startingClassLoader);
	    	}
	    	// Must run before any consumer is created: it opens the JMS connection through the
	    	// shared resource and sets operationNames, which is passed to the listener below.
	    	this.createConnection(false);
	    	
	    	Connection jmsConnection = this.sharedResource.getJmsConnection();
	    	// A missing connection ends start with a fault, before any session or consumer is
	    	// touched.
	    	if(jmsConnection != null){
	    		try{
	    			jmsConnection.start();
	    		}catch(Exception e){
	    			// Only an IllegalStateException whose message mentions "closed" triggers a
	    			// rebuild. The shared resource is destroyed, then a forced connection is
	    			// created and started once more. Any other failure stops the start.
	    			if(e instanceof javax.jms.IllegalStateException && e.getMessage()!= null && e.getMessage().indexOf("closed") != -1){
	    				hLogger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[]{"Create JMS connection with force option"});
	    				this.sharedResource.destroy();
	    				this.createConnection(true);
	    				this.sharedResource.getJmsConnection().start();
	    			}else{
	    				throw e;
	    			}
	    		}
	    	}else{
	    		hLogger.error(SharedMessageBundle.ERROR_CANNOT_FIND_CONNECTION);
	    		throw new ActivityLifecycleFault("The Connection Factory Type can't be empty,please select one of them.");
	    	}
	    
	        // Built once per start; the consumer below receives only messages matching it.
	        String messageSelector = this.getMessageSelector();
	        hLogger.debug(SharedMessageBundle.DEBUG_JMS_MESSAGE_SELECTOR, new Object[]{messageSelector});
	        Session session = this.sharedResource.getJmsSession();
	      
	        if(SPStringUtils.IsNullOrEmpty(this.eventSourceConfig.getConnectionFactoryType())){
	        	LocalizedMessage locMsg = new LocalizedMessage(SharedMessageBundle.ERROR_CANNOT_FIND_CONNECTION_FACTORY_TYPE);
		        throw new ActivityLifecycleFault(locMsg);
	        }
	        // Matched case-sensitively here, while createConnection compares ignoring case; any
	        // other non-empty value takes the queue branch.
	        if ("Topic".equals(this.eventSourceConfig.getConnectionFactoryType())) {
	          String topicName = this.eventSourceConfig.getDestinationName();
	          String durableTopicSubscriptionName = this.eventSourceConfig.getDurableName();
	          // A durable subscription requires a subscription name. noLocal is false, so messages
	          // published on the same connection are still delivered.
	          if (this.eventSourceConfig.isDurableSubscription()) {
	            if (SPStringUtils.IsNullOrEmpty(durableTopicSubscriptionName)){
	            	LocalizedMessage locMsg = new LocalizedMessage(SharedMessageBundle.ERROR_CANNOT_FIND_DURABLE_TOPIC_SUBSCRIPTION_NAME);
			        throw new ActivityLifecycleFault(locMsg);
	            }
	            Topic destination = session.createTopic(topicName);
	            this.consumer = session.createDurableSubscriber(destination, durableTopicSubscriptionName, messageSelector, false);
	            this.consumer.setMessageListener(new SPNotificationListener(this, this.spList, this.listId, this.operationNames, hLogger));
	          } else {
	            Topic destination = session.createTopic(topicName);
	            this.consumer = session.createConsumer(destination, messageSelector);
	            this.consumer.setMessageListener(new SPNotificationListener(this, this.spList, this.listId, this.operationNames, hLogger));
	          }
	        } else {
	          String queueName = this.eventSourceConfig.getDestinationName();
	          Queue queue = session.createQueue(queueName);
	          this.consumer = session.createConsumer(queue, messageSelector);
	          this.consumer.setMessageListener(new SPNotificationListener(this, this.spList, this.listId, this.operationNames, hLogger));
	        }
	    
	        LogUtil.getLogger().info(SharedMessageBundle.INFO_START_JMS_SESSION);
	    } catch (Exception e)
	    {
	    	
	      // Every failure, including faults thrown above, is wrapped in a new
	      // ActivityLifecycleFault, and status does not become STARTED.
	      throw new ActivityLifecycleFault(e);
	    }finally{
	    	LogUtil.unbindLogger();
	    }
	    // Reached only when the whole try block completed, after the logger was unbound.
	    this.status = STARTED;
	}  
	  
	  public synchronized void stop(){
		// Set first, so the status is STOPPED even when no consumer was ever created or closing
		// fails.
		this.status = STOPPED;
	    if (this.consumer != null){
	    	try{
	    		LogUtil.bindLogger(new SPActivityLogger(this.getActivityLogger()));
	    		LogUtil.getLogger().info(SharedMessageBundle.INFO_STOP_EVENTSOURCE, new Object[]{this.getEventSourceContext().getEventSourceName()});
	    		consumer.close();
	    		LogUtil.getLogger().info(SharedMessageBundle.INFO_STOP_JMS_SESSION);
	    	}catch (JMSException e){
	    		// A close failure is logged but not rethrown, so stop and destroy return normally.
	    		LogUtil.getLogger().error(SharedMessageBundle.ERROR_JMS_STOP_LISTENER, new Object[]{e.getMessage()},e);
	    	}finally{
	    		LogUtil.unbindLogger();
	    	}    
	    }
	}
	/**
	 * Asks the shared resource to create its JMS connection in topic or queue mode, forcing a new
	 * one when isForce is true, then derives the operation names for event-handler notifications.
	 */
	private void createConnection(boolean isForce) throws Exception{
			
			if(SPStringUtils.IsNullOrEmpty(this.eventSourceConfig.getConnectionFactoryType())){
				throw new ActivityLifecycleFault("The Connection Factory Type can't be empty,please select one of them.");
			}
		
			boolean isUsedTopic = false;
			if("Topic".equalsIgnoreCase(this.eventSourceConfig.getConnectionFactoryType())){
				isUsedTopic = true;
			}
			try{
				// isForce is true only on the retry in start after the connection was found
				// closed.
				this.sharedResource.createJmsConnection(isForce, isUsedTopic,this.getModuleName());
			}catch( javax.jms.JMSException e){
				// JMS and naming failures are both logged and turned into the same localized fault
				// carrying the cause's message.
				LogUtil.getLogger().error(SharedMessageBundle.ERROR_JMS_EXCEPTION,new String[]{e.getMessage()});
				throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_JMS_EXCEPTION,new Object[]{e.getMessage()});
			}catch(NamingException e){
				LogUtil.getLogger().error(SharedMessageBundle.ERROR_JMS_EXCEPTION,new String[]{e.getMessage()});
				throw new SharePointActivityLifeCycleFault(SharedMessageBundle.ERROR_JMS_EXCEPTION,new Object[]{e.getMessage()});
			}
		
			if(Constants.SP_NOTIFICATION_TYPE_EVENT_HANDLER.equalsIgnoreCase(this.eventSourceConfig.getNotificationType())){
				String selectedOperationName = this.eventSourceConfig.getSharePointEvent();
				// A null event or the select-all value expands to the four operations added,
				// updated, deleting and deleted; any other value becomes a single-entry array.
				if(selectedOperationName == null || Constants.SP_PUB_CONFIG_PUBLISH_SELECT_ALL.equalsIgnoreCase(selectedOperationName)){
					operationNames = new String[]{Constants.SP_PUB_CONFIG_PUBLISH_ADDED,
												  Constants.SP_PUB_CONFIG_PUBLISH_UPDATED,
												  Constants.SP_PUB_CONFIG_PUBLISH_DELETING,
												  Constants.SP_PUB_CONFIG_PUBLISH_DELETED};
				}else{
					operationNames = new String[]{selectedOperationName};
				}
				
				if(operationNames == null || operationNames.length == 0){
					new ActivityLifecycleFault("NotificationType value is null");
				}
			}
			
	}
	/**
	 * Builds a new connection on each call from the shared resource and the configured web name,
	 * copying both runtime and design-time credentials; with no shared resource it returns a
	 * connection with nothing set.
	 */
	private SPConnection getSPConnection(){
		SPConnection spConnection = new SPConnection();
		if(null != this.sharedResource){
			spConnection.setURL(this.sharedResource.getSharePointSiteCollection(), this.eventSourceConfig.getWebName());
			spConnection.setDeploymentType(this.sharedResource.getDeploymentType());
			spConnection.setAuthType(this.sharedResource.getAuthenticationMethod());
			spConnection.setUserName(this.sharedResource.getRuntimeUsername());
			spConnection.setUserName2(this.sharedResource.getDesigntimeUsername());
			spConnection.setKerberosKrb5ConfigFile(this.sharedResource.getKerberosKRB5ConfigurationFile());
			spConnection.setKerberosLoginConfigfile(this.sharedResource.getKerberosLoginConfigurationFile());
			spConnection.setPassword(this.sharedResource.getRuntimePassword());
			spConnection.setPassword2(this.sharedResource.getDesigntimePassword());
		}
		return spConnection;
	}
	/**
	 * Created lazily on first call and then reused for the life of this event source.
	 */
	public SharePointMetaDataRepo getMetaDataRepo() {
		if(metaDataRepo == null){
			metaDataRepo = new SharePointMetaDataRepoServer();
		}
		return metaDataRepo;
	}
	public String getModuleName() {
		return this.getEventSourceContext().getModuleName();
	}
	private String getMessageSelector(){
		String messageSelector = "";
		String notificationType = this.eventSourceConfig.getNotificationType();
		if(Constants.SP_NOTIFICATION_TYPE_EVENT_HANDLER.equalsIgnoreCase(notificationType)){
			messageSelector = "NOTIFICATION_TYPE='EVENT_HANDLER'";
			String sharePointEventType = this.eventSourceConfig.getSharePointEvent();
			// For example, event "ItemAdded" gives NOTIFICATION_TYPE='EVENT_HANDLER' AND
			// EventType='ItemAdded'. The select-all value or no event adds no EventType clause, so
			// every event-handler message is delivered.
			if(sharePointEventType != null && !Constants.SP_PUB_CONFIG_PUBLISH_SELECT_ALL.equalsIgnoreCase(sharePointEventType)){
				messageSelector += " AND EventType='"+sharePointEventType+"'";
			}		
		}else{
			// Any notification type other than event handler, including null, selects refresh-data
			// messages.
			messageSelector = "NOTIFICATION_TYPE='REFRESH_DATA'";
		}
		return messageSelector;
	}
	
}
