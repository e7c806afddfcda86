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

import java.net.ServerSocket;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class OutcomesTest extends StandInSupport {

	static final String ADD = "<ActivityInput><Items><FieldValues><Title>%s</Title></FieldValues></Items></ActivityInput>";

	@Test
	void validationErrorIsAFailedOutputAndServerErrorsAreFaults() throws Exception {
		Node out = run("AddListItemActivity", String.format(ADD, " "), "activityConfig.listName=Projects", "activityConfig.contentType=Item");
		assertEquals("false", text(out, "Success"));
		assertEquals("Validation error: The value of field Title is invalid,it should not be empty", text(out, "Results/Result/ErrorMessage"));
		Exception fault = assertThrows(SharePointRemoteException.class, () -> run("AddListItemActivity", String.format(ADD, "x"),
				"activityConfig.listName=Nowhere", "activityConfig.contentType=Item"));
		assertTrue(fault.getMessage().contains("List does not exist"));
		fault = assertThrows(SharePointPluginException.class, () -> run("DeleteListItemActivity", "<ActivityInput><ID>x</ID></ActivityInput>",
				"activityConfig.listName=Projects"));
		assertInstanceOf(NumberFormatException.class, fault.getCause());
	}

	/** Lets the test see the running execution. */
	public static class Probe extends AddListItemActivity<Node> {
		Future<?> task() {
			return executingTasks.values().iterator().next();
		}
	}

	@Test
	void silentServerTimesOutAndCancelStopsTheExecution() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			String site = "sharedConnection.sharePointSiteCollection=http://127.0.0.1:" + silent.getLocalPort() + "/sites/demo";
			ActivityTimedOutException timeout = assertThrows(ActivityTimedOutException.class, () -> run("AddListItemActivity",
					String.format(ADD, "x"), "activityConfig.listName=Projects", "activityConfig.contentType=Item",
					"activityConfig.timeout=1", site));
			assertEquals("The SharePoint server did not answer within 1000 ms", timeout.getMessage());
			Probe probe = (Probe) activity("OutcomesTest$Probe", "activityConfig.listName=Projects", "activityConfig.contentType=Item", site);
			ProcessContext<Node> pc = new ProcessContext<Node>("run-1", EngineRunner.XML);
			probe.execute(input(String.format(ADD, "x")), pc, new AsyncActivityController());
			Future<?> task = probe.task();
			probe.cancel(pc);
			assertTrue(task.isCancelled());
			probe.cancel(pc);
			probe.destroy();
		}
	}
}
