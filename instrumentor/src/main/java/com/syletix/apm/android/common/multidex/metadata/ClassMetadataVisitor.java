/*
 * Forwards a class to the next class visitor and, for each method, registers a new MethodInfo in
 * the class's ClassInfo. It then wraps the method's visitor in a MethodMetadataVisitor that fills
 * that MethodInfo from the method's instructions.
 */
package com.syletix.apm.android.common.multidex.metadata;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class ClassMetadataVisitor extends com.syletix.apm.common.instr.metadata.ClassMetadataVisitor {
	private ClassInfo classInfo = null;
	private String filter = null;
	
	public ClassMetadataVisitor(int api, ClassVisitor cv, String name, ClassInfo classInfo)
	{
		super(api, cv, name, classInfo);
		this.classInfo = classInfo;
	}	

	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	@Override
	public void visit(int version, int access, String name, String[] interfaces, String superName, String[] childInterfaceNames) {
		if (this.cv != null) {
			this.cv.visit(version, access, name, interfaces, superName, childInterfaceNames);
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String[] signature, String[] exceptions) {
		MethodVisitor continuation = this.cv.visitMethod(access, name, desc, signature, exceptions);
		
		// The method is registered before its body is visited, so the MethodMetadataVisitor fills
		// the same object that the class holds. A second method with the same name and descriptor
		// replaces the earlier one under the name:descriptor key.
		MethodInfo methodInfo = new MethodInfo(access, name, desc, signature, exceptions);
		classInfo.addMethod(methodInfo);
				
		MethodMetadataVisitor mmv = new MethodMetadataVisitor(api, continuation, classInfo, methodInfo);
		if(filter!=null)
			mmv.setFilter(filter);
		return mmv;
	}

}
