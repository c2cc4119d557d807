/*
 * Forwards debug and error logging from rule subclasses to one static logger, fetched from the
 * controller registry when the class is initialized.
 */
package com.syletix.apm.common.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

/**
 * Gives rule implementations the shared logger. All IInstrRule methods stay abstract.
 */
public abstract class AbstractInstrRule implements IInstrRule {
	/**
	 * Read once at class initialization, so this field keeps the logger the controller returned at
	 * that moment.
	 */
	protected static final ILogger LOGGER = ControllerRegistry.getController().getLogger();   

	protected boolean logDebug() {
		return LOGGER.logDebug();
	}

	protected void logDebug(String tag, String message) {
		LOGGER.logDebug(tag, message);
	}

	protected void logDebug(String tag, String message, Exception e) {
		LOGGER.logDebug(tag, message, e);
	}

	/**
	 * Static, unlike the debug wrappers, so it can be called from static code in a rule subclass.
	 */
	protected static void logError(String tag, String message, Exception e) {
		LOGGER.logError(tag, message, e);
	}
}
