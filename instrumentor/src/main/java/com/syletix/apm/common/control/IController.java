/*
 * Defines the controller contract that gives callers a logger, environment, diagnostics container,
 * message router and instrumentation registry, and lets them update configuration, register crash
 * handling and shut down.
 */
package com.syletix.apm.common.control;

import com.syletix.apm.common.diag.event.IDiagContainer;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.env.IEnvironment;
import com.syletix.apm.common.event.MessageRouter;
import com.syletix.apm.common.instr.InstrumentationRegistry;

import java.util.Properties;

public interface IController {

	public ILogger getLogger();

	public IEnvironment getEnv();
	
	/**
	 * In BaseController, a null cfg is ignored, and a changed class name replaces the matching
	 * environment, logger or diagnostics object.
	 */
	public void updateConfig(Properties cfg);

	/**
	 * Return the message router associated with this IController
	 */
	public MessageRouter getMessageRouter();
	
	public IDiagContainer getDiagContainer();
	
	public void registerCrashHandler();

	public InstrumentationRegistry getInstrManager();

	public void shutdown();

}
