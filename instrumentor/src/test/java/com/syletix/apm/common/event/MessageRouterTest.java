/*
 * Checks the MessageRouter singleton. Workers running on their own threads are added as
 * deliverers, and each receives the enqueued messages whose type its mask accepts. Messages
 * without a payload reach no worker. requestShutdown stops the router and the worker threads.
 * After the instance is cleaned up, calls on the old reference must not throw.
 */
package com.syletix.apm.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.diag.logging.LogLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class MessageRouterTest {

	static class RecordingWorker extends MessageWorker {
		/**
		 * A CopyOnWriteArrayList because consume runs on the worker thread while the test thread
		 * reads the list.
		 */
		final List<Object> consumed = new CopyOnWriteArrayList<Object>();

		RecordingWorker(long mask) {
			super(mask);
		}

		@Override
		protected void consume(IMessage msg) {
			consumed.add(msg.getPayload());
		}
	}

	@Test
	public void deliversAcceptedTypesUntilShutdown() throws Exception {
		MessageRouter router = MessageRouter.getInstance();
		// Mask 1 takes the type 1 message but not type 2. The worker with mask 0 is expected to
		// get both "one" (type 1) and "two" (type 2).
		RecordingWorker first = new RecordingWorker(1);
		RecordingWorker all = new RecordingWorker(0);
		Thread t1 = new Thread(first);
		Thread t2 = new Thread(all);
		t1.start();
		t2.start();
		router.addDeliverer(first);
		router.addDeliverer(all);

		// a message without payload, logged at debug, leaves the router running
		ILogger logger = ControllerRegistry.getController().getLogger();
		LogLevel level = logger.getLogLevel();
		logger.setLogLevel(LogLevel.DEBUG);
		router.enqueue(new EventMessage());
		router.enqueue(new EventMessage(1, "one"));
		router.enqueue(new EventMessage(2, "two"));
		router.enqueue(new EventMessage(1, null));
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to five seconds until all holds two payloads and first holds one; on
		// timeout the loop just ends and the asserts below fail.
		while ((all.consumed.size() < 2 || first.consumed.isEmpty()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// time for a wrong extra delivery to show
		Thread.sleep(100);

		assertEquals(List.of("one"), first.consumed);
		assertEquals(Set.of("one", "two"), new HashSet<Object>(all.consumed));
		// The size check catches a duplicate delivery that the set comparison would hide.
		assertEquals(2, all.consumed.size());

		router.requestShutdown();
		t1.join(5000);
		t2.join(5000);
		assertFalse(MessageRouter.isRunning());
		assertFalse(t1.isAlive());
		// Restores the level read earlier, since the logger is shared through the controller.
		logger.setLogLevel(level);

		// once cleaned up, the router drops messages and deliverers without throwing
		while (MessageRouter.getInstance() != null && System.currentTimeMillis() < end + 5000) {
			Thread.sleep(10);
		}
		router.enqueue(new EventMessage(1, "late"));
		router.addDeliverer(first);
		router.removeDeliverer(first);
	}
}
