/*
 * Sends each visited class either to an AdkClassVisitor, when the instrumentation rules name it as
 * a target, or to the base class's wrapping, and runs any application-level instrumentor
 * registered for the default target. Both decisions read the InstrumentationRegistry singleton, so
 * its rules must be loaded before visiting begins.
 */
package com.syletix.apm.android.adk.instr;

import com.syletix.apm.common.instr.AppInstrumentationVisitor;
import com.syletix.apm.common.instr.IInstrumentor;
import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

public class AdkApplicationVisitor extends AppInstrumentationVisitor {

	private static final String LOG_TAG = "APKit-ApplVisitor";
	AdkApplicationVisitor(int api, ApplicationVisitor av) {
		super(api, av);
	}
	
	@Override
	protected ClassVisitor wrapClassVisitor(ClassVisitor cv, String className) {
		ClassVisitor rc = null;
		if (InstrumentationRegistry.getInstance().getInstrRule().isClassTarget(className)) {
			rc = new AdkClassVisitor(api, cv, className); // only if rules have been defined
		}
		if (LOGGER.logVerbose()) LOGGER.logVerbose(LOG_TAG, String.format("Will %svisit class %s", ((rc==null)?"not ":""), className));
		// A null rc marks a class that is not a target; such a class gets the base class's
		// wrapping.
		if (rc==null) rc = super.wrapClassVisitor(cv, className);
		return rc;
	}
	
	/**
	 * Runs the application-level instrumentor when the rule set provides one; otherwise nothing
	 * changes and 0 is returned.
	 */
	@Override
	protected int applyApplicationInstrumentation() {
		int rc = 0;
		IInstrumentor instrMethod = InstrumentationRegistry.getInstance().findInstrumentor(InstrumentationTarget.getDefault());
		if (instrMethod != null) {
			if (LOGGER.logDebug()) LOGGER.logDebug(LOG_TAG,"Intrumenting application ...");
			// The instrumentor gets the delegate, not this visitor, so classes it creates do not
			// pass through wrapClassVisitor here.
			rc = instrMethod.instrumentApplication(getDelegate());
		}
		return rc;
	}
}
