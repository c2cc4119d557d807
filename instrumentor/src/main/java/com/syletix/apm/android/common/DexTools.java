package com.syletix.apm.android.common;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.control.IController;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import com.android.dex.Dex;
import com.android.dex.DexIndexOverflowException;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.command.dexer.Main;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;

/**
 * Turns the dependency jars into DEX files, merges them with the primary DEX file, validates and
 * places DEX files. dx (com.android.dx) runs inside this JVM; nothing here starts a child JVM.
 */
public class DexTools {

	private static final String logTag = ToolConstants.logPrefix
			+ DexTools.class.getSimpleName();
	private static ILogger logger;

	/**
	 * A DEX file indexes at most 65536 methods (ids 0 to 0xffff).
	 */
	static final int MAX_METHOD_IDS = 65536;

	/**
	 * Dexed jars are named "dep-<jar name less extension>.dex", so they never match the
	 * "classes<n>.dex" names that AdkInstrumentor collects as secondary DEX files.
	 */
	static final String dexifiedPrefix = "dep-";
	static final String mergedSuffix = "-merged";
	private static final String dexExtension = ".dex";

	static {
		IController ctrl = ControllerRegistry.getController();
		if (ctrl == null) {
			ctrl = ControllerRegistry.getDefaultController();
		}
		logger = ctrl.getLogger();
	}

	private DexTools() {
	}

	/**
	 * Runs dx on each jar of the comma-separated list and writes <workFolder>/dep-<name>.dex
	 * (dep-<name>-<n>.dex when two jars share a name). Empty entries and surrounding blanks are
	 * skipped, so a null or empty list gives an empty vector. With forceJumbo every const-string
	 * is written as const-string/jumbo. Returns the DEX paths in list order, or null when a jar
	 * is missing or dx fails on it: a merge without it would leave the app calling classes that
	 * are not there. mergeDex answers a null list with null.
	 */
	public static Vector<String> dexifyJars(String csvJars, String workFolder, boolean forceJumbo) {
		Vector<String> dexFiles = new Vector<String>();
		if (csvJars == null) {
			return dexFiles;
		}
		Set<String> usedNames = new HashSet<String>();
		for (String entry : csvJars.split(",")) {
			String jar = entry.trim();
			if (jar.isEmpty()) {
				continue;
			}
			File jarFile = new File(jar).getAbsoluteFile();
			if (!jarFile.isFile()) {
				logger.logError(logTag, "Dependency not found: " + jarFile.getPath());
				return null;
			}
			// "a/b/agent.jar" -> "dep-agent", then "dep-agent-2" for a second "agent.jar"
			String baseName = jarFile.getName();
			int dotIdx = baseName.lastIndexOf('.');
			if (dotIdx > 0) {
				baseName = baseName.substring(0, dotIdx);
			}
			baseName = dexifiedPrefix + baseName;
			String name = baseName;
			for (int n = 2; !usedNames.add(name); n++) {
				name = baseName + "-" + n;
			}
			File dexFile = new File(workFolder, name + dexExtension).getAbsoluteFile();
			if (runDx(jarFile, dexFile, forceJumbo) != 0) {
				return null;
			}
			dexFiles.add(dexFile.getPath());
		}
		return dexFiles;
	}

	/**
	 * dx --dex [--force-jumbo] --output=<dexFile> <jarFile>, in process. The messages dx prints
	 * go to the log. Returns 0 on success, else non-zero.
	 */
	private static int runDx(File jarFile, File dexFile, boolean forceJumbo) {
		ByteArrayOutputStream dxOutput = new ByteArrayOutputStream();
		int rc;
		try {
			Main.Arguments args = new Main.Arguments(new DxContext(dxOutput, dxOutput));
			args.fileNames = new String[] { jarFile.getPath() };
			args.outName = dexFile.getPath();
			args.forceJumbo = forceJumbo;
			args.makeOptionsObjects();
			logger.logInfo(logTag, String.format("Dexing %s into %s%s", jarFile.getPath(),
					dexFile.getPath(), forceJumbo ? " (force-jumbo)" : ""));
			// Removes the output of an earlier run, so a failed run leaves no stale file behind.
			dexFile.delete();
			rc = Main.run(args);
		} catch (Exception ex) {
			// dx reports bad class files and overflowing ids as runtime exceptions
			logger.logError(logTag, "dx failed on " + jarFile.getPath(), ex);
			rc = 1;
		}
		if (dxOutput.size() > 0) {
			logger.logInfo(logTag, "dx: " + dxOutput.toString().trim());
		}
		if (rc == 0 && !dexFile.isFile()) {
			// dx writes nothing for a jar without classes
			logger.logError(logTag, "dx made no DEX file from " + jarFile.getPath());
			rc = 1;
		}
		if (rc != 0) {
			logger.logError(logTag, String.format("dx failed on %s rc=%d", jarFile.getPath(), rc));
		}
		return rc;
	}

