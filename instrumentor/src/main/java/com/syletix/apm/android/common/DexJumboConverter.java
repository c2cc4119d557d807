/*
 * Rewrites each const-string instruction in a DEX file as const-string/jumbo and writes the result
 * to a new file. rewriteJumbo reads the input with asmdex through an application visitor that
 * wraps each class visitor, which in turn wraps each method visitor. All of them forward to an
 * ApplicationWriter, and its bytes are written out at the end. The method visitors are inner
 * classes that update this converter's counters and string sets, which are logged after the file
 * is written.
 */
package com.syletix.apm.android.common;

import com.android.dx.io.Opcodes;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.control.IController;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.instr.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

// Rewrites const-string instructions as const-string/jumbo
public class DexJumboConverter {

	private static final String logTag = ToolConstants.logPrefix
			+ DexJumboConverter.class.getSimpleName();
	/**
	 * Resolved once in the static block, falling back to the default controller when none is
	 * registered, as when run through main.
	 */
	private static ILogger logger;
	/**
	 * Distinct strings of each kind. Both sets are cleared after each successful run, while the
	 * two counts below keep growing across runs.
	 */
	private HashSet<String> alreadyJumboStrings = new HashSet<String>();
	private HashSet<String> madeJumboStrings = new HashSet<String>();
	private int alreadyJumboCount = 0;
	private int madeJumboCount = 0;

	static {
		IController ctrl = ControllerRegistry.getController();
		if( ctrl == null ) {
			ctrl = ControllerRegistry.getDefaultController();
		}
		logger = ctrl.getLogger();

	}

	private String inputPath; // input DEX file name/path
	private String outputPath; // output DEX file name/path

	public DexJumboConverter(String inputFile, String outputFile) {
		inputPath = inputFile;
		outputPath = outputFile;
	}

	/**
	 * @return how many const-string instructions the last rewriteJumbo made jumbo
	 */
	public int getMadeJumboCount() {
		return madeJumboCount;
	}

	/**
	 * Returns 0 on success and 1 if reading, visiting or writing throws; errors are logged, not
	 * rethrown.
	 */
	public int rewriteJumbo() {
		int exitCode = 0;
		FileOutputStream fos = null;
		File inDexFile = new File(inputPath).getAbsoluteFile();
		byte[] assembledInMemory = null;

		if (outputPath == null) {
			// e.g. /d/classes.dex becomes /d/new-classes.dex. The derived path is stored, so later
			// calls reuse it.
			outputPath = inDexFile.getParentFile().getAbsolutePath()
					+ File.separator + ToolConstants.newFilePrefix
					+ inDexFile.getName();
		}
		File outDexFile = new File(outputPath);
		logger.logInfo(logTag, ToolConstants.inputFileLabel
				+ inDexFile.getAbsolutePath());
		logger.logInfo(logTag, ToolConstants.outputFileLabel
				+ outDexFile.getAbsolutePath());
		try {
			ApplicationReader appReader = new ApplicationReader(InstrumentationRegistry.ASM_API_LEVEL,
					inDexFile);
			ApplicationWriter writer = new ApplicationWriter();
			ApplicationVisitor appVisitor = new JumboApplicationVisitor(
					InstrumentationRegistry.ASM_API_LEVEL, writer);
			// The whole DEX is visited and assembled in memory before the output file is opened,
			// so an exception during rewriting creates no output file.
			appReader.accept(appVisitor, 0);

			assembledInMemory = writer.toByteArray();

			fos = new FileOutputStream(outDexFile);
			fos.write(assembledInMemory);
			logger.logInfo(logTag, outDexFile.getAbsolutePath()
					+ ToolConstants.createdSuffix);

			logger.logInfo(
					logTag,
					String.format(
							"Count: %d already jumbo & %d made jumbo",
							alreadyJumboCount, madeJumboCount));
			logger.logInfo(
					logTag,
					String.format(
							"Strings: %d already jumbo & %d became jumbo",
							alreadyJumboStrings.size(), madeJumboStrings.size()));

			alreadyJumboStrings.clear();
			madeJumboStrings.clear();

		} catch (Exception ex) {
			logger.logError(logTag, ToolConstants.failureMessage, ex);
			exitCode = 1;
		} finally {
			// Closes the stream whether or not the write succeeded; a close failure is logged but
			// does not change the exit code.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					logger.logError(logTag, ToolConstants.failureMessage, ex);
				}
			}
		}
		return exitCode;
	}

	/**
	 * Expects a .dex input and an optional output path; the exit code from rewriteJumbo is
	 * discarded.
	 */
	public static void main(String[] args) {

		if (args.length < 1 || !args[0].endsWith(".dex")) {
			throw new IllegalArgumentException(ToolConstants.usageMessage);
		}
		String outputDex = null;
		if (args.length > 1) {
			outputDex = args[1];
		}
		DexJumboConverter converter = new DexJumboConverter(args[0], outputDex);
		converter.rewriteJumbo();
	}

	private class JumboApplicationVisitor extends ApplicationVisitor {

		public JumboApplicationVisitor(int api, ApplicationVisitor av) {
			super(api, av);
		}

		@Override
		public ClassVisitor visitClass(int access, String name,
				String[] signature, String superName, String[] interfaces) {

			// The class is first declared on the wrapped writer, and the visitor returned for it
			// is wrapped so its methods pass through the jumbo rewrite.
			ClassVisitor cv = av.visitClass(access, name, signature, superName,
					interfaces);

			return new JumboClassVisitor(api, cv);
		}

	}

	private class JumboClassVisitor extends ClassVisitor {

		public JumboClassVisitor(int api, ClassVisitor cv) {
			super(api, cv);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name,
				String signature, String[] parameter, String[] ret) {
			MethodVisitor mv = cv.visitMethod(access, name, signature,
					parameter, ret);
			return new JumboMethodVisitor(api, mv);
		}
	}

	public class JumboMethodVisitor extends MethodVisitor {

		public JumboMethodVisitor(int api, MethodVisitor mv) {
			super(api, mv);
		}

		 @Override
		 public void visitStringInsn(int opcode, int register, String str) {
			// const-string/jumbo holds a 32-bit string index where const-string holds a 16-bit
			// one, so the rewritten instruction can refer to string indices above 65535.
			if (opcode == Opcodes.CONST_STRING) {
				madeJumboStrings.add(str);
				++madeJumboCount;
				// Same register and string; only the opcode changes.
				super.visitStringInsn(Opcodes.CONST_STRING_JUMBO, register,
						str);
			} else if( opcode == Opcodes.CONST_STRING_JUMBO) {
				// Instructions that are already jumbo pass through unchanged and are only tallied.
				alreadyJumboStrings.add(str);
				++alreadyJumboCount;
				super.visitStringInsn(opcode, register, str);
			}
		 }
	}

}
