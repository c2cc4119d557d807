package com.syletix.apm.common.diag.crash;

/**
 * Callback interface for notifying someone that a crash has occurred.
 */
public interface ICrashListener {

	/**
	 * timestamp is milliseconds since the epoch, taken once on entry to the common handler.
	 */
	public void notifyCrash(Thread thread, Throwable ex, long timestamp);

}
