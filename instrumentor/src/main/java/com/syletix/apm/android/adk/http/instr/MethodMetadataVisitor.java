package com.syletix.apm.android.adk.http.instr;

import com.android.dx.io.Opcodes;
import com.syletix.apm.android.adk.instr.InstrRule;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import org.ow2.asmdex.MethodVisitor;

/**
 * MethodMetadataVisitor is a MethodVisitor builder used by the instrumentation engine.
 */
public class MethodMetadataVisitor extends com.syletix.apm.common.instr.metadata.MethodMetadataVisitor {

    private static final String logTag = AdkConstants.appPrefix + "MethodMdata";

    public MethodMetadataVisitor(int api, MethodVisitor methodVisitor, ClassMetadata classMetadata,
                                        MethodMetadata methodMetadata) {
        super(api, methodVisitor, classMetadata, methodMetadata);
    }

    /**
     * Calculate the proper visiting type for the method at hand based on if it includes any
     * monitored method calls or not
     */
    @Override
    public void visitMethodInsn(final int opcode, String owner, String name, String desc, int[] paramRegisters) {
        // The instruction is passed on before any checks, so it is always forwarded whether or not
        // rules exist.
        super.visitMethodInsn(opcode, owner, name, desc, paramRegisters);

        // Nothing to check without instrumentation rules
        if (InstrumentationRegistry.getInstance().getInstrRule() != null)
        {
            // Keep track of invoke-super and invoke-super/range calls
            if (opcode == Opcodes.INVOKE_SUPER || opcode == Opcodes.INVOKE_SUPER_RANGE)
            {
                // Only ever set to true here, so one super call marks the whole method.
                metadata.setInvokesSuper(true);
            }
            // Check invoke-interface, invoke-virtual and their range forms against the instrumentation rules
            if (opcode == Opcodes.INVOKE_INTERFACE || opcode == Opcodes.INVOKE_INTERFACE_RANGE ||
                opcode == Opcodes.INVOKE_VIRTUAL || opcode == Opcodes.INVOKE_VIRTUAL_RANGE) {

                // FLAG_WEB_REQUEST_ENTRY is used both as the match kind and as the type added.
                // invoke-static and invoke-direct calls are never checked.
                if (InstrumentationRegistry.getInstance().getInstrRule().isInstructionTarget(owner, name, desc, InstrRule.FLAG_WEB_REQUEST_ENTRY)) {
                    metadata.setInstrType(metadata.getInstrType() | InstrRule.FLAG_WEB_REQUEST_ENTRY);

                    // Logged on every matching call, so a method with several matches logs several
                    // times.
                    if (logger.logDebug()) {
                        logger.logDebug(logTag, "instrType=" + metadata.getInstrType() + " in " + classMetadata.getName() +
                            metadata.getName() + " for " + owner + name + "(" + desc + ")");
                    }
                }
            }
        }
    }

    /**
     * Stores the version numbers of the ADK being instrumented whenever the version getters
     * of the Version classes are visited
     *
     * @param val
     *   value loaded by the instruction
     */
    @Override
    public void visitVarInsn(int opcode, int reg, int val)
    {
        super.visitVarInsn(opcode, reg, val);

        // Only the visited method's class and name are checked. Within a getter, each instruction
        // that loads a value overwrites the property, so the last value loaded wins. For example,
        // getMajor loading 7 stores "7" under versionAdkMajorProperty.
        if (AdkConstants.legacyVersionClass.equals(metadata.getTag()) ||
            AdkConstants.versionClass.equals(metadata.getTag())) {

            if (metadata.getName().equals("getMajor")) {
                ControllerRegistry.getController().getEnv().setProperty(AdkConstants.versionAdkMajorProperty, String.valueOf(val));
            }
            else if (metadata.getName().equals("getMinor")) {
                ControllerRegistry.getController().getEnv().setProperty(AdkConstants.versionAdkMinorProperty, String.valueOf(val));
            }
            else if (metadata.getName().equals("getRevision")) {
                ControllerRegistry.getController().getEnv().setProperty(AdkConstants.versionAdkRevisionProperty, String.valueOf(val));
            }
            else if (metadata.getName().equals("getBuildNumber")) {
                ControllerRegistry.getController().getEnv().setProperty(AdkConstants.versionAdkBuildProperty, String.valueOf(val));
            }
        }
    }
}
