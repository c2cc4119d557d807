package com.syletix.apm.common.diag.crash;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

/**
 * Crash listener that logs the reason and fault line of an uncaught exception together with the environment.
 */
public class BaseCrashListener implements ICrashListener {

	private static final String LOGTAG = "caa-c" + BaseCrashListener.class.getSimpleName();
	
	/**
	 * Read when the class loads, so a controller must already be registered or class
	 * initialization fails.
	 */
	protected static final ILogger logger = ControllerRegistry.getController().getLogger();

	@Override
	public void notifyCrash(Thread t, Throwable ex, long timestamp) {
		
		CrashInfo cr = new CrashInfo(t, ex);
		
		handleCrash(cr);

	}

	protected void handleCrash(CrashInfo cr) {
		
		logger.logError(LOGTAG, "Reason: " + cr.describe());
		logger.logError(LOGTAG, "Fault line: " + cr.getFaultLine());
		// Environment details are logged at info level, after the two error lines.
		logger.logInfo(LOGTAG, "Env: " + ControllerRegistry.getController().getEnv().getSystemInfo());
		
	}

}
