package com.syletix.apm.common.instr.metadata;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

import java.util.Arrays;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

/**
 * gather class metadata as specified in the AppVisitor interface
 * 
 *
 */
public class ClassMetadataCollector extends ApplicationVisitor {

	/** logger tag */
	public static final String logTag =
		"caa-c" + ClassMetadataCollector.class.getSimpleName();

	/** logger instance */
	protected static final ILogger logger = ControllerRegistry.getController().getLogger();
	
	/**
	 * class metadata 
	 */
	protected ClassMetadataTable metadataTable;
	
	/**
	 * constructor
	 * @param api
	 * 		asmdex API level
	 * @param visitor 
	 * 		app visitor to delegate to
	 */
	public ClassMetadataCollector(int api, ApplicationVisitor visitor) {
		// The delegate is called on every visitClass, so it must be non-null.
		super(api, visitor);
		this.metadataTable = new ClassMetadataTable();
	}
	
	/**
	 * Visit a class. This method should be called only one time per class.
	 *
	 * @param access
	 *            the class's access flags (see Opcodes).
	 * @param name
	 *            the internal dexType of the class.
	 * @param signature
	 *            the signature of this class.
	 * @param superName
	 *            the internal dexType of the super class. For interfaces, the super class is
	 *            Object.
	 * @param interfaces
	 *            the internal dexType strings of the interfaces implemented by this class.
	 * @return a visitor to visit the content of this class
	 */
	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {

		if (logger.logVerbose()) {
			logger.logVerbose(logTag,
				String.format("(vc) name[%s] sig[%s] superName[%s] interfaces[%s] access[%d]",
				name,Arrays.toString(signature),superName,Arrays.toString(interfaces),access));

		}


		/*
		 * 1- call delegate
		 * 
		 */
		ClassVisitor appClsVisitor = av.visitClass(access, name, signature, 
				superName, interfaces);

		/*
		 * 2- get or create super class metadata
		 * 
		 */
		ClassMetadata superCls = metadataTable.get(superName);
		// The superclass entry is created before the class so the class can link to it. A null
		// superName is looked up and stored under the null key.
		if (superCls == null) {
			superCls = createPlaceholder(superName);
			metadataTable.add(superCls);
		}
		
		/*
		 * 3- get or create class metadata
		 * 
		 */		
		ClassMetadata clsMetadata = metadataTable.get(name);
		// A placeholder is updated in place rather than replaced, so subclasses already linked to
		// that object see the real data.
		if (clsMetadata == null) {
			//create new class metadata
			clsMetadata = createMetadata(name, access, signature, superCls, interfaces);
			// A duplicate visit only logs an error. It still returns a visitor on the existing
			// entry, so that class's methods are added again, replacing entries with the same key.
			metadataTable.add(clsMetadata);
		} else if (clsMetadata.isPlaceholder()) {
			//update placeholder
			clsMetadata.update(access, signature, superCls, interfaces); 
		} else {
			//log error - this should not happen !!!
			logger.logError(logTag, "Error creating class metadata for " + name + " ... already created?");
		}
		
		/*
		 * 4- create a method collector
		 * 
		 */		
		return createClassVisitor(
				api, appClsVisitor, name, clsMetadata);

	}

	/**
	 * create a class visitor
	 * @param api api level
	 * @param visitor delegate visitor
	 * @param clsName class name
	 * @param clsMetadata metatdata that this visitor will populate
	 * @return class metadata visitor
	 */
	protected ClassMetadataVisitor createClassVisitor(int api, ClassVisitor visitor, 
			String clsName, ClassMetadata clsMetadata) {
		// Hook that subclasses override to populate extra metadata.
		return new ClassMetadataVisitor(
				api, visitor, clsName, clsMetadata);
	}

    /**
     * @return the metadata that we collected
     */	
	public ClassMetadataTable getMetadataTable() 
	{
		return this.metadataTable;
	}
	
	/**
	 * create a placeholder for super class metadata
	 * @param superClassName super class name
	 * @return new metadata instance
	 */
	protected ClassMetadata createPlaceholder(String superClassName) 
	{
		// A placeholder holds only the name: access is 0 and superClass and interfaces are null.
		return new ClassMetadata(superClassName);
	}
	
	/**
	 * create metadata instance
	 * @param name	class name
	 * @param access access op code
	 * @param signature	method signature
	 * @param superClass	super class metadata
	 * @param interfaces implements interfaces
	 * @return new metadata instance
	 */
	protected ClassMetadata createMetadata(String name, int access, String[] signature, 
			ClassMetadata superClass, String[] interfaces
			) 
	{
		return new ClassMetadata(name, 
				access, signature, superClass, interfaces);		
	}
	


}
