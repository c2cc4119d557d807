/*
 * Abstract filter whose name is the subclass's base name, with the constructor's argument appended
 * when non-null.
 */
package com.syletix.apm.common.instr.metadata;

public abstract class NamedMetadataFilter implements IMetadataFilter {

	protected String name;

	public NamedMetadataFilter(String name) {
		if (name == null) {
			this.name = getBaseName();

		} else {
			this.name = getBaseName() + name;
		}
	}

	protected abstract String getBaseName() ;
	
}
