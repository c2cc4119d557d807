package com.syletix.apm.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class MessageRouterTest {

	static class RecordingWorker extends MessageWorker {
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
		RecordingWorker first = new RecordingWorker(1);
		RecordingWorker all = new RecordingWorker(0);
		Thread t1 = new Thread(first);
		Thread t2 = new Thread(all);
		t1.start();
		t2.start();
		router.addDeliverer(first);
		router.addDeliverer(all);

		router.enqueue(new EventMessage(1, "one"));
		router.enqueue(new EventMessage(2, "two"));
		router.enqueue(new EventMessage(1, null));
		long end = System.currentTimeMillis() + 5000;
		while ((all.consumed.size() < 2 || first.consumed.isEmpty()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// time for a wrong extra delivery to show
		Thread.sleep(100);

		assertEquals(List.of("one"), first.consumed);
		assertEquals(Set.of("one", "two"), new HashSet<Object>(all.consumed));
		assertEquals(2, all.consumed.size());

		router.requestShutdown();
		t1.join(5000);
		t2.join(5000);
		assertFalse(MessageRouter.isRunning());
		assertFalse(t1.isAlive());
	}
}
