/*
 * Converts the sample DEX with DexJumboConverter in a child JVM, then checks the reported counts,
 * that dexdump accepts the result, that no plain const-string remains and that the sorted strings
 * loaded are the same as before. A run with a single argument must exit with 1 and the usage
 * message.
 */
package com.syletix.apm.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexJumboConverterTest {

	/**
	 * Group 2 is the loaded string literal; the optional /jumbo group lets one pattern read loads
	 * before and after conversion.
	 */
	private static final Pattern STRING_LOAD =
			Pattern.compile("const-string(/jumbo)? v\\d+, \"(.*)\" // string@");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rewritesEveryStringLoadAsJumbo() throws Exception {
		File in = DexJobs.assembleSample(tmp.getRoot());
		File jumbo = new File(tmp.getRoot(), "jumbo.dex");

		String out = DexJobs.runTool(DexJumboConverter.class, in.getPath(), jumbo.getPath());

		assertTrue(out, out.startsWith("exit 0"));
		// Other loads "hello" as jumbo already and "zero", which Sample loads too.
		assertTrue(out, out.contains("Count: 1 already jumbo & 5 made jumbo"));
		assertTrue(out, out.contains("Strings: 1 already jumbo & 4 became jumbo"));
		assertEquals(0, BuildToolRunner.dexdumpTest(jumbo.getPath()));
		String listing = DexJobs.disassemble(jumbo);
		// The trailing space keeps "const-string/jumbo" lines from matching.
		assertFalse(listing, listing.contains("const-string "));
		// Sorted lists compare only which strings are loaded and how often, not their order in the
		// listing.
		assertEquals(stringLoads(DexJobs.disassemble(in)), stringLoads(listing));

		out = DexJobs.runTool(DexJumboConverter.class, new File(tmp.getRoot(), "a.txt").getPath());
		assertTrue(out, out.startsWith("exit 1"));
		assertTrue(out, out.contains("IllegalArgumentException: " + ToolConstants.usageMessage));
	}

	private static List<String> stringLoads(String listing) {
		List<String> strings = new ArrayList<String>();
		Matcher m = STRING_LOAD.matcher(listing);
		while (m.find()) {
			strings.add(m.group(2));
		}
		// Sorting makes the comparison independent of where each load appears in the listing.
		Collections.sort(strings);
		return strings;
	}
}
