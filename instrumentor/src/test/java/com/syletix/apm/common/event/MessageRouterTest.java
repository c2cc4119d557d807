package com.syletix.apm.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;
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
		router.requestShutdown();
		t1.join(5000);
		t2.join(5000);

		assertEquals(List.of("one"), first.consumed);
		assertEquals(List.of("one", "two"), all.consumed);
		assertFalse(MessageRouter.isRunning());
		assertFalse(t1.isAlive());
		assertNull(MessageRouter.getInstance());
	}
}
