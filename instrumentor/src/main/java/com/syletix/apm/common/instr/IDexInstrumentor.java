/*
 * Whole-file operations over a DEX application: reading its class metadata, selecting entries with
 * a filter, and rewriting an input file to an output path. InstrumentationRegistry delegates its
 * file-level calls to it.
 */
package com.syletix.apm.common.instr;

import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.ClassMetadataTable;
import com.syletix.apm.common.instr.metadata.IMetadataFilter;

import java.util.Vector;

public interface IDexInstrumentor {
	public ClassMetadataTable readMetadata(String inPath);
	
	public Vector<ClassMetadata> filterEntries(ClassMetadataTable metadata, IMetadataFilter filter); 
	
	public int instrumentApplication(String inPath, String outPath);
	
	public int instrumentApplication(String inPath, String outPath, int registryFlag);
}
