package com.syletix.apm.android.common.multidex.metadata;

import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class entry holding its methods, its superclass entry and the set of its known subclasses.
 */
public class ClassInfo  extends ClassMetadata implements Serializable {
	private static final long serialVersionUID = -3638333888240154357L;	
	
	private HashMap<String, MethodInfo> methods = new HashMap<String, MethodInfo>();
	ClassInfo parent = null;
	HashSet<ClassInfo> subClasses = new HashSet<ClassInfo>();

	/**
	 * A full entry registers itself in its parent's subclass set as soon as it is built.
	 */
	public ClassInfo(String name, int access, String[] interfaces, ClassInfo parent, String[] childInterfaceNames) {
		super(name, access, interfaces, parent, childInterfaceNames);
		this.parent = parent;
		if(this.parent!=null) {
			this.parent.addSubClass(this);
		}			
	}

	/**
	 * Placeholder known only by name as a superclass. updateClass fills it in once the class
	 * itself is visited.
	 */
	public ClassInfo(String superName) {
		super(superName);
	}

	/**
	 * Every method is keyed name:descriptor, the form findMethod looks up. For example, foo()V is
	 * stored as "foo:V" and foo(I)V as "foo:VI".
	 */
	public void addMethod(MethodInfo mi) {
		methods.put(mi.getName() + ":" + mi.getDescriptor(), mi);
	}

	public MethodInfo findMethod(String name, String desc) {
		return methods.get(name + ":" + desc);		
	}

	/**
	 * Counts map keys, so a replaced method is counted once.
	 */
	public int getMethodCount() {
		return methods.size();
	}
	
	// Returns a list without duplicates of all the types referenced
	// in argument, local variable declaration, method signature and operation targets
	public List<String> getTypeNames() {
		// Duplicates are removed with a linear contains check. Order follows HashMap iteration
		// over methods, so it is not stable between runs.
		List<String> result = new ArrayList<String>();
		Iterator<String> iterator = methods.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			MethodInfo mi = methods.get(key);
			Set<String> typeNames = mi.getReferencedClasses();
			for(String typeName : typeNames) {
				if(!result.contains(typeName)) {
					result.add(typeName);
				}
			}
		}
		return result;
	}

	/**
	 * Completing a placeholder links it into the parent's subclass set, the same way the full
	 * constructor does.
	 */
	public void updateClass(int access, String[] interfaces, ClassInfo parent, String[] childInterfaceNames) {
		super.update(access, interfaces, parent, childInterfaceNames);
		this.parent = parent;
		if(this.parent!=null) {
			this.parent.addSubClass(this);
		}
	}

	public void addSubClass(ClassInfo cmd) {
		subClasses.add(cmd);
	}

	public ClassInfo getParent() {
		return parent;
	}

	public Set<ClassInfo> getSubClasses() {
		return subClasses;
	}

	/**
	 * A class that no harvested DEX file defines (a placeholder known only by name) comes from
	 * the platform.
	 */
	public boolean isFramework() {
		return isPlaceholder();
	}

	public ClassMetadata getParentEntry() {
		return this.getParent();
	}

	public MethodMetadata findMethodInfo(String name, String desc) {
		return findMethod(name, desc);
	}	
}
