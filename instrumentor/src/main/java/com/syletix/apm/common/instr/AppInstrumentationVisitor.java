/*
 * Wraps an asmdex application visitor so that each visited class gets a
 * ClassInstrumentationVisitor, and runs application-level instrumentation once, from the
 * constructor. The application instrumentor is the one registered under the default target, while
 * class instrumentors are looked up later by class name.
 */
package com.syletix.apm.common.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

import java.util.Arrays;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;

public class AppInstrumentationVisitor extends ApplicationVisitor {
	private static final String TAG = "caa-c" + AppInstrumentationVisitor.class.getSimpleName();
	protected static final ILogger LOGGER = ControllerRegistry.getController().getLogger();  

	/**
	 * super must run first because it stores the delegate in av, which
	 * applyApplicationInstrumentation reaches through getDelegate; the count it returns is dropped
	 * here.
	 */
	public AppInstrumentationVisitor(int api, ApplicationVisitor applicationVisitor) {
		super(api, applicationVisitor);
		applyApplicationInstrumentation();
	}

	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
		if (LOGGER.logVerbose()) {
			LOGGER.logVerbose(TAG, String.format("(vc) name[%s] sig[%s] superName[%s] interfaces=[%s] access[%d]", name, Arrays.toString(signature), superName, Arrays.toString(interfaces), access)); 	
		}
		// The delegate creates its own class visitor first, so the wrapper sits in front of the
		// writer's visitor for this class.
		return  wrapClassVisitor(av.visitClass(access, name, signature, superName, interfaces), name);
	}
	
	protected ClassVisitor wrapClassVisitor(ClassVisitor cv, String className) {
		return new ClassInstrumentationVisitor(api, cv, className);
	}
	
	protected ApplicationVisitor getDelegate() {
		return av;
	}
	
	/**
	 * Only valid when the delegate is an ApplicationWriter; otherwise the cast throws
	 * ClassCastException.
	 */
	protected ApplicationWriter getWriter() {
		return (ApplicationWriter)av;
	}
	
	/**
	 * Returns 0 when nothing is registered under the default target, whose key is
	 * "null:null:null".
	 */
	protected int applyApplicationInstrumentation() {
		InstrumentationRegistry reg = InstrumentationRegistry.getInstance();
		InstrumentationTarget target = InstrumentationTarget.getDefault();
		IInstrumentor instr = reg.findInstrumentor(target);
		int rv = 0;
		if (instr != null) {
			if (LOGGER.logDebug()) {
				LOGGER.logDebug(TAG, "Application-level instrumentation (adding classes, etc.) ...");
			}
			rv = instr.instrumentApplication(getDelegate());
		}
		return rv;
	}
	
}
