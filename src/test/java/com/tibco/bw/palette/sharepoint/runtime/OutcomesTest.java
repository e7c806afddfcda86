/*
 * Checks how activity outcomes are reported: a field that fails validation comes back as an
 * ordinary output with Success false, while server errors and unparseable input are thrown as
 * exceptions. It also points the connection at a local HttpServer that answers every request with
 * 401, and at a socket that never replies, to check sign-in failures, timeouts and cancellation.
 * Each run goes through StandInSupport.run, which builds, initializes, executes and destroys a new
 * activity, and the settings given here override its defaults.
 */
package com.tibco.bw.palette.sharepoint.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.bw.palette.sharepoint.runtime.exceptions.ActivityTimedOutException;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointRemoteException;
import com.tibco.bw.runtime.AsyncActivityController;
import com.tibco.bw.runtime.EngineRunner;
import com.tibco.bw.runtime.ProcessContext;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

class OutcomesTest extends StandInSupport {

	/**
	 * Input for AddListItemActivity with one item whose Title is filled in by String.format.
	 */
	static final String ADD = "<ActivityInput><Items><FieldValues><Title>%s</Title></FieldValues></Items></ActivityInput>";

	@Test
	void validationErrorIsAFailedOutputAndServerErrorsAreFaults() throws Exception {
		// A Title of a single space is treated as empty by the validator, so the error appears in
		// the result instead of being thrown.
		Node out = run("AddListItemActivity", String.format(ADD, " "), "activityConfig.listName=Projects", "activityConfig.contentType=Item");
		assertEquals("false", text(out, "Success"));
		assertEquals("Validation error: The value of field Title is invalid,it should not be empty", text(out, "Results/Result/ErrorMessage"));
		// The list Nowhere does not exist on the server, so the server's own error text is passed
		// up inside a SharePointRemoteException.
		Exception fault = assertThrows(SharePointRemoteException.class, () -> run("AddListItemActivity", String.format(ADD, "x"),
				"activityConfig.listName=Nowhere", "activityConfig.contentType=Item"));
		assertTrue(fault.getMessage().contains("List does not exist"));
		// The ID "x" cannot be parsed as a number, so the NumberFormatException is wrapped as the
		// cause of a plugin fault instead of becoming a failed result.
		fault = assertThrows(SharePointPluginException.class, () -> run("DeleteListItemActivity", "<ActivityInput><ID>x</ID></ActivityInput>",
				"activityConfig.listName=Projects"));
		assertInstanceOf(NumberFormatException.class, fault.getCause());
	}

	/** A server that answers every request with 401 and the challenge, keeping the Authorization headers sent. */
	static HttpServer refusing(String challenge, List<String> authorizations) throws Exception {
		// Port 0 lets the system pick a free port, and refused reads it back through getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// String.valueOf stores a missing header as the text "null", so the startsWith checks
			// later never hit a null. The handler runs on server threads, which is why callers
			// pass a thread-safe list.
			authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			// Reads the whole request body before the 401 goes out, so the client is not cut off
			// while it is still sending.
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
			// A length of -1 sends the 401 with no response body.
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		http.start();
		return http;
	}

	/**
	 * Runs one add against the given server with a password set; the caller's settings come last
	 * in join, so they override the fixed ones. The finally block stops the server even when
	 * assertThrows fails.
	 */
	static SharePointRemoteException refused(HttpServer http, String... settings) {
		try {
			return assertThrows(SharePointRemoteException.class, () -> run("AddListItemActivity", String.format(ADD, "x"), join(settings,
					"activityConfig.listName=Projects", "activityConfig.contentType=Item", "sharedConnection.runtimePassword=secret",
					"sharedConnection.sharePointSiteCollection=http://127.0.0.1:" + http.getAddress().getPort() + "/sites/demo")));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void refusedNtlmAndKerberosSignInsAreRemoteFaults(@TempDir Path dir) throws Exception {
		// Collects the Authorization headers from both refusing servers.
		List<String> sent = new CopyOnWriteArrayList<String>();
		SharePointRemoteException fault = refused(refusing("NTLM", sent), "sharedConnection.authenticationMethod=NTLM",
				"sharedConnection.runtimeUsername=bob@demo.example");
		assertTrue(fault.getMessage().contains("401"), fault.getMessage());
		// Proves the client actually began an NTLM exchange and did not just give up on the first
		// 401.
		assertTrue(sent.stream().anyMatch(header -> header.startsWith("NTLM ")), sent.toString());
		int kdc;
		// Binds a free port and closes it at once, so the KDC address points at a port where
		// nothing is listening.
		try (ServerSocket nobody = new ServerSocket(0)) {
			kdc = nobody.getLocalPort();
		}
		// udp_preference_limit = 1 makes Kerberos use TCP, so reaching the closed KDC port fails
		// fast instead of waiting on UDP retries.
		Path krb5 = Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = DEMO.EXAMPLE\n udp_preference_limit = 1\n"
				+ "[realms]\n DEMO.EXAMPLE = {\n  kdc = 127.0.0.1:" + kdc + "\n }\n");
		Path login = Files.writeString(dir.resolve("login.conf"),
				"com.sun.security.jgss.krb5.initiate {\n com.sun.security.auth.module.Krb5LoginModule required;\n};\n");
		// Uses the Kerberos and login configuration files written above, so the login fails
		// because it cannot reach a KDC.
		fault = refused(refusing("Negotiate", sent), "sharedConnection.authenticationMethod=Kerberos",
				"sharedConnection.runtimeUsername=bob@DEMO.EXAMPLE", "sharedConnection.kerberosKRB5ConfigurationFile=" + krb5,
				"sharedConnection.kerberosLoginConfigurationFile=" + login);
		assertTrue(fault.getMessage().contains("Kerberos sign-in of bob@DEMO.EXAMPLE failed"), fault.getMessage());
	}

	/** Lets the test see the running execution. */
	public static class Probe extends AddListItemActivity<Node> {
		/**
		 * Returns the first future in executingTasks; the test calls it only after starting
		 * exactly one execution.
		 */
		Future<?> task() {
			return executingTasks.values().iterator().next();
		}
	}

	@Test
	void silentServerTimesOutAndCancelStopsTheExecution() throws Exception {
		// The socket accepts connections into its backlog but never reads or answers, so every
		// request waits until the timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			String site = "sharedConnection.sharePointSiteCollection=http://127.0.0.1:" + silent.getLocalPort() + "/sites/demo";
			ActivityTimedOutException timeout = assertThrows(ActivityTimedOutException.class, () -> run("AddListItemActivity",
					String.format(ADD, "x"), "activityConfig.listName=Projects", "activityConfig.contentType=Item",
					"activityConfig.timeout=1", site));
			// The timeout setting is in seconds: 1 becomes 1000 ms in the message.
			assertEquals("The SharePoint server did not answer within 1000 ms", timeout.getMessage());
			// properties adds the package prefix, so the nested class is named by its binary name
			// with the $ sign.
			Probe probe = (Probe) activity("OutcomesTest$Probe", "activityConfig.listName=Projects", "activityConfig.contentType=Item", site);
			ProcessContext<Node> pc = new ProcessContext<Node>("run-1", EngineRunner.XML);
			// Calls execute directly instead of going through EngineRunner.execute, so the call
			// returns while the request is still waiting on the silent server.
			probe.execute(input(String.format(ADD, "x")), pc, new AsyncActivityController());
			Future<?> task = probe.task();
			// Cancels using the same ProcessContext that started the execution.
			probe.cancel(pc);
			assertTrue(task.isCancelled());
			probe.destroy();
		}
	}
}
