package com.syletix.apm.common.instr.metadata;

import java.util.HashMap;
import java.util.Set;

import org.ow2.asmdex.structureWriter.ConstantPool;

/**
 * metadata about the target classes
 * indexed by class name
 */
public class ClassMetadataTable implements java.io.Serializable {

	/** constant pool */
	public static ConstantPool constantPool;


	/**
	 * hash table of class metadata indexed by Dex formatted class name:
	 * for instance Ljava/lang/Object;
	 */
	private HashMap<String, ClassMetadata> metadataByName;



	/**
	 * constructor
	 */
	public ClassMetadataTable() {

		// Keys are dex class names. A null key is allowed because HashMap accepts one.
		this.metadataByName = new HashMap<String, ClassMetadata>();
	}


	/**
	 * add an element to this table
	 * @param clsMetadata
	 */
	public void add(ClassMetadata clsMetadata) {
		// A second entry with the same name replaces the first.
		this.metadataByName.put(clsMetadata.getName(), clsMetadata);
	}

	/**
	 * get element from this table
	 * @param className name of the class metadata
	 * @return the metadata
	 */
	public ClassMetadata get(String className) {
		return metadataByName.get(className);
	}


	/**
	 * @return table size
	 */
	public int getCount() {

		return metadataByName.size();
	}

	/**
	 * @return a set of all class names
	 */
	public Set<String> getNames() {
		// This is a live key view, so it reflects later adds, and removing from it removes table
		// entries.
		return metadataByName.keySet();
	}


	/**
	 * merge a table of metadata into this one
	 * @param table source table
	 */
	public void mergeFrom(ClassMetadataTable table) {

		if (table == null) {
			return;
		}

		for (String clsName : table.getNames()) {
			ClassMetadata classMetadata = table.get(clsName);
			// Placeholders are skipped so they never overwrite real entries here. Real entries
			// replace existing ones and are shared, not copied.
			if (!classMetadata.isPlaceholder()) {
				this.add(classMetadata);
			}
		}
	}

}
