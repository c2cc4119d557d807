/*
 * Names a class, method and descriptor as one colon-joined key used to look up instrumentors, plus
 * a position that is not part of the key. parse reads the same form back, so "Lcom/Foo;:run:()V"
 * gives a target whose toKey returns that string.
 */
package com.syletix.apm.common.instr;

public class InstrumentationTarget {
	/**
	 * Shared instance with every field null; its key is "null:null:null", the slot for
	 * application-level instrumentors, and setPosition on it is seen by all callers.
	 */
	private static InstrumentationTarget DEFAULT_TARGET = new InstrumentationTarget(null, null, null);
	
	private String className;
	private String methodName;
	private String descriptor;
	private int position;
	
	public InstrumentationTarget() {
		this(null, null, null);
	}
	
	public InstrumentationTarget(String className) {
		this(className, null, null);
	}	
	
	public InstrumentationTarget(String className, String methodName, String descriptor) {
		super();
		this.className = className;
		this.methodName = methodName;
		this.descriptor = descriptor;
	}
	
	public InstrumentationTarget(String className, String methodName, String descriptor, boolean withConstructor, boolean withClinit) {
		this(className, methodName, descriptor);
		if(withConstructor) {
			// With withConstructor the method name gets a leading "+", e.g. "run" becomes "+run",
			// so its key differs from the plain target.
			this.methodName = "+" + methodName;
		}
	}

	public static InstrumentationTarget getDefault() {
		return DEFAULT_TARGET;
	}
	
	public static InstrumentationTarget parse(String spec) {
		if (spec == null) {
			return null;
		}
		InstrumentationTarget it = null;
		String[] s = spec.split(":");
		// Fewer than three fields yields null; fields after the third are dropped.
		if (s != null && s.length >= 3) {
			it = new InstrumentationTarget(s[0], s[1], s[2]);
		}
		return it;
	}
	
	public String toKey() {
		return className + ":" + methodName + ":" + descriptor;
	}
	
	/**
	 * @return the target as "class:method:descriptor", for logging
	 */
	public String getSignature() {
		return toKey();
	}

	/**
	 * @return the target as "classmethod(descriptor)", e.g. "Lcom/Foo;run(V)", for logging
	 */
	public String getFullName() {
		return className + methodName + "(" + descriptor + ")";
	}

	public String getDescription() {
		return getSignature() + " position=" + position;
	}

	public String getClassName() {
		return className;
	}	

	public String getMethodName() {
		return methodName;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