	/**
	 * Merges mainDex with dexFiles (in that order; a class defined twice keeps mainDex's, or else
	 * the first dependency's, definition) into <mainDex less extension>-merged.dex beside
	 * mainDex, e.g. /w/classes.dex -> /w/classes-merged.dex, and returns that path. mainDex is
	 * left as it is. With no dexFiles the result is a copy of mainDex.
	 *
	 * Returns null on a hard failure (null list, unreadable input, any other merge error) and ""
	 * when a string index no longer fits a const-string instruction: the caller then retries with
	 * jumbo DEX files. Throws TooManyMethodsException when the merged method ids would pass
	 * 65536. The jumbo value (0 none, 2 dependent DEX files, 4 all) tells how the inputs were
	 * made; the merge itself runs the same way for each and leaves jumbo instructions as they are.
	 */
	public static String mergeDex(Vector<String> dexFiles, String mainDex, int jumbo)
			throws TooManyMethodsException {
		if (dexFiles == null || mainDex == null) {
			logger.logError(logTag, "Nothing to merge: " + (mainDex == null ? "no main DEX" : "no dependency DEX files"));
			return null;
		}
		File mainFile = new File(mainDex).getAbsoluteFile();
		String baseName = mainFile.getName();
		int dotIdx = baseName.lastIndexOf('.');
		if (dotIdx > 0) {
			baseName = baseName.substring(0, dotIdx);
		}
		File mergedFile = new File(mainFile.getParentFile(), baseName + mergedSuffix + dexExtension);
		logger.logInfo(logTag, String.format("Merging %s with %s into %s (jumbo=%d)", mainFile.getPath(),
				dexFiles, mergedFile.getPath(), jumbo));
		try {
			// A result of an earlier call must not pass for this one's.
			mergedFile.delete();
			if (dexFiles.isEmpty()) {
				Utility.copyFile(mainFile.getPath(), mergedFile.getPath());
				return mergedFile.getPath();
			}
			Dex[] inputs = new Dex[dexFiles.size() + 1];
			inputs[0] = new Dex(mainFile);
			for (int i = 0; i < dexFiles.size(); i++) {
				inputs[i + 1] = new Dex(new File(dexFiles.get(i)));
			}
			ByteArrayOutputStream mergerOutput = new ByteArrayOutputStream();
			DexMerger merger = new DexMerger(inputs, CollisionPolicy.KEEP_FIRST,
					new DxContext(mergerOutput, mergerOutput));
			Dex merged = merger.merge();
			if (mergerOutput.size() > 0) {
				logger.logInfo(logTag, "DexMerger: " + mergerOutput.toString().trim());
			}
			int methodIds = merged.getTableOfContents().methodIds.size;
			if (methodIds > MAX_METHOD_IDS) {
				throw new TooManyMethodsException("Merged DEX has too many methods: " + methodIds);
			}
			merged.writeTo(mergedFile);
			logger.logInfo(logTag, String.format("%s%s (#methods=%d)", mergedFile.getPath(),
					ToolConstants.createdSuffix, methodIds));
			return mergedFile.getPath();
		} catch (TooManyMethodsException ex) {
			throw ex;
		} catch (Exception ex) {
			// The merger may wrap the overflow, so the whole cause chain is searched.
			for (Throwable t = ex; t != null; t = t.getCause()) {
				if (t instanceof DexIndexOverflowException && t.getMessage() != null) {
					String msg = t.getMessage();
					if (msg.startsWith("method ID")) {
						// "method ID not in [0, 0xffff]: 65536"
						logger.logInfo(logTag, "Method ids overflow: " + msg);
						throw new TooManyMethodsException("Merged DEX has too many methods: " + msg);
					}
					if (msg.contains("non-jumbo")) {
						// "Cannot merge new index 65536 into a non-jumbo instruction!"
						logger.logInfo(logTag, "String indexes overflow: " + msg);
						return "";
					}
				}
			}
			logger.logError(logTag, "Failed to merge " + mainFile.getPath(), ex);
			return null;
		}
	}

	/**
	 * Returns 0 when dexdump accepts the DEX file, else dexdump's exit value, or -1 when dexdump
	 * could not be run.
	 */
	public static int validateDex(String dex) {
		int rc = BuildToolRunner.dexdumpTest(dex);
		if (rc != 0) {
			logger.logError(logTag, String.format("dexdump rejects %s rc=%d", dex, rc));
		}
		return rc;
	}

	/**
	 * Puts the primary classes.dex of workFolder at outDex (a copy; missing folders are made).
	 * Returns 0 on success, 1 when classes.dex is missing and 2 when the copy fails.
	 */
	public static int assembleDex(String workFolder, String outDex) {
		File mainDex = new File(workFolder, "classes" + dexExtension);
		if (!mainDex.isFile()) {
			logger.logError(logTag, "No primary DEX file: " + mainDex.getAbsolutePath());
			return 1;
		}
		File outFile = new File(outDex).getAbsoluteFile();
		try {
			if (!outFile.equals(mainDex.getAbsoluteFile())) {
				outFile.getParentFile().mkdirs();
				Utility.copyFile(mainDex.getAbsolutePath(), outFile.getPath());
			}
		} catch (Exception ex) {
			logger.logError(logTag, "Failed to copy " + mainDex.getAbsolutePath() + " to " + outFile.getPath(), ex);
			return 2;
		}
		return 0;
	}
}
