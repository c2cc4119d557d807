/*
 * Visits a dex class and applies the ADK instrumentation while copying it through the delegate
 * visitor. Class-level work runs on visit, through a fresh AdkClassInstrumentor, but only for
 * classes not yet marked instrumented. Methods that match a registry rule get an
 * InstrumentingVisitor. In classes already marked instrumented, final is cleared from lifecycle
 * methods so that they can be overridden.
 */
package com.syletix.apm.android.adk.instr;

import com.android.dx.rop.code.AccessFlags;
import com.syletix.apm.android.adk.http.instr.ActivityFilter;
import com.syletix.apm.common.instr.ClassInstrumentationVisitor;
import com.syletix.apm.common.instr.IInstrumentor;
import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.ClassMetadata;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class AdkClassVisitor extends ClassInstrumentationVisitor {

	private static final String LOG_TAG = "APKit-ClassVisitor";
	private ClassMetadata metadata;
	
	AdkClassVisitor(int api, ClassVisitor cv, String className) {
		super(api, cv, className);
		// Looked up once per class; this metadata decides both class instrumentation and the
		// access-flag adjustment.
		metadata = InstrumentationRegistry.getInstance().getMetadata().get(className);
	}
	
	public void visit(int version, int access, String name,
			String[] interfaces, String superName, String[] signatures) {
		ClassVisitor cv = this.getDelegate();
		// With no delegate, nothing is written and no instrumentation runs.
		if (cv != null) {
			cv.visit(version, access, name, interfaces, superName, signatures);
			// Runs after the header reaches the delegate, and is skipped for classes the metadata
			// marks as instrumented.
			if (!com.syletix.apm.android.adk.http.instr.ClassMetadata.isInstrumented(metadata)) {
		        this.instrumentClass(); 
			}
		}
	}

	@Override
	public MethodVisitor visitMethod(
			int access, String name, String mtdDesc, String[] signatures, String[] exceptions) {
		return super.visitMethod(adjustAccessFlags(access,name,mtdDesc), name, mtdDesc, signatures, exceptions);
	}

	@Override
	protected MethodVisitor wrapMethodVisitor(MethodVisitor mv, String clsName, String name, String params) {
		InstrumentingVisitor rc = null;
		// Without a rule, the base class wraps the visitor. With one, wrapping of web requests is
		// enabled only for web-request entry rules whose method is also marked instrumented.
		InstrumentationTarget rule = InstrumentationRegistry.getInstance().getInstrRule().getMethodTarget(clsName, name, params);
		if (rule != null) {
			// The non-short-circuit '&' evaluates both checks; enableWrap is true only when both are.
			boolean enableWrap = 
				InstrRule.isWebRequestEntry(rule.getPosition()) &
				InstrRule.isWebRequestInstrumented(clsName, name, params);
			rc = new InstrumentingVisitor(api, mv, clsName, rule, enableWrap);
		}		
		if (rc==null) return super.wrapMethodVisitor(mv, clsName, name, params);
		return rc;
	}

	@Override
	protected IInstrumentor findInstrumentor(String className) {
		return new AdkClassInstrumentor(className);
	}

	// clears the 'final' flag (0x10) of methods that have to be overridable
	private int adjustAccessFlags(int access, String name, String desc) {
		
		// Example: a public final method, 0x11, becomes 0x01 when it is a lifecycle method of an
		// instrumented class. For Application subclasses, only the first entry of
		// ActivityFilter.lifecycleMethods with descriptor "V" also qualifies; every other final
		// method keeps its flag.
		if ((access & AccessFlags.ACC_FINAL)==AccessFlags.ACC_FINAL) {
			if (com.syletix.apm.android.adk.http.instr.ClassMetadata.isInstrumented(metadata)) {
				boolean done = false;
				if (ActivityFilter.isLifecycleMethod(name, desc)) {
					done = true;
				} else if (metadata.extendsClass("Landroid/app/Application;")) {
					if (ActivityFilter.lifecycleMethods[0].equals(name) && "V".equals(desc)) {
						done = true;
					}					
				}
				if (done) {
					access &=  ~AccessFlags.ACC_FINAL;
					if (LOGGER.logDebug()) LOGGER.logDebug(LOG_TAG, "Adjusted 'final' for "+className+name+desc);
				}
			}
		}
		return access;
	}
}
