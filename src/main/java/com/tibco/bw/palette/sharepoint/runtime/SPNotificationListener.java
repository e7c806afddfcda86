/*
 * Handles each JMS message from the consumer that NotificationListenerEventSource creates and
 * turns accepted text messages into an XML event for the flow. onMessage filters with
 * isValidMessage on list id and, for event handlers, operation name. It then builds output either
 * by parsing the message as XML and copying selected elements into a fresh document of the event
 * source's output type, or by splitting a refresh-data command into fixed fields. Non-text
 * messages are ignored, and failures are posted as error events and rethrown.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import com.tibco.bw.palette.sharepoint.runtime.common.util.XMLUtil;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.palette.bw6.sharepoint.constants.Constants;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.io.StringReader;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.genxdm.ProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;
import org.genxdm.xs.components.ElementDefinition;
import org.xml.sax.InputSource;

/**
 * Keeps the list metadata, list id and operation names given at construction; start builds a new
 * listener each time, so these reflect the configuration of that start.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SPNotificationListener<N> implements MessageListener,Constants{

	private NotificationListenerEventSource eventSource;
	
	private String listId;
	private String[] operationNames = null;
	private SPList spList = null;
	// Captured once at construction from the event source context and used only when serializing
	// output for debug logging.
	private ClassLoader contextClassloader = null;
	private ActivityLogger logger = null;

	public SPNotificationListener(NotificationListenerEventSource eventSource, final SPList spList, String listId, String[] operationNames, ActivityLogger logger){
		this.eventSource =  eventSource;
		this.spList = spList;
		this.operationNames = operationNames;	
		this.listId = listId;
		this.logger = logger;
		contextClassloader = eventSource.getEventSourceContext().getClassLoader();
	}

	// Accepts only TextMessage instances; anything else returns without an event or a log entry.
	public void onMessage(Message msg) {
		N output = null;
		if (msg instanceof TextMessage) {
			TextMessage message = (TextMessage)msg;
			try {
				String notificationType = this.eventSource.eventSourceConfig.getNotificationType();
				String jmsMessageText = message.getText();
				String jmsid = message.getJMSMessageID();
				// Rejected messages produce no event; isValidMessage has already excluded null or
				// empty text before any parsing.
				if(isValidMessage(jmsid,notificationType,jmsMessageText)){
					this.logger.info(SharedMessageBundle.INFO_EVENTSOURCE_RUN_BEGIN,new Object[]{this.eventSource.getEventSourceContext().getEventSourceName()});
					//Parse the data 
					if(Constants.SP_NOTIFICATION_TYPE_EVENT_HANDLER.equalsIgnoreCase(notificationType)){
						DocumentHandler<N> docHandler = eventSource.getEventSourceContext().getXMLProcessingContext().newDocumentHandler();
						output = this.parseDocument(docHandler, jmsMessageText);
						// Reshapes the parsed notification into the event source's output schema,
						// returning that document's root element.
						output = this.parseOutput4EventHandler(output);
						// Serialization runs only when debug logging is on, so normal delivery
						// avoids the extra cost.
						if(this.logger.isDebugEnabled()){
							String xmlText = XMLUtil.serializeNodeWithPrettyFormat(output, eventSource.getEventSourceContext().getXMLProcessingContext(), contextClassloader);
							this.logger.debug(SharedMessageBundle.DEBUG_EVENTSOURCE_RECEIVED_DATA,new Object[]{this.eventSource.getEventSourceContext().getEventSourceName(), xmlText});
						}
					}else if(Constants.SP_NOTIFICATION_TYPE_REFRESH_DATA.equalsIgnoreCase(notificationType)){
						
						output = this.parseOutput4RefreshData(jmsMessageText);
						if(this.logger.isDebugEnabled()){
							String xmlText = XMLUtil.serializeNodeWithPrettyFormat(output, eventSource.getEventSourceContext().getXMLProcessingContext(), contextClassloader);
							this.logger.debug(SharedMessageBundle.DEBUG_EVENTSOURCE_RECEIVED_DATA,new Object[]{this.eventSource.getEventSourceContext().getEventSourceName(), xmlText});
						}
					}
				
					//if the output has data, post it to event flow
					if(null != output){
						// Refresh-data parsing returns null for a malformed command, in which case
						// nothing is posted and no end message is logged.
						eventSource.getEventSourceContext().newEvent(output, null);
						this.logger.info(SharedMessageBundle.INFO_EVENTSOURCE_RUN_END,new Object[]{this.eventSource.getEventSourceContext().getEventSourceName()});
					}
				}
				
			}catch (JMSException e)	{
				logger.error(SharedMessageBundle.ERROR_CANNOT_JMS_MESSAGE);
				// The failure is posted to the flow as an error event before the fault is thrown
				// back to the JMS provider.
				eventSource.getEventSourceContext().newEvent(e);
				throw new ActivityLifecycleFault(e);
			}catch (Throwable e)	{
				e.printStackTrace();
				eventSource.getEventSourceContext().newEvent(e);
				throw new ActivityLifecycleFault(e);
			}
		}
	}
	
	// Reads the context node, which is the first child element of the incoming root element, and
	// copies its common child values by name into a new output document. Item id and item field
	// data are added for events other than ItemDeleted.
	private N parseOutput4EventHandler(final N xDoc){
		ProcessingContext<N> processingContext = this.eventSource.getEventSourceContext().getXMLProcessingContext();
		MutableModel<N> model = processingContext.getMutableContext().getModel();
		
		N dataRoot = model.getFirstChildElement(xDoc);
		ElementDefinition schema = this.eventSource.getEventSourceContext().getEventSourceOutputType();
		N outputXDoc = generateEmptyDocument(processingContext, schema.getLocalName(), schema.getTargetNamespace());
		N outputRoot = model.getFirstChild(outputXDoc);
		N ctxtNode = model.getFirstChildElement(dataRoot);

		NodeFactory<N> nodeFactory = model.getFactory(outputRoot);
		String elementValue = null;
		N dataNode = null;
		// One output element is created per common name, in array order, with the text read from
		// the context node's child of the same name.
		for(String element : SP_EVENT_HANDLER_SCHEMA_COMMON_CHILD_NODE_NAMES){
			elementValue = XMLUtil.getChildStringValue(model, ctxtNode, element);
			dataNode = nodeFactory.createElement("", element,"");
			model.appendChild(outputRoot, dataNode);
			model.appendChild(dataNode, nodeFactory.createText(elementValue));
		}

		// item data is only copied for events other than deletions
		if(!"ItemDeleted".equalsIgnoreCase(this.eventSource.eventSourceConfig.getSharePointEvent())){
			elementValue = XMLUtil.getChildStringValue(model, ctxtNode, SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED[0]);
			dataNode = nodeFactory.createElement("", SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED[0],"");
			model.appendChild(outputRoot, dataNode);
			model.appendChild(dataNode, nodeFactory.createText(elementValue));
			
			// Item fields are copied only when the list metadata has visible fields; otherwise the
			// output has no item data element.
			if(null != spList && null != spList.getFields() && null != spList.getFields().getVisibleFields()){
			
				N itemDataNode = nodeFactory.createElement("", SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED[1],"");
				model.appendChild(outputRoot, itemDataNode);
				N inputItemDataNode = XMLUtil.getChildByName(model, ctxtNode, SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED[1]);
				N fieldNode = null;
				for(SPField spfield : spList.getFields().getVisibleFields()){
					elementValue = XMLUtil.getChildStringValue(model, inputItemDataNode, spfield.getName());
					// The value is looked up by the field's internal name, but the output element
					// is named from handleAsciiString of the name and the BW display name.
					fieldNode = nodeFactory.createElement("", SPStringUtils.handleAsciiString(spfield.getName(), spfield.getBWDisplayName()) ,"");
					model.appendChild(itemDataNode, fieldNode);
					model.appendChild(fieldNode, nodeFactory.createText(elementValue));
				}
			}
		}
		
		return outputRoot;
	}
	
	// Expects the command prefix followed by one separator-delimited value per output field, and
	// returns null when the text is empty, has another prefix or has the wrong number of parts.
	private N parseOutput4RefreshData(String jmsMessageText){
		
		if(null == jmsMessageText || "".equalsIgnoreCase(jmsMessageText)){
			return null;
		}
		
		if(!jmsMessageText.startsWith("Tibco.SharePoint.FreshData.Command")){
			return null;
		}
		
		String[] emsMessage = jmsMessageText.split("@@TIBCO##");
		// With three field names the split must give four parts, for example
		// "Tibco.SharePoint.FreshData.Command@@TIBCO##a@@TIBCO##b@@TIBCO##c". String.split drops
		// trailing empty strings, so an empty last value gives too few parts and null.
		if(null == emsMessage || emsMessage.length != SP_RPCC_OUTPUT_SCHEMA_CHILD_NODE_NAMES.length + 1){
			return null;
		}
		ProcessingContext<N> processingContext = this.eventSource.getEventSourceContext().getXMLProcessingContext();
		MutableModel<N> model = processingContext.getMutableContext().getModel();
		ElementDefinition schema = this.eventSource.getEventSourceContext().getEventSourceOutputType();
		N outputXDoc = generateEmptyDocument(processingContext, schema.getLocalName(), schema.getTargetNamespace());
		N outputRoot = model.getFirstChild(outputXDoc);

		NodeFactory<N> nodeFactory = model.getFactory(outputRoot);
		
		int msgIdx = 1;//skip the header
		N dataNode = null;
		for(String element : SP_RPCC_OUTPUT_SCHEMA_CHILD_NODE_NAMES){
			dataNode = nodeFactory.createElement("", element,"");
			model.appendChild(outputRoot, dataNode);
			model.appendChild(dataNode, nodeFactory.createText(emsMessage[msgIdx]));
			msgIdx ++;
		}
		return outputRoot;
	}
	
	// Builds a document holding one empty root element in the given namespace with prefix
	// "nsroot". A null context or empty name raises IllegalArgumentException, and any builder
	// failure is wrapped in a RuntimeException.
	public static <N> N generateEmptyDocument(final ProcessingContext<N> processContext, final String rootName, String namespace) {
		if (processContext == null || SPStringUtils.IsNullOrEmpty(rootName))
			throw new IllegalArgumentException();

		final FragmentBuilder<N> builder = processContext.newFragmentBuilder();

		try {
			builder.startDocument(null, "xml");
			builder.startElement(namespace, rootName, "nsroot");
			builder.endElement();
			builder.endDocument();
			
			return builder.getNode();
		}
		catch (final Throwable throwable) {
			throw new RuntimeException(throwable);
		}
	}
	
	// Returns null for a null handler or empty text; otherwise the string is parsed through a
	// reader with no system id.
	public static <N> N parseDocument(final DocumentHandler<N> docHandler, final String xmlData) throws Exception {

		if (docHandler == null || SPStringUtils.IsNullOrEmpty(xmlData)) {
			return null;
		}

		return docHandler.parse(new InputSource(new StringReader(xmlData)), null);
	}
	
	// Decides whether a message belongs to this listener: it must contain the list id and then
	// either name a configured operation for event handlers or start with the refresh command
	// prefix.
	public boolean isValidMessage(String jmsid, String notificationType,String message){
		if(null == message || message.length()==0){
			return false;
		}
		
		// A plain substring search anywhere in the text, not a match on a specific element.
		if(message.indexOf(this.listId)==-1){
			this.logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO,new Object[]{"Cannot find listId/listName from the message, ignore current message:"+message});
			return false;
		}
		if(Constants.SP_NOTIFICATION_TYPE_EVENT_HANDLER.equalsIgnoreCase(notificationType)){
			String opn ="";
			// Each operation is searched as "<EventType>name</EventType>" in array order, and the
			// first hit accepts the message. With all four operations configured, text containing
			// "<EventType>ItemUpdated</EventType>" matches the second entry.
			for(int n=0;n<this.operationNames.length; n++){
				opn = this.operationNames[n];
				opn = "<EventType>"+opn+"</EventType>";
				if(message.indexOf(opn)!=-1){
					this.logger.info(SharedMessageBundle.INFO_EVENTSOURCE_OPERATION_NAME,new Object[]{this.operationNames[n]});
					return true;
				}
			}
			this.logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO,new Object[]{"The operation name of message doesn't match the configuration, ignore current message:"+message});
			return false;
		}else{//Refresh data
			// The same prefix check that parseOutput4RefreshData repeats before splitting.
			if(message.startsWith("Tibco.SharePoint.FreshData.Command")){
				this.logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO,new Object[]{jmsid+this.listId+notificationType});
				return true;
			}else{
				this.logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO,new Object[]{"Invalid message, ignore current message:"+message});
				return false;
			}
		}
	}
}
