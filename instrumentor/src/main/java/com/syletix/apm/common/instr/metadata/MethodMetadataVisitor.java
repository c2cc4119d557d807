/*
 * Gathers per-method metadata while an asmdex method is visited, forwarding each event to the
 * wrapped visitor through LoggingMethodVisitor and writing results into the caller's
 * MethodMetadata. When the wrapped visitor is a MethodWriter, its Method supplies the parameter
 * count at construction and the code item size at visitEnd. Between those calls, invoke-super
 * instructions set the this register, return-void instructions are counted, and visitMaxs records
 * the max stack.
 */
package com.syletix.apm.common.instr.metadata;

import com.syletix.apm.common.util.CommonConstants;

import com.android.dx.io.Opcodes;

import org.ow2.asmdex.MethodVisitor;
import org.ow2.asmdex.MethodWriter;
import org.ow2.asmdex.structureWriter.Method;

public class MethodMetadataVisitor extends LoggingMethodVisitor {
    private static final String LOGTAG = CommonConstants.LOG_TAG_PREFIX + MethodMetadataVisitor.class.getSimpleName();

    protected ClassMetadata classMetadata;
    /**
     * Number of return-void instructions seen; it stays 0 when the wrapped visitor is not a
     * MethodWriter.
     */
    protected int returnCount;
    protected MethodWriter writer;
    protected Method method;
    protected MethodMetadata metadata;

    public MethodMetadataVisitor(int api, MethodVisitor mv, ClassMetadata classMetadata, MethodMetadata metadata) {
        super(api, mv);
        this.classMetadata = classMetadata;
        this.metadata = metadata;
        if (mv instanceof MethodWriter) {
            writer = (MethodWriter)mv;
            method = writer.getMethod();
            // Only set here; otherwise the metadata keeps whatever parameter count it already
            // held.
            this.metadata.setParamCount(method.getNbParameters());
        }
        else {
            writer = null;
            method = null;
        }
        returnCount = 0;
    }

    @Override
    public void visitMethodInsn(int opCode, String owner, String name, String desc, int[] parameterRegisters) {
        super.visitMethodInsn(opCode, owner, name, desc, parameterRegisters);
        // 111 (0x6f) is the Dalvik invoke-super opcode
        if ((opCode == Opcodes.INVOKE_SUPER) && (method != null) && (parameterRegisters.length > 0)) {
            metadata.setThisRegister(parameterRegisters[0]);
        }
    }

    @Override
    public void visitInsn(int opCode) {
        if (method != null) {
            // 14 (0x0e) is the Dalvik return-void opcode
            if (opCode == Opcodes.RETURN_VOID) {
                returnCount++;
            }
        }
        else {
            ClassMetadata.logInfo(LOGTAG, "visitInsn: null method, return-void not counted");
        }
        // Forwarded in every case, whether or not it was counted.
        super.visitInsn(opCode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLv) {
        // Only maxStack is kept; maxLv is just passed on.
        metadata.setMaxStack(maxStack);
        super.visitMaxs(maxStack, maxLv);
    }

    @Override
    public void visitEnd() {
        // A method with no code item, such as an abstract or native one, gets category 0, as
        // does one whose wrapped visitor is not a MethodWriter.
        metadata.setReturnVoidCount(returnCount);
        super.visitEnd();
        if (method == null || method.getCodeItem() == null) {
            metadata.setInstrCategory(0);
        }
        else {
            metadata.setInstrCategory(method.getCodeItem().getSize());
        }
    }
}
