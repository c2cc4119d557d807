package com.syletix.apm.common.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

/**
 * Gives rule implementations the shared logger. All IInstrRule methods stay abstract.
 */
public abstract class AbstractInstrRule implements IInstrRule {
	protected static final ILogger LOGGER = ControllerRegistry.getController().getLogger();   
}
