/*
 * Adds methods to one class according to the instrumentation rules registered for it. For each
 * class target whose position is the activity or application lifecycle flag, MethodInstrumenter
 * adds a method. Other rules are only logged, and the method returns 0 in every case.
 */
package com.syletix.apm.android.adk.instr;

import com.syletix.apm.common.instr.NoOpInstrumentor;
import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;

import java.util.Vector;

import org.ow2.asmdex.ClassVisitor;

public class AdkClassInstrumentor extends NoOpInstrumentor {

	private static final String LOG_TAG = "APKit-ClassInstor";
	private String className;
	
	AdkClassInstrumentor(String className) {
		this.className = className;
		if (LOGGER.logVerbose()) LOGGER.logVerbose(LOG_TAG, "Created class instrumentor for "+className);
	}

	public int instrumentClass(ClassVisitor mv, String className) {
		
		// A mismatched name is only logged; the class passed in is still instrumented under its
		// own rules.
		if (this.className!=null && !this.className.equals(className)) {
            LOGGER.logError(LOG_TAG, "This instrumentor is not intended for class "+className);
		}
		
		if (LOGGER.logDebug()) LOGGER.logDebug(LOG_TAG, "Instrument class "+className);

		final MethodInstrumenter methodInstrumenter = new MethodInstrumenter(className);
		Vector<InstrumentationTarget> rules = InstrumentationRegistry.getInstance().getInstrRule().getClassTargets(className);
		
		// A null or empty target list leaves the class untouched.
		if ((rules==null) || (rules.size()<1)) {
			return 0;
		}

		for (InstrumentationTarget rf : rules) {
			
			// Only lifecycle stub rules add methods here; other types are only logged.
			if ((rf.getPosition() == InstrRule.FLAG_ACTIVITY_LIFECYCLE) ||
				(rf.getPosition() == InstrRule.FLAG_APP_LIFECYCLE)){
				methodInstrumenter.addMethodForRule(mv, className, rf);
			}
			else {
				// other rule types are deferred
				if (LOGGER.logDebug()) LOGGER.logDebug(LOG_TAG, "Deferring "+rf.getDescription());
			}
		}
		
		return 0;
	}
	
}
