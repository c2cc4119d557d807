/*
 * Emits instrumentation into asmdex visitors at application, class and method level.
 * Implementations are registered per InstrumentationTarget key in InstrumentationRegistry, and the
 * application and class visitors call the matching level as they pass.
 */
package com.syletix.apm.common.instr;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public interface IInstrumentor {
	public int instrumentClass(ClassVisitor classVisitor, String className);
	
	public int instrumentClass(ClassVisitor classVisitor, String className, InstrumentationTarget target);
	
	public int instrumentMethod(MethodVisitor methodVisitor, InstrumentationTarget target, int thisRegister, int maxRegisters);
	
	public int instrumentMethod(MethodVisitor methodVisitor, InstrumentationTarget target, int[] regs);
	
	public int instrumentApplication(ApplicationVisitor appVisitor);
}
