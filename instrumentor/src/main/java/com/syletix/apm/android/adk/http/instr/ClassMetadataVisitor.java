package com.syletix.apm.android.adk.http.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * ClassMetadataVisitor is a MethodVisitor builder used by the instrumentation engine.
 */
public class ClassMetadataVisitor extends com.syletix.apm.common.instr.metadata.ClassMetadataVisitor {

    private static final String logTag = AdkConstants.appPrefix + "ClassMData";
    private static final ILogger logger = ControllerRegistry.getController().getLogger();

    public ClassMetadataVisitor(int api, ClassVisitor classVisitor, String name,
                                ClassMetadata classMetadata) {
        super(api, classVisitor, name, classMetadata);
    }

	@Override
	protected com.syletix.apm.common.instr.metadata.MethodMetadataVisitor createMethodVisitor(int api, MethodVisitor mv,
                                           ClassMetadata cache, MethodMetadata methodMetadata)
	{
        com.syletix.apm.common.instr.metadata.MethodMetadataVisitor visitor;

        // The Version classes always get the metadata visitor, so that the version numbers
        // inside them are recorded.
        if (AdkConstants.legacyVersionClass.equals(cache.getName()) ||
            AdkConstants.versionClass.equals(cache.getName())) {

            // This check comes first, so it applies even when no rules are loaded. The version
            // getters' constants are recorded only through MethodMetadataVisitor.visitVarInsn.
            visitor = new MethodMetadataVisitor(this.api, mv, cache, methodMetadata);
        }

        else {
            // Without instrumentation rules the default method visitor is used.
            if (InstrumentationRegistry.getInstance().getInstrRule() == null) {
                // With no rules, MethodMetadataVisitor would record nothing for a non-Version
                // class, so the base visitor is enough.
                visitor = super.createMethodVisitor(api, mv, cache, methodMetadata);
            }

            // If we are going to apply instrumentation rule on this method, then we
            // can skip the method visitor work.
            else if (HttpInstrumentationRules.findRule(cache, methodMetadata) != null) {
                // The signature string is built only when debug logging is on, which avoids
                // creating a target for every matching method.
                if (logger.logDebug()) {
                    logger.logDebug(logTag, "Skip instrType check for " +
                        new InstrumentationTarget(methodMetadata.getTag(), methodMetadata.getName(),
                        methodMetadata.getDescriptor()).getSignature());
                }

                // A method that matches a rule itself is not scanned, so no invoke-super flag or
                // call-based instr type is recorded for it.
                visitor = super.createMethodVisitor(api, mv, cache, methodMetadata);
            }

            else {
                // All remaining methods are scanned call by call for invoke-super and for calls
                // that match a rule.
                visitor = new MethodMetadataVisitor(this.api, mv, cache, methodMetadata);
            }
        }

        return visitor;
	}
}
