package com.syletix.apm.android.common;

import java.io.IOException;

/**
 * Runs the Android build tools that the tools in this package rely on.
 */
public class BuildToolRunner {

	/**
	 * Checks a DEX file with Debian's "dexdump -c" (verify the checksum and the file layout).
	 * Returns dexdump's exit value, 0 when the file is valid, or -1 when dexdump could not be run.
	 */
	public static int dexdumpTest(String dex) {
		ProcessBuilder pb = new ProcessBuilder("dexdump", "-c", dex);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		try {
			return pb.start().waitFor();
		} catch (IOException ex) {
			return -1;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}
}
