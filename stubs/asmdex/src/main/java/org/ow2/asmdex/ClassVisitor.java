// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

/**
 * Visits one class. Each call is handed on to cv when there is one.
 */
public class ClassVisitor {

	protected final int api;
	protected ClassVisitor cv;

	public ClassVisitor(int api, ClassVisitor cv) {
		this.api = api;
		this.cv = cv;
	}

	public void visit(int version, int access, String name, String[] signature,
			String superName, String[] interfaces) {
		if (cv != null) {
			cv.visit(version, access, name, signature, superName, interfaces);
		}
	}

	public void visitSource(String source, String debug) {
		if (cv != null) {
			cv.visitSource(source, debug);
		}
	}

	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return cv == null ? null : cv.visitAnnotation(desc, visible);
	}

	/**
	 * The value is the field's initial value: a String, or a dexlib2 EncodedValue as the reader
	 * gives it.
	 */
	public FieldVisitor visitField(int access, String name, String desc, String[] signature,
			Object value) {
		return cv == null ? null : cv.visitField(access, name, desc, signature, value);
	}

	/**
	 * The descriptor lists the return type, then the parameter types, without parentheses.
	 */
	public MethodVisitor visitMethod(int access, String name, String desc, String[] signature,
			String[] exceptions) {
		return cv == null ? null : cv.visitMethod(access, name, desc, signature, exceptions);
	}

	public void visitEnd() {
		if (cv != null) {
			cv.visitEnd();
		}
	}
}
