// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex.structureCommon;

/**
 * A place in a method's code. The reader gives each label its code offset (in 16-bit units) and the
 * source line that starts there, if any.
 */
public class Label {

	private int offset = -1;
	private int line;
	private boolean methodEnd;

	public Label() {
	}

	public Label(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public boolean isResolved() {
		return offset >= 0;
	}

	/**
	 * True for a label placed after the last instruction.
	 */
	public boolean isMethodEnd() {
		return methodEnd;
	}

	public void setMethodEnd() {
		methodEnd = true;
	}

	@Override
	public String toString() {
		return "Label[offset=" + offset + ", line=" + line + (methodEnd ? ", end]" : "]");
	}
}
