package com.syletix.apm.common.instr.metadata;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

import java.util.Arrays;

import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * class visitor impl that searches for class methods
 * 
 *
 */
public class ClassMetadataVisitor extends ClassVisitor {


	/** logger tag */
	public static final String logTag =
		"caa-c" + ClassMetadataVisitor.class.getSimpleName();

	/** logger instance */
	protected static final ILogger logger = ControllerRegistry.getController().getLogger();

	/**
	 * metadata about the class that this visitor is exploring
	 */
	protected ClassMetadata classMetadata;

	/**
	 * Class class metadata visitor
	 * @param api
	 * 		dex api 
	 * @param visitor
	 * 		ASM class visitor
	 * @param clsName
	 * 		class name that we are visiting
	 * @param classMetadata
	 * 		class metadata to add method info to
	 */
	public ClassMetadataVisitor(
			int api, ClassVisitor visitor,
			String clsName,
			ClassMetadata classMetadata
			)
	{
		// Visit order is delegate first, then metadata, then the wrapping visitor.
		super(api, visitor);
		this.classMetadata = classMetadata;
	}

	/**
	 * @param access
	 * 		the method's access flags (see {@link Opcodes}). 
	 * 		This parameter also indicates if the method is abstract
	 * @param name
	 * 		the method's name.
	 * @param desc
	 * 		the method's descriptor (see {@link DexType}).
	 * @param signature
	 * 		the method's signature. May be <code>null</code> 
	 * 		if the method parameters,
	 * 		return type and exceptions do not use generic types.
	 * @param exceptions
	 *            the internal names of the method's exceptions. May be
	 *            null.
	 * @return an instance of {@link MethodVisitor} used to access the code instructions
	 */
	@Override
	public MethodVisitor visitMethod(int access, 
			String name, String desc, String[] signature, String[] exceptions) {

		if (logger.logVerbose()) {
			logger.logVerbose(logTag,
				String.format("(vm) methodName[%s] desc[%s] sig[%s] exceptions[%s] access[%d]",
				name,desc,Arrays.toString(signature),Arrays.toString(exceptions),
				access));
		}

		/*
		 * create a class method visitor
		 */

		MethodVisitor cmv = cv.visitMethod(access, name, desc, signature, exceptions);	

		/*
		 * create and add the method metadata to class metadata table
		 */

		MethodMetadata methodMetadata =
				new MethodMetadata(access, name, desc, signature, exceptions);

		// Tags the method with its owning class name, so the method can be traced back to its
		// class.
		methodMetadata.setTag(classMetadata.getName());


		// The method is recorded before its code is visited, so it stays in the class even if the
		// returned visitor never runs.
		classMetadata.addMethod(methodMetadata);

		/*
		 * create a method visitor and return it
		 */

		return createMethodVisitor(
				api, cmv, classMetadata, methodMetadata); 
	}

	/**
	 * create a method visitor 
	 * @param api
	 * @param mv
	 * @param metadata
	 * @param methodMetadata
	 * @return new instance of {@link MethodMetadataVisitor}
	 */
	protected MethodMetadataVisitor createMethodVisitor(
			int api, MethodVisitor mv,
			ClassMetadata metadata,
			MethodMetadata methodMetadata) 
	{
		// Hook that subclasses override to collect more per-method data.
		return new MethodMetadataVisitor(
				this.api, mv, metadata, methodMetadata);
	}

	@Override
	public void visit(int versionNameInteger, int access, String name,
			String[] signature, String superName, String[] interfaces) {
		{
			// Only forwards to the delegate. Class data is recorded by
			// ClassMetadataCollector.visitClass, not here.
			if (cv != null) {
				cv.visit(versionNameInteger, access, name, signature,  superName, interfaces);
			}
		}

	}

}
