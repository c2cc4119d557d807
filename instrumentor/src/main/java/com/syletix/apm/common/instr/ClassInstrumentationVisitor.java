/*
 * Sits between the asmdex reader and writer for one class, passing every event to the delegate
 * while adding instrumentation. After the class header is forwarded, the instrumentor registered
 * for the class name may emit extra content into the delegate. Each visited method is then wrapped
 * in a MethodInstrumentationVisitor bound to the same class name.
 */
package com.syletix.apm.common.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

import java.util.Arrays;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class ClassInstrumentationVisitor extends ClassVisitor {
	private static final String TAG = "caa-c" + ClassInstrumentationVisitor.class.getSimpleName();
	protected static final ILogger LOGGER = ControllerRegistry.getController().getLogger();  
	
	/**
	 * Internal class name given by AppInstrumentationVisitor; it is the lookup key for the class
	 * instrumentor and, in the method visitor, for the class metadata.
	 */
	protected String className;

	public ClassInstrumentationVisitor(int api, ClassVisitor classVisitor, String className) {
		super(api, classVisitor);
		this.className = className;	
	}
	
	@Override
	public void visit(int version, int access, String name, String[] signature, String superName, String[] interfaces) {
		ClassVisitor cv = getDelegate();
		if (cv != null) {
			cv.visit(version, access, name, signature, superName, interfaces);
			// Runs only after the header reaches the delegate, so anything added belongs to an
			// already declared class; with a null delegate neither step happens.
			instrumentClass();
		}
	}
	
	protected void instrumentClass() {
		IInstrumentor instr = findInstrumentor(className);
		if (instr != null) {
			if (LOGGER.logDebug()) {
				LOGGER.logDebug(TAG, "Visiting class " + className);
			}
			instr.instrumentClass(cv, className);
		} else {
			if (LOGGER.logVerbose()) {
				LOGGER.logVerbose(TAG, "Not visiting class " + className);
			}
		}
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String methodName, String desc, String[] signature, String[] exceptions) {
		if (LOGGER.logVerbose()) {
			LOGGER.logVerbose(TAG, String.format("(vm) className[%s] methodName[%s] desc[%s] sig[%s] exceptions[%s] access[%d]", className, methodName, desc, Arrays.toString(signature), Arrays.toString(exceptions), access)); 
			}
		// The delegate's method visitor is created first and then wrapped, so the writer still
		// receives every method event.
		return wrapMethodVisitor(getDelegate().visitMethod(access, methodName, desc, signature, exceptions), className, methodName, desc);
	}
	
	protected ClassVisitor getDelegate() {
		return cv;
	}

	protected MethodVisitor wrapMethodVisitor(MethodVisitor mv, String className, String methodName, String desc) {
		return new MethodInstrumentationVisitor(api, mv, className);
	}
	
	/**
	 * The target holds only the class name, so the key is e.g. "Lcom/Foo;:null:null" and
	 * method-level registrations never match here.
	 */
	protected IInstrumentor findInstrumentor(String className) {
		InstrumentationRegistry reg = InstrumentationRegistry.getInstance();
		InstrumentationTarget target = new InstrumentationTarget(className);
		IInstrumentor instr = reg.findInstrumentor(target);
		return instr;
	}
}
