/*
 * Keeps one shared instance that reads a DEX application with asmdex and builds a MetadataRegistry
 * of its classes and methods, and can also write the application back out unchanged.
 * harvestMetadata drives an ApplicationMetadataVisitor over the file, sums the method counts of
 * every registered class, and can write a text report. While it runs with an output directory set,
 * System.out and System.err go to log files and are put back in the finally block. The registry in
 * the metadata field is replaced on each harvest, unless harvestMetadataForced asks for the new
 * file's classes to be merged into it.
 */
package com.syletix.apm.android.common.multidex.instr;

import com.syletix.apm.android.common.multidex.metadata.ApplicationMetadataVisitor;
import com.syletix.apm.android.common.multidex.metadata.ClassInfo;
import com.syletix.apm.android.common.multidex.metadata.MetadataRegistry;
import com.syletix.apm.common.instr.IDexInstrumentor;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.IMetadataFilter;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.ClassMetadataTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationWriter;

public class MultidexInstrumentor implements IDexInstrumentor {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static MultidexInstrumentor instance = null;
	private MetadataRegistry metadata;
	/**
	 * When true, harvestMetadata keeps the current registry, and the visitor adds the new file's
	 * classes to it instead of starting an empty one. It is true only while harvestMetadataForced
	 * runs.
	 */
	private boolean pendingHarvest = false;
	private boolean metadataEnabled;
    private boolean debugEnabled;
    
    /**
     * Stays null until setOutputDir is given an existing path; while it is null, harvestMetadata
     * redirects no output.
     */
    private File outputDir = null;
	private boolean instrumented = false;
		
	public static final String SUPPORT_CLASSES = "Landroid/app/Application;Landroid/support/multidex/android.support.multidex;";
	public static String applicationName = null;	
	/**
	 * Static, so setThreshold's write through this changes the value for every user of the class.
	 */
	public static int threshold = 30;
	
	
	private MultidexInstrumentor() {
		this.metadata = null;
	}
	
	public static MultidexInstrumentor getInstance() {
		  if( instance == null ) {
			  instance = new MultidexInstrumentor();
		  }
		  return instance;
    }
	
	public void setApplicationName(String name) {
		applicationName = new String(name);
	}
	
	public boolean getInstrumented() {
		return instrumented;
	}

	public void setInstrumented(boolean flag) {
		this.instrumented = flag;
	}
	
	/**
	 * Stores the directory and returns 0 only when it is non-null and exists; otherwise returns -1
	 * and keeps the previous directory.
	 */
	public int setOutputDir(File outputDir) {
    	int result = -1;
    	if( (outputDir!=null) && (outputDir.exists()) ) {
    		this.outputDir = outputDir;
    		result = 0;
    	}
    	return result;
    }
	
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	
	/**
	 * The flag is cleared afterwards, so later plain harvestMetadata calls start fresh again.
	 * harvestMetadata catches every Throwable, so the reset always runs.
	 */
	public MetadataRegistry harvestMetadataForced(File file, boolean debug, String outputFilePath, String filter, boolean forceReharvest) {
		this.pendingHarvest = forceReharvest;
		this.metadata = harvestMetadata(file, debug, outputFilePath, filter);
		this.pendingHarvest = false;
		return metadata;
	}
	
