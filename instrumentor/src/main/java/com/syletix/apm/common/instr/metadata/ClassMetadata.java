package com.syletix.apm.common.instr.metadata;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.instr.InstrumentationRegistry;

import com.android.dx.rop.code.AccessFlags;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents class metadata like: method signature, exceptions, call stack,
 * etc ...
 * 
 *
 */
public class ClassMetadata implements java.io.Serializable {

	/**
	 * A placeholder has a null superClass, so any walk up the hierarchy stops at the first
	 * placeholder.
	 */
	private String name;						//dex format class name
	ClassMetadata superClass;
	private String[] interfaces;
	private int access;
	private String[] typeParams;
	private HashMap<String, MethodMetadata> methods;
	private boolean placeholder;                //distinguish an object placeholder for a class in the table

	
	/**
	 * private constructor
	 */
	private ClassMetadata() {
	}

	/**
	 * constructor
	 * 
	 * @param name
	 *            class name
	 * @param access
	 *            dex access flags
	 * @param typeParams
	 *            class signature
	 * @param superClass
	 *            super class metadata
	 * @param interfaces
	 *            ans array of implemented interfaces
	 */
	public ClassMetadata(String name, int access, String[] typeParams, ClassMetadata superClass, String[] interfaces) 
	{
		this.methods = new HashMap<String, MethodMetadata>();
		this.name = name;
		this.access = access;
		this.typeParams = typeParams;
		this.superClass = superClass;
		this.interfaces = interfaces;
		this.placeholder = false;
	}

	public boolean isAbstract() {
		
		// Tests one access bit. A placeholder has access 0, so it returns false here and in
		// isFinal.
		return (this.access & AccessFlags.ACC_ABSTRACT) != 0;
		
	}
	
	public boolean isFinal() {
		
		return (this.access & AccessFlags.ACC_FINAL) != 0;
	}
	
	/**
	 * constructor
	 * 
	 * @param clsName
	 *            class name
	 */
	public ClassMetadata(String clsName) {
		this.methods = new HashMap<String, MethodMetadata>();
		this.name = clsName;
		this.placeholder = true; //place holder
	}

	/**
	 * add information about a new method
	 * 
	 * @param mmd
	 *            method meta data
	 */
	public void addMethod(MethodMetadata mmd) 
	{
		// Keyed by name:descriptor, the same form getMethod builds. An equal key replaces the
		// earlier method.
		this.methods.put(mmd.getKey(),mmd);		
	}

	/**
	 * @return all methods for this class that fit he {@link IMetadataFilter} 
	 * definitions
	 */
	public Vector<MethodMetadata> getMethods(IMetadataFilter filter) {
		
		Vector<MethodMetadata> methodsSnap;
		// Values are copied under the lock, then filtered outside it, so the filter runs without
		// holding the lock. The filter must be non-null.
		synchronized (this.methods) {
			
			 methodsSnap = 
					 new Vector<MethodMetadata>(this.methods.values());
		}
		Vector<MethodMetadata> collectedMethods = new Vector<MethodMetadata>(methodsSnap.size());
		for (MethodMetadata method : methodsSnap) {
			if (filter.accept(method)) {
				collectedMethods.add(method);
			}
		}

		return collectedMethods;

	}

	/**
	 * @param methodName
	 *            method name
	 * @param descriptor
	 *            method descriptor
	 * @return the metadata fr the given method
	 */
	public MethodMetadata getMethod(String methodName, String descriptor) {
		return this.methods.get(methodName + ":" + descriptor);
	}

	/**
	 * @return class name
	 */
	public String getName() {
		return this.name;
	}

	
	public boolean isPlaceholder() {
		return this.placeholder;
	}
	
	/**
	 * Clears the placeholder flag and keeps any methods already added.
	 */
	public void update(int access, String[] typeParams, ClassMetadata superClass, String[] interfaces) {
		this.access = access;
		this.typeParams = typeParams;
		this.superClass = superClass;
		this.interfaces = interfaces;
		this.placeholder = false; 
	}
	
	/**
	 * @return super class for this class
	 */
	public ClassMetadata getSuperClass() {
		return this.superClass;
	}
	
