// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

/**
 * Visits the elements of one annotation. Each call is handed on to av when there is one.
 */
public class AnnotationVisitor {

	protected final int api;
	protected AnnotationVisitor av;

	public AnnotationVisitor(int api, AnnotationVisitor av) {
		this.api = api;
		this.av = av;
	}

	/**
	 * The value is a dexlib2 EncodedValue, as the reader gives it.
	 */
	public void visit(String name, Object value) {
		if (av != null) {
			av.visit(name, value);
		}
	}

	public void visitEnd() {
		if (av != null) {
			av.visitEnd();
		}
	}
}
