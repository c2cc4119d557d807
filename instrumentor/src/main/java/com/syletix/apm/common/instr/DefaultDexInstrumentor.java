/*
 * Runs asmdex passes over a dex file at a chosen API level. readMetadata walks the file with a
 * ClassMetadataCollector and returns its ClassMetadataTable, and filterEntries selects entries
 * from such a table. instrumentApplication walks the file with an AppInstrumentationVisitor and
 * writes the rebuilt bytes to the output path. Subclasses can swap either visitor through the
 * create methods. Failures are logged and reported as null or -1 instead of being thrown.
 */
package com.syletix.apm.common.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.ClassMetadataCollector;
import com.syletix.apm.common.instr.metadata.ClassMetadataTable;
import com.syletix.apm.common.instr.metadata.IMetadataFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationWriter;

/**
 * Drives asmdex over a dex file, both for collecting metadata and for writing an instrumented
 * copy.
 */
public class DefaultDexInstrumentor implements IDexInstrumentor {
	private static final String TAG = "caa-c" + DefaultDexInstrumentor.class.getSimpleName();
	protected static final ILogger LOGGER = ControllerRegistry.getController().getLogger();  
	
	/**
	 * The asmdex API level passed to every ApplicationReader and visitor this class creates.
	 */
	protected int api;
	    
    public DefaultDexInstrumentor() {
    	// Uses the registry's ASM_API_LEVEL, the same level the registry passes when it builds its
    	// default instrumentor.
    	this(InstrumentationRegistry.ASM_API_LEVEL);
    }
    
    public DefaultDexInstrumentor(int api) {
		super();
		this.api = api;
	}

    @Override
	public ClassMetadataTable readMetadata(String inPath) {
    	if (LOGGER.logDebug()) {
    		LOGGER.logDebug(TAG, "Reading metadata from " + inPath);
    	}
		// Stays null if anything throws. Callers get null rather than an exception, and the error
		// is only logged.
		ClassMetadataTable metadata = null;
		try {
			logStart(inPath);
			// This writer only satisfies the collector. Its output is never written to disk.
			ApplicationWriter appWriter = new ApplicationWriter();
			ApplicationReader appReader = new ApplicationReader(api, new File(inPath));
			ClassMetadataCollector mdCollector = createMetadataVisitor(api, appWriter);
			// No skip flags are passed, so the collector is shown every part of each class while
			// the reader walks the file.
			appReader.accept(mdCollector, 0);
			metadata = mdCollector.getMetadataTable();
			if (LOGGER.logDebug()) {
				ClassMetadataTable.constantPool = appWriter.getConstantPool();
				ClassMetadataTable.constantPool = null;
			}
		} catch (Exception e) {
			LOGGER.logError(TAG, "Failed to harvest metadata for " + inPath, e);
		} finally {
			// Logs a fixed label rather than the path, unlike instrumentApplication, which logs
			// the output file name.
			logEnd("harvestApplicationMetadata");
		}
		return metadata;
	}
	
	/**
	 * Hook that lets a subclass supply its own collector, which receives the same api level and
	 * the writer that is never saved.
	 */
	protected ClassMetadataCollector createMetadataVisitor(int api, ApplicationWriter appWriter) {
		return new ClassMetadataCollector(api, appWriter);
	}

	
	@Override
	public Vector<ClassMetadata> filterEntries(ClassMetadataTable metadata, IMetadataFilter f) {
		if (metadata == null) {
			return null;
		}
		Vector<ClassMetadata> matches = new Vector<ClassMetadata>();
		
		Set<String> classNames = metadata.getNames();
		for (String className : classNames) {
			ClassMetadata entry = metadata.get(className);
			if (LOGGER.logVerbose()) {
				LOGGER.logVerbose(TAG, "Seeing " + entry.toString());
			}
			// A null filter accepts every entry; otherwise only entries for which accept returns
			// true are kept.
			if ( (f != null && f.accept(entry)) || f == null) {
				if (LOGGER.logDebug()) {
					LOGGER.logDebug(TAG, "Match " + entry.getName());
				}
				matches.add(entry);
			}
		}
		
		// Returns null, not an empty vector, when nothing matches or when metadata is null.
		return (matches.size() > 0 ? matches : null);
	}	
	
	@Override
	public int instrumentApplication(String inputFile, String outputFile) {
		// Passes 0 as the reader flags, so nothing is skipped during the pass.
		return instrumentApplication(inputFile, outputFile, 0);
	}
	
	@Override
	public int instrumentApplication(String inputFile, String outputFile, int registryFlag) {
		int rv = 0; // success
		FileOutputStream fos = null;
		try {
			logStart(inputFile);
			ApplicationReader appReader = new ApplicationReader(api, new File(inputFile));
			ApplicationWriter appWriter = new ApplicationWriter();
			AppInstrumentationVisitor av = createAppVisitor(appWriter);
	        // registryFlag is not interpreted here and goes straight to asmdex as the reader's
	        // accept flags.
	        appReader.accept(av, registryFlag);
		    if (LOGGER.logDebug()) {
				ClassMetadataTable.constantPool = appWriter.getConstantPool();
				ClassMetadataTable.constantPool = null;
			}
			// The whole output is built in memory and written only after the full pass. A failure
			// during reading leaves the output file untouched.
			byte[] data = av.getWriter().toByteArray();
            // Creating the stream truncates any existing output file, which happens only after the
            // bytes are fully built.
            fos = new FileOutputStream(new File(outputFile));
            fos.write(data);
		} catch (Exception e) {
			LOGGER.logError(TAG, "Failed to instrument application", e);
			rv = -1; // failure
		} finally {
			// A failure to close is swallowed, so rv still reports success when the write itself
			// went through.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			logEnd(outputFile);
		}
		return rv;
	}
	
	/**
	 * Hook that lets a subclass supply a different visitor; the returned visitor's writer is the
	 * one serialized to the output file.
	 */
	protected AppInstrumentationVisitor createAppVisitor(ApplicationWriter appWriter) {
		return new AppInstrumentationVisitor(api, appWriter);
	}
	
	/**
	 * Static forwarders to the shared logger that can be called without an instance.
	 */
	public static boolean logDebug() {
		return LOGGER.logDebug();
	}

	public static void logDebug(String tag, String message) {
		LOGGER.logDebug(tag, message);
	}

	public static boolean logVerbose() {
		return LOGGER.logVerbose();
	}

	public static void logVerbose(String tag, String message) {
		LOGGER.logVerbose(tag, message);
	}

	protected void logStart(String fileName) {
		if (LOGGER.logDebug()) {
			LOGGER.logDebug(TAG, "Reading/Instrumentation of " + fileName + " begins ...");
		}
	}
	
	protected void logEnd(String fileName) {
		if (LOGGER.logDebug()) {
			LOGGER.logDebug(TAG, "Reading/Instrumentation done for " + fileName);
		}
	}

}
