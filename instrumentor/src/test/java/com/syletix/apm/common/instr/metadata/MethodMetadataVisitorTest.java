/*
 * Wraps each of three metadata method visitors around its own Recorder. It sends one instruction
 * and then visitEnd through each. Each Recorder must end up with exactly that instruction, and
 * visitEnd must complete without throwing when the next visitor is a plain MethodVisitor.
 */
package com.syletix.apm.common.instr.metadata;

import static org.junit.Assert.assertEquals;

import com.syletix.apm.android.common.multidex.metadata.ClassInfo;
import com.syletix.apm.android.common.multidex.metadata.MethodInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.ow2.asmdex.MethodVisitor;

/**
 * The metadata method visitors wrapped around a method visitor that is not a MethodWriter.
 */
public class MethodMetadataVisitorTest {

	static class Recorder extends MethodVisitor {
		/**
		 * Holds the opcodes passed to visitInsn, in call order.
		 */
		final List<Integer> insns = new ArrayList<Integer>();

		Recorder() {
			super(262144, null);
		}

		@Override
		public void visitInsn(int opcode) {
			insns.add(opcode);
		}
	}

	@Test
	public void instructionsAndTheEndPassOnToAVisitorThatIsNotAMethodWriter() {
		Recorder[] next = { new Recorder(), new Recorder(), new Recorder() };
		MethodVisitor[] visitors = {
				new MethodMetadataVisitor(262144, next[0], null, new MethodMetadata(1, "m", "V", null, null)),
				new MetadataMethodVisitor(262144, next[1], null, new MethodMetadata(1, "m", "V", null, null)),
				new com.syletix.apm.android.common.multidex.metadata.MethodMetadataVisitor(262144, next[2],
						new ClassInfo("La/A;"), new MethodInfo(1, "m", "V", null, null)) };
		for (int i = 0; i < visitors.length; i++) {
			visitors[i].visitInsn(14);
			visitors[i].visitEnd();
			// Opcode 14 sent once must give exactly [14], so neither the wrapper nor visitEnd may
			// add or drop a visitInsn call.
			assertEquals(Arrays.asList(14), next[i].insns);
		}
	}
}
