// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

/**
 * Visits the annotations of one field. Each call is handed on to fv when there is one.
 */
public class FieldVisitor {

	protected final int api;
	protected FieldVisitor fv;

	public FieldVisitor(int api, FieldVisitor fv) {
		this.api = api;
		this.fv = fv;
	}

	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return fv == null ? null : fv.visitAnnotation(desc, visible);
	}

	public void visitEnd() {
		if (fv != null) {
			fv.visitEnd();
		}
	}
}
