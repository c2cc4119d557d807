/*
 * Records metadata about one dex method while it is visited, passing every event on to the wrapped
 * visitor. The constructor takes the parameter count from the writer's Method. visitMethodInsn
 * notes the receiver register of invoke-super, visitInsn counts return-void, and visitMaxs stores
 * the max stack. visitEnd publishes the count and the code item size, so it must follow all
 * instruction events.
 */
package com.syletix.apm.common.instr.metadata;

import com.android.dx.io.Opcodes;

import org.ow2.asmdex.MethodVisitor;
import org.ow2.asmdex.MethodWriter;
import org.ow2.asmdex.structureWriter.Method;

public class MetadataMethodVisitor extends LoggingMethodVisitor {
    protected ClassMetadata classMetadata;
    protected MethodMetadata metadata;
    protected MethodWriter methodWriter;
    protected Method method;
    /**
     * Number of return-void instructions seen so far; written to the metadata only in visitEnd.
     */
    protected int returnCount;

    private static final String LOG_TAG = "caa-c" + MetadataMethodVisitor.class.getSimpleName();

    public MetadataMethodVisitor(int api, MethodVisitor mv, ClassMetadata classMetadata, MethodMetadata metadata) {
        super(api, mv);

        this.classMetadata = classMetadata;
        this.metadata = metadata;

        // Only a MethodWriter exposes the Method; for any other visitor method stays null, and
        // visitInsn then forwards instructions without counting return-void.
        if (mv instanceof MethodWriter) {
            this.methodWriter = (MethodWriter) mv;
            this.method = this.methodWriter.getMethod();

            // The parameter count is recorded at construction, before any instruction event
            // arrives.
            metadata.setParamCount(this.method.getNbParameters());
        } else {
            this.methodWriter = null;
            this.method = null;
        }

        returnCount = 0;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, int[] registers) {
        super.visitMethodInsn(opcode, owner, name, desc, registers);

        // 111 (0x6f): invoke-super
        if (opcode == Opcodes.INVOKE_SUPER && (null != this.method) && registers.length > 0) {
            // In Dalvik the first register of an invoke-super is the receiver, so this stores it;
            // each later invoke-super in the method overwrites the earlier value.
            metadata.setThisRegister(registers[0]);
        }
    }

    @Override
    public void visitInsn(int opcode) {
        if (null != this.method) {
            // 14 (0x0e): return-void
            if (opcode == Opcodes.RETURN_VOID) {
                ++returnCount;
            }
        } else {
            ClassMetadata.logInfo(LOG_TAG, "visitInsn: null method, return-void not counted");
        }

        super.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        metadata.setMaxStack(maxStack);
        super.visitMaxs(maxStack, maxLocals);
    }

    @Override
    public void visitEnd() {
        metadata.setReturnVoidCount(returnCount);

        super.visitEnd();

        // The code item size is read after super.visitEnd(); a method with no code item, or
        // without a MethodWriter to read it from, records 0.
        if (method == null || method.getCodeItem() == null) {
            metadata.setInstrCategory(0);
        } else {
            metadata.setInstrCategory(method.getCodeItem().getSize());
        }
    }
}
