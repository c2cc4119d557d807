package com.syletix.apm.android.adk.instr;

import com.syletix.apm.common.instr.BaseApplicationVisitor;
import com.syletix.apm.common.instr.IInstrumentor;
import com.syletix.apm.common.instr.InstrumentationFactory;
import com.syletix.apm.common.instr.InstrumentationManager;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

public class AdkApplicationVisitor extends BaseApplicationVisitor {

	private static final String LOG_TAG = "APKit-ApplVisitor";
	AdkApplicationVisitor(int api, ApplicationVisitor av) {
		super(api, av);
	}
	
	@Override
	protected ClassVisitor createClassVisitor(ClassVisitor cv, String className) {
		ClassVisitor rc = null;
		if (InstrumentationManager.getInstance().getRuleSet().hasRules(className)) {
			rc = new AdkClassVisitor(api, cv, className); // only if rules have been defined
		}
		if (logger.logVerbose()) logger.logVerbose(LOG_TAG, String.format("Will %svisit class %s", ((rc==null)?"not ":""), className));
		if (rc==null) rc = super.createClassVisitor(cv, className);
		return rc;
	}
	
	/**
	 * Runs the application-level instrumentor when the rule set provides one; otherwise nothing
	 * changes and 0 is returned.
	 */
	protected int instrument() {
		int rc = 0;
		IInstrumentor instrMethod = InstrumentationManager.getInstance().getInstrumentor(InstrumentationFactory.getApplicationRule());
		if (instrMethod != null) {
			if (logger.logDebug()) logger.logDebug(LOG_TAG,"Intrumenting application ...");
			rc = instrMethod.instrumentApplication(getApplicationVisitor());
		}
		return rc;
	}
}
