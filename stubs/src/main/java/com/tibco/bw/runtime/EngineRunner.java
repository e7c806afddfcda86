// Stand-in for the process engine's part in running one activity or event source (the engine is
// not served by any registry). Usage: java com.tibco.bw.runtime.EngineRunner run.properties
//   activity=<class of the activity or event source>
//   input=<input XML of an activity, relative to the properties file>
//   seconds=<how long an event source listens>
//   <property name>.<bean property>=<value> for each @Property field, e.g. activityConfig.listName=Tasks
package com.tibco.bw.runtime;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.genxdm.dom.DomProcessingContext;
import org.genxdm.xs.components.ElementDefinition;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.tibco.bw.runtime.annotation.Property;

public class EngineRunner {

	public static final DomProcessingContext XML = new DomProcessingContext();

	static final String OUTPUT_NS = "http://xmlns.example.com/sharepoint/runtime";

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		Properties props = new Properties();
		try (Reader r = new FileReader(file)) {
			props.load(r);
		}
		Object target = create(props);
		if (target instanceof EventSource) {
			@SuppressWarnings("unchecked")
			EventSource<Node> source = (EventSource<Node>) target;
			start(source, props, event -> System.out.println(event instanceof Node ? print((Node) event) : "ERROR " + event));
			Thread.sleep(Long.parseLong(props.getProperty("seconds", "30")) * 1000);
			source.stop();
			source.destroy();
			System.exit(0);
		}
		@SuppressWarnings("unchecked")
		AsyncActivity<Node> activity = (AsyncActivity<Node>) target;
		activity.init();
		int status = 0;
		try (Reader r = new FileReader(new File(file.getAbsoluteFile().getParentFile(), props.getProperty("input")))) {
			System.out.println(print(execute(activity, XML.getFirstChildElement(XML.newDocumentHandler().parse(new InputSource(r), null)))));
		} catch (ActivityFault fault) {
			System.out.println("FAULT " + fault.getClass().getSimpleName() + ": " + fault.getMessage());
			status = 1;
		}
		activity.destroy();
		System.exit(status);
	}

	/**
	 * Creates the activity or event source that the properties name, fills each @Property field
	 * from the keys that start with its name, and gives an activity its logger and context.
	 */
	public static Object create(Properties props) throws Exception {
		Object target = Class.forName(props.getProperty("activity")).getDeclaredConstructor().newInstance();
		for (Field field : target.getClass().getFields()) {
			Property property = field.getAnnotation(Property.class);
			if (property != null) {
				String name = property.name().isEmpty() ? field.getName() : property.name();
				Object bean = field.getType().getDeclaredConstructor().newInstance();
				for (String key : props.stringPropertyNames()) {
					if (key.startsWith(name + ".")) {
						set(bean, key.substring(name.length() + 1), props.getProperty(key));
					}
				}
				field.set(target, bean);
			}
		}
		if (target instanceof AsyncActivity) {
			@SuppressWarnings("unchecked")
			AsyncActivity<Node> activity = (AsyncActivity<Node>) target;
			activity.setActivityLogger(new ActivityLogger(name(props)));
			activity.setActivityContext(new ActivityContext<Node>(name(props), props.getProperty("module", "SharePointModule"),
					EngineRunner.class.getClassLoader(), new ElementDefinition(OUTPUT_NS, "ActivityOutput")));
		}
		return target;
	}

	private static String name(Properties props) {
		String activity = props.getProperty("activity");
		return props.getProperty("name", activity.substring(activity.lastIndexOf('.') + 1));
	}

	private static void set(Object bean, String property, String value) throws Exception {
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + property) && m.getParameterCount() == 1) {
				Class<?> type = m.getParameterTypes()[0];
				m.invoke(bean, type == int.class ? Integer.valueOf(value) : type == boolean.class ? Boolean.valueOf(value) : value);
				return;
			}
		}
		throw new IllegalArgumentException("No property " + property + " on " + bean.getClass().getName());
	}

	/** Runs one execution as the engine does and gives the output, or throws the fault. */
	public static Node execute(AsyncActivity<Node> activity, Node input) throws Exception {
		ProcessContext<Node> pc = new ProcessContext<Node>(UUID.randomUUID().toString(), XML);
		AsyncActivityController controller = new AsyncActivityController();
		activity.execute(input, pc, controller);
		return activity.postExecute(controller.waitForResult(), pc);
	}

	/** Gives the event source its context and logger, and starts it; each event goes to the consumer. */
	public static void start(EventSource<Node> source, Properties props, Consumer<Object> events) {
		source.setActivityLogger(new ActivityLogger(name(props)));
		source.setEventSourceContext(new EventSourceContext<Node>(name(props), props.getProperty("module", "SharePointModule"),
				EngineRunner.class.getClassLoader(), XML, new ElementDefinition(OUTPUT_NS, "EventSourceOutput"), events));
		source.init(EventSource.EventSourceKind.PROCESS_STARTER);
		source.start();
	}

	public static String print(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString().trim();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
