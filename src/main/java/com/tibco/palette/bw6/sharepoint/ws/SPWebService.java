package com.tibco.palette.bw6.sharepoint.ws;

import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.NamedValue;
import org.apache.axis2.kernel.http.HTTPConstants;
import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl.Authenticator;

/**
 * A SOAP 1.1 client of one SharePoint web service (an .asmx under the web's _vti_bin). A SOAP
 * fault or a time-out reaches the caller as AxisFault.
 */
public abstract class SPWebService {

	public static final String SP_NAMESPACE = "http://schemas.microsoft.com/sharepoint/soap/";

	private static final String KERBEROS = "Kerberos";

	protected static final OMFactory factory = OMAbstractFactory.getOMFactory();

	// keeps Axis2's per-client deployment warnings quiet; held so that the setting stays
	private static final Logger axisLogger = Logger.getLogger("org.apache.axis2");

	static {
		axisLogger.setLevel(Level.SEVERE);
	}

	protected final SPConnection connection;
	private final boolean designTime;
	private final String endpoint;
	private final OMNamespace namespace;

	protected SPWebService(SPConnection connection, boolean designTime, String serviceFile, String namespaceURI) {
		this.connection = connection;
		this.designTime = designTime;
		this.endpoint = connection.getURL() + "/_vti_bin/" + serviceFile;
		this.namespace = factory.createOMNamespace(namespaceURI, "");
	}

	public static QName qname(String localName) {
		return new QName(localName);
	}

	/** The first child element of that local name, in any namespace; null for a null parent. */
	public static OMElement child(OMElement parent, String localName) {
		List<OMElement> list = children(parent, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The child elements of that local name (all of them for null), in any namespace. */
	public static List<OMElement> children(OMElement parent, String localName) {
		List<OMElement> list = new ArrayList<OMElement>();
		if (parent != null) {
			for (Iterator<OMElement> it = parent.getChildElements(); it.hasNext();) {
				OMElement e = it.next();
				if (localName == null || localName.equals(e.getLocalName())) {
					list.add(e);
				}
			}
		}
		return list;
	}

	protected OMElement request(String operation) {
		return factory.createOMElement(operation, namespace);
	}

	protected OMElement element(OMElement parent, String name) {
		return factory.createOMElement(name, namespace, parent);
	}

	protected OMElement param(OMElement parent, String name, String text) {
		OMElement e = element(parent, name);
		e.setText(text == null ? "" : text);
		return e;
	}

	/** A parameter whose content is XML; empty XML gives an empty parameter. */
	protected OMElement xmlParam(OMElement parent, String name, String xml) {
		OMElement e = element(parent, name);
		if (!SPStringUtils.IsNullOrEmpty(xml)) {
			e.addChild(OMXMLBuilderFactory.createOMBuilder(new StringReader(xml)).getDocumentElement());
		}
		return e;
	}

	/**
	 * Sends the request and gives the operation's Result element.
	 */
	protected OMElement invoke(OMElement request) throws RemoteException {
		return child(invokeForResponse(request), request.getLocalName() + "Result");
	}

	/**
	 * Sends the request and gives the whole response element.
	 */
	protected OMElement invokeForResponse(OMElement request) throws RemoteException {
		String user = designTime ? connection.getUserName2() : connection.getUserName();
		String password = designTime ? connection.getPassword2() : connection.getPassword();
		if (!KERBEROS.equalsIgnoreCase(connection.getAuthType()) || SPStringUtils.IsNullOrEmpty(user)) {
			return send(request, user, password);
		}
		try {
			return Subject.doAs(kerberosLogin(user, password), (PrivilegedExceptionAction<OMElement>) () -> send(request, user, password));
		} catch (PrivilegedActionException e) {
			throw (RemoteException) e.getException();
		}
	}

	/**
	 * Signs in to Kerberos with the user name and password, by the JAAS entry
	 * com.sun.security.jgss.krb5.initiate of the login file that the connection names; the
	 * subject then holds the ticket that HttpClient's SPNEGO scheme answers a Negotiate challenge with.
	 */
	private Subject kerberosLogin(String user, String password) throws RemoteException {
		setSystemProperty("java.security.krb5.conf", connection.getKerberosKrb5ConfigFile());
		CallbackHandler answers = callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback) {
					((NameCallback) callback).setName(user);
				} else if (callback instanceof PasswordCallback) {
					((PasswordCallback) callback).setPassword(password == null ? new char[0] : password.toCharArray());
				}
			}
		};
		try {
			String file = connection.getKerberosLoginConfigfile();
			Configuration config = SPStringUtils.IsNullOrEmpty(file) ? Configuration.getConfiguration()
					: Configuration.getInstance("JavaLoginConfig", new URIParameter(new File(file).toURI()));
			LoginContext login = new LoginContext("com.sun.security.jgss.krb5.initiate", null, answers, config);
			login.login();
			return login.getSubject();
		} catch (Exception e) {
			throw new RemoteException("Kerberos sign-in of " + user + " failed: " + e.getMessage(), e);
		}
	}

	private OMElement send(OMElement request, String user, String password) throws RemoteException {
		ServiceClient client = new ServiceClient();
		try {
			Options options = client.getOptions();
			options.setTo(new EndpointReference(endpoint));
			options.setAction(namespace.getNamespaceURI() + request.getLocalName());
			options.setSoapVersionURI(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI);
			int timeout = connection.getTimeoutInMilliSeconds();
			if (timeout > 0) {
				options.setProperty(HTTPConstants.SO_TIMEOUT, Integer.valueOf(timeout));
				options.setProperty(HTTPConstants.CONNECTION_TIMEOUT, Integer.valueOf(timeout));
			}
			setCredentials(options, user, password);
			OMElement response = client.sendReceive(request);
			response.build();
			return response;
		} finally {
			client.cleanupTransport();
		}
	}

	/**
	 * Basic authentication sends its header with the first request; NTLM (DOMAIN\\user, or a user
	 * name with no domain) and Kerberos answer the server's challenge.
	 */
	private void setCredentials(Options options, String user, String password) {
		if (SPStringUtils.IsNullOrEmpty(user)) {
			return;
		}
		String authType = connection.getAuthType();
		if (Authenticator.BASIC.equalsIgnoreCase(authType)) {
			String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			List<NamedValue> headers = new ArrayList<NamedValue>();
			headers.add(new NamedValue("Authorization", "Basic " + token));
			options.setProperty(HTTPConstants.HTTP_HEADERS, headers);
			return;
		}
		Authenticator auth = new Authenticator();
		int slash = user.indexOf('\\');
		// an empty domain still makes NTCredentials, which HttpClient's NTLM scheme needs
		auth.setDomain(slash < 0 ? "" : user.substring(0, slash));
		auth.setUsername(user.substring(slash + 1));
		auth.setPassword(password);
		// with no scheme list HttpClient answers any challenge, Negotiate (SPNEGO) among them
		if (!KERBEROS.equalsIgnoreCase(authType)) {
			auth.setAuthSchemes(List.of(Authenticator.NTLM));
		}
		options.setProperty(HTTPConstants.AUTHENTICATE, auth);
		options.setProperty(HTTPConstants.CHUNKED, Boolean.FALSE);
	}

	private static void setSystemProperty(String key, String value) {
		if (!SPStringUtils.IsNullOrEmpty(value)) {
			System.setProperty(key, value);
		}
	}
}
