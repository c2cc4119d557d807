package com.syletix.apm.android.common;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

/**
 * Helpers of the DEX tool tests: a small DEX assembled from the smali files in the dex folder
 * beside this class, and runs of a tool or of dexdump as a user would start them.
 */
final class DexJobs {

	/**
	 * Assembles the two test classes into dir/sample.dex.
	 */
	static File assembleSample(File dir) throws Exception {
		SmaliOptions options = new SmaliOptions();
		File dex = new File(dir, "sample.dex");
		options.outputDexFile = dex.getPath();
		assertTrue(Smali.assemble(options, DexJobs.class.getResource("dex").getPath()));
		return dex;
	}

	/**
	 * Runs a main class in a new JVM; returns "exit N" and then everything it printed.
	 */
	static String runTool(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		return run(cmd.toArray(new String[0]));
	}

	/**
	 * The "dexdump -d" listing without its first two lines (which name the file) and without file
	 * offsets, so two files with the same content give the same text.
	 */
	static String disassemble(File dex) throws Exception {
		String out = run("dexdump", "-d", dex.getPath());
		assertTrue(out, out.startsWith("exit 0"));
		return out.split("\n", 4)[3].replaceAll("(?m)^[0-9a-f]{6}:|\\|\\[[0-9a-f]{6}\\]", "");
	}

	private static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return "exit " + p.waitFor() + "\n" + out;
	}
}
