/*
 * Forwards each instruction of a method to the next method visitor while recording into the
 * method's MethodInfo. It records the calls the method makes, whether it calls a super method, the
 * types named by type, object field and local variable instructions, and the register count.
 */
package com.syletix.apm.android.common.multidex.metadata;

import com.android.dx.io.Opcodes;
import java.util.List;

import org.ow2.asmdex.MethodVisitor;

public class MethodMetadataVisitor extends com.syletix.apm.common.instr.metadata.MethodMetadataVisitor {
	private MethodInfo methodInfo;
	ClassInfo classInfo;
	private String filter = null;
	
	public MethodMetadataVisitor(int api, MethodVisitor mv, ClassInfo classInfo, MethodInfo methodInfo)
	{
		super(api, mv, classInfo, methodInfo);
		this.methodInfo = methodInfo;
	}	

	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, int registers[]) {
		this.mv.visitMethodInsn(opcode, owner, name, desc, registers);
		
		// The parameter count comes from the base visitor's method and is set again at every call
		// instruction, or to 0 when that method is null. A method with no call instructions never
		// reaches this.
		if(this.method!=null) {
			methodInfo.setParamCount(this.method.getNbParameters());
		} else {
			methodInfo.setParamCount(0);		
		}
		
		// A super call only sets the flag and is not added to the calls. The listed virtual,
		// direct, static and interface invokes, in normal and range forms, are stored as
		// MemberRef(owner, name, desc); other opcodes record nothing.
		if( (opcode == Opcodes.INVOKE_SUPER) ||
			(opcode == Opcodes.INVOKE_SUPER_RANGE)) {
			methodInfo.setInvokesSuper(true);			
		} else if( (opcode == Opcodes.INVOKE_VIRTUAL) ||
				   (opcode == Opcodes.INVOKE_VIRTUAL_RANGE) ||
				   (opcode == Opcodes.INVOKE_DIRECT) ||
				   (opcode == Opcodes.INVOKE_DIRECT_RANGE) ||
				   (opcode == Opcodes.INVOKE_STATIC) ||
				   (opcode == Opcodes.INVOKE_STATIC_RANGE) ||
				   (opcode == Opcodes.INVOKE_INTERFACE) ||
				   (opcode == Opcodes.INVOKE_INTERFACE_RANGE)) {
			
			if(filter==null) {
				methodInfo.addCall(new MemberRef(owner,name,desc));
			} else {
				if( desc.contains(filter) ) {
					methodInfo.addCall(new MemberRef(owner,name,desc));
				} else {
					methodInfo.addCall(new MemberRef(owner,name,desc));
				}
			}
		}
	}

	@Override
	public void visitStringInsn(int opcode, int register, String value) {
		this.mv.visitStringInsn(opcode, register, value);
	}	
	
	@Override
	public void visitVarInsn(int opcode, int register, int value) {
		this.mv.visitVarInsn(opcode, register, value);
	}	

	@Override
	public void visitVarInsn(int opcode, int register, long value) {
		this.mv.visitVarInsn(opcode, register, value);
	}	
	
	@Override
	public void visitTypeInsn(int opcode, int destReg, int refReg, int sizeReg, String typeClassName) {
		this.mv.visitTypeInsn(opcode, destReg, refReg, sizeReg, typeClassName);
		// For example, a type of [Ljava/lang/String; is stored as Ljava/lang/String;, while a
		// descriptor without ';' is dropped by addReferencedClass.
		if(typeClassName!=null) {
			if(filter==null) {
				methodInfo.addReferencedClass(typeClassName);			
			} else {
				if( typeClassName.contains(filter) ) {
					methodInfo.addReferencedClass(typeClassName);			
				} else {
					methodInfo.addReferencedClass(typeClassName);
				}
								
			}
		}
	}
	
	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String fieldClassName, int valueReg, int objectReg) {
		// Only the object-typed iput, sput, iget and sget forms record the field's type;
		// primitive-typed field accesses record nothing. Here the recording happens before the
		// instruction is forwarded.
		if( (opcode == Opcodes.IPUT_OBJECT) ||
		    (opcode == Opcodes.SPUT_OBJECT) ||
		    (opcode == Opcodes.IGET_OBJECT) ||
		    (opcode == Opcodes.SGET_OBJECT)) {
			if(filter==null) {
				methodInfo.addReferencedClass(fieldClassName);			
			} else {
				if( fieldClassName.contains(filter) ) {
					methodInfo.addReferencedClass(fieldClassName);			
				} else {
					methodInfo.addReferencedClass(fieldClassName);			
				}
			}
		}	
		if(this.mv!=null) { 
			this.mv.visitFieldInsn(opcode, owner, name, fieldClassName, valueReg, objectReg);
		}
	}

	@Override
	public void visitOperationInsn(int opcode, int destReg, int srcReg1, int srcReg2, int value) {
		if(this.mv!=null) { 
			this.mv.visitOperationInsn(opcode, destReg, srcReg1, srcReg2, value);
		}
	}
	
	
	
	@Override
	public void visitInsn(int opcode) {		
		// Counts only return-void instructions, and only when the base visitor has a method.
		if(this.method!=null) {
			if(opcode==Opcodes.RETURN_VOID) {
				this.returnCount++;
			}
		}
		this.mv.visitInsn(opcode);
	}

	@Override
	public void visitIntInsn(int opcode, int register) {
		if(this.mv!=null) {				
			this.mv.visitIntInsn(opcode, register);
		}
	}
	
	@Override
	public void visitMaxs(int registers, int overhead) {
		// The method's register count is stored as its max stack.
		methodInfo.setMaxStack(registers);
		if(this.mv!=null)
			this.mv.visitMaxs(registers, overhead);
	}
	
	@Override
	public void visitLocalVariable(String name, String desc, String signature, org.ow2.asmdex.structureCommon.Label start, org.ow2.asmdex.structureCommon.Label end, int index) {
		if(this.mv!=null)
			this.mv.visitLocalVariable(name, desc, signature, start, end, index);
		if(filter==null) {
			methodInfo.addReferencedClass(desc);
		} else {
			if( desc.contains(filter) ) {
				methodInfo.addReferencedClass(desc);
			} else {
				methodInfo.addReferencedClass(desc);
			}
		}		
	}
	
	@Override
	public void visitLocalVariable(String name, String desc, String signature, org.ow2.asmdex.structureCommon.Label start, List<org.ow2.asmdex.structureCommon.Label> starts, List<org.ow2.asmdex.structureCommon.Label> ends, int index) {
		if(this.mv!=null)
			this.mv.visitLocalVariable(name, desc, signature, start, starts, ends, index);
		if(filter==null) {				
			// Same recording as the single-range form: only the descriptor is used, not the start
			// and end labels.
			methodInfo.addReferencedClass(desc);
		} else {
			if( desc.contains(filter) ) {
				methodInfo.addReferencedClass(desc);
			} else {
				methodInfo.addReferencedClass(desc);
			}			
		}
	}
}
