// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

import java.util.List;

import org.ow2.asmdex.structureCommon.Label;

/**
 * Visits one method. Each call is handed on to mv when there is one. Opcodes are raw Dalvik values
 * and registers are register numbers. The reader calls visitMaxs before the first instruction.
 */
public class MethodVisitor {

	protected final int api;
	protected MethodVisitor mv;

	public MethodVisitor(int api, MethodVisitor mv) {
		this.api = api;
		this.mv = mv;
	}

	/**
	 * The debug names of the parameters, null where one has none.
	 */
	public void visitParameters(String[] names) {
		if (mv != null) {
			mv.visitParameters(names);
		}
	}

	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return mv == null ? null : mv.visitAnnotation(desc, visible);
	}

	public AnnotationVisitor visitAnnotationDefault() {
		return mv == null ? null : mv.visitAnnotationDefault();
	}

	public AnnotationVisitor visitParameterAnnotation(int parameter, String desc,
			boolean visible) {
		return mv == null ? null : mv.visitParameterAnnotation(parameter, desc, visible);
	}

	public void visitAttribute(Object attr) {
		if (mv != null) {
			mv.visitAttribute(attr);
		}
	}

	public void visitCode() {
		if (mv != null) {
			mv.visitCode();
		}
	}

	/**
	 * Register count of the method and the count of registers its arguments take.
	 */
	public void visitMaxs(int registers, int ins) {
		if (mv != null) {
			mv.visitMaxs(registers, ins);
		}
	}

	public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
		if (mv != null) {
			mv.visitFrame(type, nLocal, local, nStack, stack);
		}
	}

	/**
	 * nop and return-void.
	 */
	public void visitInsn(int opcode) {
		if (mv != null) {
			mv.visitInsn(opcode);
		}
	}

	/**
	 * One-register instructions: move-result*, move-exception, return*, monitor-*, throw.
	 */
	public void visitIntInsn(int opcode, int register) {
		if (mv != null) {
			mv.visitIntInsn(opcode, register);
		}
	}

	/**
	 * const, const/4, const/16, const/high16 with the full value.
	 */
	public void visitVarInsn(int opcode, int register, int value) {
		if (mv != null) {
			mv.visitVarInsn(opcode, register, value);
		}
	}

	/**
	 * const-wide* with the full value.
	 */
	public void visitVarInsn(int opcode, int register, long value) {
		if (mv != null) {
			mv.visitVarInsn(opcode, register, value);
		}
	}

	/**
	 * const-string and const-string/jumbo.
	 */
	public void visitStringInsn(int opcode, int register, String string) {
		if (mv != null) {
			mv.visitStringInsn(opcode, register, string);
		}
	}

	/**
	 * const-class, check-cast, new-instance (destReg only), instance-of (destReg and refReg),
	 * new-array (destReg and sizeReg).
	 */
	public void visitTypeInsn(int opcode, int destReg, int refReg, int sizeReg, String type) {
		if (mv != null) {
			mv.visitTypeInsn(opcode, destReg, refReg, sizeReg, type);
		}
	}

	/**
	 * iget*, iput*, sget*, sput*; objectReg is 0 for the static ones.
	 */
	public void visitFieldInsn(int opcode, String owner, String name, String desc, int valueReg,
			int objectReg) {
		if (mv != null) {
			mv.visitFieldInsn(opcode, owner, name, desc, valueReg, objectReg);
		}
	}

	/**
	 * invoke-* with every argument register, also for the range forms.
	 */
	public void visitMethodInsn(int opcode, String owner, String name, String desc,
			int[] registers) {
		if (mv != null) {
			mv.visitMethodInsn(opcode, owner, name, desc, registers);
		}
	}

	/**
	 * move*, cmp*, unary and binary operations; value is the literal of the lit8/lit16 forms.
	 */
	public void visitOperationInsn(int opcode, int destReg, int srcReg1, int srcReg2, int value) {
		if (mv != null) {
			mv.visitOperationInsn(opcode, destReg, srcReg1, srcReg2, value);
		}
	}

	public void visitArrayLengthInsn(int destReg, int arrayReg) {
		if (mv != null) {
			mv.visitArrayLengthInsn(destReg, arrayReg);
		}
	}

	/**
	 * aget* and aput*.
	 */
	public void visitArrayOperationInsn(int opcode, int valueReg, int arrayReg, int indexReg) {
		if (mv != null) {
			mv.visitArrayOperationInsn(opcode, valueReg, arrayReg, indexReg);
		}
	}

	/**
	 * fill-array-data; the elements are Byte, Short, Integer or Long after the element width.
	 */
	public void visitFillArrayDataInsn(int arrayReg, Object[] data) {
		if (mv != null) {
			mv.visitFillArrayDataInsn(arrayReg, data);
		}
	}

	/**
	 * filled-new-array and its range form.
	 */
	public void visitMultiANewArrayInsn(String type, int[] registers) {
		if (mv != null) {
			mv.visitMultiANewArrayInsn(type, registers);
		}
	}

	/**
	 * goto*, if-test (regA and regB), if-testz (regA).
	 */
	public void visitJumpInsn(int opcode, Label label, int regA, int regB) {
		if (mv != null) {
			mv.visitJumpInsn(opcode, label, regA, regB);
		}
	}

	/**
	 * packed-switch; dflt is the instruction that follows it.
	 */
	public void visitTableSwitchInsn(int register, int min, int max, Label dflt,
			Label[] targets) {
		if (mv != null) {
			mv.visitTableSwitchInsn(register, min, max, dflt, targets);
		}
	}

	/**
	 * sparse-switch; dflt is the instruction that follows it.
	 */
	public void visitLookupSwitchInsn(int register, Label dflt, int[] keys, Label[] targets) {
		if (mv != null) {
			mv.visitLookupSwitchInsn(register, dflt, keys, targets);
		}
	}

	public void visitLabel(Label label) {
		if (mv != null) {
			mv.visitLabel(label);
		}
	}

	public void visitLineNumber(int line, Label start) {
		if (mv != null) {
			mv.visitLineNumber(line, start);
		}
	}

	/**
	 * A null type catches everything.
	 */
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		if (mv != null) {
			mv.visitTryCatchBlock(start, end, handler, type);
		}
	}

	public void visitLocalVariable(String name, String desc, String signature, Label start,
			Label end, int register) {
		if (mv != null) {
			mv.visitLocalVariable(name, desc, signature, start, end, register);
		}
	}

	/**
	 * A variable that ends at each of ends and starts again at each of restarts. A null start is a
	 * parameter, alive from the method's start.
	 */
	public void visitLocalVariable(String name, String desc, String signature, Label start,
			List<Label> ends, List<Label> restarts, int register) {
		if (mv != null) {
			mv.visitLocalVariable(name, desc, signature, start, ends, restarts, register);
		}
	}

	public void visitEnd() {
		if (mv != null) {
			mv.visitEnd();
		}
	}
}
