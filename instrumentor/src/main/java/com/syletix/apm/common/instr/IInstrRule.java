/*
 * A rule is stored and returned by InstrumentationRegistry through setInstrRule and getInstrRule;
 * its queries narrow from class to method to instruction position and register, keyed by class,
 * method and descriptor strings.
 */
package com.syletix.apm.common.instr;

import java.util.Vector;

/*
 * Decides whether classes, methods, instructions and registers are instrumentation targets.
 */
public interface IInstrRule {
	
	public boolean isClassTarget(String className);
	
	public Vector<InstrumentationTarget> getClassTargets(String className);
	
	public boolean isMethodTarget(String className, String methodName, String descriptor);
	
	public InstrumentationTarget getMethodTarget(String className, String methodName, String descriptor);
	
	public boolean isInstructionTarget(String className, String methodName, String descriptor, int position);

	public boolean isRegisterTarget(InstrumentationTarget target, int register);	
	
}