	/**
	 * @return type parameters
	 */
	public String[] getTypeParams() {
		return this.typeParams;
	}
	
	/**
	 * @return implemented interfaces
	 */
	public String[] getInterfaces() {
		return this.interfaces;
	}
	
	public static void logInfo(String tag, String message) {
		ControllerRegistry.getController().getLogger().logInfo(tag, message);
	}

	/**
	 * A class that the DEX only references (a placeholder) is out of reach of instrumentation.
	 */
	public boolean isExcluded() {
		return isPlaceholder();
	}

	/**
	 * @param typeName class or interface name
	 * @return whether this class is, extends or implements typeName, through its superclasses
	 * and all interfaces, inherited ones too
	 */
	public boolean isInstanceOf(String typeName) {
		if (name.equals(typeName) || implementsInterface(typeName)) {
			return true;
		}
		if (interfaces != null) {
			ClassMetadataTable table = InstrumentationRegistry.getInstance().getMetadata();
			for (String interfaceName : interfaces) {
				ClassMetadata im = (table == null) ? null : table.get(interfaceName);
				if (im != null && im != this && im.isInstanceOf(typeName)) {
					return true;
				}
			}
		}
		return superClass != null && superClass.isInstanceOf(typeName);
	}

	/**
	 * checks if this class implements a give interface   
	 * @param interfaceName
	 * 		implemented interface name
	 * @return whether this class implements a give interface
	 */
	public boolean implementsInterface(String interfaceName) {
		
		// Checks only directly declared interfaces, not those inherited from superclasses.
		if (interfaceName == null || this.interfaces == null) {
			return false;
		}
		
		for (String implemented : this.interfaces) {
			if (interfaceName.equals(implemented)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * @param className candidate to check against this class hierarchy
	 * @return whether this class extends className
	 */
	public boolean extendsClass(String className) {
		
		boolean isExtended = false;
		// Starts at the superclass, so a class never extends itself.
		for  (ClassMetadata superCls = getSuperClass(); superCls 
				!= null; superCls = superCls.getSuperClass()) {
			if (superCls.getName().equals(className)) {
				isExtended = true;
				break;
			}
		}

		return isExtended;		
	}
	
	/**
	 * Note: We perform "loose match" here 
	 * @param name
	 * 		candidate super class name
	 * @return
	 * 		whether this class is a sub class of <code>name</code>
	 */
	
	public boolean matchesSuperclassName(String name) {
		
		boolean isSuperClass = false;
		for  (ClassMetadata superCls = getSuperClass(); superCls 
				!= null; superCls = superCls.getSuperClass()) {
			// Substring match: a superclass "La/C;" matches the argument "La/B;La/C;". A null name
			// throws as soon as one superclass exists.
			if (name.contains(superCls.getName())) {
				isSuperClass = true;
				break;
			}		
		}

		return isSuperClass;		
	}
	
	/**
	 * 
	 * @return class Meta data as a string
	 */
	@Override
	public String toString() {

		String metaData = name;

		ClassMetadata superCls = getSuperClass();
		if (superCls != null) {

			metaData += " extends ";
			while (superCls != null) {

				metaData += superCls.getName();
				
				superCls = superCls.getSuperClass();
				if (superCls != null) {
					metaData += ", which extends ";
				} 

			}
		}

		if (interfaces != null && interfaces.length > 0) {
			metaData += " implements " + Arrays.toString(interfaces);
		}

		// Each method is looked up again by key. Its arrays print through Arrays.toString, so null
		// arrays show as "null".
		Iterator<String> iterator = methods.keySet().iterator();	
		while (iterator.hasNext()) {
			MethodMetadata mmd = methods.get(iterator.next());
			metaData += String.format("\n   %s(), signature: [%s], exceptions: [%s], " +
					"MaxStack: [%d], thisRegister: [%d], "+
					"returnVoidCount: [%d], instrType: [%d]", 
					mmd.getName(), Arrays.toString(mmd.signature), Arrays.toString(mmd.exceptions),
					mmd.getMaxStack(), mmd.getThisRegister(),
					mmd.getReturnVoidCount(), mmd.getInstrType());
		}

		return metaData;
	}

}
