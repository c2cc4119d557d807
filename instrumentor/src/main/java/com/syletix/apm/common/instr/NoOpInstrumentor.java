/*
 * IInstrumentor whose every method makes no visitor calls, logs at debug level that the operation
 * is not implemented, and returns 0. Registering it for a target leaves that application, class or
 * method unchanged while still taking the visitor path.
 */
package com.syletix.apm.common.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class NoOpInstrumentor implements IInstrumentor {
	private static final String TAG = "caa-c" + NoOpInstrumentor.class.getSimpleName();
	protected static final ILogger LOGGER = ControllerRegistry.getController().getLogger();  
	
	@Override
	public int instrumentApplication(ApplicationVisitor appVisitor) {
		if (LOGGER.logDebug()) {
			LOGGER.logDebug(TAG, "instrument(ApplicationVisitor appVisitor) not implemented");
		}
		// 0 is also what AppInstrumentationVisitor returns when no instrumentor is found, so
		// callers cannot tell the two apart by result.
		return 0;
	}

	@Override
	public int instrumentClass(ClassVisitor classVisitor, String className) {
		if (LOGGER.logDebug()) {
			LOGGER.logDebug(TAG, "instrument(ClassVisitor classVisitor, String className) not implemented");
		}
		// ClassInstrumentationVisitor discards this result, and the class header has already been
		// forwarded by then.
		return 0;
	}

	@Override
	public int instrumentClass(ClassVisitor classVisitor, String className, InstrumentationTarget target) {
		if (LOGGER.logDebug()) {
			LOGGER.logDebug(TAG, "instrument(ClassVisitor classVisitor, String className, InstrumentationTarget target) not implemented");
		}
		return 0;
	}

	@Override
	public int instrumentMethod(MethodVisitor methodVisitor, InstrumentationTarget methodTarget, int thisRegister, int maxRegisters) {
		if (LOGGER.logDebug()) {
			LOGGER.logDebug(TAG, "instrument(MethodVisitor methodVisitor, ...) not implemented");
		}
		return 0;
	}
	
	@Override
	public int instrumentMethod(MethodVisitor methodVisitor, InstrumentationTarget methodTarget, int[] regs) {
		if (LOGGER.logDebug()) {
			LOGGER.logDebug(TAG, "instrument(MethodVisitor methodVisitor, ...) not implemented");
		}
		return 0;
	}

}
