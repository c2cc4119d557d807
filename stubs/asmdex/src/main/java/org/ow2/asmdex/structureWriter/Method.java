// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex.structureWriter;

/**
 * What a MethodWriter knows of its method: name, prototype and access from construction, the code
 * item once the method's visit has ended.
 */
public class Method {

	private final String methodName;
	private final Prototype prototype;
	private final int access;
	private CodeItem codeItem;

	public Method(String methodName, Prototype prototype, int access) {
		this.methodName = methodName;
		this.prototype = prototype;
		this.access = access;
	}

	public String getMethodName() {
		return methodName;
	}

	public Prototype getPrototype() {
		return prototype;
	}

	public int getAccess() {
		return access;
	}

	public int getNbParameters() {
		return prototype.getParameterTypes().size();
	}

	public boolean isStatic() {
		return (access & 0x8) != 0;
	}

	/**
	 * True for ACC_ABSTRACT (0x400) or ACC_INTERFACE (0x200).
	 */
	public boolean isAbstractOrInterface() {
		return (access & 0x600) != 0;
	}

	/**
	 * Null for a method without code.
	 */
	public CodeItem getCodeItem() {
		return codeItem;
	}

	public void setCodeItem(CodeItem codeItem) {
		this.codeItem = codeItem;
	}

	/**
	 * The code of a method; its size counts 16-bit code units.
	 */
	public static class CodeItem {

		private final int size;

		public CodeItem(int size) {
			this.size = size;
		}

		public int getSize() {
			return size;
		}
	}
}
