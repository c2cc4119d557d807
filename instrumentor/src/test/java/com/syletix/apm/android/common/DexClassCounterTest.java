/*
 * Runs DexClassCounter in a child JVM on the sample DEX and checks that it validates a copy
 * holding two classes, and that the copy, new-sample.dex beside the input, disassembles exactly
 * like the input. A run without arguments must exit with 1 and print the usage message in the
 * exception.
 */
package com.syletix.apm.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexClassCounterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesEveryClassBesideTheInputAndValidatesTheCopy() throws Exception {
		File in = DexJobs.assembleSample(tmp.getRoot());

		String out = DexJobs.runTool(DexClassCounter.class, in.getPath());

		assertTrue(out, out.startsWith("exit 0"));
		assertTrue(out, out.contains("Validation of the copy ... PASSED classCount=2"));
		File copy = new File(tmp.getRoot(), "new-sample.dex");
		assertEquals(DexJobs.disassemble(in), DexJobs.disassemble(copy));

		out = DexJobs.runTool(DexClassCounter.class);
		assertTrue(out, out.startsWith("exit 1"));
		assertTrue(out, out.contains("IllegalArgumentException: " + ToolConstants.usageMessage));
	}
}
