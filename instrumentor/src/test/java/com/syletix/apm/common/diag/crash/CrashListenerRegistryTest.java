/*
 * Checks crash handling end to end. updateConfig loads the listener class named in
 * comp.diag.crashlistener.class, and registerCrashHandler installs the controller's handler. An
 * exception that escapes a thread must then reach that listener's handleCrash as a CrashInfo. The
 * default uncaught-exception handler that was set before registration must still receive each
 * throwable, in the order thrown.
 */
package com.syletix.apm.common.diag.crash;

import static org.junit.Assert.assertEquals;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.control.IController;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CrashListenerRegistryTest {

	/**
	 * Static because the listener is created from its class name and holds no reference to the
	 * test instance; add throws once the four slots are full.
	 */
	static final BlockingQueue<CrashInfo> CRASHES = new ArrayBlockingQueue<CrashInfo>(4);

	public static class RecordingListener extends BaseCrashListener {
		@Override
		protected void handleCrash(CrashInfo cr) {
			// The base listener's handling runs first, so the crash is queued only after it has
			// returned.
			super.handleCrash(cr);
			CRASHES.add(cr);
		}
	}

	@Test
	public void uncaughtExceptionReachesTheConfiguredListener() throws Exception {
		IController controller = ControllerRegistry.getController();
		Properties p = new Properties();
		p.setProperty("comp.diag.crashlistener.class", RecordingListener.class.getName());
		controller.updateConfig(p);
		BlockingQueue<Throwable> passedOn = new ArrayBlockingQueue<Throwable>(4);
		// Installed before registerCrashHandler so that the registered handler finds it as the
		// earlier handler to pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
		controller.registerCrashHandler();

		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		t.start();
		t.join();

		CrashInfo info = CRASHES.poll(5, TimeUnit.SECONDS);
		assertEquals(IllegalStateException.class.getName(), info.getThrowableClass());
		// Only the first thread has run at this point, so one thrown exception must give exactly
		// one listener call.
		assertEquals(0, CRASHES.size());

		// the handler installed before is given this crash and every later one
		t = new Thread(() -> {
			throw new IllegalArgumentException("again");
		});
		t.start();
		t.join();
		assertEquals(IllegalStateException.class, passedOn.poll(5, TimeUnit.SECONDS).getClass());
		assertEquals(IllegalArgumentException.class, passedOn.poll(5, TimeUnit.SECONDS).getClass());
	}
}
