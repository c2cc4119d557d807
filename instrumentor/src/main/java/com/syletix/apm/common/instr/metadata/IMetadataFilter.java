package com.syletix.apm.common.instr.metadata;

/**
 * interface that includes methods for filtering
 * the collected metadata
 * 
 *
 */
public interface IMetadataFilter {

	/** accept class */
	public boolean accept(ClassMetadata clsMetadata);
	
	/** accept method */
	public boolean accept(MethodMetadata methodMetadata);
}