	public MetadataRegistry harvestMetadata(File file, boolean debug, String outputFilePath, String filter) {
		
		PrintStream out = null, err = null, outLog = null, errLog = null;
		// A null registry makes the visitor create a new one, so this is what separates a fresh
		// harvest from a merging one.
		if( pendingHarvest==false ) {
			this.metadata = null;
		}
		this.setDebugEnabled(debug);
		
		try {
			if(this.outputDir!=null) {
				// Create new PrintStream for "out" rerouting..
			    out = new PrintStream(System.out);
			    File file_out = new File(this.outputDir.getAbsolutePath() +
										 File.separator + 
										 "instr_out.log");				    
				file_out.createNewFile();
				System.setOut(outLog = new PrintStream(file_out));
				// Create new PrintStream for "err" rerouting..
				err = new PrintStream(System.err);
			    File file_err = new File(this.outputDir.getAbsolutePath() +
										 File.separator + 
										 "instr_err.log");				    
			    System.setErr(errLog = new PrintStream(file_err));
			}
			// The writer only receives the forwarded visit here; this method uses just the
			// metadata that the visitor collects.
			ApplicationWriter aw = new ApplicationWriter();
			ApplicationReader ar = new ApplicationReader(InstrumentationRegistry.ASM_API_LEVEL, file);

			ApplicationMetadataVisitor amv = new ApplicationMetadataVisitor(InstrumentationRegistry.ASM_API_LEVEL, aw, metadata);
			amv.setFilter(filter);
			
			// accept calls visitClass on the visitor once for each class in the file, and each
			// returned class visitor records that class's methods.
			ar.accept(amv, 0);
			
			metadata = amv.getMetadata();
								
			PrintStream ps = null;
			if(debug) {
				ps = new PrintStream(new File(outputFilePath));
			}			
			long totalMethodCount = 0;
			
			// Do the pass counting methods
			Set<String> classNames = metadata.getClassNames();
			Iterator<String> classIterator = classNames.iterator();
			while(classIterator.hasNext()) {
				String className = classIterator.next();
				// This also finds superclass placeholders that were registered only by name; they
				// hold no methods and add 0. After a merging harvest, the sum covers the classes
				// of every file harvested so far.
				ClassInfo current = metadata.findClass( className, true );
				totalMethodCount += current.getMethodCount();
				if(debug) {
					ps.println(current.toString());				    		
				}
			}
			// A new registry reports -1 until this is set.
			this.metadata.setTotalMethodCount( totalMethodCount );
			
			// Print stats...
			if(debug) {
				ps.println("");
				ps.println("Total method count: " + metadata.getTotalMethodCount());
				ps.close();
			}
		} catch (Throwable t) {
			// On any failure, including a report path that can't be opened, the result is null.
			// The message and stack trace are printed before the finally block runs, so with an
			// output directory set they land in the log files.
			metadata = null;
			System.out.print("error in DexInstrumentor.harvestMetadata(): ");
			t.printStackTrace();
		} finally {
			// The original streams are restored before the log files are closed, so nothing writes
			// to a closed stream.
			if(out!=null) {
				System.setOut(out);
				out = null;
			}

			if(err!=null) {
				System.setErr(err);
				err = null;				
			}
			// The log files are closed once the original streams are back.
			if(outLog!=null) {
				outLog.close();
			}
			if(errLog!=null) {
				errLog.close();
			}

		}
		return metadata;

	}
	
	public void setMetadataEnabled( boolean enabled ) {
		metadataEnabled = enabled;
	}

	public boolean getMetadataEnabled( ) {
		return metadataEnabled;
	}
	
	public void setDebugEnabled( boolean enabled ) {
		debugEnabled = enabled;
	}
	
	public MetadataRegistry getMetadata() {
		return metadata;
	}

	public boolean getDebugEnabled( ) {
		return debugEnabled;
	}

	public ClassMetadataTable getClassMetadata(String classNameRegExp) {
		return null;
	}

	/**
	 * Harvests the DEX file's metadata without a report, as harvestMetadata does; null on failure.
	 */
	@Override
	public ClassMetadataTable readMetadata(String inPath) {
		// pendingHarvest is false outside harvestMetadataForced, so each call starts from an empty
		// registry.
		return harvestMetadata(new File(inPath), false, null, null);
	}

	/**
	 * The classes of the table that the filter accepts, every class with a null filter.
	 */
	@Override
	public Vector<ClassMetadata> filterEntries(ClassMetadataTable metadata,
			IMetadataFilter filter) {
		Vector<ClassMetadata> matches = new Vector<ClassMetadata>();
		for (String name : metadata.getNames()) {
			ClassMetadata entry = metadata.get(name);
			if (filter == null || filter.accept(entry)) {
				matches.add(entry);
			}
		}
		return matches;
	}

	@Override
	public int instrumentApplication(String inPath, String outPath) {
		// A flag value of 0 is passed to asmdex's accept.
		return instrumentApplication(inPath, outPath, 0);
	}

	/**
	 * Adds nothing to the code: writes the application as read to outPath. Returns 0 on success,
	 * -1 on failure.
	 */
	@Override
	public int instrumentApplication(String inPath, String outPath, int registryFlag) {
		try {
			ApplicationWriter aw = new ApplicationWriter();
			// The reader feeds the writer directly, so the output is the input application
			// re-encoded; registryFlag is handed to accept as its flags.
			new ApplicationReader(InstrumentationRegistry.ASM_API_LEVEL, new File(inPath)).accept(aw, registryFlag);
			FileOutputStream fos = new FileOutputStream(outPath);
			// The whole output is built in memory by toByteArray before anything is written to the
			// file.
			fos.write(aw.toByteArray());
			fos.close();
			// Set only after the file has been written; on failure the flag keeps its previous
			// value.
			setInstrumented(true);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public int countMethods(String className, String substringFilter) {
		return 0;
	}

	public int countMethodsLimit(String className, String substringFilter,
			int limit) {
		return 0;
	}

}
