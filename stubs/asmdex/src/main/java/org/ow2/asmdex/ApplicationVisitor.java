// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

/**
 * Visits the classes of a DEX file. Each call is handed on to av when there is one.
 */
public class ApplicationVisitor {

	protected final int api;
	protected ApplicationVisitor av;

	public ApplicationVisitor(int api, ApplicationVisitor av) {
		this.api = api;
		this.av = av;
	}

	/**
	 * Returns the visitor of the class, or null to drop it.
	 */
	public ClassVisitor visitClass(int access, String name, String[] signature,
			String superName, String[] interfaces) {
		return av == null ? null : av.visitClass(access, name, signature, superName, interfaces);
	}

	public void visitEnd() {
		if (av != null) {
			av.visitEnd();
		}
	}
}
