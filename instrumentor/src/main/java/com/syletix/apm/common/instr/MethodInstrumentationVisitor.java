/*
 * Wraps each method visitor during instrumentation, recording method facts in the shared class
 * metadata and working out which register holds this. bind ties the visitor to the writer's Method
 * and to its MethodMetadata entry from the registry, visitMaxs stores the stack size there, and
 * computeThisRegister builds a Java-style signature and asks the registry's dedexer for the this
 * register.
 */
package com.syletix.apm.common.instr;

import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.LoggingMethodVisitor;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import com.android.dx.rop.code.AccessFlags;

import hu.uw.pallergabor.dedexer.DedexerClone;

import org.ow2.asmdex.MethodVisitor;
import org.ow2.asmdex.MethodWriter;
import org.ow2.asmdex.structureWriter.Method;

public class MethodInstrumentationVisitor extends LoggingMethodVisitor {
	private static final String TAG = "caa-c" + MethodInstrumentationVisitor.class.getSimpleName();

	protected ClassMetadata metadataEntry;
	protected MethodMetadata md;
	protected MethodWriter writer;
	protected Method method;

	public MethodInstrumentationVisitor(int api, MethodVisitor delegate, String className) {
		super(api, delegate);
		bind(delegate, className);
	}

	protected void bind(MethodVisitor mv, String className) {
		// Only a MethodWriter delegate binds; for any other delegate writer, method and both
		// metadata fields stay null. The registry's metadata must already contain this class.
		if(mv instanceof MethodWriter) {
			
			this.writer = (MethodWriter)mv;
			this.method = writer.getMethod();
			metadataEntry = InstrumentationRegistry.getInstance().getMetadata().get(className);
			String name = method.getMethodName();
			String desc = method.getPrototype().getDescriptor();
			md = metadataEntry.getMethod(name, desc);
		}
	}
	
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// Relies on bind having found a MethodWriter delegate, since md is set only then.
		md.setMaxStack(maxStack);
		super.visitMaxs(maxStack, maxLocals);
	}
	
	protected int computeThisRegister() {
		String cname = metadataEntry.getName();
		String pars = "";
		if(method.getPrototype().getParameterTypes().size() > 0) {
			for(String s : method.getPrototype().getParameterTypes().getTypeList()) {
				pars += s;
			}
		}
		String fmt = "%s%s(%s)%s";
		// Three slots hold at most one access word, then "static", then "final"; the first null
		// ends the modifier list.
		String[] strs = new String[]{null, null, null};
		int idx = 0;
		int thisrv = -1;

		if ((method.getAccess() & AccessFlags.ACC_PUBLIC) != 0) {
			strs[idx++] = "public";
		} else if ((method.getAccess() & AccessFlags.ACC_PROTECTED) != 0) {
			strs[idx++] = "protected";
		} else if ((method.getAccess() & AccessFlags.ACC_PRIVATE) != 0) {
			strs[idx++] = "private";
		} else if ((method.getAccess() & AccessFlags.ACC_CONSTRUCTOR) != 0) {
			strs[idx++] = "";
		} else {
			// Unrecognised access values are only logged; signature building continues with no
			// access word.
			boolean supportedAccessVal = (method.isStatic() 
					|| method.isAbstractOrInterface() 
					|| method.getAccess() == 0
					|| method.getAccess() == AccessFlags.ACC_FINAL);
			if (logger.logDebug()) {
				if (!supportedAccessVal) {
					logger.logDebug(TAG, String.format(fmt, cname, method.getMethodName(), pars, method.getPrototype().getReturnType())); 
					logger.logDebug(TAG, String.format("Not supported access value of %s ... need to do anything?", method.getAccess()));
				}
			}
			
		}
		
		if (method.isStatic()) {
			strs[idx++] = "static";
			// -2 marks a static method, which has no this register, and skips the dedexer lookup
			// below.
			thisrv = -2;
		}
		
		if ((method.getAccess() & AccessFlags.ACC_FINAL) != 0) {
			strs[idx++] = "final";
		}
	
		/* Build the modifiers for this method */
		StringBuilder mods = new StringBuilder();
		for(String s : strs) {
			if (s == null) break;
			if (mods.length() > 0) {
				mods.append(" ");
			}
			mods.append(s); 
		}
		// The trailing space is added only when some modifier exists, so a constructor or
		// package-private instance method yields a signature starting with its name.
		if (mods.length() > 0) {
			mods.append(" ");
		}
					
		/* Create the class/method signature */
		String cn = cname.substring(1, cname.length()-1);
		// cn drops the leading L and trailing ; ("Lcom/Foo;" becomes "com/Foo"), and a public
		// final run(I)V gives mn "public final run(I)V"; both go to the dedexer.
		String mn = String.format(fmt, mods.toString(), method.getMethodName(), pars, method.getPrototype().getReturnType());
	
		/* Compute the this register */
		if (thisrv > -2) {
			DedexerClone dc = InstrumentationRegistry.getInstance().getDedexer();
			// Uses the dedexer stored by runDedexer; its answer replaces the -1 placeholder.
			thisrv = dc.getThisRegister(cn, mn);
		}
		
		if (logger.logDebug()) {
			logger.logDebug(TAG, String.format("%s %s thisReg:%d", cn, mn, thisrv));
		}
		
		return thisrv;
	}
}
