/*
 * Holds ClassInfo entries keyed by class name, records each one in the base table through add, and
 * keeps an insertion-ordered list of them. The harvester stores the summed method count of all
 * classes here.
 */
package com.syletix.apm.android.common.multidex.metadata;

import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.ClassMetadataTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetadataRegistry extends ClassMetadataTable implements Serializable {
   
	private static final long serialVersionUID = -8344382220978380902L;
	private HashMap<String, ClassInfo> classes = new HashMap<String, ClassInfo>();
	/**
	 * A name added twice replaces its map entry but appears twice in this list; the visitor only
	 * adds a name after findClass returns null for it.
	 */
	private List<ClassInfo> classList = new ArrayList<ClassInfo>();
	/**
	 * -1 until the harvester sets the sum.
	 */
	private long totalMethodCount = -1;
	
	public MetadataRegistry() {
	}

	public void addClass(ClassInfo classInfo) {
		this.classes.put( classInfo.getName(), classInfo );		
		add(classInfo);
		classList.add(classInfo);
	}

	/**
	 * The create flag has no effect: an unknown name returns null, and callers create and add the
	 * entry themselves.
	 */
	public ClassInfo findClass(String name, boolean create) {
		return this.classes.get(name);		
	}

	public ClassInfo findClassEntry(String name) {
		return null;
	}

	public int getClassCount() {
		return this.classes.size();		
	}
	
	public Set<String> getClassNames() {
		// This is the map's live key view, so adding a class while iterating over it throws
		// ConcurrentModificationException.
		return this.classes.keySet();
	}
	
	public Map<String, ClassInfo> getClassMap() {
		return this.classes;
	}

	public List<ClassInfo> getClassList() {
		return this.classList;
	}
	
	public long getTotalMethodCount() {
		return this.totalMethodCount;
	}
	
	public void setTotalMethodCount(long count) {
		this.totalMethodCount = count;
	}
	
	public ClassMetadata findEntry(String name) {
		return findClassEntry(name);
	}
	
}
