package com.syletix.apm.android.adk.instr;

import com.syletix.apm.common.instr.BaseInstrumentor;
import com.syletix.apm.common.instr.InstrumentationFactory;
import com.syletix.apm.common.instr.InstrumentationManager;

import java.util.Vector;

import org.ow2.asmdex.ClassVisitor;

public class AdkClassInstrumentor extends BaseInstrumentor {

	private static final String LOG_TAG = "APKit-ClassInstor";
	private String className;
	
	AdkClassInstrumentor(String className) {
		this.className = className;
		if (logger.logVerbose()) logger.logVerbose(LOG_TAG, "Created class instrumentor for "+className);
	}

	public int instrumentClass(ClassVisitor mv, String className) {
		
		// A mismatch is only logged; instrumentation still proceeds for the given className.
		if (this.className!=null && !this.className.equals(className)) {
            logger.logError(LOG_TAG, "This instrumentor is not intended for class "+className);
		}
		
		if (logger.logDebug()) logger.logDebug(LOG_TAG, "Instrument class "+className);

		final MethodInstrumenter methodInstrumenter = new MethodInstrumenter(className);
		Vector<InstrumentationFactory> rules = InstrumentationManager.getInstance().getRuleSet().getRules(className);
		
		// A class without rules is left unchanged.
		if ((rules==null) || (rules.size()<1)) {
			return 0;
		}

		for (InstrumentationFactory rf : rules) {
			
			// Only rule types 256 and 1024 add methods here; other types are only logged.
			if ((rf.getType() == 256) ||
				(rf.getType() == 1024)){
				methodInstrumenter.addMethodForRule(mv, className, rf);
			}
			else {
				// other rule types are deferred
				if (logger.logDebug()) logger.logDebug(LOG_TAG, "Deferring "+rf.getDescription());
			}
		}
		
		return 0;
	}
	
}
