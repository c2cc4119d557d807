/*
 * Copies a DEX file through the asmdex reader and writer while counting its classes. copyDex
 * drives ApplicationReader into CountingApplicationVisitor, which counts each class and chains
 * pass-through class and method visitors onto the ApplicationWriter. The assembled bytes are then
 * written to the output file. main needs copyDex to run first, because copyDex fills in a null
 * outputPath and the count that main then passes on and logs.
 */
package com.syletix.apm.android.common;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.control.IController;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.instr.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

// Count classes in the input
public class DexClassCounter {

	private static final String logTag = ToolConstants.logPrefix
			+ DexClassCounter.class.getSimpleName();
	private static ILogger logger;
	static {
		// The static initializer falls back to the default controller when no controller is
		// registered, so logger is set before any instance exists.
		IController ctrl = ControllerRegistry.getController();
		if(ctrl == null ) {
			ctrl = ControllerRegistry.getDefaultController();
		}
		logger = ctrl.getLogger();

	}

	private String inputPath; // input DEX file name/path
	private String outputPath; // output DEX file name/path
	/**
	 * Never reset, so repeated copyDex calls keep adding to the count.
	 */
	private int classCount = 0;

	public DexClassCounter(String inputFile, String outputFile) {
		inputPath = inputFile;
		outputPath = outputFile;
	}

	// Copy the input classes through the asmdex reader/writer
	// and write them to the output
	public boolean copyDex() {
		FileOutputStream fos = null;
		File inDexFile = new File(inputPath).getAbsoluteFile();
		byte[] assembledInMemory = null;

		// The default output sits in the input's folder as ToolConstants.newFilePrefix plus the
		// input name. It is stored back into outputPath so that main can hand the same path to
		// dexdumpTest.
		if (outputPath == null) {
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
			ApplicationVisitor appVisitor = new CountingApplicationVisitor(
					InstrumentationRegistry.ASM_API_LEVEL, writer);
			// Flags 0 means a full read. Every class and method event passes through the counting
			// visitors into the writer, and classCount is final once accept returns.
			appReader.accept(appVisitor, 0);

			// The whole DEX is assembled in memory before the output file is opened. A read or
			// parse failure therefore creates no output file.
			assembledInMemory = writer.toByteArray();

			fos = new FileOutputStream(outDexFile);
			fos.write(assembledInMemory);
			logger.logInfo(logTag, outDexFile.getAbsolutePath()
					+ ToolConstants.createdSuffix);
		} catch (Exception ex) {
			logger.logError(logTag, ToolConstants.failureMessage, ex);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					logger.logError(logTag, ToolConstants.failureMessage, ex);
					// A close failure makes copyDex return false even though the bytes were
					// already written. main then skips validation.
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The dexdump check runs only when the copy was written. Its result is logged, not returned.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			throw new IllegalArgumentException(ToolConstants.usageMessage);
		}
		String outputDex = null;
		if (args.length > 1) {
			outputDex = args[1];
		}
		DexClassCounter dccTool = new DexClassCounter(args[0], outputDex);
		boolean created = dccTool.copyDex();
		if (created) {
			// Validate the resulting DEX
			int exitVal = BuildToolRunner.dexdumpTest(dccTool.outputPath);
			// A non-zero dexdump exit is logged as FAILED. The class count is reported in both
			// outcomes.
			if (exitVal != 0) {
				logger.logInfo(logTag,
						String.format("Validation of the copy ... FAILED classCount=%d",
								dccTool.classCount));
			} else {
				logger.logInfo(logTag,
						String.format("Validation of the copy ... PASSED classCount=%d",
								dccTool.classCount));
			}
		}
	}

	/**
	 * Increments classCount once per class and forwards every class unchanged to the writer.
	 */
	private class CountingApplicationVisitor extends ApplicationVisitor {

		public CountingApplicationVisitor(int api, ApplicationVisitor av) {
			super(api, av);
		}

		@Override
		public ClassVisitor visitClass(int access, String name,
				String[] signature, String superName, String[] interfaces) {
			if (logger.logDebug()) {
				// classCount has not been incremented yet, so the logged index starts at 0.
				logger.logDebug(logTag, classCount + ": classname=" + name);
			}

			classCount++;

			// av is the writer-side visitor given to the constructor. Its class visitor receives
			// the same arguments unchanged.
			ClassVisitor cv = av.visitClass(access, name, signature, superName,
					interfaces);

			return new PassThroughClassVisitor(api, cv);
		}

	}

	/**
	 * Wraps each method visitor so method content reaches the writer unchanged.
	 */
	private class PassThroughClassVisitor extends ClassVisitor {

		public PassThroughClassVisitor(int api, ClassVisitor cv) {
			super(api, cv);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name,
				String signature, String[] parameter, String[] ret) {
			MethodVisitor mv = cv.visitMethod(access, name, signature,
					parameter, ret);
			return new PassThroughMethodVisitor(api, mv);
		}
	}

	public class PassThroughMethodVisitor extends MethodVisitor {

		public PassThroughMethodVisitor(int api, MethodVisitor mv) {
			super(api, mv);
		}
	}

}
