package com.syletix.apm.common.diag.crash;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.util.Utility;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashSet;
import java.util.Stack;

public class CrashListenerRegistry {

	private static final String logTag = "caa-c" + CrashListenerRegistry.class.getSimpleName();

	/**
	 * A controller must be registered before this class loads, since this initializer calls it.
	 */
	protected static final ILogger logger = ControllerRegistry.getController().getLogger();

	/**
	 * A set, so a listener registered twice is notified once. Notification order is not defined.
	 */
	private static HashSet<ICrashListener> listeners = new HashSet<ICrashListener>();

	/**
	 * Previous handlers. It's used two-fold to indicate that the handler is installed (or not) and to delegate crash handling call back.
	 */
	private static java.util.Stack<UncaughtExceptionHandler> previousHandlers = null;

	/**
	 * The last exception being processed. Keep it around ensure that one crash is only handled once.
	 */
	private static Throwable lastException = null;

	/**
	 * Register a crash listener.
	 * 
	 * @param cl
	 */
	public static void registerListener(ICrashListener cl) {
		// Runs even when cl is null, so a null registration still installs the default handler.
		installHandler();

		if (cl != null) {
			listeners.add(cl);
		}
	}

	/**
	 * Make sure the common Thread.UncaughtExceptionHandler is installed. Keep note of the previous one so that we can delegate exception handling. Install the
	 * new one only if the previous one is not "common"
	 */
	private static void installHandler() {

		UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Keeps the common handler from pushing itself, which would make it delegate to itself.
		if (old != null && old instanceof CommonCrashHandler) {
			// The common handler is already registered
			logger.logInfo(logTag, "The Common crash handler is already registered");
			return;
		}

		if (previousHandlers == null) {
			previousHandlers = new Stack<Thread.UncaughtExceptionHandler>();
		}
		// May push null when no default handler existed. uncaughtException then delegates to
		// nothing.
		previousHandlers.push(old);

		Thread.setDefaultUncaughtExceptionHandler(CommonCrashHandler.getInstance());

		logger.logInfo(logTag, "Registered crash listener");
	}

	/**
	 * Implements Thread.UncaughtExceptionHandler to enable the handling of any uncaught exception that ends up in this agent. After notifying the
	 * registered listeners, the exception is delegated to the previously installed handler.
	 */
	private static class CommonCrashHandler implements UncaughtExceptionHandler {

		private static CommonCrashHandler instance = new CommonCrashHandler();

		static CommonCrashHandler getInstance() {
			return instance;
		}

		/*
		 * Failures of single listeners are caught so that they don't generate yet another uncaught exception.
		 */
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			final long timestamp = System.currentTimeMillis();

			// Log the exception that triggers this handler
			logger.logInfo(logTag, "Uncaught exception occurred in " + Utility.getThreadId(thread));

			// Process the exception caught. Try to filter out those of the same exception instance.
			if (lastException != ex) {
				// Compared by identity: only the very same instance is skipped. Controller
				// shutdown and delegation still run for it.
				lastException = ex;
				notifyListeners(thread, ex, timestamp);
			}

			// Shut down the controller
			ControllerRegistry.getController().shutdown();

			// Give the opportunity to the previous handler to carry out its work
			final UncaughtExceptionHandler eh = (previousHandlers == null || previousHandlers.empty()) ? null : previousHandlers.peek();
			// The handler stays on the stack, so every later crash is passed on to it as well.
			if (eh != null) {
				logger.logInfo(logTag, "Passing exception to " + eh.getClass().getName());
				eh.uncaughtException(thread, ex);
			}

			return;
		}

		private void notifyListeners(Thread th, Throwable throwable, long timestamp) {

			for (ICrashListener listener : listeners) {

				// Catching Throwable keeps one failing listener from stopping the others or
				// raising a new uncaught exception.
				try {
					listener.notifyCrash(th, throwable, timestamp);
				} catch (Throwable el) {
					logger.logError(logTag, "Failed to process an uncaught exception by " + listener.toString(), el);
				}

			}
		}

	}

}
