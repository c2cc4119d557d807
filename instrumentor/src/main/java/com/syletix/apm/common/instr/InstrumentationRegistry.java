/*
 * Process-wide singleton holding the state the visitors share during one instrumentation run: the
 * current class metadata, the dedexer for this-register lookups, an optional rule, and a map of
 * instrumentors keyed by target string. Whole-file work goes to an IDexInstrumentor, which starts
 * as a DefaultDexInstrumentor. Metadata, via process, and the dedexer, via runDedexer, need to be
 * in place before classes are visited, since method visitors read both from here.
 */
package com.syletix.apm.common.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.instr.metadata.ClassMetadataTable;
import com.syletix.apm.common.instr.metadata.IMetadataFilter;
import com.syletix.apm.common.instr.metadata.ClassMetadata;

import hu.uw.pallergabor.dedexer.DedexerClone;

import java.util.HashMap;
import java.util.Vector;

public class InstrumentationRegistry {
	private static final String TAG = "caa-c" + InstrumentationRegistry.class.getSimpleName();

	private static final InstrumentationRegistry INSTANCE = new InstrumentationRegistry();
	private static final ILogger LOGGER = ControllerRegistry.getController().getLogger();

	public static final int ASM_API_LEVEL = 262144; 
	
	private ClassMetadataTable metadata;
	private IDexInstrumentor instrumentor;
	/**
	 * Keyed by InstrumentationTarget.toKey(), so targets with equal class, method and descriptor
	 * share one entry whatever their position.
	 */
	private HashMap<String, IInstrumentor> instrumentors;
	private IInstrRule instrRule;
	private DedexerClone dedexer;
	
	private InstrumentationRegistry() {
		super();
		instrumentors = new HashMap<String, IInstrumentor>();
		
		/*
		 * Initially set as a default instrumentor, can be changed later by calling setInstrumentor();
		 */
		setInstrumentor(new DefaultDexInstrumentor(ASM_API_LEVEL));
	}

	public static InstrumentationRegistry getInstance() {
		return INSTANCE;
	}
	
	public void setInstrumentor(IDexInstrumentor instrumentor) {
		// A null argument is ignored, so instrumentor is never null after construction.
		if (instrumentor != null) {
			this.instrumentor = instrumentor;
		}
	}
	
	public void setInstrRule(IInstrRule irule) {
		this.instrRule = irule;
	}
	
	public IInstrRule getInstrRule() {
		return instrRule;
	}
	
	public ClassMetadataTable getMetadata() {
		return metadata;
	}

	public void setMetadata(ClassMetadataTable metadata) {
		this.metadata = metadata;
	}

	public ClassMetadataTable readMetadata(String path) {
		return instrumentor.readMetadata(path);
	}
	
	public Vector<ClassMetadata> filterMetadata(IMetadataFilter f) {
		// Works on the current metadata, so process must have run first for the filter to see any
		// entries.
		return instrumentor.filterEntries(metadata, f);
	}
	
	public void registerInstrumentor(InstrumentationTarget target, IInstrumentor instr) {
		if (target == null || instr == null) {
			return;
		}
		// A second registration for the same key replaces the first.
		instrumentors.put(target.toKey(), instr);
		if (LOGGER.logVerbose()) {
			LOGGER.logVerbose(TAG, "Added instrumentor for " + target.toKey());
		}
	}
	
	public IInstrumentor findInstrumentor(InstrumentationTarget target) {
		if (target == null) {
			return null;
		}
		return instrumentors.get(target.toKey());
	}
	
	public boolean hasInstrumentor(InstrumentationTarget target) {
		if (target == null) {
			return false;
		}
		return (instrumentors.get(target.toKey()) != null);
	}
	
	public int instrumentApplication(String inputPath, String outputPath) {
		return instrumentor.instrumentApplication(inputPath, outputPath);
	}
	
	/**
	 * Keeps the dedexer for this-register lookups and runs its disassembly.
	 */
	public void runDedexer(DedexerClone dc) {
		setDedexer(dc);
		// The dedexer is stored before it runs, so it stays reachable even if run throws.
		dc.run();
	}

	/**
	 * Reads the metadata of a DEX file and makes it the current metadata.
	 */
	public ClassMetadataTable process(String path) {
		setMetadata(readMetadata(path));
		return metadata;
	}

	public void setDedexer(DedexerClone dc) {
		dedexer = dc;
	}
	
	public DedexerClone getDedexer() {
		return dedexer;
	}
}
